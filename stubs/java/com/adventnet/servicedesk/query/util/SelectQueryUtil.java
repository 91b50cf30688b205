/* Stand-in for the help desk's SelectQueryUtil: a table model over a query's result. */
package com.adventnet.servicedesk.query.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModelImpl;

import java.util.ArrayList;

public class SelectQueryUtil {

	private static final SelectQueryUtil INSTANCE = new SelectQueryUtil();

	public static SelectQueryUtil getInstance() {
		return INSTANCE;
	}

	public CVTableModelImpl getTableModel(SelectQuery query) throws Exception {
		return new CVTableModelImpl(RelationalAPI.getInstance().executeQuery(query, new ArrayList<>()));
	}
}
