/* Stand-in for the persistence layer's DataObject: rows grouped by table, in the order they were added. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataObject {

	private final Map<String, List<Row>> tables = new LinkedHashMap<>();

	public boolean containsTable(String tableName) {
		return tables.containsKey(tableName);
	}

	public Set<String> getTableNames() {
		return tables.keySet();
	}

	public void addRow(Row row) {
		tables.computeIfAbsent(row.getTableName(), name -> new ArrayList<>()).add(row);
	}

	private List<Row> rows(String tableName) {
		return tables.getOrDefault(tableName, List.of());
	}

	public Iterator getRows(String tableName) {
		return rows(tableName).iterator();
	}

	public Row getFirstRow(String tableName) {
		return containsTable(tableName) ? tables.get(tableName).get(0) : null;
	}

	public Object getFirstValue(String tableName, String columnName) {
		Row row = getFirstRow(tableName);
		return (row == null) ? null : row.get(columnName);
	}

	public Row getRow(String tableName, Criteria criteria) {
		return getDataObject(tableName, criteria).getFirstRow(tableName);
	}

	public DataObject getDataObject(String tableName, Criteria criteria) {
		DataObject dataObject = new DataObject();
		rows(tableName).stream().filter(criteria::matches).forEach(dataObject::addRow);
		return dataObject;
	}

	public int size(String tableName) {
		return rows(tableName).size();
	}
}
