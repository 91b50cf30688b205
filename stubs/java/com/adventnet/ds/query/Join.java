/* Stand-in for the query library's Join: type 2 is an inner join, 1 a left outer join. */
package com.adventnet.ds.query;

public class Join {

	private final String refTable;
	private final String[] baseColumns;
	private final String[] refColumns;
	private final String baseAlias;
	private final String refAlias;
	private final int type;

	public Join(String baseTable, String refTable, String[] baseColumns, String[] refColumns, int type) {
		this(baseTable, refTable, baseColumns, refColumns, baseTable, refTable, type);
	}

	public Join(String baseTable, String refTable, String[] baseColumns, String[] refColumns, String baseAlias, String refAlias, int type) {
		this.refTable = refTable;
		this.baseColumns = baseColumns;
		this.refColumns = refColumns;
		this.baseAlias = baseAlias;
		this.refAlias = refAlias;
		this.type = type;
	}

	public String getRefTable() {
		return refTable;
	}

	public String getRefAlias() {
		return refAlias;
	}

	@Override
	public String toString() {
		StringBuilder sql = new StringBuilder(type == 2 ? " INNER JOIN " : " LEFT OUTER JOIN ")
		.append(refTable).append(" ").append(refAlias).append(" ON ");
		for (int i = 0; i < baseColumns.length; i++) {
			sql.append(i > 0 ? " AND " : "").append(baseAlias).append(".").append(baseColumns[i])
			.append(" = ").append(refAlias).append(".").append(refColumns[i]);
		}
		return sql.toString();
	}
}
