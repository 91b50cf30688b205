/* Stand-in for the help desk's CustomModuleUtil: the modules of the stubs' SDModule table. */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;

public class CustomModuleUtil {

	private static Object getModuleValue(String column, Object value, String wanted) throws Exception {
		return DataAccessUtil.getInstance().get("SDModule", new Criteria(Column.getColumn("SDModule", column), value, 0, false)).getFirstValue("SDModule", wanted);
	}

	public static Long getEntityID(String moduleName) throws Exception {
		return (Long) getModuleValue("NAME", moduleName, "MODULEID");
	}

	public static String getEntityName(Long moduleID) throws Exception {
		return (String) getModuleValue("MODULEID", moduleID, "NAME");
	}

	public static boolean isPrePostHooksEnabled(Long moduleID) throws Exception {
		return Boolean.TRUE.equals(getModuleValue("MODULEID", moduleID, "PREPOSTHOOKS"));
	}
}
