package com.torrazo.xpi.server.pu.lifecycle;

import com.j_spaces.core.client.SQLQuery;
import com.torrazo.xpi.server.data.server.ServerData;
import com.torrazo.xpi.server.spacebridge.spaceservices.SpaceServices;

import java.util.ArrayList;
import java.util.List;

import org.openspaces.core.space.mode.PostPrimary;
import org.openspaces.events.EventDriven;
import org.openspaces.events.EventTemplate;
import org.openspaces.events.adapter.SpaceDataEvent;
import org.openspaces.events.polling.Polling;

/**
 * Stops an old engine  with the {@link ServerData#isOnHold()} 
 * This method is used to stop the old engine once the new selected engine is up and running.
 *
 */
@EventDriven
@Polling(gigaSpace = "gigaSpace")
public class RunningOnHoldWatcher 
{

	@PostPrimary
	public void init()
	{
	}

	
	@EventTemplate
	public SQLQuery<ServerData> findDoneMessages() 
	{
		// Matches RUNNING engines still on hold, such as the relocated copies written by
		// MoveToPrimaryAgentChecker.
		String criteria = "status='" + ServerData.Status.RUNNING.toString() + "' AND onHold =true";
		SQLQuery<ServerData> query = new SQLQuery<ServerData>(ServerData.class, criteria);
		return query;
	}

	/**
	 * this method is used to stop an old engine with a new engine in RUNNING status has onHold == true
	 */
	@SpaceDataEvent
	public ServerData processHoldServers(ServerData server) 
	{
		
		try
		{
			// The first previous id is the engine being replaced. An empty list throws here, and
			// the catch below swallows it.
			Integer serverID = server.getPreviousServersId().get(0);
			Integer timeoutInSeconds = 10;
			List<ServerData.Status> statuses = new ArrayList<ServerData.Status>();
			statuses.add(ServerData.Status.RUNNING); 
			String projectKey = server.getProjectKey();
			new SpaceServices(projectKey).stopServer(serverID, timeoutInSeconds, statuses);
		}
		catch (RuntimeException e)
		{
			// the taken entry must still be written back to the space
			e.printStackTrace();
		}
		// Clearing onHold before the write-back stops the template from matching again, so the
		// stop is requested only once.
		server.setOnHold(false);
		
		return server;
	}


	
}
