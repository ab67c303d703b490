/*
 * Implements the Undeploy command. Validation requires only a processing-unit name before the
 * shared discovery check, and execute passes that name with the group and locators to
 * spaceServices.undeploy.
 */
package com.torrazo.xpi.server.externalServices.cli;

import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.xpi.server.externalServices.cli.CommandLineUtility.DeployParameter;

/**
 *	Undeploy command executor 
 */
class UndeployExecutor extends AbstractExecutor {

	public UndeployExecutor() {
		super(CommandLineUtility.Command.Undeploy, LogModules.EXTERNAL_SHUTDOWN);
	}
	
	@Override
	protected void execute() {
		
		String puName = (String)parameters.get(DeployParameter.PU_NAME);
		String groupName = (String)parameters.get(DeployParameter.GROUP);
		String locators = (String)parameters.get(DeployParameter.LOCATORS);
		
		spaceServices.undeploy(puName, groupName, locators);
		// result is set true as soon as undeploy returns; nothing here catches an exception it
		// throws, so one propagates out of execute.
		result = true;
	}

	@Override
	protected boolean parametersValid() {
		String messagePrefix = getClass().getSimpleName() + ".parametersValid - ";
		String message = null;
		
		DeployParameter parameter = DeployParameter.PU_NAME;
		if(parameters.get(parameter) == null) {
			message = parameterMissingMessage(DeployParameter.PU_NAME);
			logMessage(LogLevel.LEVEL_ERROR, messagePrefix + message);
			return false;
		}
		
		return super.discoveryParameterValid();
	}

}
