/* Stand-in for the help desk's ResourcesUtil: inserts the rows of a DataObject. */
package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ResourcesUtil {

	private static final ResourcesUtil INSTANCE = new ResourcesUtil();

	public static ResourcesUtil getInstance() {
		return INSTANCE;
	}

	public DataObject constructDataObject() {
		return new DataObject();
	}

	public void update(DataObject dataObject) throws Exception {
		for (String tableName : dataObject.getTableNames()) {
			Iterator rows = dataObject.getRows(tableName);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				List<String> columns = new ArrayList<>(row.getValues().keySet());
				String sql = "INSERT INTO " + tableName + " (" + String.join(", ", columns) + ") VALUES (" + String.join(", ", columns.stream().map(column -> "?").toList()) + ")";
				try (PreparedStatement statement = RelationalAPI.getInstance().getConnection().prepareStatement(sql)) {
					for (int i = 0; i < columns.size(); i++) {
						statement.setObject(i + 1, row.get(columns.get(i)));
					}
					statement.executeUpdate();
				}
			}
		}
	}
}
