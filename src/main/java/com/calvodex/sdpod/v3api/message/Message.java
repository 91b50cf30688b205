/*
 * Status code and text as JSON under status_code and message; a null text leaves the message key
 * out.
 */
package com.calvodex.sdpod.v3api.message;

import org.json.JSONObject;

public class Message {

	private final int statusCode;
	private final String message;

	public Message(int statusCode, String message) {
		this.statusCode = statusCode;
		this.message = message;
	}

	public JSONObject getMessageJSON() {
		return new JSONObject().put("status_code", statusCode).put("message", message);
	}
}
