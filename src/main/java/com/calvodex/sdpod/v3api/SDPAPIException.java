/*
 * Checked error carrying a numeric code; the message key is null when only the code is given.
 */
package com.calvodex.sdpod.v3api;

public class SDPAPIException extends Exception {

	private final int code;

	public SDPAPIException(int code) {
		this(null, code);
	}

	public SDPAPIException(String messageKey, int code) {
		super(messageKey);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
