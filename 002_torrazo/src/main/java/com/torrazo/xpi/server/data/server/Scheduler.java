/*
 * Holds one scheduled execution entry in the space: the owning server, the business process, flow,
 * step and scheduler ids, a type code, two execution-time strings and a name. The space id is uid,
 * exposed through getUid. The full constructor ends by calling calcUid, so every construction
 * produces a new id even when all other fields match. The no-argument constructor leaves uid null
 * until calcUid or setUid runs.
 */
package com.torrazo.xpi.server.data.server;

import com.gigaspaces.annotation.pojo.SpaceClass;
import com.gigaspaces.annotation.pojo.SpaceId;
import com.torrazo.xpi.server.data.project.BaseData;

import java.io.Serializable;
import java.util.UUID;

/**
 * Defines a scheduler entry kept in the space.
 */
@SpaceClass
public class Scheduler extends BaseData implements Serializable {
	private static final long serialVersionUID = 1L;
	private Integer serverId;
	private Integer isn;
	private Integer type;
	/**
	 * Kept as a String; this class does no date parsing or validation.
	 */
	private String execDataTime; // time
	private Long bpId;
	private Long flowId;
	private Long schedulerId;
	private Long stepId;
	private String versionKey;
	private String execDateTimeOrg;
	private String schedulerName;
	private String uid;

	public Scheduler() {

	}

	public Scheduler(String creator, String projectKey, Integer serverId, Integer isn, Integer type, 
										String execDataTime, Long bpId, Long flowId, Long schedulerId, 
										Long stepId, String versionKey, String execDateTimeOrg, String schedulerName) {
		super(creator, projectKey);
		this.serverId = serverId;
		this.isn = isn;
		this.type = type;
		this.execDataTime = execDataTime;
		this.bpId = bpId;
		this.flowId = flowId;
		this.schedulerId = schedulerId;
		this.stepId = stepId;
		this.versionKey = versionKey;
		this.execDateTimeOrg = execDateTimeOrg;
		this.setSchedulerName(schedulerName);
		// Runs after super(creator, projectKey), because calcUid reads the projectKey field
		// inherited from BaseData.
		calcUid();
	}

	public void setSchedulerName(String name) {
		schedulerName = name;
	}

	public String getSchedulerName() {
		return schedulerName;
	}

	public void setServerId(Integer serverId) {
		this.serverId = serverId;
	}

	public Integer getServerId() {
		return serverId;
	}

	public void setIsn(Integer isn) {
		this.isn = isn;
	}

	public Integer getIsn() {
		return isn;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Integer getType() {
		return type;
	}

	public void setExecDataTime(String execDataTime) {
		this.execDataTime = execDataTime;
	}

	public String getExecDataTime() {
		return execDataTime;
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

	public void setSchedulerId(Long schedulerId) {
		this.schedulerId = schedulerId;
	}

	public Long getSchedulerId() {
		return schedulerId;
	}

	public void setStepId(Long stepId) {
		this.stepId = stepId;
	}

	public Long getStepId() {
		return stepId;
	}

	public void setVersionKey(String versionKey) {
		this.versionKey = versionKey;
	}

	public String getVersionKey() {
		return versionKey;
	}

	public void setExecDateTimeOrg(String execDateTimeOrg) {
		this.execDateTimeOrg = execDateTimeOrg;
	}

	public String getExecDateTimeOrg() {
		return execDateTimeOrg;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	@SpaceId
	public String getUid() {
		return uid;
	}

	/**
	 * Prefixes projectKey to a random UUID. For example, projectKey "P1" gives "P1!@!" followed by
	 * the 36-character UUID text, and a null projectKey gives "null!@!...". Each call replaces
	 * uid, which gives the object a new identity.
	 */
	public void calcUid() {
		this.uid = projectKey + "!@!" + UUID.randomUUID().toString();
	}
}
