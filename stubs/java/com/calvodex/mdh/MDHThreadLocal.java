/* Stand-in for the multi-help-desk host's MDHThreadLocal: this thread's help desk, set by whoever serves the request. */
package com.calvodex.mdh;

public class MDHThreadLocal {

	private static final ThreadLocal<Long> HELPDESK = new ThreadLocal<>();

	public static Long getHelpdesk() {
		return HELPDESK.get();
	}

	public static void setHelpdesk(Long helpdeskID) {
		HELPDESK.set(helpdeskID);
	}
}
