/*
 * Holds a record for a project, bpId, flowId and pssName, with a one-time flag and a creation
 * time. It is a space entry whose id and routing key are derived from those four values, so equal
 * values always give the same uid.
 */
package com.torrazo.xpi.server.messages;

import com.gigaspaces.annotation.pojo.SpaceClass;
import com.gigaspaces.annotation.pojo.SpaceId;
import com.gigaspaces.annotation.pojo.SpaceIndex;
import com.gigaspaces.annotation.pojo.SpaceRouting;

import java.io.Serializable;

@SpaceClass
public class PSSData implements Serializable {
	private String uid;
	private String projectKey;
    private Integer bpId;
    private Integer flowId;
    private String pssName;
    private Boolean oneTime;
    private java.util.Date createdTimestamp;
	
	public void setUid(String uid) {
		this.uid = uid;
	}

	@SpaceRouting @ SpaceId
	public String getUid() {
		return uid;
	}	
	
	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
		calcUID();
	}

	/**
	 * Joins the four parts with "!@!", e.g. P, 3, 7 and q give P!@!3!@!7!@!q. Unset parts appear
	 * as null, so after only setProjectKey("P") the uid is P!@!null!@!null!@!null. Each of the
	 * four setters calls this, so a value set with setUid is overwritten by the next such setter.
	 */
	private void calcUID() {
		this.uid = projectKey + "!@!" + bpId + "!@!" + flowId + "!@!" +pssName;
	}

	@SpaceIndex
	public String getProjectKey() {
		return projectKey;
	}

	public void setBpId(Integer bpId) {
		this.bpId = bpId;
		calcUID();
	}
	
	public Integer getBpId() {
		return bpId;
	}
	
	public void setFlowId(Integer flowId) {
		this.flowId = flowId;
		calcUID();
	}
	
	public Integer getFlowId() {
		return flowId;
	}
	
	public void setPssName(String pssName) {
		this.pssName = pssName;
		calcUID();
	}
	
	public String getPssName() {
		return pssName;
	}
	
	public void setOneTime(Boolean oneTime) {
		this.oneTime = oneTime;
	}

	public Boolean getOneTime() {
		return oneTime;
	}
	
	public void setCreatedTimestamp(java.util.Date createdTimestamp) {
		this.createdTimestamp = createdTimestamp;
	}
	
	public java.util.Date getCreatedTimestamp() {
		return createdTimestamp;
	}
	
	public String toString(){
		String ret = " name : " + pssName + ", bp : " + bpId + ", flow : " + flowId + ", oneTime : " + oneTime;
		return ret;
		
	}
}
