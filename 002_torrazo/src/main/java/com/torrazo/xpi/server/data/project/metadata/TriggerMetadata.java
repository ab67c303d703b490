package com.torrazo.xpi.server.data.project.metadata;

import com.gigaspaces.annotation.pojo.SpaceClass;
import com.gigaspaces.annotation.pojo.SpaceId;
import com.gigaspaces.annotation.pojo.SpaceRouting;

/**
 * General trigger data
 */
@SpaceClass
public class TriggerMetadata {

	private int bpId;
	private int flowId;
	private int triggerId;
	private String uid;
	private String triggerName;
	private String projectKey;

	/**
	 * The uid stays null until one of the id or key setters runs.
	 */
	public TriggerMetadata() {
	}

	/**
	 * Constructor for trigger metadata
	 * @param projectKey 
	 * @param bpId
	 * @param flowId
	 * @param triggerId
	 * @param triggerName
	 */
	public TriggerMetadata(String projectKey, int bpId, int flowId, int triggerId, String triggerName) {
		this.projectKey=projectKey;
		this.bpId = bpId;
		this.flowId = flowId;
		this.triggerId = triggerId;
		this.triggerName = triggerName;
		calcUID();
	}

	public void setBpId(int bpId) {
		this.bpId = bpId;
		calcUID();
	}

	public int getBpId() {
		return bpId;
	}

	public void setFlowId(int flowId) {
		this.flowId = flowId;
		calcUID();
	}

	public int getFlowId() {
		return flowId;
	}

	public void setTriggerId(int triggerId) {
		this.triggerId = triggerId;
		calcUID();
	}

	public int getTriggerId() {
		return triggerId;
	}

	/**
	 * @param triggerName
	 *            the triggerName to set
	 */
	public void setTriggerName(String triggerName) {
		// The name is not part of the uid, so renaming leaves the key unchanged.
		this.triggerName = triggerName;
	}

	/**
	 * @return the triggerName
	 */
	public String getTriggerName() {
		return triggerName;
	}

	/**
	 * This value lasts only until the next id or projectKey setter, which recalculates it.
	 */
	public void setUid(String uid) {
		this.uid=uid;
	}

	/**
	 * This value is used as a KEY to the SPACE.<br>
	 * It is a combination of the trigger data: projectKey, bpId, flowId and triggerID. 
	 * @return the uID
	 */
	@SpaceId
	@SpaceRouting
	public String getUid() {
		return this.uid;
	}

	//Used for space as a key. Has to be called after updating projectKey/bpId/flowId/triggerId
	private void calcUID() {
		// For example, projectKey "P" with bpId 1, flowId 2 and triggerId 3 gives "P_1_2_3". A
		// null projectKey prints as "null".
		this.uid = this.projectKey + "_" + this.bpId + "_" + this.flowId + "_" + this.triggerId;
	}

	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
		calcUID();
	}

	public String getProjectKey() {
		return projectKey;
	}
}
