/* Stand-in for the query library's Criteria: comparator 0 is equals, 8 IN and 9 NOT IN over an array. */
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.Arrays;
import java.util.List;

public class Criteria {

	private Column column;
	private Object[] values;
	private int comparator;
	private boolean caseSensitive;
	private Criteria left;
	private Criteria right;
	private String operator;

	public Criteria(Column column, Object value, int comparator) {
		this(column, value, comparator, true);
	}

	public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
		this.column = column;
		this.values = (value instanceof Object[]) ? (Object[]) value : new Object[] { value };
		this.comparator = comparator;
		this.caseSensitive = caseSensitive;
	}

	private Criteria(Criteria left, String operator, Criteria right) {
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	public Criteria and(Criteria criteria) {
		return new Criteria(this, "AND", criteria);
	}

	public Criteria or(Criteria criteria) {
		return new Criteria(this, "OR", criteria);
	}

	public String toSQL(List<Object> params) {
		if (left != null) {
			return "(" + left.toSQL(params) + " " + operator + " " + right.toSQL(params) + ")";
		}
		if (values.length == 0) {
			return (comparator == 9) ? "1=1" : "1=0";
		}
		boolean ignoreCase = !caseSensitive && values[0] instanceof String;
		// Any comparator other than 9 is written here as IN. The same holds in matches. So this
		// stub treats the library's other comparators, such as like or greater than, as plain
		// equality.
		StringBuilder sql = new StringBuilder(ignoreCase ? "UPPER(" + column + ")" : column.toString())
		.append((comparator == 9) ? " NOT IN (" : " IN (");
		for (int i = 0; i < values.length; i++) {
			sql.append(i > 0 ? ", ?" : "?");
			params.add(ignoreCase ? values[i].toString().toUpperCase() : values[i]);
		}
		return sql.append(")").toString();
	}

	public boolean matches(Row row) {
		if (left != null) {
			return "AND".equals(operator) ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
		}
		String rowValue = String.valueOf(row.get(column.getColumnName()));
		boolean found = Arrays.stream(values).anyMatch(value -> caseSensitive ? rowValue.equals(String.valueOf(value)) : rowValue.equalsIgnoreCase(String.valueOf(value)));
		return (comparator == 9) != found;
	}
}
