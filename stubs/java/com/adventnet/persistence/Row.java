/* Stand-in for the persistence layer's Row: one table's row, its column names matched without case. */
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class Row {

	private final String tableName;
	private final Map<String, Object> values = new LinkedHashMap<>();

	public Row(String tableName) {
		this.tableName = tableName;
	}

	public Object get(String columnName) {
		return values.get(columnName.toUpperCase());
	}

	public void set(String columnName, Object value) {
		values.put(columnName.toUpperCase(), value);
	}

	public String getTableName() {
		return tableName;
	}

	public Map<String, Object> getValues() {
		return values;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Row && tableName.equals(((Row) other).tableName) && values.equals(((Row) other).values);
	}

	@Override
	public int hashCode() {
		return Objects.hash(tableName, values);
	}
}
