/*
 * Holds messages; the getter hands out the live list, so callers append to it.
 */
package com.calvodex.sdpod.v3api.message;

import java.util.ArrayList;
import java.util.List;

public class EntityMessages {

	private final List<Message> messages = new ArrayList<>();

	public List<Message> getMessages() {
		return messages;
	}
}
