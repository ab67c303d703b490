/*
 * Records recovery state for a root message: its project, the root bp and flow ids, a list of
 * RecoveryInfo entries, a retry count, a recovery policy and target, and an optional save point
 * step with its byte data. rootMessageId is both space id and routing key, so all of a root
 * message's recovery state lands in one partition.
 */
package com.torrazo.xpi.server.data;

import com.gigaspaces.annotation.pojo.SpaceClass;
import com.gigaspaces.annotation.pojo.SpaceId;
import com.gigaspaces.annotation.pojo.SpaceRouting;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Recovery data
 * 
 */
@SpaceClass
public class RecoveryData implements Serializable {
	private static final long serialVersionUID = 1L;

	private String projectKey;
	private Integer rootBpId;
	private Integer rootFlowId;
	private Long rootMessageId;
	private Long checkDate;
	private ArrayList<RecoveryInfo> info;
	/**
	 * This is boxed and null until set, so incrementing it without setting it first fails on
	 * unboxing.
	 */
	private Integer retryCount;
	private Long cleanupMessageId = 0L;
	private String recoveryPolicy;
	private Integer recoveryBpId;
	private Integer recoveryFlowId;
	// SAVE POINT
	private Integer savePointStepId;
	private byte[] savePointData;

	public void setRootMessageId(Long rootMessageId) {
		this.rootMessageId = rootMessageId;
	}

	@SpaceId
	@SpaceRouting
	public Long getRootMessageId() {
		return rootMessageId;
	}

	public void setInfo(ArrayList<RecoveryInfo> info) {
		this.info = info;
	}

	/**
	 * Returns the stored list itself, so changes made through it alter this object.
	 */
	public ArrayList<RecoveryInfo> getInfo() {
		return info;
	}

	public void setCheckDate(Long checkDate) {
		this.checkDate = checkDate;
	}

	public Long getCheckDate() {
		return checkDate;
	}

	@Override
	public String toString() {
		// A null savePointStepId prints as 0. The info list, the bp and flow ids and savePointData
		// are left out.
		String res = "rootMessageId = " + rootMessageId + ", checkDate = "
				+ checkDate + ", savePointStepId"
				+ (savePointStepId == null ? 0 : savePointStepId.intValue())
				+ " policy:" + recoveryPolicy;
		return res;
	}

	public void setRetryCount(Integer retryCount) {
		this.retryCount = retryCount;
	}

	public Integer getRetryCount() {
		return retryCount;
	}

	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	public String getProjectKey() {
		return projectKey;
	}

	public void setRootBpId(Integer rootBpId) {
		this.rootBpId = rootBpId;
	}

	public Integer getRootBpId() {
		return rootBpId;
	}

	public void setRootFlowId(Integer rootFlowId) {
		this.rootFlowId = rootFlowId;
	}
	public Integer getRootFlowId() {
		return rootFlowId;
	}

	public void setCleanupMessageId(Long cleanupMessageId) {
		this.cleanupMessageId = cleanupMessageId;
	}

	public Long getCleanupMessageId() {
		return cleanupMessageId;
	}

	public void setRecoveryPolicy(String recoveryPolicy) {
		this.recoveryPolicy = recoveryPolicy;
	}

	public String getRecoveryPolicy() {
		return recoveryPolicy;
	}

	public void setRecoveryBpId(Integer recoveryBpId) {
		this.recoveryBpId = recoveryBpId;
	}

	public Integer getRecoveryBpId() {
		return recoveryBpId;
	}

	public void setRecoveryFlowId(Integer recoveryFlowId) {
		this.recoveryFlowId = recoveryFlowId;
	}

	public Integer getRecoveryFlowId() {
		return recoveryFlowId;
	}

	public void setSavePointStepId(Integer savePointStepId) {
		this.savePointStepId = savePointStepId;
	}

	public Integer getSavePointStepId() {
		return savePointStepId;
	}

	public void setSavePointData(byte[] savePointData) {
		this.savePointData = savePointData;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getSavePointData() {
		return savePointData;
	}

	/**
	 * GigaSpaces treats null properties of a query template as wildcards. After this call, the 0L
	 * default no longer limits a template match to cleanup id 0.
	 */
	public void initNulls(){
		this.cleanupMessageId = null;
	}
}
