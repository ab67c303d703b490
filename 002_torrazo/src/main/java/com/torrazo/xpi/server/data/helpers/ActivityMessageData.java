/*
 * Carries one activity message of a project as a GigaSpaces entry: the bpId, flowId, fsId and
 * stepId it belongs to, a message type id and text, an optional user blob and user code, a
 * date-time string, an ext string and a trigger flag. Entries are routed by project key, so one
 * project's messages share a partition, and identified by actMessageId. Every field is stored
 * exactly as given, with no derivation or checks between them.
 */
package com.torrazo.xpi.server.data.helpers;

import com.gigaspaces.annotation.pojo.SpaceId;
import com.gigaspaces.annotation.pojo.SpaceRouting;

import java.io.Serializable;

public class ActivityMessageData implements Serializable {

	private String projectKey;
	/**
	 * Boxed fields stay null until set, unlike the primitive actMessageId.
	 */
	private Integer bpId;
	private Integer flowId;
	private Long fsId;
	private Integer stepId;
	private Integer messageTypeId;
	private String messageString;
	private byte[] userBlob;
	private Integer userCode;
	/**
	 * Date and time kept as text; no format is enforced here.
	 */
	private String dateTimeStr;
	private String ext;
	private Boolean isTrigger;
	/**
	 * Primitive, so it reads 0 until setActMessageId runs, and that value is the entry's space id.
	 */
	private long actMessageId;	
	
	public ActivityMessageData() {

	}

	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	/**
	 * All messages with the same project key are routed to the same partition.
	 */
	@SpaceRouting
	public String getProjectKey() {
		return projectKey;
	}

	public void setBpId(Integer bpId) {
		this.bpId = bpId;
	}

	public Integer getBpId() {
		return bpId;
	}
	
	public void setFlowId(Integer flowId) {
		this.flowId = flowId;
	}
	
	public Integer getFlowId() {
		return flowId;
	}
	
	public void setStepId(Integer stepId) {
		this.stepId = stepId;
	}
	
	public Integer getStepId() {
		return stepId;
	}
	
	public void setMessageTypeId(Integer messageTypeId) {
		this.messageTypeId = messageTypeId;
	}
	
	public Integer getMessageTypeId() {
		return messageTypeId;
	}

	public void setMessageString(String messageString) {
		this.messageString = messageString;
	}

	public String getMessageString() {
		return messageString;
	}
	public void setUserBlob(byte[] userBlob) {
		this.userBlob = userBlob;
	}
	public byte[] getUserBlob() {
		return userBlob;
	}
	public void setUserCode(Integer userCode) {
		this.userCode = userCode;
	}
	public Integer getUserCode() {
		return userCode;
	}
	
	public void setDateTimeStr(String dateTimeStr) {
		this.dateTimeStr = dateTimeStr;
	}
	
	public String getDateTimeStr() {
		return dateTimeStr;
	}
	
	public void setExt(String ext) {
		this.ext = ext;
	}
	
	public String getExt() {
		return ext;
	}
	public void setIsTrigger(Boolean isTrigger) {
		this.isTrigger = isTrigger;
	}
	public Boolean getIsTrigger() {
		return isTrigger;
	}

	public void setFsId(Long fsid) {
		this.fsId = fsid;
	}

	public Long getFsId() {
		return this.fsId;
	}

	public void setActMessageId(long actMessageId) {
		this.actMessageId = actMessageId;
	}

	/**
	 * Space id of the entry, taken from the primitive actMessageId.
	 */
	@SpaceId
	public long getActMessageId() {
		return actMessageId;
	}
}
