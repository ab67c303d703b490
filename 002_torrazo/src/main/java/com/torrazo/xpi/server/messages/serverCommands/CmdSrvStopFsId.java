/*
 * Command payload with the fsid to stop and a stop type string.
 */
package com.torrazo.xpi.server.messages.serverCommands;

import com.gigaspaces.annotation.pojo.SpaceClass;

import java.io.Serializable;

@SpaceClass
public class CmdSrvStopFsId extends CmdSrvBase implements Serializable {

	private static final long serialVersionUID = 7330872989782624855L;
	private long fsidToStop;
	private String stopType;

	/**
	 * The two stop types are offered as constants, but the constructor and setStopType accept any
	 * string, so these values are not enforced here.
	 */
	public final static String STOP_TYPE_KILL = "KILL";
	public final static String STOP_TYPE_SUSPEND = "SUSPEND";

	public CmdSrvStopFsId() {
	}

	public CmdSrvStopFsId(long fsidToStop, String stopType) {
		this.fsidToStop = fsidToStop;
		this.stopType = stopType;
	}

	public void setFsidToStop(long fsidToStop) {
		this.fsidToStop = fsidToStop;
	}

	public long getFsidToStop() {
		return fsidToStop;
	}

	public void setStopType(String stopType) {
		this.stopType = stopType;
	}

	public String getStopType() {
		return stopType;
	}
}
