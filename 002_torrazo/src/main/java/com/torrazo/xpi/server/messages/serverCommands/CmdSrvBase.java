/*
 * Base of the server command payloads; its one property serves as both space id and routing key.
 */
package com.torrazo.xpi.server.messages.serverCommands;

import com.gigaspaces.annotation.pojo.SpaceId;
import com.gigaspaces.annotation.pojo.SpaceRouting;

public abstract class CmdSrvBase {

	private String spaceRouting;

	public CmdSrvBase() {
	}
	
	/**
	 * With autoGenerate set, the space assigns this id on write when it is null.
	 */
	@SpaceId(autoGenerate = true)
	@SpaceRouting
	public String getSpaceRouting() {
		return spaceRouting;
	}

	public void setSpaceRouting(String spaceRouting) {
		this.spaceRouting = spaceRouting;
	}

}
