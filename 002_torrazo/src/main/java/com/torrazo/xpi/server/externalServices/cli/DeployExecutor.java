/*
 * Handles the deploy command: it checks the timeout, the jar path and the discovery settings, then
 * passes them with optional SLA and rebalance values to SpaceServices.deploy and records the
 * outcome in result. Validation rewrites the shared parameter map (an Integer timeout, a resolved
 * group and resolved locators) and execute relies on those rewritten values.
 */
package com.torrazo.xpi.server.externalServices.cli;

import static com.torrazo.ibolt.commons.logging.LogLevel.LEVEL_ERROR;
import static com.torrazo.xpi.server.externalServices.cli.CommandLineUtility.DeployParameter.GROUP;
import static com.torrazo.xpi.server.externalServices.cli.CommandLineUtility.DeployParameter.JAR_PATH;
import static com.torrazo.xpi.server.externalServices.cli.CommandLineUtility.DeployParameter.LOCATORS;
import static com.torrazo.xpi.server.externalServices.cli.CommandLineUtility.DeployParameter.REBALANCE_PARTITION;
import static com.torrazo.xpi.server.externalServices.cli.CommandLineUtility.DeployParameter.REBALANCE_PARTITION_INTERVAL;
import static com.torrazo.xpi.server.externalServices.cli.CommandLineUtility.DeployParameter.SLA;
import static com.torrazo.xpi.server.externalServices.cli.CommandLineUtility.DeployParameter.TIMEOUT;

import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.externalServices.cli.CommandLineUtility.Command;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

class DeployExecutor extends AbstractExecutor {

  public DeployExecutor() {
    super(Command.Deploy, LogModules.EXTERNAL_STARTUP);
  }

  @Override
  protected boolean parametersValid() {
    String messagePrefix = "validate - ";
    String message = null;

    Object timeoutTemp = parameters.get(TIMEOUT);

    // A parsed timeout arrives as a String and is replaced by its Integer value, e.g. "30" becomes
    // 30; the default is already an Integer and skips this. A non-numeric value such as "abc"
    // throws and fails validation.
    if (timeoutTemp instanceof String) {
      String timeoutString = (String) timeoutTemp;
      try {
        Integer timeout = new Integer(timeoutString);
        parameters.put(TIMEOUT, timeout);
      } catch (Exception e) {
        message = illegalTimeoutMesage(timeoutString);
        logMessage(LEVEL_ERROR, messagePrefix + message);
        return false;
      }
    }

        Object jarPathObject = parameters.get(JAR_PATH);

    // The jar path is required and must name an existing file; the checks run in this order and
    // stop at the first failure.
    if (jarPathObject == null) {
      logMessage(LEVEL_ERROR, messagePrefix + parameterMissingMessage(JAR_PATH));
      return false;
    }

    String jarPath = (String) jarPathObject;

    if (!new File(jarPath).exists()) {
      message = fileNotExistMessage(JAR_PATH, jarPath);
      logMessage(LEVEL_ERROR, messagePrefix + message);
      return false;
    }

    // Discovery is checked last, so group and locators are resolved only after the jar checks
    // pass.
    return super.discoveryParameterValid();
  }

  @Override
  protected void execute() {
    String puJarPath = (String) parameters.get(JAR_PATH);
    String slaPath = (String) parameters.get(SLA);
    // The cast needs the Integer that parametersValid stored, so execute must follow a successful
    // validation.
    Integer timeoutSeconds = (Integer) parameters.get(TIMEOUT);
    String groupName = (String) parameters.get(GROUP);
    String locators = (String) parameters.get(LOCATORS);

    // Rebalance settings are passed through as raw strings, possibly null, and are not included in
    // the logged map.
    String rebalancePartitions = (String) parameters.get(REBALANCE_PARTITION);
    String rebalanceInterval = (String) parameters.get(REBALANCE_PARTITION_INTERVAL);

    Map<String, String> map = new HashMap<String, String>();
        map.put("LookupGroup", groupName);
        map.put("LookupLocators", locators);
        map.put("PuJarFullPath", puJarPath);
        map.put("SlaFullPath", slaPath);
        map.put("TimeoutSeconds", timeoutSeconds.toString());
    // Unset values such as a missing SLA path are logged as [null].
    logParameters(map);

    Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "execute started");
    logMessage(LogLevel.LEVEL_INFO, "execute - Deployment process started");

    result =
        spaceServices.deploy(puJarPath, groupName, locators, slaPath, timeoutSeconds, logger,
            rebalancePartitions, rebalanceInterval);

    if (result) {
      logMessage(LogLevel.LEVEL_INFO, "execute - Deployment process succeeded");
    } else {
      logMessage(LogLevel.LEVEL_ERROR, "execute - Deployment process failed");
    }
    Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "execute finished");
  }
}
