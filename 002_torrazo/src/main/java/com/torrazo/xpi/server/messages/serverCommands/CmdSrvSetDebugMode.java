/*
 * Carries one boolean, debugMode, as a serializable space entry built through the no-argument
 * constructor and filled by setDebugMode; until set, the flag is false.
 */
package com.torrazo.xpi.server.messages.serverCommands;

import com.gigaspaces.annotation.pojo.SpaceClass;

import java.io.Serializable;

@SpaceClass
public class CmdSrvSetDebugMode extends CmdSrvBase implements Serializable {

	private static final long serialVersionUID = 1L;
	private boolean debugMode;

	public CmdSrvSetDebugMode() {
	}

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	public boolean isDebugMode() {
		return debugMode;
	}

	@Override
	public String toString() {
		return "CmdSrvSetDebugMode [debugMode=" + debugMode + "]";
	}
}
