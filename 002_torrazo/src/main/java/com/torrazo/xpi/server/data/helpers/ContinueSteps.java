/*
 * Carries the outcome of a check on whether steps may continue: a flag, a policy string, the fsid
 * it concerns, a reason and a user error code. It is a plain holder with no space annotations;
 * until set, canContinue is false and fsid and userErrorCode are 0.
 */
package com.torrazo.xpi.server.data.helpers;

public class ContinueSteps {
	private boolean canContinue;
	private String policy;
	private long fsid;
	private String reason;
	private int userErrorCode;
	
	public ContinueSteps(){}

	public boolean isCanContinue() {
		return this.canContinue;
	}

	public void setCanContinue(boolean canContinue) {
		this.canContinue = canContinue;
	}

	public String getPolicy() {
		return policy;
	}

	public void setPolicy(String policy) {
		this.policy = policy;
	}

	public long getFsid() {
		return this.fsid;
	}

	public void setFsid(long fsid) {
		this.fsid = fsid;
	}

	public String getReason() {
		return this.reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public void setUserErrorCode(int userErrorCode) {
		this.userErrorCode = userErrorCode;
	}

	public int getUserErrorCode() {
		return userErrorCode;
	}
}
