/* Stand-in for the help desk's DataAccessUtil: runs a query and gives its rows back as a DataObject,
 * each selected column in the row of the table it came from, each table's rows once. */
package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataAccessUtil {

	private static final DataAccessUtil INSTANCE = new DataAccessUtil();

	public static DataAccessUtil getInstance() {
		return INSTANCE;
	}

	public DataObject get(String tableName, Criteria criteria) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(tableName, "*"));
		query.setCriteria(criteria);
		return get(query);
	}

	public DataObject get(SelectQuery query) throws Exception {
		List<Column> columns = new ArrayList<>();
		Set<Row> rows = new LinkedHashSet<>();
		for (Object[] values : RelationalAPI.getInstance().executeQuery(query, columns)) {
			Map<String, Row> tableRows = new LinkedHashMap<>();
			for (int i = 0; i < values.length; i++) {
				if (values[i] != null) {
					tableRows.computeIfAbsent(columns.get(i).getTableAlias(), Row::new).set(columns.get(i).getColumnName(), values[i]);
				}
			}
			rows.addAll(tableRows.values());
		}
		DataObject dataObject = new DataObject();
		rows.forEach(dataObject::addRow);
		return dataObject;
	}
}
