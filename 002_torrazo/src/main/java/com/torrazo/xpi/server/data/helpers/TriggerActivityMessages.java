/*
 * Reports how many messages one trigger of a project has raised, together with the trigger's name,
 * bpId, flowId, triggerId and triggerTypeId. Numeric fields are primitives that read 0 until set,
 * and it is a plain holder without space annotations.
 */
package com.torrazo.xpi.server.data.helpers;

public class TriggerActivityMessages {
	private String projectKey;
	private String triggerName;
	private long bpId;
	private long flowId;
	private long triggerId;
	private int triggerTypeId;
	private long raisedMessages;
	
	public TriggerActivityMessages() {
		
	}

	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	public String getProjectKey() {
		return projectKey;
	}

	/**
	 * Reads and writes the raisedMessages field; no separate processed count exists, and toString
	 * prints that same field under the processedMessages label.
	 */
	public void setProcessedMessages(long processedMessages) {
		this.raisedMessages = processedMessages;
	}

	public long getProcessedMessages() {
		return raisedMessages;
	}

	@Override
	public String toString(){
		return "project = " + this.projectKey + ",processedMessages = " + this.raisedMessages;
	}

	public void setTriggerName(String triggerName) {
		this.triggerName = triggerName;
	}

	public String getTriggerName() {
		return triggerName;
	}

	public void setBpId(long bpId) {
		this.bpId = bpId;
	}

	public long getBpId() {
		return bpId;
	}

	public void setFlowId(long flowId) {
		this.flowId = flowId;
	}

	public long getFlowId() {
		return flowId;
	}

	public void setTriggerId(long triggerId) {
		this.triggerId = triggerId;
	}

	public long getTriggerId() {
		return triggerId;
	}

	public void setTriggerTypeId(int triggerTypeId) {
		this.triggerTypeId = triggerTypeId;
	}

	public int getTriggerTypeId() {
		return triggerTypeId;
	}
	
}
