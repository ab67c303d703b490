/*
 * Command payload with a suspend-steps timeout and a project key, both printable through toString.
 */
package com.torrazo.xpi.server.messages.serverCommands;

import com.gigaspaces.annotation.pojo.SpaceClass;

import java.io.Serializable;

@SpaceClass
public class CmdSrvStopServer extends CmdSrvBase implements Serializable {

	private static final long serialVersionUID = -5498023629453866456L;

	/**
	 * Stored as given with no range check, and it is 0 when the no-argument constructor is used.
	 */
	private int suspendStepsTimeout;
	private String projectKey;

	public CmdSrvStopServer() {
	}

	public CmdSrvStopServer(int suspendStepsTimeout, String projectKey) {
		this.suspendStepsTimeout = suspendStepsTimeout;	
		this.projectKey = projectKey;
	}

	public void setSuspendStepsTimeout(int suspendStepsTimeout) {
		this.suspendStepsTimeout = suspendStepsTimeout;
	}

	public int getSuspendStepsTimeout() {
		return suspendStepsTimeout;
	}


	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	public String getProjectKey() {
		return projectKey;
	}
	
	/**
	 * This override lets ServerCommand.toString, which prints its commandData, show these two
	 * fields.
	 */
	@Override
	public String toString() {
		return "CmdSrvStopServer [suspendStepsTimeout=" + suspendStepsTimeout
				+ ", projectKey=" + projectKey + "]";
	}
}
