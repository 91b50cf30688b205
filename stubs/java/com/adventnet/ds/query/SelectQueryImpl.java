/* Stand-in for the query library's SelectQueryImpl: it writes itself as SQL, each value a ? parameter. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectQueryImpl implements SelectQuery {

	private final String tableName;
	private final List<Column> selectColumns = new ArrayList<>();
	private final List<Join> joins = new ArrayList<>();
	private final List<SortColumn> sortColumns = new ArrayList<>();
	private final Map<String, String> aliases = new HashMap<>();
	private Criteria criteria;
	private Range range;

	public SelectQueryImpl(Table table) {
		this.tableName = table.getTableName();
		aliases.put(tableName, tableName);
	}

	public void addSelectColumn(Column column) {
		selectColumns.add(column);
	}

	public void addJoin(Join join) {
		joins.add(join);
		aliases.put(join.getRefAlias(), join.getRefTable());
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public void addSortColumn(SortColumn sortColumn) {
		sortColumns.add(sortColumn);
	}

	public void addSortColumns(List<SortColumn> sortColumns) {
		this.sortColumns.addAll(sortColumns);
	}

	public void setRange(Range range) {
		this.range = range;
	}

	public List<Column> getSelectColumns() {
		return selectColumns;
	}

	public String getTableName(String alias) {
		return aliases.get(alias);
	}

	public String toSQL(List<Column> columns, List<Object> params) {
		StringBuilder sql = new StringBuilder("SELECT ");
		for (int i = 0; i < columns.size(); i++) {
			sql.append(i > 0 ? ", " : "").append(columns.get(i));
		}
		sql.append(" FROM ").append(tableName);
		joins.forEach(sql::append);
		if (criteria != null) {
			sql.append(" WHERE ").append(criteria.toSQL(params));
		}
		for (int i = 0; i < sortColumns.size(); i++) {
			sql.append(i > 0 ? ", " : " ORDER BY ").append(sortColumns.get(i));
		}
		if (range != null) {
			sql.append(" OFFSET ? ROWS FETCH FIRST ? ROWS ONLY");
			params.add(range.getStartIndex() - 1);
			params.add(range.getNumberOfObjects());
		}
		return sql.toString();
	}
}
