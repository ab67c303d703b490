/*
 * Command-line entry point that parses a command word followed by "-name value" pairs, picks the
 * matching executor and runs it, exiting with status 0 on success and 1 otherwise. main sets up a
 * console logger, tries to configure the shared Logger, parses the arguments into a parameter map,
 * hands the logger to the executors and calls execute. Executors are created once and kept in a
 * static map keyed by their Command, so each run reuses the same instances and just replaces their
 * parameter map. Every parse or lookup failure logs the help text and returns before any executor
 * runs.
 */
package com.torrazo.xpi.server.externalServices.cli;

import static com.torrazo.ibolt.commons.logging.LogLevel.LEVEL_DEBUG;
import static com.torrazo.ibolt.commons.logging.LogLevel.LEVEL_ERROR;
import static com.torrazo.ibolt.commons.logging.LogLevel.LEVEL_INFO;
import static com.torrazo.xpi.server.externalServices.cli.CommandLineUtility.DeployParameter.COMMAND;

import com.torrazo.ibolt.commons.logging.ExternalServicesLogger;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.ibolt.commons.logging.LoggerConfigurationLocator;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

public class CommandLineUtility {

    public enum DeployParameter {
        /**
         * Each constant carries a help description and the short name accepted after a dash on the
         * command line.
         */
        COMMAND("one of {deploy, undeploy, start-servers, stop-project, deploy-and-start}", "cmd"), JAR_PATH("path to mgxpi -gs.jar",
                "jar-path"), PU_NAME("name of undeployed PU - used for UNDEPLOY command", "pu-name"), STARTUP_CONFIG_FILE(
                "path to project(s) configuration file, when using in " + "Deploy-N-Load mode."
                        + "Use it with SPACE and GROUP/LOCATORS parameters", "startup-config-file"), SPACE_NAME(
                "name of the SPACE when using in Deploy-N-Load mode." + "Use it with PROJECTS_XML and GROUP/LOCATORS parameters",
                "space-name"), GROUP("name of discovery group when using in Deploy-N-Load mode."
                + "Use it with SPACE_NAME and STARTUP_CONFIG_FILE parameters", "group"), LOCATORS(
                "discovery locator(s) string when using in Deploy-N-Load mode."
                        + "Use it with SPACE_NAME and STARTUP_CONFIG_FILE parameters", "locators"), SLA(
                "location of customized sla.xml file", "sla"), PROJECT("name of the project", "project"), TIMEOUT(
                "number of seconds to wait for the command to complete", "timeout"),
        REBALANCE_PARTITION("rebalance partitions", "rebalance-partitions"), REBALANCE_PARTITION_INTERVAL(
                "rebalance partitions interval", "rebalance-interval");

        public final String description;
        public final String parameter;

        private DeployParameter(String description, String parameter) {
            this.description = description;
            this.parameter = parameter;
        }

        /**
         * Matches either the constant name or the short name, ignoring case, so "JAR_PATH" and
         * "jar-path" both give JAR_PATH; the loop stops at the first match and null is returned
         * when nothing matches, including for a null value.
         */
        public static DeployParameter parameterOf(String value) {

            DeployParameter parameter = null;

            DeployParameter[] parameters = values();

            boolean found = false;
            for (int i = 0; (i < parameters.length) && !found; i++) {
                DeployParameter temp = parameters[i];

                if (temp.name().equalsIgnoreCase(value) || temp.parameter.equalsIgnoreCase(value)) {
                    found = true;
                    parameter = temp;
                }
            }

            return parameter;
        }
    }

    public enum Command {
        Deploy("deploy"), Undeploy("undeploy"), StartServers("start-servers"), StopProject("stop-project"), DeployAndStart(
                "deploy-and-start");

        public String command;

        Command(String command) {
            this.command = command;
        }

        /**
         * Same lookup as parameterOf: "DeployAndStart" and "deploy-and-start" both give
         * DeployAndStart, and an unknown word gives null.
         */
        public static Command commandOf(String value) {
            Command command = null;

            Command[] commands = values();
            boolean found = false;

            for (int i = 0; (i < commands.length) && !found; i++) {
                Command temp = commands[i];
                if (temp.name().equalsIgnoreCase(value) || temp.command.equalsIgnoreCase(value)) {
                    found = true;
                    command = temp;
                }
            }

            return command;
        }
    }

    /**
     * Stored as an Integer, unlike parsed values, which stay Strings until an executor converts
     * them.
     */
    private final static Integer DEFAULT_TIMEOUT = 60;
    private static final String PARAMETER_DESCRIPTION_MESSAGE = "\t%-20s\t%s\n";

    /**
     * Built lazily on first use and cached for the rest of the process.
     */
    private static String helpMessage;

    private static boolean success = false;
    private static Map<Command, AbstractExecutor> executors;
    private static final LogModules MODULE = LogModules.EXTERNAL;
    private static boolean loggerInitialized;
    /**
     * Width of the banner line, passed to the console logger when it is created.
     */
    static int lineSize;

    private static ExternalServicesLogger logger;

    private static String helpMessage() {
        if (helpMessage == null) {
            helpMessage = "USAGE: [COMMAND] ";

            // gather basic help information
            String temp = "";
            // COMMAND is skipped because it is the leading word rather than a dash option; each
            // other parameter adds a usage token such as "-jar-path [JAR_PATH]" and a tab-aligned
            // description line.
            for (DeployParameter param : DeployParameter.values()) {
                if (param != COMMAND) {
                    helpMessage += "-";
                    helpMessage += param.parameter;
                    helpMessage += " [";
                    helpMessage += param;
                    helpMessage += "] ";
                    temp += String.format(PARAMETER_DESCRIPTION_MESSAGE, param, param.description);
                }
            }

            helpMessage += "\n\n";
            helpMessage += temp;

            helpMessage += "\n-group or \u2013locators parameter must be present exclusively in start-servers or deploy-and-start commands\n";

            helpMessage += "Examples:\n\n";
            helpMessage += "\tdeploy -jar-path c:\\GigaSpace\\deploy\\mgxpi-gs.jar\n";
            helpMessage += "\tundeploy -pu-name mgxpi-gs -group Magicxpi-4.1.0_MYHOSTNAME\n";
            helpMessage += "\tstart-servers -startup-config-file c:\\Magicxpi\\config\\start.xml -space-name MAGIC_SPACE -group Magicxpi-4.1.0_MYHOSTNAME -timeout 60\n";
            helpMessage += "\tstop-project -project Project1 -space-name MAGIC_SPACE -group Magicxpi-4.1.0_MYHOSTNAME -timeout 60\n";
            helpMessage += "\tdeploy-and-start -jar-path c:\\GigaSpace\\deploy\\mgxpi-gs.jar -startup-config-file c:\\\\Magicxpi\\\\config\\\\start.xml -space-name MAGIC_SPACE -group Magicxpi-4.1.0_MYHOSTNAME -timeout 60\n";
        }
        return helpMessage;
    }

    /**
     * Creates each executor once and registers it under the Command it reports, so a later call
     * returns the same instances.
     */
    private static Map<Command, AbstractExecutor> initExecutors() {
        if (executors == null) {
            executors = new HashMap<CommandLineUtility.Command, AbstractExecutor>();

            AbstractExecutor executor = null;

            executor = new DeployExecutor();
            executors.put(executor.getCommand(), executor);
            executor = new DeployAndStartExecutor();
            executors.put(executor.getCommand(), executor);
            executor = new ProjectStartExecutor();
            executors.put(executor.getCommand(), executor);
            executor = new UndeployExecutor();
            executors.put(executor.getCommand(), executor);
            executor = new ShutdownExecutor();
            executors.put(executor.getCommand(), executor);
        }
        return executors;
    }

    /**
     * Reads args from start in steps of two, each flag followed by its value; e.g.
     * ["deploy","-jar-path","a.jar","-timeout","30"] with start 1 gives JAR_PATH="a.jar" and
     * TIMEOUT="30" as a String. Uses the static logger, so main must have created it first.
     */
    public static Map<DeployParameter, Object> initParameters(Command command, String[] args, int start) {
        Map<DeployParameter, Object> parameters = new HashMap<CommandLineUtility.DeployParameter, Object>();

        parameters.put(DeployParameter.COMMAND, command);

        for (int i = start; i <= args.length - 1; i += 2) {
            String parameterName = args[i];

            // A token in flag position without a leading dash means the pairs are out of step, so
            // parsing stops and null is returned.
            if (!parameterName.startsWith("-")) {
                logger.logWrapped(LEVEL_ERROR, "Illegal parameter %s\n", parameterName);
                logger.logMessages(LEVEL_ERROR, helpMessage().split("\r\n"));
                return null;
            }

            String parameterKey = parameterName.substring(1);
            // A trailing flag with no value gets null here and is rejected below.
            String parameterValue = i + 1 < args.length ? args[i + 1] : null;

            DeployParameter parameter = DeployParameter.parameterOf(parameterKey);

            if (parameter == null || parameterValue == null) {
                logger.logWrapped(LEVEL_ERROR, "Illegal parameter [%s] with [%s]\n", parameterKey, parameterValue);
                logger.logMessages(LEVEL_ERROR, helpMessage().split("\r\n"));
                return null;
            }

            // A repeated flag overwrites the earlier value.
            parameters.put(parameter, parameterValue);
        }

        // Only an absent timeout gets the default; a supplied value is left for the executor to
        // check.
        if (parameters.get(DeployParameter.TIMEOUT) == null) {
            parameters.put(DeployParameter.TIMEOUT, DEFAULT_TIMEOUT);
        }

        return parameters;
    }

    public static void main(String[] args) {

        String asterics = "*************************************************************************************";
        lineSize = asterics.length();

        // Console logger writing to stdout; it works even if the shared Logger setup below fails.
        logger = new ExternalServicesLogger(System.out, MODULE, false, lineSize);

        logger.log(LogLevel.LEVEL_INFO, asterics);
        logger.logWrapped(LEVEL_INFO, "");
        logger.logWrapped(LEVEL_INFO, "                      Magic xpi Command Line Utility started");
        logger.logWrapped(LEVEL_INFO, "");
        logger.log(LogLevel.LEVEL_INFO, asterics);
        logger.logWrapped(LEVEL_INFO, "");

        loggerInitialized = false;
        // a failed logger initialization is reported and the utility goes on
        try {

            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            PrintStream stream = new PrintStream(bas);
            // The locator writes its diagnostics into an in-memory stream, which are then replayed
            // line by line as debug messages.
            String log4jPath = LoggerConfigurationLocator.locateConfigFile(stream);
            logger.logMessages(LEVEL_DEBUG, bas.toString().split("\n"));
            Logger.initLogger(log4jPath, 1);
            logger.logWrapped(LEVEL_DEBUG, "Logger initialized");

            Logger.logMessage(LEVEL_INFO, MODULE, asterics);
            Logger.logMessage(LEVEL_INFO, MODULE, logger.wrapMessage(""));
            Logger.logMessage(LEVEL_INFO, MODULE, logger.wrapMessage("           Magic xpi Command Line Utility started"));
            Logger.logMessage(LEVEL_INFO, MODULE, logger.wrapMessage(""));
            Logger.logMessage(LEVEL_INFO, MODULE, asterics);

            loggerInitialized = true;
            // The console logger's print-to-logger flag is switched on only after the shared
            // Logger started without error.
            logger.setPrintToLogger(loggerInitialized);
        } catch (Exception e) {
            e.printStackTrace();
            logger.logWrapped(LEVEL_ERROR, "Logger initialization failed");
        }

        logger.logWrapped(LEVEL_DEBUG, "Received parameters:");
        for (int i = 0; i < args.length; i++) {
            String message = String.format("    arg[%d] = %s", i, args[i]);
            logger.logWrapped(LEVEL_DEBUG, message);
        }

        if (args.length == 0) {
            logger.logWrapped(LEVEL_ERROR, "Parameters missing");
            logger.logMessages(LEVEL_ERROR,helpMessage().split("\r\n"));
            return;
        }

        Command command = null;
        String cmd = args[0];
        // The first argument must be the command word; options start at index 1.
        command = Command.commandOf(cmd);
        if (command == null) {
            logger.logWrapped(LEVEL_ERROR, String.format("CLI - Illegal command [%s]", cmd));
            logger.logMessages(LEVEL_ERROR, helpMessage().split("\r\n"));
            return;
        }

        Map<DeployParameter, Object> parameters = initParameters(command, args, 1);
        if (parameters == null) {
            return;
        } else {
            logger.logWrapped(LEVEL_DEBUG, "Parsed parameters:");
            for (Map.Entry<DeployParameter, Object> entry : parameters.entrySet()) {
                logger.logWrapped(LEVEL_DEBUG, String.format("    %s = %s", entry.getKey(), entry.getValue()));
            }
        }

        Map<Command, AbstractExecutor> executors = initExecutors();
        // Module and logger are handed to the executors only when the shared Logger was
        // initialized.
        for (AbstractExecutor executor : executors.values()) {
            if (loggerInitialized) {
                executor.setModule(MODULE);
                executor.setLogger(logger);
            }

        }

        try {
            // An exception from the executor is printed and leaves success false, giving exit
            // status 1.
            success = execute(command, parameters);

        } catch (Exception e) {

            e.printStackTrace();
        }

        logger.log(LogLevel.LEVEL_INFO, asterics);
        logger.logWrapped(LEVEL_INFO, "");
        logger.logWrapped(LEVEL_INFO, "                      Magic xpi Command Line Utility finished");
        logger.logWrapped(LEVEL_INFO, "");
        logger.log(LogLevel.LEVEL_INFO, asterics);

        System.exit(success ? 0 : 1);

    }

    public static boolean isSuccess() {
        return success;
    }

    /**
     * Runs the executor for the command synchronously on the calling thread via run() and returns
     * the result it recorded.
     */
    public static boolean execute(Command command, Map<DeployParameter, Object> parameters) {
        Map<Command, AbstractExecutor> executors = initExecutors();
        AbstractExecutor executor = executors.get(command);

        executor.setParameters(parameters);
        executor.run();

        return executor.isSuccess();

    }
}
