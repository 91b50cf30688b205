/* Stand-in for the query library's SortColumn: a column that a query is ordered by. */
package com.adventnet.ds.query;

public class SortColumn {

	private final Column column;
	private final boolean ascending;

	public SortColumn(Column column, boolean ascending) {
		this.column = column;
		this.ascending = ascending;
	}

	@Override
	public String toString() {
		return column + (ascending ? " ASC" : " DESC");
	}
}
