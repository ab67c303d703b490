/*
 * Runs a fixed-rate background pass on the primary space instance that finds pending timeout-kill
 * commands and acts on the ones whose deadlines have passed. construct starts a one-thread
 * scheduler running KillTimeoutTask, and destroy cancels it. Each pass reads every READY_FOR_USE
 * TimeoutKillLimitationCommand from gigaSpace. For each one it may write a prompt time-out message
 * once the user deadline passes, and a STOP_FSID kill command to every server of the project once
 * the hard deadline passes. It then writes all the commands back through gigaSpaceAsClient so
 * their changed flags and status persist.
 */
package com.torrazo.xpi.server.pu.server;

import com.j_spaces.core.client.SQLQuery;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.common.ApplicationException;
import com.torrazo.xpi.server.data.server.ServerData;
import com.torrazo.xpi.server.messages.MessageStatus;
import com.torrazo.xpi.server.messages.TimeoutKillLimitationCommand;
import com.torrazo.xpi.server.messages.serverCommands.CmdSrvStopFsId;
import com.torrazo.xpi.server.messages.serverCommands.ServerCommand;
import com.torrazo.xpi.server.spacebridge.spaceservices.SpaceServices;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.openspaces.core.GigaSpace;
import org.openspaces.core.context.GigaSpaceContext;
import org.openspaces.core.space.mode.PostPrimary;

/*
 *  An instance of this class is created in the space PU.
 *	It runs at fixed intervals and writes messages to kill timed-out workers
 *	to all servers of the project.
 */
public class TerminateWorkersOnTimeout {

	private LogModules module = LogModules.SPACE_PU_RECOVERY; 
	
	/**
	 * Created only in construct, so it stays null on an instance that never became primary;
	 * destroy relies on this to tell the two apart.
	 */
	private ScheduledExecutorService executorService;
    private ScheduledFuture<?> sf;
    /**
     * Used as both the initial delay and the period, in milliseconds; setDefaultDelay only has an
     * effect if it is called before construct.
     */
    private long defaultDelay = 5000;
	private KillTimeoutTask task; 
	
	private Long instanceId;
 
	/* space injection */
	@GigaSpaceContext(name = "gigaSpace")
	private GigaSpace gigaSpace;
	/**
	 * Reads go through gigaSpace and every write goes through this client proxy.
	 */
	@GigaSpaceContext(name = "gigaSpace_AsClient")
	private GigaSpace gigaSpaceAsClient;
	
	public void setDefaultDelay( long delay ) {
		defaultDelay = delay;
	}
	

	public void setInstanceId(Long instanceId) {
		this.instanceId = instanceId;
	}

 

	
	/*
	 * Initiate the service. launch a new thread to run periodically to kill timed-out workers
	 */
	@PostPrimary
	public void construct() {
		Logger.logMessage( LogLevel.LEVEL_INFO, 
				module,
				"*****KillPassTimeoutWorkersService***** initialized in primary instance only" );
				
		// With a single thread, passes never overlap; if a pass overruns the period, the next one
		// starts late instead of running concurrently.
		executorService = Executors.newScheduledThreadPool(1);
		
		task = new KillTimeoutTask();
        // With the default of 5000, the first pass runs 5 s after the instance becomes primary and
        // then every 5 s.
        sf = executorService.scheduleAtFixedRate(task,defaultDelay, defaultDelay, TimeUnit.MILLISECONDS );
        
        // The integer division truncates, so a delay of 1500 is reported as 1 second.
        Logger.logMessage( LogLevel.LEVEL_INFO, 
				module,
				"*****KillPassTimeoutWorkersService***** will check commands every " + defaultDelay / 1000 + " seconds" );
	}

	/*
	 * Called when server PU is about to be shutdown or space PU
	 */
	@PreDestroy
	public void destroy() {
		Logger.logMessage( LogLevel.LEVEL_DEBUG,  
				module, 
				"*****KillPassTimeoutWorkersService***** destroying...");
		
		if( sf != null ){
			// Passing false lets a pass that is already running finish; it only prevents future
			// runs.
			sf.cancel( false );
			sf = null;
		}
		
		try {
			Logger.logMessage( LogLevel.LEVEL_INFO, 
					module,
					"KillPassTimeoutWorkers.destroy - GS closed successfully" );
		} catch (Exception e) {
			Logger.logMessage( LogLevel.LEVEL_ERROR, 
					module,
					"KillPassTimeoutWorkers.destroy - failed to closeGS", e, 0 );
		}
		
		// A null executor means construct never ran, meaning this was a backup that was never
		// promoted.
		if (executorService!=null) {
			executorService.shutdown();
			
			Logger.logMessage( LogLevel.LEVEL_INFO, 
					module,
					"*****KillPassTimeoutWorkersService***** - destroyed primary instance");
		} else {
			Logger.logMessage( LogLevel.LEVEL_INFO, 
					module,
					"*****KillPassTimeoutWorkersService***** - destroyed backup instance");
		}
	}

	

		
	/**
	 * fetch messages from space that have time out exceeding the time value passed
	 * and send kill commands to the servers - so the stuck workers do not continue 
	 *
	 */
	public class KillTimeoutTask implements Runnable {
		
		
		/**
		 * main task that runs at fixed rate
		 * @throws ApplicationException 
		 */
		private void work() throws ApplicationException {
			// The time is captured once per pass, so every command in the pass is judged against
			// the same instant.
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			Date currentTime = cal.getTime();
			
			TimeoutKillLimitationCommand[] timeoutedToKillMsgs;
			try {
				timeoutedToKillMsgs = getTimeoutedMessages();
				
				// userTimeout runs before graceTimeout for each command, so the prompt message is
				// written before any kill commands in the same pass.
				for(TimeoutKillLimitationCommand commandTimeoutKillLimitation : timeoutedToKillMsgs) {
					try {
						userTimeout(currentTime, commandTimeoutKillLimitation);
						graceTimeout(currentTime, commandTimeoutKillLimitation);
					} catch (Exception e) {
						// A failure on one command is logged and the loop moves on. That command
						// is still written back below with whatever changes were made before the
						// failure.
						Logger.logMessage( LogLevel.LEVEL_ERROR, module, "Failure in KillTimeoutedStuckWorkersTask", e, 0 );
					}
				} 
				
				// Writing back is what persists the acted-on flag and the DONE status. Without it
				// the space copies stay unchanged, and the same messages and kills would repeat on
				// every pass.
				if ( !(timeoutedToKillMsgs == null || timeoutedToKillMsgs.length == 0 ) ) {
					gigaSpaceAsClient.writeMultiple(timeoutedToKillMsgs);
				} 
			} catch (Exception e) {
				Logger.logMessage( LogLevel.LEVEL_ERROR, module, "Failure in KillTimeoutedStuckWorkersTask", e, 0 );
			}
		}
		
		
		/**
		 * Acts only once the hard deadline has passed. It sends a KILL for the command's fsid to
		 * every server registered for the project, then marks the command DONE.
		 */
		private void graceTimeout(Date currentTime, TimeoutKillLimitationCommand commandTimeoutKillLimitation) throws ApplicationException, InstantiationException, IllegalAccessException {
			Date msgTime = commandTimeoutKillLimitation.getTimeLimitation();
			// If the deadline is still in the future, nothing changes and the command stays
			// READY_FOR_USE, so the next pass checks it again.
			if  (msgTime.before(currentTime)) {
				//assert that the current time is after this message's timeout time -- and so, should kill this communication servers 
				Logger.logMessage( LogLevel.LEVEL_DEBUG, module, "KillTimeoutedStuckWorkersTask getTimeoutedMessages, working on project: " + commandTimeoutKillLimitation.getProjectKey() + ". stop fsid: "+commandTimeoutKillLimitation.getStopFsId()+". created by worker: " + commandTimeoutKillLimitation.getWorkerCreator()+ ". timeout" + commandTimeoutKillLimitation.getTimeLimitation() );
				
				String projectKey = commandTimeoutKillLimitation.getProjectKey();
				SpaceServices spaceServices = new SpaceServices(projectKey); 
				
				// With zero servers the loop writes nothing, but the command is still marked DONE.
				ServerData[] serversListStuck = spaceServices.getServers(); 
				
				Logger.logMessage( LogLevel.LEVEL_DEBUG, module, "servers count: "+serversListStuck.length );
				
				// create command STOP_FSID
				long fsidToKill = commandTimeoutKillLimitation.getStopFsId();
				String commandType = "STOP_FSID";
				// A single command-data object is shared by every server command created in the
				// loop.
				CmdSrvStopFsId commandData = new CmdSrvStopFsId( fsidToKill, "KILL" );
				for (ServerData serverData : serversListStuck) {
					int     targetServerId = serverData.getServerId();
					//write the command to kill the stuck workers
					Logger.logMessage( LogLevel.LEVEL_DEBUG, module, "create new stopFsId message for server:" + targetServerId );
					
					// Each server gets its own ServerCommand addressed by server id.
					ServerCommand srvCommand = (ServerCommand) spaceServices.createNewMessage( ServerCommand.class );
					srvCommand.setTargetServerId( targetServerId );
					srvCommand.setCommandType( commandType );
					srvCommand.setCommandData( commandData );
					
					Logger.logMessage( LogLevel.LEVEL_DEBUG, module, "KillTimeoutedStuckWorkersTask getTimeoutedMessages, working on project: " + commandTimeoutKillLimitation.getProjectKey() + ". stop fsid: "+commandTimeoutKillLimitation.getStopFsId()+". created by worker: " + commandTimeoutKillLimitation.getWorkerCreator()+ ". timeout" + commandTimeoutKillLimitation.getTimeLimitation()+ "-- write kill message to serverId:" + targetServerId);

					gigaSpaceAsClient.write(srvCommand);
					
				}
				// DONE takes the command out of the READY_FOR_USE query on later passes, once it
				// is written back in work.
				commandTimeoutKillLimitation.setMessageStatus( MessageStatus.DONE );
				
			}
		}


		/**
		 * Writes a prompt time-out message to the project at most once per command. The acted-on
		 * flag set here is what prevents repeats on later passes.
		 */
		private void userTimeout(Date currentTime, TimeoutKillLimitationCommand commandTimeoutKillLimitation) {
			
			Date userTime = commandTimeoutKillLimitation.getUserTimeLimitation(); 
			Boolean isUserTimeLimitationAct = commandTimeoutKillLimitation.getIsUserTimeLimitationAct();
			
			// Example: with a user deadline of 10:00, a pass at 10:05 with the flag false writes
			// the message and sets the flag. A pass at 10:10 sees the flag true and skips it.
			if  ( userTime.before(currentTime) && (!isUserTimeLimitationAct) ) {
				
				String projectKey = commandTimeoutKillLimitation.getProjectKey();
				
				SpaceServices spaceServices = new SpaceServices(projectKey);
				
				// to not write PromptTimeOut to the FsidLog multiple times for the same TimeOut to our convenience
				commandTimeoutKillLimitation.setIsUserTimeLimitationAct(true);
				
				Long bpId = commandTimeoutKillLimitation.getBpId();
				Long flowId = commandTimeoutKillLimitation.getFlowId();
				Long fsid = commandTimeoutKillLimitation.getStopFsId();
				
				// prompt time-out message type
				Integer messageTypeId = 8;
				String messageString = "" ;
				
				// bpId and flowId are narrowed with intValue, so values outside the int range
				// wrap.
				spaceServices.writeActMessage(projectKey, bpId.intValue(), flowId.intValue(), fsid, 0, messageTypeId, messageString, null, 0, "", false);
				
			}
			
		}
		

		private TimeoutKillLimitationCommand[] getTimeoutedMessages()  {
			
			TimeoutKillLimitationCommand[] message = null;
			
			// Only commands still waiting to be handled are selected; DONE ones are ignored.
			String criteria = "messageStatus='"+MessageStatus.READY_FOR_USE.toString()+"'"; 
			SQLQuery<TimeoutKillLimitationCommand> query = new SQLQuery<TimeoutKillLimitationCommand>(TimeoutKillLimitationCommand.class, criteria);
			
			
			// readMultiple leaves the entries in the space, which is why work has to write them
			// back.
			message = gigaSpace.readMultiple(query, Integer.MAX_VALUE);
			
			return message;
		}

		@Override
		public void run() {
			try {
				// work catches every Exception itself, so this handler only covers
				// ApplicationException thrown outside that inner try.
				work();
			} catch (ApplicationException e) {
				
				Logger.logMessage( LogLevel.LEVEL_ERROR, module, "KillTimeoutedStuckWorkersTask (run) Exception! ", e, 0 );
			}
		}
	}
}
