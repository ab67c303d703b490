/*
 * Base for external applications that talk to the space: a subclass passes a log module and a
 * display name, supplies spaceServices, and then drives connect, getConnectionStatus, project
 * start and stop, disconnect and gc through it. Each operation logs a debug line on entry and an
 * info or error line with the outcome, and most return an int code to the caller. connect reports
 * discovery mode values, getConnectionStatus reports ConnectionStatus values, and start and stop
 * return the codes from spaceServices.
 */
package com.torrazo.xpi.server.entities;

import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.common.SpaceDiscoveryObject;
import com.torrazo.xpi.server.common.Utils;
import com.torrazo.xpi.server.spacebridge.spaceservices.Admin;
import com.torrazo.xpi.server.spacebridge.spaceservices.ProjectServices;
import com.torrazo.xpi.server.spacebridge.spaceservices.SpaceServices;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;

/**
 * 
 * Base class for external applications connecting to the space
 *
 */
public class ExternalAppEntity {
	
	/**
	 * Codes returned by getConnectionStatus: 0 for a usable connection and a negative value for
	 * each kind of failure.
	 */
	public enum ConnectionStatus {
		OK(0),SPACE_NOT_FOUND(-1),WRONG_CONNECTION(-2),
		GENERAL_ERROR(-10);
		
		public int value;
		private ConnectionStatus(int value){
			this.value = value;
		}
	}
	
	protected ExternalAppEntity(LogModules module,String name){
		this.module = module;
		this.name = name;
	}
	
	protected LogModules module;	
	private String name;
	/**
	 * Not assigned in this class; a subclass must set it before the operations below use it.
	 */
	protected SpaceServices spaceServices;
	
	
	/**
	 * Initialize the client with space
	 * @param spaceName
	 * @param spaceGroup
	 * @param spaceLocators
	 * @return see SpaceDiscoveryObject.DiscoveryMode values
	 */
	public int connect(String spaceName,String spaceGroup,String spaceLocators) {
		// Stays -10 (GENERAL_ERROR) only if initGS throws; otherwise it becomes the discovery
		// mode's own value, whether or not that mode is valid.
		int res = ConnectionStatus.GENERAL_ERROR.value;
		String parameters =String.format("Space:[%s],Group:[%s],Locators:[%s]",
											spaceName,spaceGroup,spaceLocators);
		// Keeps a %s slot for the outcome, so name "Agent" yields "Agent.connect -
		// started.Space:[s],Group:[g],Locators:[l]".
		String messageFormat = String.format("%s.connect - ",name)+ "%s."+parameters;
		String message = String.format(messageFormat,"started");
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module,message);
		
		try {
			SpaceDiscoveryObject discovery = this.spaceServices.initGS(spaceName, spaceGroup, spaceLocators);
			SpaceDiscoveryObject.DiscoveryMode mode = discovery.getMode();
			res = mode.value;
			if(discovery.isValid()) {
				message = String.format(messageFormat,"connected to space successfully");
				Logger.logMessage(LogLevel.LEVEL_INFO, module,message);	
			}
			else {
				// illegal options
				switch(mode) {
				case LocatorsIllegal:
					message = String.format(messageFormat,"locators in illegal format.Expected format:host1[:port1],host2[:port2],...");
					break;
				case Ilegal:
					message = String.format(messageFormat,"group and locators are empty.Provide at least one of them");
				default:
					break;
				}	
				Logger.logMessage(LogLevel.LEVEL_ERROR, module,message);
			}
			
		} catch (Exception e) {
			message = String.format(messageFormat,"unexpected error");
			Logger.logMessage(LogLevel.LEVEL_ERROR, module,message, e,res);
		}
		
		return res;
	}
	
	/**
	 * 
	 * @param spaceName
	 * @param spaceGroup
	 * @param spaceLocators
	 * @return see ConnectionStatus values
	 */
	public int getConnectionStatus(String spaceName,String spaceGroup,String spaceLocators) {
			
		String format = "Space:[%s],Group:[%s],Locators:[%s]";
		
		format = "getConnectionStatus - %s."+String.format(format, spaceName, spaceGroup,spaceLocators);
		
		String message = String.format(format,"started");
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, message);
		
		ConnectionStatus status = ConnectionStatus.GENERAL_ERROR;
		// Needs a space name plus at least one of group or locators; otherwise no lookup is tried,
		// and GENERAL_ERROR (-10) is logged and returned.
		if(!Utils.isEmptyOrBlank(spaceName) && (!Utils.isEmptyOrBlank(spaceGroup) || !Utils.isEmptyOrBlank(spaceLocators))) {

			SpaceDiscoveryObject discovery = new SpaceDiscoveryObject(spaceGroup,spaceLocators);
			Logger.logMessage(LogLevel.LEVEL_DEBUG, module, String.format(format, discovery));
	 
			Admin admin = new Admin(discovery);
			// The Admin only checks that the named space is alive; whether this project's counter
			// exists is then asked through spaceServices.
			boolean isSpaceExist = admin.isSpaceAlive(spaceName);
	
			if(isSpaceExist)
			{
				//check if server exist
				try
				{
					status = spaceServices.isCounterExists()?ConnectionStatus.OK:ConnectionStatus.WRONG_CONNECTION;
					
				}
				catch(Exception e) 
				{
					
					status = ConnectionStatus.WRONG_CONNECTION;
					// A failed counter check also cleans up the space state of spaceServices, as
					// the space-not-found branch does.
					spaceServices.cleanGS();
					
				}				
					
			}
			else
			{
				// space not found
				status=ConnectionStatus.SPACE_NOT_FOUND;
				spaceServices.cleanGS();
			}
			// Closed on both the alive and not-alive paths before the status is logged.
			admin.close();
			
			message = String.format(format,status.name());
			Logger.logMessage(LogLevel.LEVEL_INFO, module, message);	
			return status.value;
		} else {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, String.format(format,status.name()));
		}
		
		return status.value;
	}
	
	/**
	 * disconnect from space
	 */
	public void disconnect() {
		
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, name+".disconnect disconnecting from Space");
		
		try{
			// Errors from cleanup are logged with the GENERAL_ERROR code rather than rethrown.
			spaceServices.cleanGS();
			Logger.logMessage(LogLevel.LEVEL_INFO, module, name+".disconnect disconnected successfully");
		} catch(Exception e){
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, name+".disconnect failed to disconnect from Space",e,ConnectionStatus.GENERAL_ERROR.value);
		}
	}
	
	
	/**
	 * Stops the project
	 * @param projectKey
	 * @param timeout - in seconds
	 * @return 0 on success
	 */
	public int stopProject(String projectKey,int timeout) {
		String messageFormat = "stopProject - %s."+String.format("Project:[%s],Timeout:[%d seconds]",projectKey,timeout);
		String message = String.format(messageFormat,"started");
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, message);

		// Any nonzero code is treated as failure, logged, and returned unchanged.
		int res = spaceServices.stopProject(projectKey,timeout);

		if (res == 0) {
			message = String.format(messageFormat,"finished successfully");
			Logger.logMessage(LogLevel.LEVEL_INFO, module, message);
		} else {
			message = String.format(messageFormat,"failed");
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, message);
		}
		
		return res;
	}	
	
	/**
	 * 
	 * @param configXML
	 * @param loadInDebugMode
	 * @return the code of the start result
	 */
	protected int startProject(String configXML,boolean loadInDebugMode){
		
		String messageFormat = "startProject Parameters{configXML:%s} %s";
		String message = String.format(messageFormat,configXML,"started");
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, message);

        // System.out is handed to startServers as its output stream.
        ProjectServices.StartProjectResult result = spaceServices.startServers(configXML, loadInDebugMode,System.out);
        
        // Any result other than OK is logged as an error with the result's text, and the caller
        // still gets result.code.
        if (result == ProjectServices.StartProjectResult.OK) {
        	message = String.format(messageFormat,configXML,"sent to space successfully");
			Logger.logMessage(LogLevel.LEVEL_INFO, module,message);
        } else {
        	message = String.format(messageFormat,configXML,"failed to sent to space.Reason:"+result);
			Logger.logMessage(LogLevel.LEVEL_ERROR, module,message);
        }
        
        return result.code;
	}
	
	/**
	 * run system.gc
	 */
	public void gc() {
		// Used heap is sampled in bytes before and after; System.gc is only a request to the JVM,
		// so the two numbers may not differ.
		MemoryUsage heapMemoryUsage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "before gc info : "+heapMemoryUsage.getUsed());
		System.gc();
		heapMemoryUsage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "after  gc info : "+heapMemoryUsage.getUsed());
	}

}
