/* Stand-in for the help desk's bridge to its change, task, project and custom-module records. */
package com.adventnet.servicedesk.util;

import org.json.JSONObject;

public interface AeSdpBridgeInterface {

	JSONObject fetchChangeEntityAsJson(Long changeID) throws Exception;

	String getFullPath(String entity, long entityID) throws Exception;

	String getEntityNameOfCustomModuleRecord(Long recordID) throws Exception;

	boolean isUserAllowedToViewProjectsTab() throws Exception;
}
