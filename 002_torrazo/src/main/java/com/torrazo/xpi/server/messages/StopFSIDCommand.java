/*
 * Message carrying the fsid to stop, the worker that created it, an action string and a user error
 * code. The message id and project key are held by MessageBase.
 */
package com.torrazo.xpi.server.messages;

import com.torrazo.xpi.server.common.ApplicationException;

public class StopFSIDCommand extends MessageBase {
	private long workerCreator;
	private long stopFsId;
	private String action;
	private int userErrorCode;

	public StopFSIDCommand() {

	}

	/**
	 * The fsid parameter comes before workerCreator. userErrorCode is not set here and stays 0
	 * until setUserErrorCode is called.
	 */
	public StopFSIDCommand(Long messageId, String projectKey, long StopFsId,
			long workerCreator, String action) throws ApplicationException {

		super(messageId, projectKey);

		this.workerCreator = workerCreator;
		this.stopFsId = StopFsId;
		this.action = action;
	}

	public void setWorkerCreator(long workerCreator) {
		this.workerCreator = workerCreator;
	}

	public long getWorkerCreator() {
		return workerCreator;
	}

	public void setStopFsId(long stopFsId) {
		this.stopFsId = stopFsId;
	}

	public long getStopFsId() {
		return stopFsId;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getAction() {
		return action;
	}

	public void setUserErrorCode(int userErrorCode) {
		this.userErrorCode = userErrorCode;
	}

	public int getUserErrorCode() {
		return userErrorCode;
	}

}
