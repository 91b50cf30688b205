/* Stand-in for the query library's Column: a table's column, "*" for all of them, counted or distinct. */
package com.adventnet.ds.query;

public class Column {

	private final String tableAlias;
	private final String columnName;
	private final String format;

	public Column(String tableAlias, String columnName) {
		this(tableAlias, columnName, "%s");
	}

	private Column(String tableAlias, String columnName, String format) {
		this.tableAlias = tableAlias;
		this.columnName = columnName;
		this.format = format;
	}

	public static Column getColumn(String tableAlias, String columnName) {
		return new Column(tableAlias, columnName);
	}

	public Column distinct() {
		return new Column(tableAlias, columnName, "DISTINCT " + format);
	}

	public Column count() {
		return new Column(tableAlias, columnName, "COUNT(" + format + ")");
	}

	public String getTableAlias() {
		return tableAlias;
	}

	public String getColumnName() {
		return columnName;
	}

	@Override
	public String toString() {
		return String.format(format, tableAlias + "." + columnName);
	}
}
