/*
 * Helpers for turning external requests into flows. checkFlowEnablement reads the committed
 * FlowData for a project, business process and flow through SpaceServices. It accepts the flow
 * only if the flow exists, is active and is enabled. getProjectKey removes a leading "IFS" from a
 * project key.
 */
package com.torrazo.xpi.server.pu.requests;

import com.torrazo.xpi.server.data.project.FlowData;
import com.torrazo.xpi.server.spacebridge.spaceservices.SpaceServices;

public class ConversionUtils {

	protected boolean checkFlowEnablement(String projectKey, int bpId, int flowId) {
		FlowData flowData = getFlowData(projectKey, bpId, flowId);
		String fault = "";
		String parameters =  ", projectKey = " + projectKey + ",flowID = " + flowId;
		// The checks run in order and the first one that fails returns false, so a missing flow is
		// never tested for being active.
		if (flowData == null){
			fault = "ExternalRequest:Try to call not existing flow" + parameters;
			return false;
		}
		else if (!flowData.getIsActive()){
			fault = "ExternalRequest:Try to call inactive flow" + parameters;
			return false;
		}
		else if (!flowData.getIsEnable()){
			fault = "ExternalRequest:Try to call disabled flow" + parameters;
			return false;
		}
		return true;
	}

	private FlowData getFlowData(String projectKey, Integer bpId, Integer flowId) {
		SpaceServices spaceServices = new SpaceServices(projectKey);
		return spaceServices.getFlowDataCommited(bpId, flowId);
	}
	
	/** 
	 * Strips the "IFS" prefix from the project key, if present.
	*/
	protected static String getProjectKey(String projectKey) {
		// For example "IFS123" becomes "123"; null and keys without the prefix come back
		// unchanged.
		if (projectKey != null &&  projectKey.startsWith("IFS")){
			projectKey = projectKey.substring(3);
		}
		return projectKey;
	}

}
