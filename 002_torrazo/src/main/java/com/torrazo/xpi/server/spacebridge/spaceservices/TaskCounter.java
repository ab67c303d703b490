/*
 * A space task that adds one to the currentInstances counter of the flow matching a project key,
 * bpId and flowId. The task carries only these identifiers, and the space supplies gigaSpace
 * through @TaskGigaSpace. execute first reads a matching FlowData, waiting up to 1000 ms, and
 * applies the increment with a change on the same query only when one is found.
 */
package com.torrazo.xpi.server.spacebridge.spaceservices;

import com.gigaspaces.client.ChangeSet;
import com.j_spaces.core.client.SQLQuery;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.data.project.FlowData;

import org.openspaces.core.GigaSpace;
import org.openspaces.core.executor.Task;
import org.openspaces.core.executor.TaskGigaSpace;

public class TaskCounter implements Task<Integer> {

	private static final long serialVersionUID = 8250752941746824908L;

	@TaskGigaSpace
	private transient GigaSpace gigaSpace;

	private Integer flowId;
	private Integer bpId;

	private String projectKey;



	public TaskCounter() {
	}

	public TaskCounter(String projectKey,  Integer bpId,Integer flowId) {
		Logger.logMessage(LogLevel.LEVEL_DEBUG, LogModules.SPACESERVICES_COUNTER, "Counting flows for " + projectKey + " bp=" + bpId + " flowid="+ flowId);
		this.projectKey = projectKey;
		this.bpId = bpId;
		this.flowId = flowId;
	}

	@Override
	public Integer execute() throws Exception {
		Logger.logMessage(LogLevel.LEVEL_TRACE, LogModules.SPACESERVICES_COUNTER, "Flow counting " + projectKey + " bp=" + bpId + " flow" + flowId);
		String criteria = "projectKey=? AND bpId=? AND flowId=?";

		try{

			SQLQuery<FlowData> query = new SQLQuery<FlowData>(FlowData.class, criteria);
			// The parameter order must match the three placeholders in criteria.
			query.setParameters(new Object[] { this.projectKey, this.bpId, this.flowId });
			FlowData flow = gigaSpace.read(query,1000L);
			// A missing flow is only logged as a warning, and no counter is changed.
			if (flow == null) {
				Logger.logMessage(LogLevel.LEVEL_WARN, LogModules.SPACESERVICES_COUNTER, "failed to read flow data, " + projectKey + " bp=" + bpId + " flow" + flowId);
			}
			else{
				gigaSpace.change(query, new ChangeSet().increment("currentInstances", 1));
			}

		}
		catch (Exception e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, LogModules.SPACESERVICES_COUNTER, "Error while counting instances of flow, " + criteria, e, 0);
		}
		
		// 0 is returned on both the found and the not-found paths, so the result does not show
		// whether the counter was incremented.
		return 0;
	}

}
