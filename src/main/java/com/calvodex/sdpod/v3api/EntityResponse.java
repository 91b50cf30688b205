/*
 * Holds an entity call's result JSON, its raw data, the names of fields kept internal, and a list
 * that callers add messages to.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EntityResponse {

	private final JSONObject resultJSON;
	private final Object data;
	private final List<String> internalFields;
	private final List<EntityMessages> messages = new ArrayList<>();

	public EntityResponse(JSONObject resultJSON, Object data, List<String> internalFields) {
		this.resultJSON = resultJSON;
		this.data = data;
		this.internalFields = internalFields;
	}

	/**
	 * Ignores the operation and returns the live object that removeInternalFields edits.
	 */
	public JSONObject getResultJSON(EntityOperation operation) {
		return resultJSON;
	}

	public Object getData() {
		return data;
	}

	public List<EntityMessages> getMessages() {
		return messages;
	}

	public void removeInternalFields(String entity) {
		// If the entity key is missing or is not an object, nothing is removed.
		JSONObject entityJSON = resultJSON.optJSONObject(entity);
		if (entityJSON != null) {
			internalFields.forEach(entityJSON::remove);
		}
	}
}
