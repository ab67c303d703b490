/*
 * Base for the command-line executors: a subclass supplies its Command, a validation step and an
 * execution step, and run() calls execute() only when parametersValid() returns true. Callers hand
 * it a shared parameter map through setParameters and a console logger through setLogger before
 * running. The protected helpers build validation messages and send them through that logger,
 * prefixed with the command. The outcome is left in result, which isSuccess reports.
 */
package com.torrazo.xpi.server.externalServices.cli;

import static com.torrazo.ibolt.commons.logging.LogLevel.LEVEL_DEBUG;
import static com.torrazo.ibolt.commons.logging.LogLevel.LEVEL_ERROR;
import static com.torrazo.ibolt.commons.logging.LogLevel.LEVEL_INFO;
import static com.torrazo.xpi.server.externalServices.cli.CommandLineUtility.DeployParameter.GROUP;
import static com.torrazo.xpi.server.externalServices.cli.CommandLineUtility.DeployParameter.LOCATORS;

import com.torrazo.ibolt.commons.logging.ExternalServicesLogger;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.common.SpaceDiscoveryObject;
import com.torrazo.xpi.server.common.SpaceDiscoveryObject.DiscoveryMode;
import com.torrazo.xpi.server.common.Utils;
import com.torrazo.xpi.server.externalServices.cli.CommandLineUtility.Command;
import com.torrazo.xpi.server.externalServices.cli.CommandLineUtility.DeployParameter;
import com.torrazo.xpi.server.spacebridge.spaceservices.SpaceServices;

import java.util.Map;
import java.util.Set;

abstract class AbstractExecutor implements Runnable {

  private static final String ILLEGAL_TIMEOUT_MESSAGE = "Illegal timeout [TIMEOUT]\n";
  private static final String FILE_ABSENT_MESSAGE = "%s %s not exist.";
  private static final String MISSING_PARAMETER_MESSAGE = "parameter %s missing";

  private Command command;
  protected LogModules module;
  protected SpaceServices spaceServices;
  protected Map<DeployParameter, Object> parameters;
  /**
   * Outcome of the last execute; it starts false, so a run that fails validation reports failure.
   */
  protected boolean result;
  protected boolean loggerInitialzied;
  protected ExternalServicesLogger logger;

  protected AbstractExecutor(Command command) {
    super();
    this.command = command;
    this.result = false;
    this.loggerInitialzied = false;
    // Each executor owns its own SpaceServices instance.
    this.spaceServices = new SpaceServices();
  }

  protected AbstractExecutor(Command command, LogModules module) {
    this(command);
    this.module = module;
  }

  protected void logParameters(Map<String, String> parameters) {
    logMessage(LEVEL_INFO, " Parameters:");

    Set<Map.Entry<String, String>> entries = parameters.entrySet();

    String format = "     %s = [%s]";
    for (Map.Entry<String, String> entry : entries) {
      logMessage(LEVEL_INFO, String.format(format, entry.getKey(), entry.getValue()));
    }
  }

  protected String fileNotExistMessage(DeployParameter param, String fileName) {
    // Uses the short parameter name, e.g. "jar-path c:\x.jar not exist.".
    return String.format(FILE_ABSENT_MESSAGE, param.parameter, fileName);
  }

  protected String parameterMissingMessage(DeployParameter param) {
    return String.format(MISSING_PARAMETER_MESSAGE, param.parameter);
  }

  protected String illegalTimeoutMesage(String timeout) {
    // Substitutes the literal token, e.g. "abc" gives "Illegal timeout [abc]" followed by a
    // newline.
    return ILLEGAL_TIMEOUT_MESSAGE.replace("TIMEOUT", timeout);
  }

  protected void logMessage(LogLevel level, String message) {
    // Command does not override toString, so the prefix is the enum name, e.g. "Deploy %s", and
    // logWrapped places the message there; setLogger must have been called before any logging
    // helper runs.
    logger.logWrapped(level, command + " %s", message);
  }

  protected void error(String message, Throwable t) {
    // Without a throwable the message goes to the console logger; with one it is printed to stdout
    // and sent with the throwable to the shared Logger under this executor's module.
    if (t == null) {
      logMessage(LEVEL_ERROR, message);
    } else {
      System.out.println(message);
      Logger.logMessage(LEVEL_ERROR, module, message, t, 0);
    }
  }

  protected abstract boolean parametersValid();

  protected abstract void execute();

  public void setParameters(Map<DeployParameter, Object> parameters) {
    this.parameters = parameters;
  }

  public Command getCommand() {
    return command;
  }

  @Override
  public void run() {
    if (parametersValid())
      execute();
  }

  public boolean isSuccess() {
    return result;
  }

  public void setModule(LogModules module) {
    this.module = module;
  }

  protected boolean discoveryParameterValid() {
    String format = "validate - %s.";

    // A blank or absent group falls back to the LOOKUPGROUPS environment variable with quotes
    // stripped, and is written back into the shared map so execute and any other executor sharing
    // the map read the same value.
    String group = (String) parameters.get(GROUP);
    if (Utils.isEmptyOrBlank(group)) {
      group = Utils.ensureNoQuotes(System.getenv("LOOKUPGROUPS"));
      parameters.put(GROUP, group);
    }

    // Locators get the same fallback, from LOOKUPLOCATORS.
    String locators = (String) parameters.get(LOCATORS);
    if (Utils.isEmptyOrBlank(locators)) {
      locators = Utils.ensureNoQuotes(System.getenv("LOOKUPLOCATORS"));
      parameters.put(LOCATORS, locators);
    }

    SpaceDiscoveryObject discoveryObject = new SpaceDiscoveryObject(group, locators);
    logMessage(LEVEL_DEBUG, String.format(format, discoveryObject));

    DiscoveryMode mode = discoveryObject.getMode();
    String message = "";
    // Only these two modes get a specific reason; any other invalid mode is logged with an empty
    // reason.
    switch (mode) {
      case Ilegal:
        message = "discovery parameter {-group,-locators} missing";
        break;
      case LocatorsIllegal:
        message = "locators parameter in illegal format.Expected <host1>:<port1>,<host2>:<port<2>,..";
        break;
      default:
        break;
    }

    if (!discoveryObject.isValid()) {
      logMessage(LEVEL_ERROR, String.format(format, message));
    } else {
      logMessage(LEVEL_DEBUG, String.format(format, "success"));
    }

    // Validity is decided by SpaceDiscoveryObject from the resolved group and locators.
    return discoveryObject.isValid();
  }

  public void setLogger(ExternalServicesLogger logger) {
    this.logger = logger;
  }


}
