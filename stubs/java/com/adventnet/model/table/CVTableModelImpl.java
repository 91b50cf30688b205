/* Stand-in for the table model library's CVTableModelImpl: the rows of a query's result. */
package com.adventnet.model.table;

import java.util.List;

public class CVTableModelImpl {

	private final List<Object[]> rows;

	public CVTableModelImpl(List<Object[]> rows) {
		this.rows = rows;
	}

	public int getTotalRecordsCount() {
		return rows.size();
	}

	public Object getValueAt(int row, int column) {
		return rows.get(row)[column];
	}
}
