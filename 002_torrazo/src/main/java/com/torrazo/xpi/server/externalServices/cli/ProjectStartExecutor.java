/*
 * Implements the StartServers command-line command. parametersValid checks that a startup
 * configuration file path is given and exists and that a non-blank space name is given, then
 * defers to the shared discovery check. execute reads the same parameter map and connects through
 * spaceServices.initGS. It then has startServers push the project file while its printed output is
 * captured in memory. That output is logged, and success is recorded only when the outcome is
 * StartProjectResult.OK. Validation passing first is what lets execute cast the file path and
 * space name without further checks.
 */
package com.torrazo.xpi.server.externalServices.cli;

import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.xpi.server.common.SpaceDiscoveryObject;
import com.torrazo.xpi.server.common.Utils;
import com.torrazo.xpi.server.externalServices.cli.CommandLineUtility.DeployParameter;
import com.torrazo.xpi.server.spacebridge.spaceservices.ProjectServices.StartProjectResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

class ProjectStartExecutor extends AbstractExecutor {

	public ProjectStartExecutor() {
		super(CommandLineUtility.Command.StartServers, LogModules.EXTERNAL_STARTUP);
	}

	@Override
	protected boolean parametersValid() {  
		String messagePrefix = "validate - ";
		String message = null;
		// The value is cast to String, so a non-String entry here fails with a ClassCastException
		// rather than a validation message.
		String projectXML = (String) parameters.get(DeployParameter.STARTUP_CONFIG_FILE);
		
		if(projectXML == null) {
			message = parameterMissingMessage(DeployParameter.STARTUP_CONFIG_FILE);
			logMessage(LogLevel.LEVEL_ERROR, messagePrefix + message);
			return false;
		}  
	 
		// Only existence is tested, so a path that names a directory also passes this check.
		if(!new File(projectXML).exists()) {
			message = fileNotExistMessage(DeployParameter.STARTUP_CONFIG_FILE, projectXML);
			logMessage(LogLevel.LEVEL_ERROR, messagePrefix + message);
			return false;
		}
		
		Object parameter = parameters.get(DeployParameter.SPACE_NAME);
		// Null is checked first, so neither the cast nor Utils.isEmptyOrBlank is ever reached with
		// a null value.
		if(parameter == null || Utils.isEmptyOrBlank((String)parameter)) {
			message = parameterMissingMessage(DeployParameter.SPACE_NAME);
			logMessage(LogLevel.LEVEL_ERROR, messagePrefix + message);
			return false;
		} 
		
		return super.discoveryParameterValid();
	}
	
	@Override
	protected void execute() {
		
		String projectXML = (String) parameters.get(DeployParameter.STARTUP_CONFIG_FILE);
		String spaceName = (String) parameters.get(DeployParameter.SPACE_NAME);
		// Group and locators are not checked in this class and may be null; they are logged and
		// handed to initGS as they are.
		String groupName = (String) parameters.get(DeployParameter.GROUP);
		String locatorsName = (String) parameters.get(DeployParameter.LOCATORS);
		
		logMessage(LogLevel.LEVEL_DEBUG, "execute - started");
		
		Map<String, String> map = new HashMap<String, String>(); 
		map.put("LookupGroup", groupName);
		map.put("LookupLocators", locatorsName);
		map.put("SpaceName", spaceName);
		map.put("ProjectXML", projectXML);
		logParameters(map);
		
		try {
			//initialize the space service using parameters provided
			SpaceDiscoveryObject discovery = spaceServices.initGS(spaceName, groupName, locatorsName);
		
			// When discovery is not valid, nothing is sent and this.result keeps whatever value it
			// already had.
			if(discovery.isValid()) {
	
				logMessage(LogLevel.LEVEL_DEBUG, "execute - connected to space successfully");
					
				// The output goes to memory so that everything startServers prints can be
				// forwarded to the debug log afterwards.
				ByteArrayOutputStream bas = new ByteArrayOutputStream();
				PrintStream stream = new PrintStream(bas);
			
				//execute the operation
				StartProjectResult result = spaceServices.startServers(projectXML, false, stream);
	
				// The text is split only on "\r\n": "a\r\nb" gives two log entries, while "a\nb"
				// stays one.
				logger.logMessages(LogLevel.LEVEL_DEBUG, bas.toString().split("\r\n"));
				
				this.result = (result == StartProjectResult.OK);
				
				if(this.result) {
					logMessage(LogLevel.LEVEL_INFO, "Project(s) configuration sent to space successfully");
				}
				else {
					logMessage(LogLevel.LEVEL_ERROR, "failed to sent to space.Reason:" + result);
				}
			
				// cleanGS runs only on the connected path, after the outcome has been logged.
				spaceServices.cleanGS();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			error("start project failed", e);
		}

		logMessage(LogLevel.LEVEL_DEBUG, "execute - finished");
	}

}
