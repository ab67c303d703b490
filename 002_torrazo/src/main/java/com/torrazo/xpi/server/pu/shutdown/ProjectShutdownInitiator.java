/*
 * Listens on gigaSpace through a transactional polling container for CmdSrvStopServer commands.
 * For each one it starts shutting down the named project, passing along the command's
 * suspend-steps timeout in seconds. The handler returns null, so nothing is written back after the
 * command is taken.
 */
package com.torrazo.xpi.server.pu.shutdown;

import com.j_spaces.core.client.SQLQuery;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.messages.serverCommands.CmdSrvStopServer;
import com.torrazo.xpi.server.spacebridge.spaceservices.SpaceServices;

import org.openspaces.core.space.mode.PostPrimary;
import org.openspaces.events.EventDriven;
import org.openspaces.events.EventTemplate;
import org.openspaces.events.TransactionalEvent;
import org.openspaces.events.adapter.SpaceDataEvent;
import org.openspaces.events.polling.Polling;

@EventDriven
@Polling( gigaSpace = "gigaSpace" )
@TransactionalEvent
public class ProjectShutdownInitiator { 
	 
	private LogModules module = LogModules.SPACE_PU_SHUTDOWN;

	@PostPrimary
	public void init() {
		Logger.logMessage( LogLevel.LEVEL_INFO, 
				module,
				"*****ProjectShutdownInitiator***** initialized" );
	}

	@EventTemplate
	public SQLQuery< CmdSrvStopServer > findShutDoneMessages() {
		Logger.logMessage( LogLevel.LEVEL_DEBUG, 
				this.module,
				"ProjectShutdownInitiator - Starting listening for stop server commands" );
		
		SQLQuery< CmdSrvStopServer > query = 
				new SQLQuery< CmdSrvStopServer >( CmdSrvStopServer.class, " " );
		
		return query;
	}

	@SpaceDataEvent
	public CmdSrvStopServer processShutDoneMessages( CmdSrvStopServer message ) {
		String project = message.getProjectKey();
		int timeoutInSeconds = message.getSuspendStepsTimeout();
		// For example, project "P1" with a 30-second timeout gives "Project:[P1],Timeout:[30
		// seconds]", which is appended to each log line for this command.
		String parameters = String.format( "Project:[%s],Timeout:[%d seconds]", project, timeoutInSeconds );
		
		String messageFormat = "ProjectShutdownInitiator - %s." + parameters;
		
		Logger.logMessage( LogLevel.LEVEL_INFO, 
				module,
				String.format( messageFormat, "started" ) );
		
		// Errors are logged, not rethrown, so the transaction commits and a failed stop command is
		// consumed rather than retried.
		try {
			SpaceServices spaceServices = new SpaceServices( project );

			spaceServices.shutdownProject(project, timeoutInSeconds);
			
			String logMessage = "shutdown process started";
			Logger.logMessage( LogLevel.LEVEL_INFO, 
					module,
					String.format( messageFormat, logMessage ) );
		} catch( Exception e ) {
			Logger.logMessage( LogLevel.LEVEL_ERROR, 
					module, 
					String.format( messageFormat, "unexpected error" ), e, 0 );
		}
		// Returning null means the consumed command is not written back to the space.
		return null;
	}
}
