/*
 * Holds a stopFsId, the two Date limits timeLimitation and userTimeLimitation, the flag
 * isUserTimeLimitationAct, bp and flow ids, and the worker creator. The class has no constructor
 * of its own, so all of these are filled in through setters.
 */
package com.torrazo.xpi.server.messages;

import java.util.Date;

public class TimeoutKillLimitationCommand extends MessageBase {

	private long stopFsId;
	private Long bpId;
	private Long flowId;
	private Date timeLimitation;
	private Date userTimeLimitation;
	/**
	 * This is a Boolean wrapper, so it is null until set, and unboxing
	 * getIsUserTimeLimitationAct() into a boolean throws NullPointerException while it is unset.
	 */
	private Boolean isUserTimeLimitationAct;
	private long workerCreator;

	public long getStopFsId() {
		return stopFsId;
	}

	public void setStopFsId(long stopFsId) {
		this.stopFsId = stopFsId;
	}

	/**
	 * Stores the caller's Date object itself, so later changes to that Date show through here.
	 */
	public void setTimeLimitation(Date timeLimitation) {
		this.timeLimitation = timeLimitation;
	}

	public Date getTimeLimitation() {
		return timeLimitation;
	}

	public long getWorkerCreator() {
		return workerCreator;
	}

	public void setWorkerCreator(long workerCreator) {
		this.workerCreator = workerCreator;
	}

	public void setIsUserTimeLimitationAct(Boolean isUserTimeLimitationAct) {
		this.isUserTimeLimitationAct = isUserTimeLimitationAct;
	}

	public Boolean getIsUserTimeLimitationAct() {
		return isUserTimeLimitationAct;
	}

	public void setUserTimeLimitation(Date userTimeLimitation) {
		this.userTimeLimitation = userTimeLimitation;
	}

	public Date getUserTimeLimitation() {
		return userTimeLimitation;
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
}
