/*
 * Checks CustomFunctionUtil against one shared database. loadData loads the test records once and
 * puts help desk 1 and user 10 on the thread, and the tests read those records and that state.
 * Tests that switch the help desk or set the enabled.modules system property put them back in
 * finally blocks, so later tests see the defaults even when an assertion fails. Small helpers
 * build argument maps, run a function and keep only its arguments, list workflows, and read the
 * code of an expected SDPAPIException.
 */
package com.calvodex.sdpod.v3api.utils.customfunction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class CustomFunctionUtilTest {

	/**
	 * Runs once before any test. The records go into the database behind RelationalAPI's single
	 * connection, and the help desk and user IDs set here are the defaults that other tests
	 * restore.
	 */
	@BeforeAll
	static void loadData() throws Exception {
		try (Statement statement = RelationalAPI.getInstance().getConnection().createStatement()) {
			statement.execute("RUNSCRIPT FROM 'classpath:/test-data.sql'");
		}
		MDHThreadLocal.setHelpdesk(1L);
		ServiceDeskUtil.getInstance().setUserId(10L);
	}

	/**
	 * One-key JSON object, used both as a function's argument map and as a signature's parameter
	 * map.
	 */
	private static JSONObject params(String key, Object value) {
		return new JSONObject().put(key, value);
	}

	/**
	 * Keeps only the result's arguments object, where the tests read back the records the function
	 * was given, e.g. request 5's subject.
	 */
	private static JSONObject run(long functionID, String key, Object value) throws Exception {
		return CustomFunctionUtil.executeScript(functionID, params(key, value)).getJSONObject("arguments");
	}

	/**
	 * Comma-joins the workflow names in returned order, giving an empty string for no rows, so one
	 * string asserts both content and order.
	 */
	private static String names(ListResponse response) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < response.data.length(); i++) {
			names.append(i > 0 ? "," : "").append(response.data.getJSONObject(i).getString("name"));
		}
		return names.toString();
	}

	/**
	 * The list settings arrive as JSON text; an empty object means start 1 and 10 rows.
	 */
	private static ListResponse workflows(long functionID, String listInfo) throws Exception {
		return CustomFunctionUtil.getAssociatedWorkflows(functionID, new ListInfo(new JSONObject(listInfo)));
	}

	/**
	 * Fails the test unless an SDPAPIException is thrown, then returns its numeric code.
	 */
	private static int errorCode(Executable executable) {
		return assertThrows(SDPAPIException.class, executable).getCode();
	}

	/**
	 * Builds a custom_function request with no JSON body and authorization not skipped.
	 */
	private static APIRequest request(Long id, Long[] ids, String... roles) {
		return new APIRequest("custom_function", new APIRequest.InputData(id, ids, null), false, roles);
	}

	@Test
	void validatesScriptWithTheEngine() throws Exception {
		assertEquals("success", CustomFunctionUtil.validateDREScript("Map f(Map a) { return a; }").getString("result"));
		// The function's closing brace is missing, so the engine reports failure in the result
		// rather than throwing.
		assertEquals("failure", CustomFunctionUtil.validateDREScript("Map f(Map a) { if(x) { return a; }").getString("result"));
	}

	@Test
	void checksSignatureAgainstNameReturnTypeAndParameters() throws Exception {
		// Each following call changes one thing from a matching signature: null means a match,
		// otherwise a message key names the difference.
		String script = "Map notify(Map requestObj, Map context) { return {}; }";
		JSONObject params = new JSONObject().put("requestObj", new JSONObject().put("dataType", "Map")).put("context", new JSONObject().put("dataType", "Map"));
		assertNull(CustomFunctionUtil.isFunctionNameParameterMismatch(script, "notify", params, "Map"));
		assertEquals("dre.functionnamemismatch", CustomFunctionUtil.isFunctionNameParameterMismatch(script, "other", params, "Map"));
		assertEquals("dre.returntypemismatch", CustomFunctionUtil.isFunctionNameParameterMismatch(script, "notify", params, "bool"));
		// Null parameters and a single parameter, both against a two-parameter script, each give
		// the count mismatch.
		assertEquals("dre.paramscountmismatch", CustomFunctionUtil.isFunctionNameParameterMismatch(script, "notify", null, "Map"));
		assertEquals("dre.paramscountmismatch", CustomFunctionUtil.isFunctionNameParameterMismatch(script, "notify", params("requestObj", params.get("requestObj")), "Map"));
		// Same names and count, but with context typed String, gives the data-type mismatch.
		assertEquals("dre.paramsdatatypemismatch", CustomFunctionUtil.isFunctionNameParameterMismatch(script, "notify", new JSONObject(params.toString()).put("context", new JSONObject().put("dataType", "String")), "Map"));
		// A renamed parameter with the right type is reported under the same data-type key, so
		// parameter names are compared too.
		assertEquals("dre.paramsdatatypemismatch", CustomFunctionUtil.isFunctionNameParameterMismatch(script, "notify", params("requestObj", params.get("requestObj")).put("other", params.get("context")), "Map"));
		// A script with no parameters matches null parameters.
		assertNull(CustomFunctionUtil.isFunctionNameParameterMismatch("Map empty() { return {}; }", "empty", null, "Map"));
	}

	@Test
	void checksReturnTypeAndParametersAllowedForTypeAndModule() throws Exception {
		JSONObject map = new JSONObject().put("dataType", "Map");
		JSONObject requestParams = new JSONObject().put("requestObj", map).put("context", map);
		// Arguments are function type, module, parameters and return type; a custom action on
		// requests taking Map requestObj and context is allowed.
		assertNull(CustomFunctionUtil.validateParamReturntype("customaction", "request", requestParams, "Map"));
		// A conditional function rejects a Map return type.
		assertEquals("dre.returntype.notsupported", CustomFunctionUtil.validateParamReturntype("conditional", "request", requestParams, "Map"));
		// The request-style parameters are rejected on the change module.
		assertEquals("dre.param.notsupported", CustomFunctionUtil.validateParamReturntype("customaction", "change", requestParams, "Map"));
		assertEquals("dre.param.notsupported", CustomFunctionUtil.validateParamReturntype("customaction", "cm_assets", params("customModuleObj", new JSONObject().put("dataType", "String")).put("context", map), "Map"));
		// A schedule function with null parameters is rejected, while a global one with none,
		// returning String, passes.
		assertEquals("dre.param.notsupported", CustomFunctionUtil.validateParamReturntype("schedule", null, null, "Map"));
		assertNull(CustomFunctionUtil.validateParamReturntype("global", null, null, "String"));
	}

	@Test
	void checksFunctionTypeAndModuleGoTogether() throws Exception {
		// Type comes first and module second. A custom action on requests and a global function
		// with an empty module pass, while a null type, a conditional with an empty module and a
		// schedule on requests fail.
		assertTrue(CustomFunctionUtil.validateModuleFunctionTypeCompatability("customaction", "request"));
		assertTrue(CustomFunctionUtil.validateModuleFunctionTypeCompatability("global", ""));
		assertFalse(CustomFunctionUtil.validateModuleFunctionTypeCompatability(null, "request"));
		assertFalse(CustomFunctionUtil.validateModuleFunctionTypeCompatability("conditional", ""));
		assertFalse(CustomFunctionUtil.validateModuleFunctionTypeCompatability("schedule", "request"));
	}

	@Test
	void findsFunctionByIDAndByAPIName() throws Exception {
		// Lookups return the stored function as JSON, with the module nested as an object holding
		// its name.
		JSONObject function = CustomFunctionUtil.getCustomFunctionByID(100L);
		assertEquals("req_action", function.getString("api_name"));
		assertEquals("request", function.getJSONObject("module").getString("name"));
		assertEquals(109L, CustomFunctionUtil.getCustomFunctionByName("hook_cb").getLong("id"));
		// API names match whole: hook does not find hook_cb, and misses give an empty object
		// rather than null or an error.
		assertTrue(CustomFunctionUtil.getCustomFunctionByName("hook").isEmpty());
		assertTrue(CustomFunctionUtil.getCustomFunctionByID(999L).isEmpty());
	}

	@Test
	void runsFunctionOnEachKindOfRecord() throws Exception {
		// Request 5 is loaded from its ID into requestObj, its internal field sla_internal is
		// dropped, and context carries the current user's info.
		JSONObject arguments = run(100, "requestObj", new JSONObject().put("id", "5"));
		assertEquals("Printer down", arguments.getJSONObject("requestObj").getString("subject"));
		assertFalse(arguments.getJSONObject("requestObj").has("sla_internal"));
		assertEquals("Ann", arguments.getJSONObject("context").getJSONObject("userInfo").getString("name"));
		assertEquals("Upgrade", run(101, "changeObj", new JSONObject().put("id", "6")).getJSONObject("changeObj").getString("title"));
		// An unknown change ID gives an empty object, not an error.
		assertTrue(run(101, "changeObj", new JSONObject().put("id", "60")).getJSONObject("changeObj").isEmpty());
		// Task arguments arrive as JSON text rather than an object, with a numeric id; both tasks
		// load.
		assertEquals("Backup", run(102, "taskObj", "{\"id\": 7}").getJSONObject("taskObj").getString("title"));
		assertEquals("Standalone", run(102, "taskObj", "{\"id\": 8}").getJSONObject("taskObj").getString("title"));
		// For project 30, status_code 4007 comes back in the result instead of an exception.
		assertEquals(4007, CustomFunctionUtil.executeScript(103L, params("projectObj", "{\"id\": 30}")).getInt("status_code"));
		// Two report IDs go in but only report 1 comes out, keyed by its ID as text, with its
		// query rows under rows.
		JSONObject report = run(107, "reportObj", new JSONArray("[{\"id\": 1}, {\"id\": 2}]")).getJSONObject("reportObj");
		assertEquals("[\"1\"]", report.names().toString());
		assertEquals(5, report.getJSONObject("1").getJSONArray("rows").getJSONObject(0).getInt("ID"));
		assertEquals("Outage", run(104, "problemObj", new JSONObject().put("id", "9")).getJSONObject("problemObj").getString("title"));
		assertEquals("R1", run(105, "releaseObj", new JSONObject().put("id", "12")).getJSONObject("releaseObj").getString("title"));
		// Releases show both error paths: ID 13 throws an SDPAPIException with code 4001, while ID
		// 14 returns status_code 4007.
		assertEquals(4001, errorCode(() -> run(105, "releaseObj", new JSONObject().put("id", "13"))));
		assertEquals(4007, CustomFunctionUtil.executeScript(105L, params("releaseObj", new JSONObject().put("id", "14"))).getInt("status_code"));
		assertEquals("Laptop", run(106, "customModuleObj", "{\"id\": 14}").getJSONObject("customModuleObj").getString("name"));
		// Custom module record 14 loads, while ID 5 throws with code 4001.
		assertEquals(4001, errorCode(() -> run(106, "customModuleObj", "{\"id\": 5}")));
		// A global function's result names the function, and no context is added to its arguments.
		JSONObject global = CustomFunctionUtil.executeScript(108L, params("text", "hi"));
		assertEquals("global_fn", global.getString("function"));
		assertFalse(global.getJSONObject("arguments").has("context"));
		assertTrue(CustomFunctionUtil.executeScript(109L, params("payload", "{}")).getBoolean("callback"));
		// Function 110 yields result failure instead of throwing, and an unknown function ID
		// yields an empty object.
		assertEquals("failure", CustomFunctionUtil.executeScript(110L, new JSONObject()).getString("result"));
		assertTrue(CustomFunctionUtil.executeScript(999L, new JSONObject()).isEmpty());
	}

	@Test
	void runsFunctionFromWorkflowWithContext() throws Exception {
		JSONObject old = new JSONObject().put("subject", "Printer");
		// The workflow form also takes the record before the change, the changed field names and
		// the acting user, here 11. These surface in context as initialObj, modifiedFields and
		// userInfo, beside the help desk as instance.
		JSONObject context = CustomFunctionUtil.executeScript(100L, new JSONObject(), old, new JSONArray().put("subject"), 11L).getJSONObject("arguments").getJSONObject("context");
		assertEquals("IT Desk", context.getJSONObject("instance").getString("name"));
		assertEquals("Bob", context.getJSONObject("userInfo").getString("name"));
		// isNull passes whether email_id is absent or JSON null.
		assertTrue(context.getJSONObject("userInfo").isNull("email_id"));
		assertEquals("requester", context.getJSONObject("userInfo").getString("type"));
		assertEquals("[\"subject\"]", context.getJSONArray("modifiedFields").toString());
		assertEquals("Printer", context.getJSONObject("initialObj").getString("subject"));
		// Help desk 2 is set only around this call and restored in finally, so later tests keep
		// help desk 1 even if the call throws. The instance in context follows the thread's help
		// desk.
		MDHThreadLocal.setHelpdesk(2L);
		try {
			context = CustomFunctionUtil.executeScript(100L, new JSONObject(), new JSONObject(), null, 10L).getJSONObject("arguments").getJSONObject("context");
		} finally {
			MDHThreadLocal.setHelpdesk(1L);
		}
		assertEquals("HR Desk", context.getJSONObject("instance").getString("name"));
		assertEquals("ann@example.com", context.getJSONObject("userInfo").getString("email_id"));
		// An empty initial object leaves initialObj out of context.
		assertFalse(context.has("initialObj"));
		// With an unknown ID this form throws, unlike the two-argument form, which returned an
		// empty object.
		assertThrows(Exception.class, () -> CustomFunctionUtil.executeScript(999L, new JSONObject(), null, null, 10L));
	}

	@Test
	void listsWorkflowsUsingFunctionPageByPage() throws Exception {
		// Two rows per page from start 1 give the first two names and hasMoreRows; start_index 3
		// then gives the third and last, counting from 1.
		ListResponse first = workflows(100, "{\"row_count\": 2}");
		assertEquals("Notify,Parent", names(first));
		assertTrue(first.hasMoreRows);
		// Each row carries its group as an object.
		assertEquals("Default", first.data.getJSONObject(0).getJSONObject("group").getString("name"));
		ListResponse second = workflows(100, "{\"row_count\": 2, \"start_index\": 3}");
		assertEquals("Escalate", names(second));
		assertFalse(second.hasMoreRows);
		// search_criteria is accepted as one object or as an array of them, filtering on
		// workflow_type.
		assertEquals("Business", names(workflows(100, "{\"search_criteria\": {\"field\": \"workflow_type\", \"value\": \"br_action\"}}")));
		assertEquals("Pre", names(workflows(100, "{\"search_criteria\": [{\"field\": \"workflow_type\", \"value\": \"pre_rules\"}]}")));
		assertEquals("Incident lifecycle,Service lifecycle", names(workflows(100, "{\"search_criteria\": {\"field\": \"workflow_type\", \"value\": \"rlc\"}}")));
		// Each function ID lists only its own workflows, so 111 and the change function 101 give
		// different sets.
		assertEquals("Conditional", names(workflows(111, "{}")));
		ListResponse change = workflows(101, "{}");
		assertEquals("Change notify", names(change));
		// The change workflow's description is asserted to be 256 characters long.
		assertEquals(256, change.data.getJSONObject(0).getString("description").length());
		assertEquals("Change check", names(workflows(101, "{\"search_criteria\": {\"field\": \"workflow_type\", \"value\": \"br_action\"}}")));
		ListResponse schedules = workflows(107, "{}");
		assertEquals("Nightly,Weekly", names(schedules));
		// The schedule function's workflows come back as two schedules, the first with - as its
		// description.
		assertEquals("-", schedules.data.getJSONObject(0).getString("description"));
	}

	@Test
	void countsWorkflowsUsingFunctionByKind() throws Exception {
		// Counts come back as a JSON object keyed by workflow kind. For requests all five kinds
		// appear, zeros included, and similar compares them without regard to key order.
		assertTrue(new JSONObject("{\"br_action\":1,\"post_rules\":0,\"pre_rules\":1,\"rlc\":2,\"trigger_action\":3}").similar(CustomFunctionUtil.getRelatedWorkflowCount(100L, "request", "customaction")));
		assertTrue(new JSONObject("{\"br_action\":0,\"post_rules\":0,\"pre_rules\":0,\"rlc\":2,\"trigger_action\":1}").similar(CustomFunctionUtil.getRelatedWorkflowCount(111L, "request", "conditional")));
		// For the change module only trigger_action is returned, and a schedule function with no
		// module gets custom_schedules; single keys make the toString comparison order-free.
		assertEquals("{\"trigger_action\":1}", CustomFunctionUtil.getRelatedWorkflowCount(101L, "Change", "customaction").toString());
		assertEquals("{\"custom_schedules\":2}", CustomFunctionUtil.getRelatedWorkflowCount(107L, null, "schedule").toString());
	}

	@Test
	void authorisesOperationsOnFunctions() throws Exception {
		// The same single ID passes for HelpdeskConfig and fails for SDAdmin, so the outcome
		// depends on role and function together.
		assertTrue(CustomFunctionUtil.validateConvenienceOperations(request(100L, null, "HelpdeskConfig")));
		assertFalse(CustomFunctionUtil.validateConvenienceOperations(request(100L, null, "SDAdmin")));
		// Bulk ID arrays are checked as well; for 109 and 113, SDAdmin is enough.
		assertTrue(CustomFunctionUtil.validateConvenienceOperations(request(null, new Long[] { 100L, 111L }, "HelpdeskConfig")));
		assertTrue(CustomFunctionUtil.validateConvenienceOperations(request(null, new Long[] { 109L, 113L }, "SDAdmin")));
		// Skipping authorization passes with no roles at all, while no IDs with no roles fails.
		assertTrue(CustomFunctionUtil.validateConvenienceOperations(new APIRequest("custom_function", new APIRequest.InputData(101L, null, null), true)));
		assertFalse(CustomFunctionUtil.validateConvenienceOperations(request(null, null)));
		// These requests have no roles, yet they throw rather than return false: IDs from two
		// modules give the combination message key, and an unknown ID among them gives the
		// invalid-IDs key.
		assertEquals("dre.api.module.combination.error", assertThrows(SDPAPIException.class, () -> CustomFunctionUtil.validateConvenienceOperations(request(null, new Long[] { 100L, 101L }))).getMessage());
		assertEquals("dre.api.module.combination.error", assertThrows(SDPAPIException.class, () -> CustomFunctionUtil.validateConvenienceOperations(request(null, new Long[] { 108L, 109L }))).getMessage());
		assertEquals("dre.api.invalid.ids", assertThrows(SDPAPIException.class, () -> CustomFunctionUtil.validateConvenienceOperations(request(null, new Long[] { 100L, 999L }))).getMessage());
		// Function 112 throws code 4007 rather than returning false.
		assertEquals(4007, errorCode(() -> CustomFunctionUtil.validateConvenienceOperations(request(112L, null, "SDAdmin"))));
		// With only Projects in enabled.modules, functions 101 and 106 throw code 7001; the
		// property is cleared in finally for later tests.
		System.setProperty("enabled.modules", "Projects");
		try {
			assertEquals(7001, errorCode(() -> CustomFunctionUtil.validateConvenienceOperations(request(101L, null, "SDAdmin"))));
			assertEquals(7001, errorCode(() -> CustomFunctionUtil.validateConvenienceOperations(request(106L, null, "SDAdmin"))));
		} finally {
			System.clearProperty("enabled.modules");
		}
	}

	@Test
	void authorisesReadingModuleFunctionHistory() throws Exception {
		// History checks read the module from the JSON body. Request history passes for
		// HelpdeskConfig, while note, schedule and release history fail for it.
		APIRequest history = new APIRequest("custom_function", new APIRequest.InputData(null, null, new JSONObject().put("module", "request")), false, "HelpdeskConfig");
		assertTrue(CustomFunctionUtil.validateHistoryOperation(history));
		history.inputData = new APIRequest.InputData(null, null, new JSONObject().put("module", "note"));
		assertFalse(CustomFunctionUtil.validateHistoryOperation(history));
		history.inputData = new APIRequest.InputData(null, null, new JSONObject().put("module", "schedule"));
		assertFalse(CustomFunctionUtil.validateHistoryOperation(history));
		history.inputData = new APIRequest.InputData(null, null, new JSONObject().put("module", "release"));
		assertFalse(CustomFunctionUtil.validateHistoryOperation(history));
		// The same request object is reused with a new inputData; problem history throws 7001 when
		// only ChangeModule is enabled.
		history.inputData = new APIRequest.InputData(null, null, new JSONObject().put("module", "problem"));
		System.setProperty("enabled.modules", "ChangeModule");
		try {
			assertEquals(7001, errorCode(() -> CustomFunctionUtil.validateHistoryOperation(history)));
		} finally {
			System.clearProperty("enabled.modules");
		}
	}

	@Test
	void servesCallbackFunction() throws Exception {
		// A match returns function ID 109, while a different first argument, or token tok2 with
		// hidden_cb, gives null.
		assertEquals(109L, CustomFunctionUtil.validateCallbackFunction(1L, "tok1", "hook_cb"));
		assertNull(CustomFunctionUtil.validateCallbackFunction(2L, "tok1", "hook_cb"));
		assertNull(CustomFunctionUtil.validateCallbackFunction(1L, "tok2", "hidden_cb"));
		// Running a callback writes an AdminAuditHistory row with the entity callback_function and
		// the owner, IP address and user agent passed in; only the first row for ID 109 is read.
		JSONObject result = CustomFunctionUtil.executeCallbackFunction(109L, params("payload", "{}"), 1L, "127.0.0.1", "curl");
		assertTrue(result.getBoolean("callback"));
		try (Statement statement = RelationalAPI.getInstance().getConnection().createStatement();
				ResultSet audit = statement.executeQuery("SELECT ENTITY, OPERATIONOWNERID, IPADDRESS, USERAGENT FROM AdminAuditHistory WHERE ENTITYID = 109")) {
			assertTrue(audit.next());
			assertEquals("callback_function 1 127.0.0.1 curl", audit.getString(1) + " " + audit.getLong(2) + " " + audit.getString(3) + " " + audit.getString(4));
		}
		// The expected URL carries the service name, API name, token and portal ID 1 as query
		// parameters.
		assertEquals("http://localhost:8080/AppIntegrations?serviceName=callbackFunctions&api_name=hook_cb&auth_token=tok1&PORTALID=1", CustomFunctionUtil.getCallbackUrl("hook_cb", "tok1"));
	}

	@Test
	void readsUTF8TextFromBytes() {
		// The first byte, a space, is consumed beforehand, and trimming would remove the leading
		// spaces either way. The result shows that the multi-byte letters decode and that both
		// ends, trailing newlines included, are trimmed while the inner newline stays.
		ByteArrayInputStream bytes = new ByteArrayInputStream("  héllo\nwörld \n\n".getBytes(StandardCharsets.UTF_8));
		bytes.read();
		assertEquals("héllo\nwörld", CustomFunctionUtil.byteToStringUTFSupport(bytes));
	}
}
