/* Stand-in for the help desk's bridge: reads the records of the API dispatcher's store (the stubs' APIRecord table). */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Iterator;

import org.json.JSONObject;

public class AeSdpBridgeImpl implements AeSdpBridgeInterface {

	public JSONObject fetchChangeEntityAsJson(Long changeID) throws Exception {
		APIRequest request = SDPAPIUtil.invokeAPICall("change", changeID, EntityOperation.GET, null, null, true, null);
		return SDPAPIUtil.isAPICallSuccessfull(request) ? (JSONObject) request.er.getData() : null;
	}

	// the stored record's path, such as /changes/5/tasks/7, else the entity's own, such as /tasks/8
	public String getFullPath(String entity, long entityID) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("APIRecord", "ENTITY"), entity, 0).and(new Criteria(Column.getColumn("APIRecord", "ID"), entityID, 0));
		Object path = DataAccessUtil.getInstance().get("APIRecord", criteria).getFirstValue("APIRecord", "PATH");
		return (path != null) ? (String) path : "/" + entity + "s/" + entityID;
	}

	public String getEntityNameOfCustomModuleRecord(Long recordID) throws Exception {
		Iterator rows = DataAccessUtil.getInstance().get("APIRecord", new Criteria(Column.getColumn("APIRecord", "ID"), recordID, 0)).getRows("APIRecord");
		while (rows.hasNext()) {
			String entity = (String) ((Row) rows.next()).get("ENTITY");
			if (entity.startsWith("cm_")) {
				return entity;
			}
		}
		return null;
	}

	public boolean isUserAllowedToViewProjectsTab() {
		return Boolean.parseBoolean(ServiceDeskUtil.getSetting("projects.tab.allowed"));
	}
}
