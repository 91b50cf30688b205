/*
 * Static helpers that load a stored custom function through the v3 API, validate and regenerate
 * its script with OnPremiseDelugeUtil, fill its arguments with full entity JSON plus a context
 * object, and run it. Other helpers check a script's header, return type and parameters against
 * what each function type and module allows. Query builders list or count the workflow rules,
 * lifecycles and schedules that reference a function ID, and getAssociatedWorkflows pages through
 * their results. Callback functions are found by auth token and API name, run through the same
 * execution path and then written to the audit history, while module-enabled and role checks gate
 * the API operations.
 */
package com.calvodex.sdpod.v3api.utils.customfunction;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.deluge.onpremise.util.OnPremiseDelugeUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomFunctionUtil {

	private static Logger logger = Logger.getLogger(CustomFunctionUtil.class.getName());
	private static DataObject entityDefDO = null;

	/**
	 * Delegates to the script validator; callers read its "result" key, which must equal
	 * "success", and its "output" key, which holds the regenerated script that is executed in
	 * place of the stored text.
	 */
	public static JSONObject validateDREScript(String script) throws Exception {
		return OnPremiseDelugeUtil.validate(script);
	}

	/**
	 * Runs a function with the caller's parameters plus a context that carries the entity as it
	 * was before a change and the list of changed keys. Unlike the two-argument overload, an
	 * unknown ID throws instead of returning an empty object, and the parameter objects are not
	 * replaced with freshly fetched entities.
	 */
	public static JSONObject executeScript(Long functionID, JSONObject paramDetailsJson, JSONObject oldEntityJson, JSONArray diffKeys, Long userID) throws Exception
	{
		JSONObject result = new JSONObject();
		JSONObject customFunctionJSON = getCustomFunctionByID(functionID);
		
		// getCustomFunctionByID returns an empty object when the API call fails, so a length of
		// zero is the only sign that the function was not found.
		if(customFunctionJSON.length() > 0)
		{
			String dreScript = customFunctionJSON.getString("function_content");
			JSONObject validationResult=validateDREScript(dreScript);
			if(!"success".equals(validationResult.getString("result")))
			{	
				logger.log(Level.INFO, "DRE validation failed");
				// A failed validation is returned as the method's result rather than thrown, so
				// the caller sees the validator's own error payload.
				return validationResult;
			}
			// From here on only the regenerated output is executed; the text stored in
			// function_content is never run directly.
			dreScript = validationResult.getString("output");
			logger.log(Level.FINE, "Regenerated script in CustomFunctionUtil ::::: "+dreScript);
			// Adds the context under "context" on the caller's JSON object itself, so the caller's
			// parameter object keeps this key after the call returns.
			paramDetailsJson.put("context", getContextJson(oldEntityJson,diffKeys,userID));
			result = OnPremiseDelugeUtil.execute(dreScript, paramDetailsJson);
			logger.log(Level.FINE, "result after executing custom script :::: "+result);
		}
		else
		{
			throw new Exception("Cannot find custom function for the given ID "+ functionID);
		}
		return result;
	}

	/**
	 * Runs a function by ID. An unknown ID gives an empty result rather than an exception. For
	 * module-bound types, the single argument object named in the request (requestObj, changeObj
	 * and so on) is replaced by the full entity read from the system, and a context for the
	 * current user is added. Global and callback functions get the parameters exactly as passed
	 * in.
	 */
	public static JSONObject executeScript(Long functionID, JSONObject paramDetailsJson) throws Exception
	{
		JSONObject result = new JSONObject();
		JSONObject customFunctionJSON = getCustomFunctionByID(functionID);
		
		if(customFunctionJSON.length() > 0)
		{
			String dreScript = customFunctionJSON.getString("function_content");
			String functionType = customFunctionJSON.getString("function_type");
			JSONObject validationResult=validateDREScript(dreScript);
			if(!"success".equals(validationResult.getString("result")))
			{	
				logger.log(Level.INFO, "DRE validation failed");
				return validationResult;
			}
			dreScript = validationResult.getString("output");
			logger.log(Level.FINE, "Regenerated script in CustomFunctionUtil ::::: "+dreScript);
			// Global and callback functions are not bound to a module, so they receive no entity
			// lookup and no context object.
			if(!("global".equals(functionType) || "callback".equals(functionType)))
			{
				JSONObject entityJSON = new JSONObject();
				// The branches are tested in a fixed order and only the first key found is
				// enriched. If a caller sends both requestObj and changeObj, only requestObj is
				// replaced.
				if(paramDetailsJson.has("requestObj"))
				{
					// The value is converted to a string and parsed again, so both a nested JSON
					// object and a JSON string are accepted. The id must be a string, because it
					// is cast to String before parsing.
					JSONObject requestObj = new JSONObject(paramDetailsJson.get("requestObj").toString());
					logger.log(Level.INFO, "request {0} given as argument to custom function", requestObj.get("id"));
					APIRequest moduleReq = SDPAPIUtil.invokeAPICall("request", Long.valueOf((String) requestObj.get("id")), EntityOperation.GET, null, null, true, null);
					// Internal fields are stripped before the success check. If the GET fails,
					// entityJSON stays an empty object, and that empty object replaces the
					// caller's requestObj.
					moduleReq.er.removeInternalFields(moduleReq.entity);
					if(SDPAPIUtil.isAPICallSuccessfull(moduleReq))
					{
						entityJSON = moduleReq.er.getResultJSON(EntityOperation.GET).optJSONObject("request");
					}
					paramDetailsJson.put("requestObj", entityJSON);
				}
				else if(paramDetailsJson.has("changeObj"))
				{
					JSONObject changeObj = new JSONObject(paramDetailsJson.get("changeObj").toString());
					logger.log(Level.INFO, "change {0} given as argument to custom function", changeObj.get("id"));
					// The bridge implementation is loaded by class name through reflection on each
					// call, so this class needs no compile-time link to it.
					AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
					JSONObject changeJson = sdpBridge.fetchChangeEntityAsJson(Long.valueOf((String) changeObj.get("id")));
					// A null from the bridge leaves entityJSON as an empty object, so changeObj is
					// still overwritten, just with nothing in it.
					if (changeJson != null) { entityJSON = changeJson; }
					paramDetailsJson.put("changeObj", entityJSON);
				}
				else if(paramDetailsJson.has("taskObj") || paramDetailsJson.has("projectObj"))
				{
					// taskObj is checked first. When both keys are present, the task is fetched
					// and projectObj is left as given.
					String entityObjName = (paramDetailsJson.has("taskObj")) ? "taskObj" : "projectObj";
					String entity = (paramDetailsJson.has("taskObj")) ? "task" : "project";
					JSONObject entityObj = new JSONObject(paramDetailsJson.getString(entityObjName));
					AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
					String reqPath = sdpBridge.getFullPath(entity, entityObj.getLong("id"));
					// A task that belongs to another entity has a path that contains "/tasks"
					// after a parent segment. The entity name is then the first path segment minus
					// its last character plus "_task": for a path like "/projects/5/tasks/9",
					// indexOf("/",1) is 9, substring(1,8) is "project", and the entity becomes
					// "project_task".
					if (!reqPath.startsWith("/tasks") && reqPath.contains("/tasks")) {
						entity = reqPath.substring(1, reqPath.indexOf("/", 1) - 1) + "_task";
					}
					APIRequest req = SDPAPIUtil.invokeGetAPI(entity, entityObj.getLong("id"), reqPath, ServiceDeskUtil.getInstance().getUserId(), false, true, false, null);
					// On failure the first message of the first message group is returned as the
					// function's result, so the script never runs.
					if (!SDPAPIUtil.isAPICallSuccessfull(req)) { return req.result.er.getMessages().get(0).getMessages().get(0).getMessageJSON(); }
					entityJSON = (JSONObject) req.er.getData();
					paramDetailsJson.put(entityObjName, entityJSON);
				}
				else if(paramDetailsJson.has("reportObj"))
				{
					// Builds one space-separated executor string from the report IDs that pass the
					// custom-query-report check; IDs that fail are skipped. For example, valid IDs
					// 7 and 9 give "$REPORTID:7 $REPORTID:9". The whole array is then replaced by
					// the object built from that string.
					JSONArray reportArray =  new JSONArray(paramDetailsJson.get("reportObj").toString());
					String executor = "";
					int reportArray_len=reportArray.length();
					ReportUtil reportUtil = ReportUtil.getInstance();
					for(int i=0;i<reportArray_len;i++)
					{
						JSONObject reportObj = reportArray.getJSONObject(i);
						String reportId = reportObj.get("id").toString();
						if(reportUtil.isValidCustomQueryReport(new Long(reportId)))
						{
						// The first valid ID is written without a leading space and every later
						// one is appended after a single space.
						if("".equals(executor)){
							executor = "$REPORTID:"+reportId;
						}
						else
						{
							executor = executor+" $REPORTID:"+reportId;
						}
						}
					}
					paramDetailsJson.put("reportObj",reportUtil.getCustomFunctionEntityObj(executor));
					
				}
				else if(paramDetailsJson.has("problemObj"))
				{
					JSONObject problemObj = new JSONObject(paramDetailsJson.get("problemObj").toString());
					logger.log(Level.INFO, "problem {0} given as argument to custom function", problemObj.get("id"));
					APIRequest moduleReq = SDPAPIUtil.invokeGetAPI("problem", Long.valueOf((String) problemObj.get("id")), null, null, true, true, false, null);
					moduleReq.er.removeInternalFields(moduleReq.entity);
					if(SDPAPIUtil.isAPICallSuccessfull(moduleReq))
					{
						entityJSON = moduleReq.er.getResultJSON(EntityOperation.GET).optJSONObject("problem");
					}
					paramDetailsJson.put("problemObj", entityJSON);
				}
				else if (paramDetailsJson.has("releaseObj")) {
					JSONObject releaseObj = new JSONObject(paramDetailsJson.get("releaseObj").toString());
					logger.log(Level.INFO, "release {0} given as argument to custom function", releaseObj.get("id"));
					APIRequest moduleReq = SDPAPIUtil.invokeGetAPI("release", Long.valueOf((String) releaseObj.get("id")), null, null, true, true, false, null);
					moduleReq.er.removeInternalFields(moduleReq.entity);
					// Unlike the request and problem branches, a failed release lookup returns the
					// API error message instead of passing an empty object to the script.
					if(!SDPAPIUtil.isAPICallSuccessfull(moduleReq))	{
						return moduleReq.result.er.getMessages().get(0).getMessages().get(0).getMessageJSON();
					}
					entityJSON = moduleReq.er.getResultJSON(EntityOperation.GET).optJSONObject("release");
					// A release whose deleted_time is set is rejected with error 4001 even though
					// the GET itself succeeded.
					if (!entityJSON.isNull("deleted_time")) {
						throw new SDPAPIException(4001);
					}
					paramDetailsJson.put("releaseObj", entityJSON);
				} 
				else if(paramDetailsJson.has("customModuleObj"))
				{
					JSONObject customModuleObj = new JSONObject(paramDetailsJson.getString("customModuleObj"));
					logger.log(Level.INFO, "custom Module {0} given as argument to custom function", customModuleObj.get("id"));
					Long recordID = customModuleObj.getLong("id");
					// The function's own module name must match the module that owns the record,
					// so a function written for one custom module cannot be run against a record
					// of another. A null or different name throws 4001 before any fetch is made.
					String cmName = customFunctionJSON.getJSONObject("module").getString("name");
					AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
					String cmNameFromInputData =sdpBridge.getEntityNameOfCustomModuleRecord(recordID);
					if(cmNameFromInputData==null||!cmName.equals(cmNameFromInputData)){
						throw new SDPAPIException(4001);
					}
					APIRequest moduleCM = SDPAPIUtil.invokeAPICall(cmName, recordID, EntityOperation.GET, null, null, true, null);
					moduleCM.er.removeInternalFields(moduleCM.entity);
					if(SDPAPIUtil.isAPICallSuccessfull(moduleCM))
					{
						entityJSON = moduleCM.er.getResultJSON(EntityOperation.GET).optJSONObject(cmName);
					}
					paramDetailsJson.put("customModuleObj", entityJSON);
				}
				// Context for module-bound runs has no initial object or modified fields and is
				// built for the current user rather than a user passed in.
				paramDetailsJson.put("context", getContextJson(null,null,ServiceDeskUtil.getInstance().getUserId()));
			}

			logger.log(Level.INFO, "function type :::: "+ functionType);
			// Callback functions go through the three-argument execute call with true; every other
			// type uses the two-argument form.
			if("callback".equals(functionType)){
				result = OnPremiseDelugeUtil.execute(dreScript, paramDetailsJson,true);
			}
			else{
				result = OnPremiseDelugeUtil.execute(dreScript, paramDetailsJson);
			}
			logger.log(Level.FINE, "result after executing custom script :::: "+ result);
		}
		return result;
	}

	/**
	 * Builds the context object passed to scripts. It holds the current helpdesk's id, name and
	 * status, user details when the cached user record has an SDUser table, the old entity and
	 * changed keys when an old entity is given, and the current time as a string. It needs a
	 * helpdesk set in MDHThreadLocal, because the id is read from there and converted with
	 * toString.
	 */
	private static JSONObject getContextJson(JSONObject oldEntityJson, JSONArray diffKeys, Long userID)throws Exception {

		JSONObject contextJson = new JSONObject();
		JSONObject instanceJson= new JSONObject();
		Long helpdeskID = MDHThreadLocal.getHelpdesk();
		instanceJson.put("id", helpdeskID.toString());
		String helpdeskName=MDHSettings.getInstance().getHelpdeskName(helpdeskID);
		
		// When the normal lookup gives no name, the restricted-helpdesk lookup is tried, so
		// instance.name may still be null if both come back empty.
		if(helpdeskName==null)
		helpdeskName=MDHSettings.getInstance().getRestrictedHelpdeskName(helpdeskID);
		
		instanceJson.put("name",helpdeskName);
		instanceJson.put("status", MDHSettings.getInstance().getHelpdeskStatus(helpdeskID));
		contextJson.put("instance", instanceJson);
		
		DataObject userDO=ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
		
		// Users whose cached record lacks the SDUser table get no userInfo key at all, rather than
		// an empty object.
		if(userDO.containsTable("SDUser"))
		{
			JSONObject userJSON=new JSONObject();
			userJSON.put("id",userID.toString());
			userJSON.put("name", userDO.getFirstValue("AaaUser", "FIRST_NAME"));
			String email_id=null;
			if(userDO.containsTable("AaaContactInfo"))
			{
			 email_id=(String)userDO.getFirstValue("AaaContactInfo", "EMAILID");
			}
			// JSONObject.NULL keeps the email_id key present with a JSON null when no contact row
			// or address exists; putting plain null would leave the key out.
			userJSON.put("email_id",(email_id==null)?JSONObject.NULL:email_id);
			userJSON.put("type", ServiceDeskUtil.getInstance().getUserType(userID));
			contextJson.put("userInfo", userJSON);

		}
		

		// Both keys are added only for a non-empty old entity. A null or empty oldEntityJson
		// leaves them out even if diffKeys is given.
		if(oldEntityJson != null && oldEntityJson.length() > 0)
		{
			contextJson.put("modifiedFields", diffKeys);
			contextJson.put("initialObj", oldEntityJson);
		}
		contextJson.put("currentDate", ServiceDeskUtil.getInstance().getTimeAsString(Long.valueOf(System.currentTimeMillis()),""));
		return contextJson;
	}

	/**
	 * Parses a script header of the form "ReturnType name(Type a, Type b)" and compares it with
	 * the expected name, return type and parameter details. It returns an error key, or null when
	 * everything matches. The checks run in order (name, then return type, then parameters) and
	 * only the first failing stage is reported. Within the parameter stage a later mismatch
	 * overwrites an earlier one, but they all share the same key.
	 */
	public static String isFunctionNameParameterMismatch(String dreScript, String functionName, JSONObject paramDetails, String returnType)throws Exception {
		String error=null;
		// The return type is the text before the first space of the trimmed script. For "Map
		// onCreate(Map requestObj, Map context)" it is "Map", and the name taken between that
		// space and the first "(" is "onCreate".
		String scriptReturnType=dreScript.trim().substring(0,dreScript.trim().indexOf(" ")); 
		String scriptFunctionName=dreScript.trim().substring(dreScript.trim().indexOf(" ")+1,dreScript.trim().indexOf("(")).trim();
		
		if(!functionName.equals(scriptFunctionName))
		{
			error="dre.functionnamemismatch";
		}
		else if(!(returnType.equals(scriptReturnType)))
		{
			error="dre.returntypemismatch";
		}
		else
		{
			// The parameter list is cut between the first "(" and the first ")" of the untrimmed
			// script and split on commas. An empty list such as "()" yields a single empty string,
			// which the loop condition below uses to skip parsing.
			String [] scriptParams=dreScript.substring(dreScript.indexOf("(")+1,dreScript.indexOf(")")).trim().split(",");
			JSONObject scriptParamsJSON=new JSONObject();
			for(int i=0;!scriptParams[0].equals("") && i<scriptParams.length;i++)
			{
				// Each parameter is split on single spaces into type then name and stored as name
				// to type. A duplicated name keeps only its last type, so it counts once in the
				// length comparison below.
				scriptParamsJSON.put(scriptParams[i].trim().split(" ")[1],scriptParams[i].trim().split(" ")[0]);
			}
			// With no expected parameters the script must declare none; any declared parameter is
			// a count mismatch.
			if(paramDetails == null)
			{
				if(scriptParamsJSON.length()>0)
					error="dre.paramscountmismatch";
			}
			else if(scriptParamsJSON.length() != paramDetails.length())
			{
				error="dre.paramscountmismatch";
			}
			else
			{
				Iterator itr=scriptParamsJSON.keys();
				while(itr.hasNext())
				{
					String scriptParameter=itr.next().toString();
					String scriptDataType=scriptParamsJSON.getString(scriptParameter);
					// A parameter that the script declares but the details lack is recorded as a
					// data-type mismatch, and the loop moves on to the next one.
					if(paramDetails.opt(scriptParameter)==null)
					{
						error="dre.paramsdatatypemismatch";
						continue;
					}
					// Each expected entry is read with optString and parsed again, so the details
					// may hold either JSON objects or JSON strings with a dataType key.
					if(!(new JSONObject(paramDetails.optString(scriptParameter)).get("dataType").toString().equals(scriptDataType)))
					{
						error="dre.paramsdatatypemismatch";
					}
				}
			}
		}
		return error;
	}
	/**
	 * Checks a function's declared return type and parameters against the defaults for its type
	 * and module. Parameter errors are assigned after the return-type check, so when both fail
	 * "dre.param.notsupported" is returned. Types with no default return type or parameters, such
	 * as global and callback, pass those checks.
	 */
	public static String validateParamReturntype(String functionType,String module,JSONObject paramDetails,String returnType)throws Exception {
		String errorMsg=null;
		String defaultReturnType=getReturnTypeForFunctionType(functionType);
		if(defaultReturnType != null && (!defaultReturnType.equals(returnType))){
			errorMsg="dre.returntype.notsupported";
		}
		JSONObject defaultParamDetails=getParamDetailsForFunctionType(functionType,module);
		if(defaultParamDetails!=null){
			// The expected and given parameter sets must have the same size and the same keys. For
			// example, customaction on request expects exactly requestObj and context, so adding a
			// third parameter fails here.
			if(paramDetails==null||defaultParamDetails.length()!=paramDetails.length())
				errorMsg="dre.param.notsupported";
			else{
				Iterator itr=defaultParamDetails.keys();
				while(itr.hasNext()){
					String defaultKey=itr.next().toString();
					JSONObject defaultJSON=defaultParamDetails.getJSONObject(defaultKey);
					String defaultType=defaultJSON.getString("dataType");
					if(!paramDetails.has(defaultKey))
						errorMsg="dre.param.notsupported";
					else{
						JSONObject dataTypeJSON=paramDetails.getJSONObject(defaultKey);
						// Each supplied entry must be a JSON object whose dataType equals the
						// default exactly, for example "Map".
						if(!defaultType.equals(dataTypeJSON.get("dataType"))){
							errorMsg="dre.param.notsupported";
						}
					}
				}
			}
		}
		return errorMsg;
	}

	/**
	 * Returns the only return type allowed for a function type: "Map" for customaction and
	 * schedule, "bool" for conditional, and null for all others, which means any return type is
	 * accepted.
	 */
	public static String getReturnTypeForFunctionType(String functionType){
		String returnType = null;
		switch (functionType){
		case "customaction" : returnType = "Map";
						break;
		case "conditional" : returnType = "bool";
						break;
		case "schedule" : returnType = "Map";
						break;
		default : break;

		}
		return returnType;
	}

	/**
	 * Builds the expected parameter map for a function type and module. For customaction or
	 * conditional on request the result is
	 * {"requestObj":{"dataType":"Map"},"context":{"dataType":"Map"}}. Schedule functions get only
	 * reportObj, without context, and any other type gets null.
	 */
	public static JSONObject getParamDetailsForFunctionType(String functionType,String module){
		JSONObject paramDetails = null;
	switch (functionType){
		case "customaction" : 
		case "conditional" :
		{
			 if("request".equals(module)||"change".equals(module)||"release".equals(module)||"task".equals(module)||"project".equals(module)||"problem".equals(module)){
				// These six modules use the module name followed by "Obj" as the key, for example
				// "problemObj"; the modules below use fixed keys.
				paramDetails = new JSONObject().put(module+"Obj",new JSONObject().put("dataType" , "Map"));
				}
				else if("note".equals(module)){
					paramDetails = new JSONObject().put("noteObj",new JSONObject().put("dataType","Map"));
				}
				else if("notification".equals(module)){
					paramDetails = new JSONObject().put("notificationObj",new JSONObject().put("dataType","Map"));
				}
				else if("approval".equals(module)){
					paramDetails = new JSONObject().put("approvalObj",new JSONObject().put("dataType","Map"));
				}
				else if("approval_level".equals(module)){
					// approval_level uses the camel-case key approvalLevelObj rather than the
					// module name plus "Obj".
					paramDetails = new JSONObject().put("approvalLevelObj",new JSONObject().put("dataType","Map"));
				}
				else if (module.startsWith("cm_")){
					// Every custom module, whose name starts with "cm_", shares the single key
					// customModuleObj.
					paramDetails = new JSONObject().put("customModuleObj",new JSONObject().put("dataType","Map"));
				}
				paramDetails.put("context",new JSONObject().put("dataType","Map"));
				break;
		}

		case "schedule" : paramDetails = new JSONObject().put("reportObj",new JSONObject().put("dataType","Map"));
						break;
		default : break;

		}
		return paramDetails;
	}

 	/**
 	 * Finds a function by its api_name through a list API call and returns the first match. It
 	 * returns an empty object when the call fails or nothing matches.
 	 */
 	public static JSONObject getCustomFunctionByName(String functionName) throws Exception {
        
 		JSONObject customFunctionJson = new JSONObject();
		JSONObject criteria = RuleParser.getCriteriaObject("api_name", functionName, 0);
		JSONObject listInfo = new JSONObject().put("search_criteria", criteria);
		APIRequest request = SDPAPIUtil.invokeListAPICall("custom_function",listInfo, null, null, true, false);
		if (SDPAPIUtil.isAPICallSuccessfull(request)) {
			JSONObject result = request.result.er.getResultJSON(EntityOperation.GET);
			JSONArray customFunctions = new JSONArray(result.get("custom_functions").toString());
			if (customFunctions.length() > 0) {
				customFunctionJson = (JSONObject) customFunctions.get(0);
			}
		}
		return customFunctionJson;
	}
	/**
	 * Fetches a single function through the v3 GET API. An empty object is returned when the call
	 * fails, and callers test its length to detect an unknown ID.
	 */
	public static JSONObject getCustomFunctionByID(Long functionID) throws Exception {
        
 		JSONObject customFunctionJson = new JSONObject();
		
		APIRequest request = SDPAPIUtil.invokeAPICall("custom_function", functionID, EntityOperation.GET, null, null, true, null);
		if (SDPAPIUtil.isAPICallSuccessfull(request)) {
			customFunctionJson = request.er.getResultJSON(EntityOperation.GET).optJSONObject("custom_function");
		}
		return customFunctionJson;
	}

	/**
	 * Lists the workflows, lifecycles or schedules that use a function, one page at a time. The
	 * workflow_type search field chooses among trigger_action, br_action, pre_rules, post_rules
	 * and rlc, with trigger_action as the default. One row more than the page size is requested so
	 * that the trimming at the end can tell whether more rows exist.
	 */
	public static ListResponse getAssociatedWorkflows(Long functionID,ListInfo listInfo) throws Exception
	{
		String workflow_type="trigger_action";
		int listLength=0;
		boolean hasMoreRows = false;
		// The range asks for rowCount+1 rows. The extra row is never returned and only sets
		// hasMoreRows.
		Range range = new Range(listInfo.getStartIndex(), listInfo.getRowCount()+1);
		JSONArray workflow_array = new JSONArray();
		JSONObject customFunctionJSON = getCustomFunctionByID(functionID);
		if(customFunctionJSON.length() > 0)
		{
			String module = (!customFunctionJSON.isNull("module")) ? customFunctionJSON.getJSONObject("module").getString("name") : null;
			String function_type =  customFunctionJSON.getString("function_type");
			if(listInfo.getSearchRule() != null)
			{
				JSONObject listInfoJSON = listInfo.getListInfo();
				Object searchObj = listInfoJSON.get("search_criteria");
				// Search criteria can arrive as an array or as a single object. In an array every
				// entry is checked, so the last workflow_type entry wins.
				if(searchObj instanceof JSONArray)
				{
					for(int i=0; i < ((JSONArray)searchObj).length(); i++)
					{
						JSONObject search = ((JSONArray)searchObj).optJSONObject(i);
						String fieldName = search.optString("field");
						if("workflow_type".equals(fieldName) && search.get("value") != null)
						{
							workflow_type = search.getString("value");
						}
					}
				}
				else if(searchObj instanceof JSONObject)
				{
					JSONObject searchJSON = (JSONObject) searchObj;
					String fieldName = searchJSON.optString("field");
					if("workflow_type".equals(fieldName) && searchJSON.get("value") != null)
					{
						workflow_type = searchJSON.getString("value");
					}
				}
			}			
			if("customaction".equals(function_type) || "conditional".equals(function_type))
			{
				if("trigger_action".equals(workflow_type) || "br_action".equals(workflow_type) || "pre_rules".equals(workflow_type) || "post_rules".equals(workflow_type))
				{
					// Change, project and task rules live in RuleDefinition and are matched by a
					// TYPE of "POST", or "PRE" for br_action. Other modules use the WFRule tables
					// below.
					if("change".equalsIgnoreCase(module) || "project".equals(module) || "task".equals(module))
					{
						SelectQuery query=null;
						String type = "POST";
						if("br_action".equals(workflow_type))
						{
							type = "PRE";
						}
						query = getRuleActionQueryWithoutSelectColumns(functionID, module,type);
						query.addSelectColumn(Column.getColumn("RuleDefinition", "*"));
						query.addSelectColumn(Column.getColumn("Rule_ActionsMap", "*"));
						query.addSelectColumn(Column.getColumn("RuleCFMapping", "*"));
						query.addSortColumn(new SortColumn(Column.getColumn("RuleDefinition","ORDERID"), true));
						query.setRange(range);
						DataObject workflowDO = DataAccessUtil.getInstance().get(query);
						// When no rule references the function, the result has no RuleDefinition
						// table, and the workflow list stays empty.
						if(workflowDO.containsTable("RuleDefinition"))
						{
							Iterator iter = workflowDO.getRows("RuleDefinition");
							while (iter.hasNext()) {
								Row row = (Row) iter.next();
								JSONObject workflow_json = new JSONObject();
								workflow_json.put("id", ((Long)row.get("RULEID")).toString());
								workflow_json.put("name", row.get("RULENAME"));
								String description = (String)row.get("COMMENTS");
								
								if(description != null)
								{
									StringUtil stringUtil = new StringUtil();
									// Descriptions are passed through the trimming helper with a
									// limit of 256 so the list response stays small.
									description  = stringUtil.getTrimmedString(description, 256);
								}
								workflow_json.put("description",description);
								workflow_array.put(workflow_json);
							}
						}				
					}
					else if(Arrays.asList(new String[] { "request", "problem","release", "note","notification" ,"approval_level" , "approval"}).contains(module) || module.startsWith("cm_"))
					{
						SelectQuery query;
						// The API's workflow types map to WFRule rule types as follows:
						// trigger_action becomes custom_trigger, br_action becomes business_rules,
						// and pre_rules and post_rules keep their own names.
						String type = "custom_trigger";
						boolean includeGroupInfo = true;
						if("br_action".equals(workflow_type))
						{
							type = "business_rules";
						}
						else if ("pre_rules".equals(workflow_type) || "post_rules".equals(workflow_type))
						{
							includeGroupInfo = false;  // pre and post rules can't have groups
							type = workflow_type ;
						}

						// Conditional functions are linked through the rule's CFCONDACTIONID
						// column; custom actions are linked through the action-to-function mapping
						// tables.
						if("conditional".equals(function_type))
						{
							query = getWFConditionalFunctionQuery(functionID, module,type, includeGroupInfo);
						}
						else
						{
							query = getWFRuleActionQueryWithoutSelectColumns(functionID, module, type, includeGroupInfo);
						}
						query.addSelectColumn(Column.getColumn("WFRule", "*"));

						// The group columns are selected and sorted only when the group join was
						// added, because the query has no WFGroup table for pre and post rules.
						if(!"pre_rules".equals(workflow_type) && !"post_rules".equals(workflow_type)) // pre and post rules can't have groups
						{
							query.addSelectColumn(Column.getColumn("WFGroup", "*"));	
						}

						// Rules are sorted by group order first, then by rule order, so rules of
						// the same group stay together in the list.
						ArrayList sortColumnList = new ArrayList();
						if(!"pre_rules".equals(workflow_type) && !"post_rules".equals(workflow_type)) // pre and post rules can't have groups
						{
							SortColumn groupSortColumn = new SortColumn(Column.getColumn("WFGroup", "ORDERID"), true);
							sortColumnList.add(groupSortColumn);
						}
						SortColumn ruleSortColumn = new SortColumn(Column.getColumn("WFRule", "ORDERID"), true);
						sortColumnList.add(ruleSortColumn);
						query.addSortColumns(sortColumnList);
						query.setRange(range);
						RelationalAPI.getInstance().getSelectSQL(query);
						DataObject workflowDO = DataAccessUtil.getInstance().get(query);
						if(workflowDO.containsTable("WFRule"))
						{
							Iterator iter = workflowDO.getRows("WFRule");
							while (iter.hasNext()) {
								Row row = (Row) iter.next();
								JSONObject workflow_json = new JSONObject();
								workflow_json.put("id", row.get("RULEID"));
								workflow_json.put("name", row.get("NAME"));
								String description = (String)row.get("DESCRIPTION");								
								if(description != null)
								{
									StringUtil stringUtil = new StringUtil();
									description  = stringUtil.getTrimmedString(description, 256);
								}
								workflow_json.put("description", description);
								// The group row is looked up in the DataObject the query already
								// returned, so adding group details costs no further query.
								Long groupId = (Long) row.get("GROUPID");
								if(groupId != null)
								{
									Criteria groupCriteria = new Criteria(Column.getColumn("WFGroup","ID"), groupId, 0);
									Row groupRow = workflowDO.getRow("WFGroup",groupCriteria);
									if(groupRow != null)
									{
										JSONObject groupJson = new JSONObject();
										groupJson.put("id", groupId);
										groupJson.put("name", groupRow.get("NAME"));
										workflow_json.put("group", groupJson);
									}
								}
								workflow_array.put(workflow_json);
							}
						}
					}
				}
				else if("rlc".equals(workflow_type))
				{
					// Lifecycle matches come from two queries: post-transition rules (after)
					// first, then pre-transition rules (during). The during query is narrowed by a
					// criterion over the lifecycle IDs collected here, so the after pass must run
					// first.
					ArrayList<Long> lifeCycleIDs = new ArrayList();
					SelectQuery rlcAfterActionQuery = getRlcActionQuery(functionID,module,"after");
					rlcAfterActionQuery.setRange(range);
					DataObject rlcAfterActionDO = DataAccessUtil.getInstance().get(rlcAfterActionQuery);

					if (rlcAfterActionDO.containsTable("Lifecycle")) {
						Iterator iter = rlcAfterActionDO.getRows("Lifecycle");
						while (iter.hasNext()) {
							Row row = (Row) iter.next();
							JSONObject rlcAfterAction_json = new JSONObject();
							Long rlcID = (Long) row.get("LIFECYCLEID");
							lifeCycleIDs.add(rlcID);
							rlcAfterAction_json.put("id", rlcID.toString());
							rlcAfterAction_json.put("name", row.get("NAME"));
							rlcAfterAction_json.put("description", row.get("DESCRIPTION"));
							workflow_array.put(rlcAfterAction_json);
						}
					}
					
					SelectQuery rlcDuringActionQuery = getRlcActionQuery(functionID, module, "during");
					Criteria rlcActionCriteria = rlcDuringActionQuery.getCriteria();
					// Applies the same range to each query, so the combined list can exceed the
					// page size; the trimming loop at the end cuts it back.
					rlcActionCriteria = rlcActionCriteria.and(new Criteria(Column.getColumn("Lifecycle", "LIFECYCLEID"),lifeCycleIDs.toArray(), 9));
					rlcDuringActionQuery.setCriteria(rlcActionCriteria);
					rlcDuringActionQuery.setRange(range);
					DataObject rlcDuringActionDO = DataAccessUtil.getInstance().get(rlcDuringActionQuery);
					if (rlcDuringActionDO.containsTable("Lifecycle")) {
						Iterator iter = rlcDuringActionDO.getRows("Lifecycle");
						while (iter.hasNext()) {
							Row row = (Row) iter.next();
							JSONObject rlcDuringAction_json = new JSONObject();
							rlcDuringAction_json.put("id", ((Long) row.get("LIFECYCLEID")).toString());
							rlcDuringAction_json.put("name", row.get("NAME"));
							rlcDuringAction_json.put("description", row.get("DESCRIPTION"));
							workflow_array.put(rlcDuringAction_json);
						}
					}
				}
	
			}
			if("schedule".equals(function_type))
			{

				// Schedule functions are listed from Custom_Schedule joined to Schedule for the
				// name and description and to the mapping table for the function ID.
				Table tb = new Table("Custom_Schedule");
				SelectQueryImpl sql = new SelectQueryImpl(tb);
				sql.addSelectColumn(new Column("Schedule", "SCHEDULE_NAME"));
				sql.addSelectColumn(new Column("Schedule", "SCHEDULE_ID"));
				sql.addSelectColumn(new Column("Schedule", "DESCRIPTION"));
				sql.addSelectColumn(new Column("Custom_Schedule", "*"));
				sql.addSelectColumn(new Column("Custom_Schedule_CFMapping", "*"));
				Join scheduleJoin = new Join("Custom_Schedule", "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2);
				Join customFunctionJoin = new Join("Custom_Schedule", "Custom_Schedule_CFMapping", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2);
				sql.addJoin(scheduleJoin);
				sql.addJoin(customFunctionJoin);
				Criteria crit = new Criteria(Column.getColumn("Custom_Schedule_CFMapping", "CFDETAILID"),
						functionID, 0);
				sql.setCriteria(crit);
				sql.setRange(range);
				DataObject customScheduleObj = DataAccessUtil.getInstance().get(sql);
				Iterator iter = customScheduleObj.getRows("Schedule");
				while (iter.hasNext())
				{
					Row row = (Row) iter.next();
					JSONObject customScheduleJSON = new JSONObject();
					customScheduleJSON.put("id", ((Long) row.get("SCHEDULE_ID")).toString());
					customScheduleJSON.put("name", row.get("SCHEDULE_NAME"));
					String schedule_description=(String) row.get("DESCRIPTION");
					String description="-";
					// A missing description, or the literal text "null", is shown as "-".
					if(!"null".equals(schedule_description) && schedule_description!=null)
					{
						description=schedule_description;
					}
					customScheduleJSON.put("description", description);
					workflow_array.put(customScheduleJSON);
				}
			}
		}
		// limit is the rowCount+1 that was passed to the range. For rowCount 10 and 11 rows found,
		// one row is removed, 10 are returned and hasMoreRows is true. For 7 rows found nothing is
		// removed and hasMoreRows stays false.
		int limit = range.getNumberOfObjects();
		listLength = workflow_array.length();
		if(listLength >= limit)
		{
			hasMoreRows = true;
			// The loop can remove more than one row, because the rlc branch can collect up to two
			// full ranges.
			while(listLength >= limit)
			{
				workflow_array.remove(--listLength);
			}
		}
		EntityMessages messages = new EntityMessages();
		return new ListResponse("associated_workflows", workflow_array, listInfo, messages, listLength, hasMoreRows); 
	}
	/**
	 * Adds the lifecycle, rule and mapping columns to the after or during lifecycle query. Any
	 * type other than "after" gets the during (pre-rule) query.
	 */
	public static SelectQuery getRlcActionQuery(Long functionID,String module,String type) throws Exception
	{
		SelectQuery query = null;
		if("after".equals(type)){
			query = getRlcAfterQueryWithoutSelectColumns(functionID,module);
		}
		else
		{
			query = getRlcDuringQueryWithoutSelectColumns(functionID,module);
		}
		query.addSelectColumn(Column.getColumn("Lifecycle","LIFECYCLEID"));
		query.addSelectColumn(Column.getColumn("Lifecycle","NAME"));
		query.addSelectColumn(Column.getColumn("Lifecycle","DESCRIPTION"));
		query.addSelectColumn(Column.getColumn("Lifecycle","MODULEID"));
		query.addSelectColumn(Column.getColumn("WFRule", "RULEID"));
		query.addSelectColumn(Column.getColumn("WFRule", "ORDERID"));
		query.addSelectColumn(Column.getColumn("WFRuleCFMapping", "*"));
       	return query;
	}

	/**
	 * Joins Lifecycle through its transitions and their post-rules to the rules, their actions and
	 * the function mapping. It can be filtered by module ID and by function ID, and each filter is
	 * added only when its argument is non-null.
	 */
	public static SelectQuery getRlcAfterQueryWithoutSelectColumns(Long functionID,String module)throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("Lifecycle"));
		Join lifeCycleJoin = new Join("Lifecycle","Lifecycle_Transition_Map",new String[]{"LIFECYCLEID"},new String[]{"LIFECYCLEID"},2);
		query.addJoin(lifeCycleJoin);
		Join transitionJoin = new Join("Lifecycle_Transition_Map","Transition_PostRule",new String[]{"TRANSITIONID"},new String[]{"TRANSITIONID"},2);
		query.addJoin(transitionJoin);
        Join ruleJoin = new Join("Transition_PostRule", "WFRule", new String[]{"RULEID"}, new String[]{"RULEID"}, 2);
		query.addJoin(ruleJoin);
		Join ruleActionJoin = new Join("WFRule", "WFRule_Action_Map", new String[]{"RULEID"}, new String[]{"RULEID"}, 2);
		query.addJoin(ruleActionJoin);
		Join ruleCFJoin = new Join("WFRule_Action_Map", "WFRuleCFMapping", new String[]{"ACTIONID"}, new String[]{"WFRULEACTIONID"}, 2);
        query.addJoin(ruleCFJoin);
        Criteria criteria = null;
        // The module name is turned into an ID through CustomModuleUtil before it is compared with
        // Lifecycle.MODULEID.
        if(module != null) {
            Long moduleID = getModuleId(module);
            criteria =new Criteria(Column.getColumn("Lifecycle", "MODULEID"), moduleID, 0, false);
        }
		if(functionID != null) {
			if(criteria !=null) {
				criteria = criteria.and(new Criteria(Column.getColumn("WFRuleCFMapping", "CFDETAILID"), functionID, 0));
			} 
			else {
				criteria =new Criteria(Column.getColumn("WFRuleCFMapping", "CFDETAILID"), functionID, 0);
			}
		}
		// With both arguments null no criteria are set, and the query matches every lifecycle
		// reachable through the joins.
		if (criteria != null) {
			query.setCriteria(criteria);
		}
		return query;
	}
/**
 * Converts a module name to the entity ID used in the MODULEID and EXTENDED_MODULEID columns.
 */
private static Long getModuleId(String module) throws Exception{
	return CustomModuleUtil.getEntityID(module);
}
	/**
	 * Same joins and filters as the after query, except that transitions are linked through
	 * Transition_PreRule instead of Transition_PostRule.
	 */
	public static SelectQuery getRlcDuringQueryWithoutSelectColumns(Long functionID,String module) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("Lifecycle"));
		Join lifeCycleJoin = new Join("Lifecycle","Lifecycle_Transition_Map",new String[]{"LIFECYCLEID"},new String[]{"LIFECYCLEID"},2);
		query.addJoin(lifeCycleJoin);
		Join transitionJoin = new Join("Lifecycle_Transition_Map","Transition_PreRule",new String[]{"TRANSITIONID"},new String[]{"TRANSITIONID"},2);
		query.addJoin(transitionJoin);
        Join ruleJoin = new Join("Transition_PreRule", "WFRule", new String[]{"RULEID"}, new String[]{"RULEID"}, 2);
		query.addJoin(ruleJoin);
		Join ruleActionJoin = new Join("WFRule", "WFRule_Action_Map", new String[]{"RULEID"}, new String[]{"RULEID"}, 2);
		query.addJoin(ruleActionJoin);
		Join ruleCFJoin = new Join("WFRule_Action_Map", "WFRuleCFMapping", new String[]{"ACTIONID"}, new String[]{"WFRULEACTIONID"}, 2);
        query.addJoin(ruleCFJoin);
        Criteria criteria = null;
        if(module != null) {
            Long moduleID = getModuleId(module);
            criteria =new Criteria(Column.getColumn("Lifecycle", "MODULEID"), moduleID, 0, false);
        }
		if(functionID != null) {
			if(criteria !=null) {
				criteria = criteria.and(new Criteria(Column.getColumn("WFRuleCFMapping", "CFDETAILID"), functionID, 0));
			} 
			else {
				criteria =new Criteria(Column.getColumn("WFRuleCFMapping", "CFDETAILID"), functionID, 0);
			}
		}
		if (criteria != null) {
			query.setCriteria(criteria);
		}
		return query;
	}
	/**
	 * Counts the lifecycles that reference a function. It first reads the distinct lifecycle IDs
	 * from the after (post-rule) query, then adds the distinct count from the during (pre-rule)
	 * query, which is constrained by a criterion over those IDs. Errors from the first query
	 * propagate unchanged; errors from the second are logged and rethrown as SDPAPIException 4004.
	 */
	public static long getRlcActionCount(Long functionID,String module) throws Exception
	{
		ArrayList<Long> lifeCycleIDs = new ArrayList();
		long count = 0;
		SelectQuery rlcAfterActionQuery = getRlcAfterQueryWithoutSelectColumns(functionID,module);
		rlcAfterActionQuery.addSelectColumn(Column.getColumn("Lifecycle","LIFECYCLEID").distinct());
		CVTableModelImpl model = SelectQueryUtil.getInstance().getTableModel(rlcAfterActionQuery);
		if(model != null)
		{
			count = model.getTotalRecordsCount();
			// Row indexes run from 0 to the model's total record count, and column 0 holds the
			// distinct LIFECYCLEID selected just above.
			for(int i = 0; i < count; i++) {
				lifeCycleIDs.add((Long) model.getValueAt(i, 0));
			}
		}
		SelectQuery rlcDuringActionQuery = getRlcDuringQueryWithoutSelectColumns(functionID,module);
		rlcDuringActionQuery.addSelectColumn(Column.getColumn("Lifecycle","LIFECYCLEID").distinct().count());
		Criteria finalCriteria = rlcDuringActionQuery.getCriteria();
		// The during query has criteria only when a module or function ID was given; otherwise the
		// lifecycle ID criterion becomes its only filter.
		if (finalCriteria != null) {
			finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("Lifecycle", "LIFECYCLEID"), lifeCycleIDs.toArray(), 9));
		} 
		else {
			finalCriteria = new Criteria(Column.getColumn("Lifecycle", "LIFECYCLEID"), lifeCycleIDs.toArray(), 9);
		}
		rlcDuringActionQuery.setCriteria(finalCriteria);
		try
        {
			
            count += DButilities.getInstance().executeAndGetCountFromDB(rlcDuringActionQuery,1);
			return count;
        }
        catch (Exception e)
        {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new SDPAPIException(4004);
        }
	}
	/**
	 * Builds the RuleDefinition query that reaches the function through Rule_ActionsMap and
	 * RuleCFMapping. It always filters by rule TYPE, and adds module and function filters only for
	 * non-null arguments.
	 */
	public static SelectQuery getRuleActionQueryWithoutSelectColumns(Long functionID,String module,String type) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("RuleDefinition"));
		Join actionMap = new Join("RuleDefinition", "Rule_ActionsMap", new String[]{"RULEID"}, new String[]{"RULEID"}, 2);
		query.addJoin(actionMap);
		Join wfcfMapping = new Join("Rule_ActionsMap", "RuleCFMapping", new String[]{"ACTIONID"}, new String[]{"WFACTIONID"}, 2);
		query.addJoin(wfcfMapping);
		
		Criteria criteria = new Criteria(Column.getColumn("RuleDefinition","TYPE"),type,0);
		if(module != null)
		{
			Criteria moduleCriteria = new Criteria(Column.getColumn("RuleDefinition","MODULE"),module,0,false);
			// When the ServiceCatalog module is enabled, request rules also include rules stored
			// under the ServiceRequest module.
			if("request".equalsIgnoreCase(module) && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog"))
			{
				moduleCriteria = moduleCriteria.or(new Criteria(Column.getColumn("RuleDefinition","MODULE"),"ServiceRequest",0,false));
			}
			criteria = criteria.and(moduleCriteria);
		}
		if(functionID != null)
		{
			criteria = criteria.and(new Criteria(Column.getColumn("RuleCFMapping","CFDETAILID"),functionID,0));
		}
		query.setCriteria(criteria);
		return query;
	}
	/**
	 * Counts the RULEID values returned by the RuleDefinition query. Query errors are logged and
	 * rethrown as SDPAPIException 4004.
	 */
	public static long getRuleActionCount(Long functionID,String module,String type) throws Exception
	{
		SelectQuery query = getRuleActionQueryWithoutSelectColumns(functionID,module,type);
		query.addSelectColumn(Column.getColumn("RuleDefinition","RULEID").count());
		try
        {
            return DButilities.getInstance().executeAndGetCountFromDB(query,1);
        }
        catch (Exception e)
        {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new SDPAPIException(4004);
        }
	}

	/**
	 * Returns the workflow counts for a function, keyed by the workflow types that
	 * getAssociatedWorkflows accepts. Change, task and project report only trigger_action, because
	 * their rules are counted from RuleDefinition with type POST. Other modules report five
	 * counts, schedule functions report custom_schedules, and any other type gives an empty
	 * object.
	 */
	public static JSONObject getRelatedWorkflowCount(Long functionID,String module,String type) throws Exception
	{
		JSONObject related_workflow_count = new JSONObject();
		if( "customaction".equals(type) || "conditional".equals(type) )
		{
			if( ("change".equalsIgnoreCase(module) || "task".equalsIgnoreCase(module) || "project".equalsIgnoreCase(module)))
			{
				related_workflow_count.put("trigger_action",getRuleActionCount(functionID,module,"POST"));
			}
			else
			{
				related_workflow_count.put("trigger_action",getWFRuleActionCount(functionID,module,"custom_trigger",type));
				related_workflow_count.put("br_action",getWFRuleActionCount(functionID,module,"business_rules",type));
				related_workflow_count.put("pre_rules",getWFRuleActionCount(functionID,module,"pre_rules",type));
				related_workflow_count.put("post_rules",getWFRuleActionCount(functionID,module,"post_rules",type));
				related_workflow_count.put("rlc",getRlcActionCount(functionID,module));
			}
		}
		else if("schedule".equals(type))
		{
			related_workflow_count.put("custom_schedules",getCustomSchedulesCount(functionID));
		}
		return related_workflow_count;
	}

	/**
	 * Decides whether the caller may act on one or more functions. All given IDs must exist and
	 * must either share one module or share one of the types global, callback or schedule.
	 * Duplicate IDs such as [3,3] match only one row, fail the size check and are reported as
	 * invalid. With no IDs at all it returns false.
	 */
	public static boolean validateConvenienceOperations(APIRequest apiRequest) throws Exception
	{
		String moduleName = null;
		String functionType = null;
		Long[] entityIDS = null;
		if (apiRequest.isBulkOperation()) {
			if(apiRequest.inputData.getEntityIDs()!=null && apiRequest.inputData.getEntityIDs().length>0) {
				entityIDS = apiRequest.inputData.getEntityIDs();
			}
		} else {
			if (apiRequest.inputData.getEntityId() != null) {
				entityIDS = new Long[] { apiRequest.inputData.getEntityId() };
			}
		}
		if (entityIDS != null) {
			Criteria criteria = new Criteria(Column.getColumn("CustomFunctionDetails", "FUNCTIONID"),
					entityIDS, 8);
			DataObject dob = DataAccessUtil.getInstance().get("CustomFunctionDetails", criteria);
			// The row count must equal the number of IDs, so a single unknown ID rejects the whole
			// request with dre.api.invalid.ids.
			if (dob.containsTable("CustomFunctionDetails") && (entityIDS.length == dob.size("CustomFunctionDetails"))) {
				// The module ID is read from the first row only. The filtered count below then
				// confirms that every row has that module; if not, the check falls through to the
				// type test.
				Object moduleID = dob.getFirstValue("CustomFunctionDetails", "MODULE_ID");
				if (moduleID != null) {
					DataObject moduleDO = dob.getDataObject("CustomFunctionDetails", new Criteria(
							Column.getColumn("CustomFunctionDetails", "MODULE_ID"), moduleID, 0));
					if (entityIDS.length == moduleDO.size("CustomFunctionDetails")) {
						moduleName = CustomModuleUtil.getEntityName((Long) moduleID);
						if("change".equalsIgnoreCase(moduleName) && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))
            			{
			    			throw new SDPAPIException(7001);
						}
						if("project".equalsIgnoreCase(moduleName) && !ServiceDeskUtil.getInstance().isModuleEnabled("Projects"))
            			{
			    			throw new SDPAPIException(7001);
			    		}
						if("problem".equalsIgnoreCase(moduleName) && !ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule"))
            			{
			    			throw new SDPAPIException(7001);
						}
						if("release".equalsIgnoreCase(moduleName) && !ServiceDeskUtil.getInstance().isModuleEnabled(ServiceDeskUtil.RELEASE_MODULE)) {
							throw new SDPAPIException(7001);
						}
						// Custom modules need the Custom Modules feature enabled and also pre/post
						// hooks enabled for that module; a disabled hook gives error 4007.
						if(moduleName.startsWith("cm_") && !ServiceDeskUtil.getInstance().isModuleEnabled("Custom Modules"))
            			{
			    			throw new SDPAPIException(7001);
						}
						if (moduleName.startsWith("cm_") && (!CustomModuleUtil.isPrePostHooksEnabled(CustomModuleUtil.getEntityID(moduleName))))
						{
							throw new SDPAPIException("dre.pre.post.hook.error.mgs",4007);
						}
						return isUserPermitted(moduleName, null, apiRequest);
					}
				}
				if (moduleName == null) {
					// Tries each module-free type in turn and accepts the first one that every row
					// has. For example, IDs [3,4] where 3 is global and 4 is callback match
					// neither type and end in the combination error.
					String[] functionTypes = new String[]{ "global","callback","schedule"};
					for (String type: functionTypes){
						DataObject typeDO = dob.getDataObject("CustomFunctionDetails", new Criteria(
								Column.getColumn("CustomFunctionDetails", "TYPE"), type, 0, false));
						if (typeDO.containsTable("CustomFunctionDetails") && entityIDS.length == typeDO.size("CustomFunctionDetails")) {
							functionType = type;
							return isUserPermitted(null, type, apiRequest);
						}
					}
				}
				if (moduleName == null && functionType==null) {
					throw new SDPAPIException("dre.api.module.combination.error", 4001);
				}
			} else {
				throw new SDPAPIException("dre.api.invalid.ids", 4001);
			}
		}
		return false;
	}
	/**
	 * Checks access to a module's function history. The module comes from the input JSON's
	 * "module" key, which must be present, because getString is used. Known modules are checked
	 * for being enabled; schedule, callback and global are treated as function types; any other
	 * value returns false without a permission check.
	 */
	public static boolean validateHistoryOperation(APIRequest apiRequest) throws Exception
	{
		String moduleName = null;
		String functionType = null;
		String module = apiRequest.inputData.getInputJSON().getString("module");
		if(    module.equals("request") || module.equals("project") || module.equals("change")
			|| module.equals("task") || module.equals("problem") || module.equals("release") || module.equals("note") || module.equals("notification")
			|| module.equals("approval_level") || module.equals("approval") || module.startsWith("cm_"))
		{
			moduleName = module;
		    if("change".equalsIgnoreCase(moduleName) && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))
            {
                throw new SDPAPIException(7001);
            }
			if("project".equalsIgnoreCase(moduleName) && !ServiceDeskUtil.getInstance().isModuleEnabled("Projects"))
            {
		    	throw new SDPAPIException(7001);
            }
			if("problem".equalsIgnoreCase(module) && !ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule"))
            {
                throw new SDPAPIException(7001);
            }
			if(module.startsWith("cm_") && !ServiceDeskUtil.getInstance().isModuleEnabled("Custom Modules"))
            {
		    	throw new SDPAPIException(7001);
            }
		}
		if(module.equals("schedule") || module.equals("callback") || module.equals("global"))
		{
			functionType = module;
		}
		if (moduleName == null && functionType==null) {
			return false;
		}else if(isUserPermitted(moduleName, functionType, apiRequest)){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Finds the function whose auth token, API name and helpdesk all match and which is exposed as
	 * a callback. It returns the FUNCTIONID of the first matching row, or null when none matches.
	 */
	public static Long validateCallbackFunction(Long helpdeskID, String authtoken, String api_name) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("CustomFunctionDetails"));
		query.addSelectColumn(Column.getColumn("CustomFunctionDetails","FUNCTIONID"));
		query.addSelectColumn(Column.getColumn("CustomFunctionDetails","AUTHTOKEN"));
		query.addSelectColumn(Column.getColumn("CustomFunctionDetails","ISCALLBACKEXPOSED"));
		query.addSelectColumn(Column.getColumn("CustomFunctionDetails","APINAME"));
		query.addSelectColumn(Column.getColumn("CustomFunctionDetails","HELPDESKID"));

		Criteria criteria = new Criteria(Column.getColumn("CustomFunctionDetails","AUTHTOKEN"),authtoken,0);
		criteria = criteria.and(new Criteria(Column.getColumn("CustomFunctionDetails","APINAME"),api_name,0));
		criteria = criteria.and(new Criteria(Column.getColumn("CustomFunctionDetails","HELPDESKID"),helpdeskID,0));
		criteria = criteria.and(new Criteria(Column.getColumn("CustomFunctionDetails","ISCALLBACKEXPOSED"),true,0));
		query.setCriteria(criteria);
		DataObject dobj = DataAccessUtil.getInstance().get(query);

		if(dobj != null && dobj.containsTable("CustomFunctionDetails"))
		{
			Row row = dobj.getFirstRow("CustomFunctionDetails");
			return (Long) row.get("FUNCTIONID");
		}

		return null;
	}

	/**
	 * Runs a callback function through the two-argument executeScript and removes any userMessage
	 * key from the result. It then writes an AdminAuditHistory row owned by the system user with
	 * the caller's IP address and user agent. The audit row is added only after the script
	 * returns, so an execution that throws leaves no audit entry.
	 */
	public static JSONObject executeCallbackFunction(Long functionID, JSONObject paramDetailsJson, Long helpdeskID, String userIPAddress, String userAgent) throws Exception
	{
		JSONObject dreResponse = executeScript(functionID, paramDetailsJson);
		if(dreResponse.has("userMessage"))
		{
			dreResponse.remove("userMessage");
		}

		DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
		Row historyRow = new Row("AdminAuditHistory");
		historyRow.set("ENTITYID", functionID);
		historyRow.set("ENTITY", "callback_function");
		historyRow.set("OPERATION", "execute");
		historyRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getSystemUser());
		historyRow.set("OPERATIONTIME", Long.valueOf(System.currentTimeMillis()));
		historyRow.set("HELPDESKID", helpdeskID);
		historyRow.set("IPADDRESS", userIPAddress);
		historyRow.set("USERAGENT", userAgent); 
		dObj.addRow(historyRow);

		ResourcesUtil.getInstance().update(dObj);

		return dreResponse;
	}

	public static String getCallbackUrl(String api_name, String authtoken) throws Exception
	{
		StringBuilder link = new StringBuilder(ServiceDeskUtil.getInstance().getScheme())
		.append("://")
		.append(ServiceDeskUtil.getInstance().getSDWebUrl());
		link.append("/AppIntegrations?serviceName=callbackFunctions&api_name=").append(api_name);
		link.append("&auth_token="+authtoken);
		link.append("&PORTALID="+MDHThreadLocal.getHelpdesk());
		return link.toString();
	}

	/**
	 * Counts the schedule mappings that reference the function. Query errors are logged and
	 * rethrown as SDPAPIException 4004.
	 */
	public static long getCustomSchedulesCount(Long functionID) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("Custom_Schedule_CFMapping"));
		Criteria crit = new Criteria(Column.getColumn("Custom_Schedule_CFMapping", "CFDETAILID"),functionID, 0);
		query.setCriteria(crit);
		query.addSelectColumn(Column.getColumn("Custom_Schedule_CFMapping", "SCHEDULE_ID").count());

		try {
			return DButilities.getInstance().executeAndGetCountFromDB(query, 1);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new SDPAPIException(4004);
		}
	}
	/**
	 * Builds the WFRule query for custom-action functions. A rule matches when it is a top-level
	 * rule of the given type whose own action maps to the function, or when it has a sub-rule of
	 * that type whose action does. Module and function filters test both the main tables and the
	 * alias tables, so a match at either level qualifies.
	 */
	public static SelectQuery getWFRuleActionQueryWithoutSelectColumns(Long functionID,String module,String type , Boolean includeGroupInfo) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("WFRule"));
		Join actionMap = new Join("WFRule", "WFRule_Action_Map", new String[]{"RULEID"}, new String[]{"RULEID"}, 2);
		query.addJoin(actionMap);
		
		Join wfActionJoin = new Join("WFRule_Action_Map", "WFAction", new String[]{"ACTIONID"},
			new String[] { "ACTIONID" }, 2);
		query.addJoin(wfActionJoin);
			
		Join  wfcfMapping= new Join("WFAction", "WFRuleCFMapping",new String[]{"ACTIONID"},new String[]{"WFRULEACTIONID"},1);
		query.addJoin(wfcfMapping);
		if(includeGroupInfo)
		{
			Join ruleGroupJoin = new Join("WFRule", "WFGroup", new String[]{"GROUPID"}, new String[]{"ID"}, 2);
			query.addJoin(ruleGroupJoin);
		}
		// Top-level rules are required to have IS_SUBRULE false, while the alias side below
		// requires true, so each part of the OR matches only its own level.
		Criteria criteria = new Criteria(Column.getColumn("WFRule","RULE_TYPE"), type, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("WFRule","IS_SUBRULE"), false, 0));

		// Sub rules reached through the rule's actions are matched under aliases
		Join actionSubruleJoin = new Join("WFRule_Action_Map", "WFActionSubRule", new String[]{"ACTIONID"},
		new String[] { "ACTIONID" }, 1);
		query.addJoin(actionSubruleJoin);

		Join subruleJoin = new Join("WFActionSubRule", "WFRule", new String[]{"SUBRULEID"},
		new String[] { "RULEID" },"WFActionSubRule","WFRULE_ALIAS", 1);
		query.addJoin(subruleJoin);

		Join subruleActionMap = new Join("WFRule", "WFRule_Action_Map", new String[]{"RULEID"},
		new String[] { "RULEID" },"WFRULE_ALIAS","WFRULE_ACTION_MAP_ALIAS", 1);
		query.addJoin(subruleActionMap);

		Join subruleActionJoin = new Join("WFRule_Action_Map", "WFAction", new String[]{"ACTIONID"},
		new String[] { "ACTIONID" },"WFRULE_ACTION_MAP_ALIAS","WFACTION_ALIAS", 1);
		query.addJoin(subruleActionJoin);

		Join subrulecfMapping= new Join("WFAction", "WFRuleCFMapping",new String[]{"ACTIONID"},new String[]{"WFRULEACTIONID"},"WFACTION_ALIAS","WFRULECFMAPPING_ALIAS",1);
		query.addJoin(subrulecfMapping);
		Criteria subRuleCriteria = new Criteria(Column.getColumn("WFRULE_ALIAS","RULE_TYPE"), type, 0);
		subRuleCriteria  = subRuleCriteria.and(new Criteria(Column.getColumn("WFRULE_ALIAS","IS_SUBRULE"), true, 0));
		criteria = criteria.or(subRuleCriteria);
		if(module != null)
		{
			Long moduleId = getModuleId(module);
			String moduleCol = "MODULEID";
			// Custom-module rules keep their module in EXTENDED_MODULEID; all other modules use
			// MODULEID.
			if(module.startsWith("cm_"))
			{
				moduleCol = "EXTENDED_MODULEID";
			}
			Criteria moduleCriteria = new Criteria(Column.getColumn("WFRule",moduleCol),moduleId,0);
			moduleCriteria  =  moduleCriteria.or(new Criteria(Column.getColumn("WFRULE_ALIAS",moduleCol),moduleId,0));
			criteria = criteria.and(moduleCriteria);
		}
		if(functionID != null)
		{
			Criteria cfCriteria = new Criteria(Column.getColumn("WFRuleCFMapping","CFDETAILID"),functionID,0);
			cfCriteria = cfCriteria.or(new Criteria(Column.getColumn("WFRULECFMAPPING_ALIAS","CFDETAILID"),functionID,0));
			criteria  = criteria.and( cfCriteria);
		}
		query.setCriteria(criteria);
		return query;
	}
	/**
	 * Builds the WFRule query for conditional functions, which are linked directly through
	 * WFRule.CFCONDACTIONID. It needs no action or mapping joins; only the optional group join is
	 * added.
	 */
	public static SelectQuery getWFConditionalFunctionQuery(Long functionID,String module,String ruleType  , Boolean includeGroupInfo) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("WFRule"));
		Criteria criteria  = new Criteria(Column.getColumn("WFRule","RULE_TYPE"), ruleType , 0);
		if(functionID  != null) {
			criteria  = criteria.and(new Criteria(Column.getColumn("WFRule","CFCONDACTIONID"), functionID , 0));
		}
		if(module != null) {
			criteria  = criteria.and(new Criteria(Column.getColumn("WFRule","MODULEID"), getModuleId(module) , 0));
		}
		if(includeGroupInfo)
		{
			Join ruleGroupJoin = new Join("WFRule", "WFGroup", new String[]{"GROUPID"}, new String[]{"ID"}, 2);
			query.addJoin(ruleGroupJoin);
		}
		query.setCriteria(criteria);
		return query;
	}
	/**
	 * Counts distinct rule IDs so that a rule matched through several actions or sub-rules counts
	 * once. Group joins are always left out here. Query errors are logged and rethrown as 4004.
	 */
	public static long getWFRuleActionCount(Long functionID,String module,String ruleType , String functionType) throws Exception
	{
		SelectQuery query  = null;
		if("customaction".equals(functionType))
		 query = getWFRuleActionQueryWithoutSelectColumns(functionID,module,ruleType,false);
		else if("conditional".equals(functionType))
		query = getWFConditionalFunctionQuery(functionID,module,ruleType,false);
		query.addSelectColumn(Column.getColumn("WFRule","RULEID").distinct().count());
		try
        {
            return DButilities.getInstance().executeAndGetCountFromDB(query,1);
        }
        catch (Exception e)
        {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new SDPAPIException(4004);
        }
	}

	/**
	 * Maps a module or function type to the role the caller must hold. Change, release, problem,
	 * note, notification, approval, approval_level, custom modules and callback functions need
	 * SDAdmin. Project needs SDAdmin plus access to the projects tab, task needs TaskConfig, and
	 * request and global need HelpdeskConfig. The result is true when the request policy skips
	 * authorization or when no branch matches.
	 */
	public static boolean isUserPermitted(String module,String functionType,APIRequest apiRequest) throws Exception
	{
		if(!apiRequest.requestPolicy.skipAuthorization)
		{
			if("change".equalsIgnoreCase(module) || "release".equalsIgnoreCase(module)) {
				return apiRequest.isUserInRole("SDAdmin");
			}
			else if("project".equalsIgnoreCase(module))
			{
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				return apiRequest.isUserInRole("SDAdmin") && sdpBridge.isUserAllowedToViewProjectsTab();
			}
			else if("task".equalsIgnoreCase(module))
			{
				return apiRequest.isUserInRole("TaskConfig");
			}
			else if("request".equalsIgnoreCase(module))
			{
				return apiRequest.isUserInRole("HelpdeskConfig");
			}
			else if(module == null && "callback".equalsIgnoreCase(functionType) || "schedule".equalsIgnoreCase(functionType))
			{
				return apiRequest.isUserInRole("SDAdmin");
			}
			else if(module == null && "global".equalsIgnoreCase(functionType))
			{
				return apiRequest.isUserInRole("HelpdeskConfig");
			}
			else if("problem".equalsIgnoreCase(module) || Arrays.asList("note", "notification", "approval", "approval_level").contains(module))
			{
				return apiRequest.isUserInRole("SDAdmin");
			}
			else if(module != null && module.startsWith("cm_"))
			{
				return apiRequest.isUserInRole("SDAdmin");
			}
		}
		return true;
	}
	
	/**
	 * Decodes the whole byte stream as UTF-8 line by line. Because reset moves back to the
	 * stream's mark, it can be called again on a stream that was already read. Each line ends in
	 * "\n", so "\r\n" endings become "\n", and the result is trimmed. On an exception the stack
	 * trace is printed and the text read so far is returned.
	 */
	public static String byteToStringUTFSupport(ByteArrayInputStream textByte) {
		StringBuffer plainStr = new StringBuffer("");
		textByte.reset();
		try {
				InputStreamReader isr = new InputStreamReader(textByte, "UTF-8");
				BufferedReader reader = new BufferedReader(isr);
				String lineStr = "";
				while((lineStr = reader.readLine()) != null){
					plainStr.append(lineStr);
					plainStr.append("\n");
				}
				reader.close();
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return plainStr.toString().trim();
	}
	public static boolean validateModuleFunctionTypeCompatability(String functionType, String module) throws Exception {
		// A null function type is invalid; module-bound types need a module and the other types must have none
		if(functionType==null){
			return false;
		}
		else if( (("customaction".equals(functionType) || ("conditional".equals(functionType)))) &&  (module==null || "".equals(module)))
		{
			return false;
		}
		else if(("global".equals(functionType) || ("callback".equals(functionType)) || ("schedule".equals(functionType))) && (module !=null && !"".equals(module)) ){
			return false;
		}

		// Any other function type passes whatever module is given.
		return true;
	}
}
