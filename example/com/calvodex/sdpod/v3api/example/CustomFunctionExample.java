/*
 * Walks the custom-function utilities in the order a host would use them. Help desk 1 and user 10
 * go on the thread, and the example records are loaded, before any call. Then a script's syntax
 * and signature are checked, the stored function is found by API name, run on request 5, and its
 * workflows are listed. The last two calls take the lookup's "id", so if no function has that API
 * name, the empty result makes getLong throw.
 */
package com.calvodex.sdpod.v3api.example;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;

import java.sql.Statement;

import org.json.JSONObject;

public class CustomFunctionExample {

	public static void main(String[] args) throws Exception {
		// the host's part: this thread's help desk and user, and a few records
		MDHThreadLocal.setHelpdesk(1L);
		ServiceDeskUtil.getInstance().setUserId(10L);
		try (Statement statement = RelationalAPI.getInstance().getConnection().createStatement()) {
			// Without a classpath: prefix, H2 reads this script from the file system, relative to
			// the working directory.
			statement.execute("RUNSCRIPT FROM 'example/example-data.sql'");
		}

		String script = "Map notify_owner(Map requestObj, Map context) { return {\"message\": \"notified\"}; }";
		JSONObject params = new JSONObject().put("requestObj", new JSONObject().put("dataType", "Map")).put("context", new JSONObject().put("dataType", "Map"));
		System.out.println("check script: " + CustomFunctionUtil.validateDREScript(script));
		System.out.println("check signature (null is a match): " + CustomFunctionUtil.isFunctionNameParameterMismatch(script, "notify_owner", params, "Map"));

		JSONObject function = CustomFunctionUtil.getCustomFunctionByName("notify_owner");
		System.out.println("find by API name: " + function);

		JSONObject request = new JSONObject().put("requestObj", new JSONObject().put("id", "5"));
		System.out.println("run on request 5: " + CustomFunctionUtil.executeScript(function.getLong("id"), request));

		ListResponse workflows = CustomFunctionUtil.getAssociatedWorkflows(function.getLong("id"), new ListInfo(new JSONObject()));
		System.out.println("workflows that use it: " + workflows.data + ", more: " + workflows.hasMoreRows);
	}
}
