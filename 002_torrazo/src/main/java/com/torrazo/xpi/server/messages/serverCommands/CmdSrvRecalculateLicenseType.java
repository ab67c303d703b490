package com.torrazo.xpi.server.messages.serverCommands;

import java.io.Serializable;

//currently this class dont hold any data 
public class CmdSrvRecalculateLicenseType extends CmdSrvBase implements
		Serializable {

	/**
	 * There is no explicit serialVersionUID, so one is computed from the class shape.
	 */
	public CmdSrvRecalculateLicenseType() {
	}
	

}
