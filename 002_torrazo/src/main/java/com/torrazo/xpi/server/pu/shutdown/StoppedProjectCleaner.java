/*
 * Polls gigaSpace for ProjectData entries in SHUTDOWN_IN_PROGRESS whose checkDate has passed, in
 * the second stage of a project shutdown. While any of the project's servers still run, the entry
 * is written back with checkDate one second ahead and an incremented retry counter, so it is
 * picked up again about a second later. Once none run, the project's data is cleaned from the
 * space and the taken ProjectData entry is not returned.
 */
package com.torrazo.xpi.server.pu.shutdown;

import com.j_spaces.core.client.SQLQuery;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.data.project.ProjectData;
import com.torrazo.xpi.server.data.project.ProjectState;
import com.torrazo.xpi.server.spacebridge.spaceservices.SpaceServices;

import org.openspaces.core.space.mode.PostPrimary;
import org.openspaces.events.DynamicEventTemplate;
import org.openspaces.events.EventDriven;
import org.openspaces.events.TransactionalEvent;
import org.openspaces.events.adapter.SpaceDataEvent;
import org.openspaces.events.polling.Polling;

@EventDriven
@Polling( receiveTimeout = 1000, gigaSpace = "gigaSpace" )
@TransactionalEvent( timeout = 360 )
public class StoppedProjectCleaner {
	private LogModules module = LogModules.SPACE_PU_SHUTDOWN;
	private static final String MESSAGE_TEMPLATE = "processShutdoneMessages (clean) - Parameters{projectKey:%s} %s";

	@PostPrimary
	public void init() {
		Logger.logMessage( LogLevel.LEVEL_INFO, 
				module,
					"*****ShutdownProjectCleanerService***** initialized" );
	}

	/**
	 * @return object template to listen to
	 */
	@DynamicEventTemplate
	public SQLQuery< ProjectData > findShutDoneMessages() {
		Logger.logMessage( LogLevel.LEVEL_TRACE, 
				this.module,
				"Starting listening shutdown - cleaning" );
		final String criteria = "projectState = '" 
				+ ProjectState.SHUTDOWN_IN_PROGRESS.toString() + "' AND checkDate < ?";
		SQLQuery< ProjectData > query =	
				new SQLQuery< ProjectData >( ProjectData.class, criteria );
		
		// Only entries whose checkDate is strictly earlier than now match, which is what makes the
		// one-second postponement below work.
		query.setParameter( 1, System.currentTimeMillis() );
		return query;
	}
	
	/**
	 * @param message
	 *          is a project that its servers has been alerted to shutdown.
	 *          While servers are still running, the project is written back
	 *          with a later check date; otherwise the project data is removed
	 *          from space
	 * @throws InterruptedException 
	 */
	@SpaceDataEvent
	public ProjectData processShutDoneMessages( ProjectData message ) throws InterruptedException {
		String logmessage = "";
		String projectKey = message.getProjectKey();
		logmessage = String.format( MESSAGE_TEMPLATE, projectKey, "started" );
		Logger.logMessage( LogLevel.LEVEL_INFO, 
				module,
				logmessage );
		SpaceServices spaceServices = new SpaceServices( projectKey );
		
		logmessage = String.format( MESSAGE_TEMPLATE, projectKey, "waiting for servers to shutdown..." );
		Logger.logMessage( LogLevel.LEVEL_INFO, 
				module,
				logmessage );

		// check in space how many servers for this project exist
		int retry = 0;
		int serverCount = spaceServices.getServerRunningCount( projectKey );
		// The entry is returned instead of cleaned, so the container writes it back for a later
		// poll; no waiting happens inside this handler.
		if ( serverCount > 0 ){
			Integer retryStopCounter = message.getRetryStopCounter();
			// The counter may be unset on first arrival, so null is treated as zero; the first
			// retry stores 1.
			if (retryStopCounter == null) {
				 retryStopCounter = 0;
			}
			retryStopCounter++;
			message.setRetryStopCounter(retryStopCounter);
			// Sets the next eligible check to one second from now, which spaces out the retries.
			message.setCheckDate( System.currentTimeMillis() + 1000);
			return message;
		}
		
		logmessage = String.format( MESSAGE_TEMPLATE, 
				projectKey,
				"after waiting for servers to shutdown" );
		Logger.logMessage( LogLevel.LEVEL_INFO, 
				module,
				logmessage );

		if ( serverCount > 0 ){
			logmessage = String.format( MESSAGE_TEMPLATE, 
					projectKey, 
					"after shutdown there are " + serverCount + " servers still running" );
			Logger.logMessage( LogLevel.LEVEL_WARN, 
				module,
				logmessage );
		} 
		else {
			logmessage = String.format( MESSAGE_TEMPLATE, 
					projectKey,
					"all servers terminated" );
			Logger.logMessage( LogLevel.LEVEL_INFO, 
					module,
					logmessage );
		}
		
		logmessage = String.format( MESSAGE_TEMPLATE, 
				projectKey, 
				"before cleaning project data" );
		Logger.logMessage( LogLevel.LEVEL_INFO, 
				module,
				logmessage );
		
		// False is passed so that cleanProject is told to leave out the ProjectData object itself.
		// That entry was already taken by this event and is not returned.
		boolean includeProjectDataObj = false;
		spaceServices.cleanProject( projectKey, includeProjectDataObj, 0 );
		
		logmessage = String.format( MESSAGE_TEMPLATE, 
				projectKey, 
				"finished.Project data removed from space" );
		Logger.logMessage( LogLevel.LEVEL_INFO, 
				module,
				logmessage );
		// Returning null leaves the taken ProjectData out of the space once the transaction
		// commits.
		return null;
	}
}
