/* A plain stand-in for the script engine, which is not rebuilt here. validate checks only the script's shape,
 * returnType name(type param, ...) { ... } with its braces balanced. execute runs nothing: it answers with the
 * function's name, the arguments that it was given and whether it ran as a callback. */
package com.calvodex.deluge.onpremise.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class OnPremiseDelugeUtil {

	private static final Pattern SHAPE = Pattern.compile("\\s*\\w+\\s+(\\w+)\\s*\\(\\s*(\\w+\\s+\\w+\\s*(,\\s*\\w+\\s+\\w+\\s*)*)?\\)\\s*\\{.*\\}\\s*", Pattern.DOTALL);

	public static JSONObject validate(String script) {
		if (!SHAPE.matcher(script).matches()) {
			return new JSONObject().put("result", "failure").put("message", "the script is not of the form returnType name(type param, ...) { ... }");
		}
		int depth = 0;
		for (int i = 0; i < script.length() && depth >= 0; i++) {
			depth += (script.charAt(i) == '{') ? 1 : (script.charAt(i) == '}') ? -1 : 0;
		}
		if (depth != 0) {
			return new JSONObject().put("result", "failure").put("message", "the script's braces are not balanced");
		}
		return new JSONObject().put("result", "success").put("output", script);
	}

	public static JSONObject execute(String script, JSONObject params) {
		return execute(script, params, false);
	}

	public static JSONObject execute(String script, JSONObject params, boolean callback) {
		Matcher function = SHAPE.matcher(script);
		function.matches();
		return new JSONObject().put("function", function.group(1)).put("arguments", params).put("callback", callback);
	}
}
