/* Stand-in for the help desk's API dispatcher: it answers from the database, custom functions from
 * CustomFunctionDetails and every other entity's records from the stubs' APIRecord table. */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityResponse;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIUtil {

	// a custom function's fields and the CustomFunctionDetails columns that hold them
	private static final String[][] FUNCTION_FIELDS = { { "id", "FUNCTIONID" }, { "api_name", "APINAME" }, { "function_type", "TYPE" }, { "function_content", "SCRIPT" } };

	public static APIRequest invokeAPICall(String entity, Long entityID, EntityOperation operation, JSONObject inputJSON, Long userID, boolean skipAuthorization, String path) throws Exception {
		return invokeGetAPI(entity, entityID, path, userID, skipAuthorization, true, false, inputJSON);
	}

	// given a path, reads the record at that path
	public static APIRequest invokeGetAPI(String entity, Long entityID, String path, Long userID, boolean skipAuthorization, boolean internalCall, boolean bulkOperation, JSONObject inputJSON) throws Exception {
		APIRequest request = new APIRequest(entity, new APIRequest.InputData(entityID, null, inputJSON), skipAuthorization);
		Object record;
		if ("custom_function".equals(entity)) {
			record = getCustomFunctions(new Criteria(Column.getColumn("CustomFunctionDetails", "FUNCTIONID"), entityID, 0)).opt(0);
		} else {
			Criteria criteria = (path != null) ? new Criteria(Column.getColumn("APIRecord", "PATH"), path, 0)
				: new Criteria(Column.getColumn("APIRecord", "ENTITY"), entity, 0).and(new Criteria(Column.getColumn("APIRecord", "ID"), entityID, 0));
			record = DataAccessUtil.getInstance().get("APIRecord", criteria).getFirstValue("APIRecord", "RECORD");
			record = (record == null) ? null : new JSONObject((String) record);
		}
		if (record == null) {
			EntityMessages messages = new EntityMessages();
			messages.getMessages().add(new Message(4007, "No " + entity + " found for " + ((path != null) ? path : entityID)));
			request.setResponse(new EntityResponse(new JSONObject(), null, List.of()));
			request.er.getMessages().add(messages);
		} else {
			Object internalFields = DataAccessUtil.getInstance().get("SDModule", new Criteria(Column.getColumn("SDModule", "NAME"), entity, 0)).getFirstValue("SDModule", "INTERNAL_FIELDS");
			request.setResponse(new EntityResponse(new JSONObject().put(entity, record), record, (internalFields == null) ? List.of() : Arrays.asList(((String) internalFields).split(","))));
		}
		return request;
	}

	// lists custom functions, filtered by a search_criteria of the form {"field", "condition": "is", "value"}
	public static APIRequest invokeListAPICall(String entity, JSONObject listInfo, String path, Long userID, boolean skipAuthorization, boolean internalCall) throws Exception {
		APIRequest request = new APIRequest(entity, new APIRequest.InputData(null, null, listInfo), skipAuthorization);
		JSONObject search = listInfo.optJSONObject("search_criteria");
		Criteria criteria = null;
		for (String[] field : FUNCTION_FIELDS) {
			if (search != null && field[0].equals(search.getString("field"))) {
				criteria = new Criteria(Column.getColumn("CustomFunctionDetails", field[1]), search.get("value"), 0);
			}
		}
		request.setResponse(new EntityResponse(new JSONObject().put(entity + "s", getCustomFunctions(criteria)), null, List.of()));
		return request;
	}

	public static boolean isAPICallSuccessfull(APIRequest request) {
		return request.er.getMessages().isEmpty();
	}

	private static JSONArray getCustomFunctions(Criteria criteria) throws Exception {
		JSONArray functions = new JSONArray();
		Iterator rows = DataAccessUtil.getInstance().get("CustomFunctionDetails", criteria).getRows("CustomFunctionDetails");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			JSONObject function = new JSONObject();
			for (String[] field : FUNCTION_FIELDS) {
				function.put(field[0], row.get(field[1]));
			}
			Object moduleID = row.get("MODULE_ID");
			function.put("module", (moduleID == null) ? JSONObject.NULL : new JSONObject().put("name", CustomModuleUtil.getEntityName((Long) moduleID)));
			functions.put(function);
		}
		return functions;
	}
}
