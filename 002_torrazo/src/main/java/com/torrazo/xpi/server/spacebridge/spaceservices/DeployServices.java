/*
 * Deploys and undeploys processing units through an Admin connection built from a lookup group and
 * locators. Each call opens its own Admin, checks isInitialized, performs the operation and closes
 * Admin in finally, so nothing is kept between calls. Progress and outcome are logged, and deploy
 * also reports success as a boolean.
 */
package com.torrazo.xpi.server.spacebridge.spaceservices;

import com.torrazo.ibolt.commons.logging.ExternalServicesLogger;
import com.torrazo.ibolt.commons.logging.ILogModules;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.common.SpaceDiscoveryObject;

import java.io.File;

import org.openspaces.admin.pu.DeploymentStatus;

/**
 * Service to provide enterpriseSpace deployment/undeployment operations.
 *
 */
class DeployServices {
	
	// ______________________________ members ___________________________________
	
	// constants
	private static final String STATUS_MESSAGE_FORMAT = "%s %s %s\n";
	
	/**
	 * All of this class's own log lines go to the SPACESERVICES module.
	 */
	private static final LogModules module = LogModules.SPACESERVICES;
	
	// ______________________________ Constructors _______________________________
	
	public DeployServices(SpaceServices spaceServices){
		
	}
	
	// ______________________________ public methods _____________________________
	
	void undeploy(String puName, String groupName, String locators){
        String methodName = "DeployServices.undeploy - ";
		Logger.logMessage(LogLevel.LEVEL_INFO, module, "--------------------------------------------");
		// With pu name "myPu" the message reads "Undeployment myPu STARTED" followed by a newline.
		String message = String.format(STATUS_MESSAGE_FORMAT, "Undeployment", puName, "STARTED");
		Logger.logMessage(LogLevel.LEVEL_INFO, module, methodName + message);
		Admin admin = new Admin(new SpaceDiscoveryObject(groupName, locators));
		// This return comes before the try, so neither an outcome nor the closing separator line
		// is logged.
		if (admin.isInitialized() == false) {
			return;
		}

		try {
			admin.undeployPU(puName);
			message = String.format(STATUS_MESSAGE_FORMAT, "Undeployment", puName, "COMPLETED SUCCESSFULLY");
			Logger.logMessage(LogLevel.LEVEL_INFO, module, methodName + message);
		} catch (Exception e) {
			message = String.format(STATUS_MESSAGE_FORMAT, "Undeployment", puName, "FAILED");
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, methodName + message);
		} finally {
			admin.close();
		}

		Logger.logMessage(LogLevel.LEVEL_INFO, module, "--------------------------------------------");
	}
	
	boolean deploy(String deployJar, String slaFile, String groupName, String locators, Integer totalTimeoutSeconds, ExternalServicesLogger logger, String rebalancePartitions, String rebalanceInterval){
		// The caller's logger module is saved, switched to this class's module for the deploy
		// messages, and set back before the final return.
		ILogModules current = logger.getModule();
		logger.setModule(module);
		boolean deploySucceeded = false;
		// totalTimeoutSeconds is formatted with %d, and a null value prints as "null".
		String parameters = String.format("PU:[%s],SLA:[%s],Group:[%s],Locators:[%s],Timeout:[%d seconds]", deployJar, slaFile, groupName, locators, totalTimeoutSeconds);
		String messageFormat = "DeployServices.deploy - %s.";
		String message = "";
		message = String.format(messageFormat, "started") + parameters;
		// log parameters
		logger.logWrapped(LogLevel.LEVEL_DEBUG, message);

		// finally proceed with deployment
		Admin admin = new Admin(new SpaceDiscoveryObject(groupName, locators));
		try {

			if (admin.isInitialized() == false) {
				message = String.format(messageFormat, "admin not initialized");
				logger.logWrapped(LogLevel.LEVEL_ERROR, message);
				return deploySucceeded;
			}

			// A true result means the deployment succeeded, and it becomes the return value.
			deploySucceeded = admin.deployPU(deployJar, slaFile, totalTimeoutSeconds, logger, rebalancePartitions, rebalanceInterval);

			if (deploySucceeded == false) {
				// On a false result, the status is looked up by a pu name taken from the jar file,
				// and the failure is reported as a timeout.
				DeploymentStatus status = admin.getStatus(Admin.extractPuName(new File(deployJar)), logger);
				message = String.format(messageFormat, "Deployment failed due to exceeding timeout.Status:[" + status + "]");
				logger.logWrapped(LogLevel.LEVEL_ERROR, message);
			} else {
				message = String.format(messageFormat, "Deployment succeed");
				logger.logWrapped(LogLevel.LEVEL_INFO, message);
			}

		} catch (Exception e) {
			message = String.format(messageFormat, "Deployment failed");
			logger.logWrapped(LogLevel.LEVEL_ERROR, message);
			// The exception is logged in full, and the method returns whatever deploySucceeded
			// last held.
			logger.logError(e);
		} finally {
			admin.close();
		}
		logger.setModule(current);
		return deploySucceeded;
	}
}
