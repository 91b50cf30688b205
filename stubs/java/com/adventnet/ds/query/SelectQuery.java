/* Stand-in for the query library's SelectQuery: a query that RelationalAPI writes as SQL. */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {

	void addSelectColumn(Column column);

	void addJoin(Join join);

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	void addSortColumn(SortColumn sortColumn);

	void addSortColumns(List<SortColumn> sortColumns);

	void setRange(Range range);
}
