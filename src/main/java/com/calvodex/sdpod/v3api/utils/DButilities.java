package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;

import java.util.ArrayList;

public class DButilities {

	private static final DButilities INSTANCE = new DButilities();

	public static DButilities getInstance() {
		return INSTANCE;
	}

	// the number in that column, counted from 1, of the count query's first row
	public long executeAndGetCountFromDB(SelectQuery query, int column) throws Exception {
		return ((Number) RelationalAPI.getInstance().executeQuery(query, new ArrayList<>()).get(0)[column - 1]).longValue();
	}
}
