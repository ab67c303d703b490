/*
 * Envelope message stored in the space: it names the target server by id, states the kind of
 * command in a commandType string, and carries the details in a CmdSrvBase payload. The message id
 * and project key go to MessageBase. commandType is indexed so that space queries can match
 * commands by type.
 */
package com.torrazo.xpi.server.messages.serverCommands;

import com.gigaspaces.annotation.pojo.SpaceClass;
import com.gigaspaces.annotation.pojo.SpaceIndex;
import com.torrazo.xpi.server.common.ApplicationException;
import com.torrazo.xpi.server.messages.MessageBase;

@SpaceClass
public class ServerCommand extends MessageBase {

	private Integer targetServerId;
	private String commandType;
	/**
	 * These are the command type values, but neither the constructor nor setCommandType checks
	 * that commandType is one of them or that it fits the commandData subclass.
	 */
	final static public String COMMAND_TYPE_STOP_FSID = "STOP_FSID";
	final static public String COMMAND_TYPE_STOP_SERVER = "STOP_SERVER";
	final static public String COMMAND_TYPE_RESTART_TRIGGER = "RESTART_TRIGGER";
	final static public String COMMAND_TYPE_RELOAD_MSG_TYPE = "RELOAD_MSG_TYPE";
	final static public String COMMAND_TYPE_SET_DEBUG_MODE = "SET_DEBUG_MODE";
	final static public String COMMAND_TYPE_RECALCULATE_LICENSE_TYPE = "RECALCULATE_LICENSE_TYPE";

	private CmdSrvBase commandData;

	public Integer getTargetServerId() {
		return targetServerId;
	}

	public void setTargetServerId(Integer targetServerId) {
		this.targetServerId = targetServerId;
	}

	public ServerCommand() {
	}

	public ServerCommand(Long messageId, String projectKey,
			Integer targetServerId, String commandType, CmdSrvBase commandData)
			throws ApplicationException {
		// If MessageBase throws ApplicationException, the command fields below are never set.
		super(messageId, projectKey);
		this.targetServerId = targetServerId;
		this.commandType = commandType;
		this.commandData = commandData;
	}

	@SpaceIndex
	public String getCommandType() {
		return commandType;
	}

	public void setCommandType(String commandType) {
		this.commandType = commandType;
	}

	public CmdSrvBase getCommandData() {
		return commandData;
	}

	public void setCommandData(CmdSrvBase commandData) {
		this.commandData = commandData;
	}

	@Override
	public String toString() {
		return "ServerCommand [targetServerId=" + targetServerId
				+ ", commandType=" + commandType + ", commandData="
				+ commandData + "]";
	}
}
