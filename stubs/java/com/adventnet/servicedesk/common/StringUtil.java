/* Stand-in for the help desk's StringUtil: cuts a text to a length. */
package com.adventnet.servicedesk.common;

public class StringUtil {

	public String getTrimmedString(String text, int length) {
		return (text.length() > length) ? text.substring(0, length) : text;
	}
}
