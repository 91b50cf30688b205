/*
 * Reads paging and search settings from a list_info JSON: a missing start_index gives 1, row_count
 * 10, and search_criteria null.
 */
package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

public class ListInfo {

	private final JSONObject listInfo;

	public ListInfo(JSONObject listInfo) {
		this.listInfo = listInfo;
	}

	public int getStartIndex() {
		return listInfo.optInt("start_index", 1);
	}

	public int getRowCount() {
		return listInfo.optInt("row_count", 10);
	}

	public Object getSearchRule() {
		return listInfo.opt("search_criteria");
	}

	public JSONObject getListInfo() {
		return listInfo;
	}
}
