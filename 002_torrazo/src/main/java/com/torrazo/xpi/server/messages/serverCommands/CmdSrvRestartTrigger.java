/*
 * Command payload holding a trigger instance id, bp id, flow id, trigger id and project key, all
 * as nullable wrappers or strings.
 */
package com.torrazo.xpi.server.messages.serverCommands;

import com.gigaspaces.annotation.pojo.SpaceClass;

import java.io.Serializable;

@SpaceClass
public class CmdSrvRestartTrigger extends CmdSrvBase implements Serializable {

	private static final long serialVersionUID = -1832879754996202317L;

	private Long triggerInstanceId;
	private Long bpId;
	private Long flowId;
	private Long triggerId;
	private String projectKey;

	/**
	 * Used by the space and by serialization; it leaves every field null.
	 */
	public CmdSrvRestartTrigger() {
	}

	/**
	 * Stores the arguments as given with no null checks; the last one, projectkey, fills
	 * projectKey.
	 */
	public CmdSrvRestartTrigger(Long triggerInstanceId, Long bpId, Long flowId,
			Long triggerId, String projectkey) {

		this.triggerInstanceId = triggerInstanceId;
		this.bpId = bpId;
		this.flowId = flowId;
		this.triggerId = triggerId;
		this.projectKey = projectkey;
	}

	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	public String getProjectKey() {
		return projectKey;
	}

	public void setTriggerInstanceId(Long triggerInstanceId) {
		this.triggerInstanceId = triggerInstanceId;
	}

	public Long getTriggerInstanceId() {
		return triggerInstanceId;
	}

	public void setBpId(Long bpId) {
		this.bpId = bpId;
	}

	public Long getBpId() {
		return bpId;
	}

	public void setFlowId(Long flowId) {
		this.flowId = flowId;
	}

	public Long getFlowId() {
		return flowId;
	}

	public void setTriggerId(Long triggerId) {
		this.triggerId = triggerId;
	}

	public Long getTriggerId() {
		return triggerId;
	}
}
