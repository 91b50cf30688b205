/*
 * Builds a search-criteria JSON from a field, a condition name and a value; any condition other
 * than 0 runs past the array and throws.
 */
package com.calvodex.sdpod.v3api.rule;

import org.json.JSONObject;

public class RuleParser {

	// indexed by the Criteria comparator: 0 is equals
	private static final String[] CONDITIONS = { "is" };

	public static JSONObject getCriteriaObject(String field, Object value, int condition) {
		return new JSONObject().put("field", field).put("condition", CONDITIONS[condition]).put("value", value);
	}
}
