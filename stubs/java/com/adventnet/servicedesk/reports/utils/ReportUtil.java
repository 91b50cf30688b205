/* Stand-in for the help desk's ReportUtil: custom query reports of the stubs' CustomQueryReport table. */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportUtil {

	private static final ReportUtil INSTANCE = new ReportUtil();

	public static ReportUtil getInstance() {
		return INSTANCE;
	}

	private DataObject getReport(Long reportID) throws Exception {
		return DataAccessUtil.getInstance().get("CustomQueryReport", new Criteria(Column.getColumn("CustomQueryReport", "REPORTID"), reportID, 0));
	}

	public boolean isValidCustomQueryReport(Long reportID) throws Exception {
		return getReport(reportID).containsTable("CustomQueryReport");
	}

	// for each $REPORTID:n of the executor, that report's id, name and the rows of its query
	public JSONObject getCustomFunctionEntityObj(String executor) throws Exception {
		JSONObject reports = new JSONObject();
		Matcher reportIDs = Pattern.compile("\\$REPORTID:(\\d+)").matcher(executor);
		while (reportIDs.find()) {
			Row report = getReport(Long.valueOf(reportIDs.group(1))).getFirstRow("CustomQueryReport");
			JSONArray rows = new JSONArray();
			try (Statement statement = RelationalAPI.getInstance().getConnection().createStatement(); ResultSet result = statement.executeQuery((String) report.get("QUERY"))) {
				while (result.next()) {
					JSONObject row = new JSONObject();
					for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
						row.put(result.getMetaData().getColumnLabel(i), JSONObject.wrap(result.getObject(i)));
					}
					rows.put(row);
				}
			}
			reports.put(reportIDs.group(1), new JSONObject().put("id", reportIDs.group(1)).put("name", report.get("NAME")).put("rows", rows));
		}
		return reports;
	}
}
