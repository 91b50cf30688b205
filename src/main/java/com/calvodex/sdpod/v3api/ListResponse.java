/*
 * Immutable page of list results: its name, rows, the list settings used, messages, a row count
 * and whether rows remain past this page.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;

import org.json.JSONArray;

public class ListResponse {

	public final String name;
	public final JSONArray data;
	public final ListInfo listInfo;
	public final EntityMessages messages;
	public final int rowCount;
	public final boolean hasMoreRows;

	public ListResponse(String name, JSONArray data, ListInfo listInfo, EntityMessages messages, int rowCount, boolean hasMoreRows) {
		this.name = name;
		this.data = data;
		this.listInfo = listInfo;
		this.messages = messages;
		this.rowCount = rowCount;
		this.hasMoreRows = hasMoreRows;
	}
}
