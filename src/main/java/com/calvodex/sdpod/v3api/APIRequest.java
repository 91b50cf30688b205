/*
 * Carries one API call to an entity: its name, the input (a single ID, an ID array for bulk calls,
 * or a JSON body), the caller's roles and whether authorization is skipped; setResponse later
 * attaches the outcome.
 */
package com.calvodex.sdpod.v3api;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class APIRequest {

	public String entity;
	public EntityResponse er;
	public Result result;
	public InputData inputData;
	public RequestPolicy requestPolicy = new RequestPolicy();
	private final List<String> userRoles;

	public APIRequest(String entity, InputData inputData, boolean skipAuthorization, String... userRoles) {
		this.entity = entity;
		this.inputData = inputData;
		this.requestPolicy.skipAuthorization = skipAuthorization;
		// With no roles given this is an empty list, so isUserInRole is false for every role.
		this.userRoles = Arrays.asList(userRoles);
	}

	public void setResponse(EntityResponse er) {
		this.er = er;
		this.result = new Result(er);
	}

	public boolean isBulkOperation() {
		// Bulk means only that an ID array is present; an empty array still counts, and a null
		// inputData throws here.
		return inputData.getEntityIDs() != null;
	}

	public boolean isUserInRole(String role) {
		return userRoles.contains(role);
	}

	public static class Result {
		public final EntityResponse er;

		Result(EntityResponse er) {
			this.er = er;
		}
	}

	public static class RequestPolicy {
		public boolean skipAuthorization;
	}

	public static class InputData {
		private final Long entityId;
		private final Long[] entityIDs;
		private final JSONObject inputJSON;

		public InputData(Long entityId, Long[] entityIDs, JSONObject inputJSON) {
			this.entityId = entityId;
			this.entityIDs = entityIDs;
			this.inputJSON = inputJSON;
		}

		public Long getEntityId() {
			return entityId;
		}

		public Long[] getEntityIDs() {
			return entityIDs;
		}

		public JSONObject getInputJSON() {
			return inputJSON;
		}
	}
}
