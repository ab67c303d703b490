/*
 * Per-flow space entry that joins settings copied from FlowMetadata with run-time instance counts.
 * updateFlowStarted checks the active flag, the enabled flag and the instance limit, and counts an
 * admitted run; updateFlowEnded releases one. The two calls must be paired for currentInstances to
 * match the runs in progress. Callers act on the int result code.
 */
package com.torrazo.xpi.server.data.project;

import com.gigaspaces.annotation.pojo.SpaceClass;
import com.gigaspaces.annotation.pojo.SpaceId;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.data.project.metadata.FlowMetadata;

@SpaceClass
public class FlowData extends BaseData {

	private static final long serialVersionUID = 1L;

	private String uniqueId;
	private Integer bpId;
	private Integer flowId;
	private String flowName;

	private Integer maxInstance = 0; // 0 means no limits
	private Boolean isEnable;
	private Boolean isActive;
	/**
	 * currentInstances is the number of admitted runs not yet ended and is compared with
	 * maxInstance; instanceCounter rises with each counted run and is never lowered here.
	 */
	private Integer currentInstances;
	private Integer instanceCounter;
	private Integer timeout;
	private String timeoutPolicy;
	private String recoveryPolicy;
	private Integer cleanupRecoveryBpId;
	private Integer cleanupRecoveryFlowId;

	public FlowData(FlowMetadata metaData) {
		super(metaData);
		bpId = metaData.getBpId();
		flowId = metaData.getFlowID();
		flowName = metaData.getFlowName();
		maxInstance = metaData.getFlowInstanceMaxLimit();
		isEnable = metaData.isPropEnabled();
		timeout = metaData.getPropTimeout();
		timeoutPolicy = metaData.getPropTimeoutPolicy();
		isActive = metaData.isPropActive();
		// Counters start at zero here. The no-argument constructor leaves them, isActive and
		// isEnable null, and updateFlowStarted unboxes these, so they must be set before it is
		// called.
		currentInstances = 0;
		instanceCounter = 0;
		// Built after super has set projectKey: key "P1", bp 3 and flow 5 give "P1_3_5".
		uniqueId = projectKey + "_" + bpId + "_" + flowId;
		recoveryPolicy = metaData.getRecoveryPolicy();
		cleanupRecoveryBpId = metaData.getCleanupRecoveryBpId();
		cleanupRecoveryFlowId = metaData.getCleanupRecoveryFlowId();
	}

	public FlowData() {
		// BaseData() sets no key and the ids are still null, so this yields "null_null_null" until
		// setBpId and setFlowId rebuild it.
		uniqueId = projectKey + "_" + bpId + "_" + flowId;
	}
	@SpaceId
	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public Boolean getIsActive() {
		return isActive;
	}

	public void setIsActive(Boolean propActive) {
		isActive = propActive;
	}

	/**
	 * Both id setters rebuild uniqueId from the current fields, so the project key must be set
	 * first for it to appear in the id.
	 */
	public void setBpId(Integer bPID) {
		this.bpId = bPID;
		uniqueId = projectKey + "_" + this.bpId + "_" + this.flowId;
	}

	public void setFlowId(Integer flowID) {
		this.flowId = flowID;
		uniqueId = projectKey + "_" + this.bpId + "_" + flowID;
	}

	public void setMaxInstance(Integer maxInstance) {
		this.maxInstance = maxInstance;
	}

	public void setTimeout(Integer propTimeout) {
		this.timeout = propTimeout;
	}

	public Integer getBpId() {
		return bpId;
	}

	public Integer getFlowId() {
		return flowId;
	}

	public void setCurrentInstances(Integer currentInstances) {
		this.currentInstances = currentInstances;
	}

	public Integer getCurrentInstances() {
		return currentInstances;
	}

	public Integer getMaxInstance() {
		return maxInstance;
	}

	public void setIsEnable(Boolean propEnabled) {
		isEnable = propEnabled;
	}

	public Boolean getIsEnable() {
		return isEnable;
	}

	public Integer getTimeout() {
		return timeout;
	}

	// check flow instance
	public int updateFlowStarted(long mainBpId, long invokeType) {
		// The flow is deactivated - The flow is not allowed to run
		if (getIsActive() == false) {
			// Result codes are 1 to run, -11 inactive, -12 disabled and -21 at the limit. The
			// checks run in that order, so a flow that is both inactive and disabled returns -11.
			return -11;
		}
		// The flow is disabled - The flow is not allowed to run
		if (isEnable == false) {
			return -12;
		}

		// A call with a non-zero mainBpId and invokeType 4 is admitted even at the limit and
		// changes neither counter, so an updateFlowEnded for it would pull currentInstances below
		// the real number of runs. Inactive or disabled flows still reject it, because those
		// checks come first.
		if (mainBpId != 0 && invokeType == 4) {
			// The flow is allowed to run (It won't be counted in currentInstances instance count)
			return 1;
		}

		if (maxInstance == 0) {
			// The flow is allowed to run as there is no limit
			this.instanceCounter++;
			this.currentInstances++;
			return 1;
		}

		// Example: maxInstance 2 with currentInstances 1 admits the run and raises the count to 2;
		// the next call returns -21 until updateFlowEnded lowers it.
		if (currentInstances < maxInstance) {
			// The flow is allowed to run (as it still did not reach the limit)
			this.instanceCounter++;
			this.currentInstances++;
			return 1;
		}
		// The flow is not allowed to run
		return -21;
	}

	public void updateFlowEnded() {
		// Clamping at zero keeps an unmatched end from leaving a negative count, which would let
		// later limit checks admit extra runs.
		currentInstances--;
		if (currentInstances < 0) {
			Logger.logMessage(LogLevel.LEVEL_WARN, LogModules.SPACESERVICES_FLOW,
					"FlowData - flow instance count error " + this);
			currentInstances = 0;
		}
	}

	/**
	 * Leaves out flowName, the policies, the cleanup ids and instanceCounter.
	 */
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("FlowData [uniqueId=");
		builder.append(uniqueId);
		builder.append(", bpId=");
		builder.append(bpId);
		builder.append(", flowId=");
		builder.append(flowId);
		builder.append(", flowInstanceMaxLimit=");
		builder.append(maxInstance);
		builder.append(", isEnable=");
		builder.append(isEnable);
		builder.append(", isActive=");
		builder.append(isActive);
		builder.append(", CurrentInstances=");
		builder.append(currentInstances);
		builder.append(", timeout=");
		builder.append(timeout);
		builder.append("]");
		return builder.toString();
	}

	public void setTimeoutPolicy(String propTimeoutPolicy) {
		timeoutPolicy = propTimeoutPolicy;
	}

	public String getTimeoutPolicy() {
		return timeoutPolicy;
	}

	public void setInstanceCounter(Integer instanceCounter) {
		this.instanceCounter = instanceCounter;
	}

	public Integer getInstanceCounter() {
		return instanceCounter;
	}

	public void setRecoveryPolicy(String recoveryPolicy) {
		this.recoveryPolicy = recoveryPolicy;
	}

	public String getRecoveryPolicy() {
		return recoveryPolicy;
	}

	public void setCleanupRecoveryBpId(Integer cleanupRecoveryBpId) {
		this.cleanupRecoveryBpId = cleanupRecoveryBpId;
	}

	public Integer getCleanupRecoveryBpId() {
		return cleanupRecoveryBpId;
	}

	public void setCleanupRecoveryFlowId(Integer cleanupRecoveryFlowId) {
		this.cleanupRecoveryFlowId = cleanupRecoveryFlowId;
	}

	public Integer getCleanupRecoveryFlowId() {
		return cleanupRecoveryFlowId;
	}

	public void setFlowName(String flowName) {
		this.flowName = flowName;
	}

	public String getFlowName() {
		return flowName;
	}
}
