/*
 * Wraps a SpaceServices scoped to one project key, trimmed here, and fetches that project's
 * activity message through it.
 */
package com.torrazo.xpi.server.entities;

import com.torrazo.xpi.server.data.helpers.ActivityMessageData;
import com.torrazo.xpi.server.spacebridge.spaceservices.SpaceServices;

public class ServerServicesEntity {

	private String projectKey;
	private int serverId;
	
	SpaceServices spaceServices;
	
	public ServerServicesEntity(String projectKey, int serverId) {
		this.projectKey = projectKey;
		this.serverId = serverId;
		// Trimming a null projectKey throws NullPointerException.
		spaceServices = new SpaceServices(this.projectKey.trim());
	}
	
	public ActivityMessageData getActMessage(){
		ActivityMessageData act;
		act=spaceServices.getActMessage();
		return act;
	}
	
}
