/* Stand-in for the multi-help-desk host's MDHSettings: the help desks of the stubs' Helpdesk table. */
package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

public class MDHSettings {

	private static final MDHSettings INSTANCE = new MDHSettings();

	public static MDHSettings getInstance() {
		return INSTANCE;
	}

	private Row getHelpdesk(Long helpdeskID) throws Exception {
		return DataAccessUtil.getInstance().get("Helpdesk", new Criteria(Column.getColumn("Helpdesk", "HELPDESKID"), helpdeskID, 0)).getFirstRow("Helpdesk");
	}

	// null for a restricted help desk
	public String getHelpdeskName(Long helpdeskID) throws Exception {
		Row helpdesk = getHelpdesk(helpdeskID);
		return (helpdesk == null || Boolean.TRUE.equals(helpdesk.get("RESTRICTED"))) ? null : (String) helpdesk.get("NAME");
	}

	public String getRestrictedHelpdeskName(Long helpdeskID) throws Exception {
		Row helpdesk = getHelpdesk(helpdeskID);
		return (helpdesk != null && Boolean.TRUE.equals(helpdesk.get("RESTRICTED"))) ? (String) helpdesk.get("NAME") : null;
	}

	public String getHelpdeskStatus(Long helpdeskID) throws Exception {
		Row helpdesk = getHelpdesk(helpdeskID);
		return (helpdesk == null) ? null : (String) helpdesk.get("STATUS");
	}
}
