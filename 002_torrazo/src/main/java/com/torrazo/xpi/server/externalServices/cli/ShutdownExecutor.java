/*
 * Implements the StopProject command. parametersValid requires a project and a space name,
 * converts a textual timeout into an Integer stored back in the parameter map, and then defers to
 * the shared discovery check. execute relies on that conversion when it casts the timeout. It
 * connects through initGS, calls stopProject with the project and timeout, maps the returned code
 * to a log message and releases the connection with cleanGS. Validation must run before execute so
 * that the map holds an Integer, not a String, under TIMEOUT.
 */
package com.torrazo.xpi.server.externalServices.cli;

import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.xpi.server.common.SpaceDiscoveryObject;
import com.torrazo.xpi.server.externalServices.cli.CommandLineUtility.DeployParameter;

import java.util.HashMap;
import java.util.Map;

class ShutdownExecutor extends AbstractExecutor {

	public ShutdownExecutor() {
		super(CommandLineUtility.Command.StopProject, LogModules.EXTERNAL_SHUTDOWN);
	}

	@Override
	protected boolean parametersValid() {
		
		String messagePrefix = getClass().getSimpleName() + "validate - ";
		
		String message = null;
		if(parameters.get(DeployParameter.PROJECT) == null) {
			message = parameterMissingMessage(DeployParameter.PROJECT);
			logMessage(LogLevel.LEVEL_ERROR, messagePrefix + message);
			return false;
		}
		
		if(parameters.get(DeployParameter.SPACE_NAME) == null) {
			message = parameterMissingMessage(DeployParameter.SPACE_NAME);
			logMessage(LogLevel.LEVEL_ERROR, messagePrefix + message);
			return false;
		}
		
		Object timeoutTemp = parameters.get(DeployParameter.TIMEOUT);
		// Only String values are converted; a value already stored as an Integer, or no value at
		// all, passes through untouched.
		if(timeoutTemp instanceof String) {
			String timeoutString = (String)timeoutTemp;
			Integer timeout = null;
			try {
				// Parsing does not trim, so "30" becomes 30, but " 30" or "abc" throws and fails
				// validation with the illegal-timeout message.
				timeout = new Integer(timeoutString);
				parameters.put(DeployParameter.TIMEOUT,  timeout);
			}
			catch(Exception e) {
				message = illegalTimeoutMesage(timeoutString);
				logMessage(LogLevel.LEVEL_ERROR, messagePrefix + message);
				return false;
			}
		}

		return super.discoveryParameterValid();
	}

	@Override
	protected void execute() {
		
		String project = (String) parameters.get(DeployParameter.PROJECT);
		String spaceName = (String) parameters.get(DeployParameter.SPACE_NAME); 
		String groupName = (String) parameters.get(DeployParameter.GROUP); 
		String locatorsName = (String) parameters.get(DeployParameter.LOCATORS);
		Integer timeout = (Integer) parameters.get(DeployParameter.TIMEOUT);
		
		String methodName = "execute - ";
		logMessage(LogLevel.LEVEL_DEBUG, methodName + "started");
		
		Map<String, String> map = new HashMap<String, String>(); 
		map.put("SpaceName", spaceName);
		map.put("LookupGroup", groupName);
		map.put("LookupLocators", locatorsName);
		map.put("ProjectName", project);
		map.put("TimeoutSeconds", timeout.toString());
		logParameters(map);
		
		try {
			
			//initialize the space service using parameters provided
			SpaceDiscoveryObject discovery = spaceServices.initGS(spaceName, groupName, locatorsName);
		
			if(discovery != null && discovery.isValid()) {

				logMessage(LogLevel.LEVEL_DEBUG, methodName + "connected to space successfully");
				
				//execute the operation
				int res = spaceServices.stopProject(project, timeout);
				
				//handling result
				switch(res) {
				
				// Codes -2 and -1 are logged as errors; every other value, including 0 and any
				// positive number, falls to the default branch and is reported as sent.
				case -2:
					logMessage(LogLevel.LEVEL_ERROR, methodName +"project already in shutdown mode");
					break;
					
				case -1:
					logMessage(LogLevel.LEVEL_ERROR, methodName + "unexpected error occured");
					break;
					
				default: //ok 
					logMessage(LogLevel.LEVEL_INFO, methodName + "project stop command sent to space successfully");
					break;
				}
		
				spaceServices.cleanGS();
				
				// this.result becomes true once connected, whatever code stopProject returned; the
				// code only decides which message is logged.
				this.result = true;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			error(methodName + "stop project failed", e);
		}

		logMessage(LogLevel.LEVEL_DEBUG, methodName + "finished");
	}

}
