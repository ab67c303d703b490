package com.torrazo.ibolt.commons.logging;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;

import org.apache.log4j.LogManager;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.helpers.Loader;
import org.apache.log4j.xml.DOMConfigurator;

/* This class is wrapper class of Log4J Logger.
 */
public class Logger {
	/**
	 * Configuration Path parameter
	 */
	private static final String PARAM_PATH_BY_NAME = "PathName";
	/**
	 * Configuration Path parameter
	 */
	private static final String PARAM_PATH_BY_ID = "PathId";
	/**
	 * Configuration Fsid parameter
	 */
	private static final String PARAM_FSID = "Fsid";
	/**
	 * Configuration Java-Path parameter
	 */
	private static final String PARAM_JAVA_PATH = "JavaPath";
	/**
	 * Configuration Process ID parameter
	 */
	private static final String PARAM_PROCESS_ID = "ProcId";
	/**
	 * Configuration Thread ID parameter
	 */
	private static final String PARAM_THREAD_ID = "ThreadId";

	private static final String DEFAULT_XML_CONFIGURATION_FILE = "log4j.xml";

	private static int CONFIG_WATCH_DEFAULT_INTERVAL_SEC = 1;
  private static int ERROR_LOGGING_DEPTH = 5;
  private static int LOGGING_WITHOUT_DEPTH = 0;

	private static URL mConfigUrl = null ;
   
	/**
	 * Process ID
	 */
	private static String mProcessId = null;
	
	private static String  logModuleClass = null;
	private static final String DEFAULT_LOG_MODULE = "general";
	private static boolean initialized = false;
	
	static {
		Logger.setProcessInfo();
		System.setProperty("pid", mProcessId);
		Logger.initLogger(Logger.CONFIG_WATCH_DEFAULT_INTERVAL_SEC);
	}
	
	/**
	 * This method checks if logging for a specific module and at Debug level is enabled.
	 * Useful for checking before evaluating expesive debug calculations.
	 * 
	 * @param moduleName
	 * @return
	 * @throws Exception
	 */
	public static boolean isDebugEnabled(String moduleName) throws Exception {
		return isLevelEnabled(moduleName, LogLevel.LEVEL_DEBUG);
	}
	
	
	/**
	 * This method checks if logging for a specific module and at TRACE level is enabled.
	 * Useful for checking before evaluating expesive TRACE calculations.
	 * 
	 * @param moduleName
	 * @return
	 * @throws Exception
	 */
	public static boolean isTraceEnabled(String moduleName) throws Exception {
		return isLevelEnabled(moduleName, LogLevel.LEVEL_TRACE);
	}
	
	/**
	 * Checks if logging for the specific module and level is enabled.
	 * 
	 * @param moduleName
	 * @param logLevel
	 * @return
	 * @throws Exception
	 */
	private static boolean isLevelEnabled(String moduleName, LogLevel logLevel) throws Exception
	{
		String logInfo = String.format("Logger.isLevelEnabled -" +
        "(Module:[%s],Level:[%s])",
            moduleName,
            logLevel   );
		
		if (!initialized)
		{
			initLogger(CONFIG_WATCH_DEFAULT_INTERVAL_SEC);
			if (!initialized)
			{
				System.err.printf(logInfo+". Configuration log4j.xml not found.Logger failed to initialize.");
				return false;
			}
		}
		// A name that is not a known module but is non-empty is still checked against the log4j
		// logger of that raw name.
		ILogModules module = getModule(moduleName);		
		if (module == null)
		{
			if (isModuleValid(moduleName))
			{
				return org.apache.log4j.Logger.getLogger(moduleName).isEnabledFor(org.apache.log4j.Level.toLevel(logLevel.toString()));			
			}
		
			System.err.println("Logger.isLevelEnabled - uninitilized module name");
			return false;
		}
		return isLevelEnabled(module,logLevel);
	}
	
		
	/**
	 * This method checks if logging is enabled for Debug messages
	 * Useful for checking before evaluating expesive debug calculations.
	 * 
	 * @param module
	 * @return
	 */
	public static boolean isDebugEnabled(ILogModules module){
		return isLevelEnabled(module, LogLevel.LEVEL_DEBUG);
	}
	
	
	/**
	 * This method checks if TRACE logging is enabled
	 *  Useful for checking before evaluating expesive TRACE calculations.
	 * 
	 * @param module
	 * @return
	 */
	public static boolean isTraceEnabled(ILogModules module){
		return isLevelEnabled(module, LogLevel.LEVEL_TRACE);
	}
	
	/**
	 * This method checks specified log level is enabled
	 * Useful for checking before evaluating expesive debug calculations.
	 * 
	 * @param module
	 * @param logLevel
	 * @return
	 */
	public static boolean isLevelEnabled(ILogModules module, LogLevel logLevel){
		boolean isLevelEnabled  = false;
		
		if (!initialized) {
			Logger.initLogger(Logger.CONFIG_WATCH_DEFAULT_INTERVAL_SEC);
		}
		
		if (!initialized)
		{
			System.err.println("Logger.isLevelEnabled - Failed to initialize the logger.");
			return isLevelEnabled;
		}
		
		try	{
			// A null module logs a warning and reports the level as disabled.
			if (module == null) {
				logMessage(LogLevel.LEVEL_WARN, DEFAULT_LOG_MODULE, "INVALID_LOGMODULE " + module);
			}
			else {
				// The logger name is the module description, trimmed, matching the name the
				// logging path uses.
				isLevelEnabled = org.apache.log4j.Logger.getLogger(module.description().trim()).
				isEnabledFor(org.apache.log4j.Level.toLevel(logLevel.toString()));
			}
		} catch (Exception e) {
			logMessage(LogLevel.LEVEL_WARN, DEFAULT_LOG_MODULE, "INVALID_LOGMODULE " + module);
		}

		return isLevelEnabled;
	}
	
	/**
	 * Check is log4j configured either from external application of from same classpath
	 * 
	 * @return
	 */
	private static boolean isConfigured(){
		
		// check is already exists at least one appender in the current loggers
		Enumeration e = LogManager.getCurrentLoggers();
		while (e.hasMoreElements())	{
			if (((org.apache.log4j.Logger)e.nextElement()).getAllAppenders().hasMoreElements()) {
				return true;
			}
		}
		
		return LogManager.getRootLogger().getAllAppenders().hasMoreElements();
	}
	
	/**
	 * 
	 * @param intervalSec
	 */
	public static void initLogger(int intervalSec) {

		// Appenders present on any logger mean log4j was set up elsewhere. The config file is
		// still looked up so that it can be watched for changes.
		if (isConfigured()) {
			// already configured by external or other log4j config is at the same classpath
			initialized = true;
			org.apache.log4j.Logger.getRootLogger().info("Logger configured from external application or classpath");
			
			mConfigUrl = Logger.class.getClassLoader().getResource(DEFAULT_XML_CONFIGURATION_FILE);
			if (mConfigUrl == null) {
          mConfigUrl = Logger.class.getClassLoader().getResource("log4j.properties");
      }
				
		}
		// This lookup is skipped once a URL has been found, because mConfigUrl is cached for later
		// calls.
		if (mConfigUrl == null) {
			// configure from same classpath with helper Loader method
			try {
				mConfigUrl = Loader.getResource(DEFAULT_XML_CONFIGURATION_FILE);
			} 
			catch (Exception e) {
				System.err.println(Logger.class  + " - Unhandled exception while loading log4j configuration file using log4j Loader helper");
				e.printStackTrace();
				}
		}
	  
		if (mConfigUrl != null) {
			try {
				initLogger(mConfigUrl.toURI().getPath(), intervalSec);
			} 
			catch (Exception e) {
				System.err.println("Unexpected error occured");
				e.printStackTrace();
			}
		}
	}
	

	/**
	 * 
	 * @param configurationPath
	 * @param intervalSec
	 */
	public static void initLogger(String configurationPath, int intervalSec) {
		// log4j expects the watch delay in milliseconds; for example, 1 sec becomes 1000 ms.
		int watchDelay = intervalSec * 1000;

		// initiate logger by invoked configuration path
		if (configurationPath != null) {
			
			// The file suffix picks the configurator: DOMConfigurator for xml,
			// PropertyConfigurator for properties.
			if (configurationPath.endsWith("xml")) {
				DOMConfigurator.configureAndWatch(configurationPath, watchDelay);
			}
			else if (configurationPath.endsWith("properties")) {
				PropertyConfigurator.configureAndWatch(configurationPath, watchDelay);
			}
			
			org.apache.log4j.Logger.getRootLogger().info("Watching log4j configuration changes every " + 
                                                   intervalSec + " sec, " + 
                                                   configurationPath
                                                  );
			initialized = true;
		}
	}
	
	/**
	 * log module info details
	 * @param logModule
	 * @param moduleName
	 * @param dllName
	 * @param fullpath
	 * @param build
	 * @param version
	 * @throws Exception
	 */
	public static void logModuleInfo(String logModule,
									 String moduleName,
									 String dllName,
									 String fullpath ,
									 String build ,
						             String version
									 )throws Exception{
		if (!initialized) {
			Logger.initLogger(Logger.CONFIG_WATCH_DEFAULT_INTERVAL_SEC);
		}
		
		if (!initialized)
		{
			System.err.println("Logger.isLevelEnabled - Failed to initialize the logger.");
			return ;
		}
	 	
		try	{
					         						         	
					if (logModule != null) { 
						logModule = logModule.trim(); 
					}
					if (moduleName != null) {
						moduleName = moduleName.trim(); 
					}
			
				if (dllName != null) {
					dllName = dllName.trim(); 
				}
				if (fullpath != null) { 
					fullpath = fullpath.trim(); 
				}
					if (build != null) {
						build.trim(); 
					}
					if (version != null) {
						version = version.trim(); 
					}
	            	// For example, "/opt/app" and "core.jar" give "/opt/app/core.jar" on a system
	            	// using "/" as separator.
	            	String filePath = fullpath + File.separatorChar  + dllName;
	            	String message=null;
	            	String infoAsString = "Module Info: ";
	            	// File details are logged only when the file exists; the machine details below
	            	// are logged in both cases.
	            	if (!new File(filePath).exists()) {  
		           		    String errorMsg = "Module file [" + filePath + "] not found";
		           		    logMessage(LogLevel.LEVEL_ERROR.toString(), logModule, errorMsg);
		                 	
		           		} else {		           		    
		           		    message = "Module Name - "+ moduleName;
		           		    logMessage("I", logModule, infoAsString +message);
		           			
		           			message = "File Name - "+ filePath;
		           			logMessage("I", logModule, infoAsString +message);
		           			
		           			message = "File Version - "+ version;
		           			logMessage("I", logModule, infoAsString +message);
	                	
		           			/**** getFileSize - returns the size of a file as a formatted string.
		           			 */
	                 	
		           			message = "File Size - "+ FileInfo.getFileSize(filePath);
		           			logMessage("I", logModule, infoAsString +message);
	                     
		           			/**** getFileCreationDate - returns the Date on which the file has been created.
		           			 */
		           			message = "File Creation - "+ FileInfo.getFileCreationDate(filePath);
		           			logMessage("I", logModule, infoAsString +message);
	                
		           			/**** getLastFileModifiedDate - returns the last modified date of a file.
		           			**/
		           			message = "Last Modified - "+ FileInfo.getLastFileModifiedDate(filePath);
		           			logMessage("I", logModule, infoAsString +message);
	                     
		           		}  // if (!new File(filePath).exists())  
		           			
		           		message = "Full computer name - "+ SystemInfo.getComputername();
		           		logMessage("I", logModule, infoAsString +message);
		           			
		           		message = "Full Operating System - "+ SystemInfo.getOperatingSystem();
		           		logMessage("I", logModule, infoAsString +message);
		           			
		           		message = "System Type - "+ SystemInfo.getSystemType();		           		
		           		logMessage("I", logModule, infoAsString +message);   
		           		
		           	}
		           	catch (Exception e)	{
		           		e.printStackTrace();
		           		org.apache.log4j.Logger.getLogger("general").error("error in logModuleInfo method", e);
		           	}
	}
	
	
	/**
	 * Print log message to appender
	 * 	 
	 * @param level
	 * @param module
	 * @param message
	 */	
	public static void logMessage(LogLevel level, ILogModules module, String message) {
		logMessage(level, module, LOGGING_WITHOUT_DEPTH, message, null, null, 0);
	}
	
	/**
	 * Print log message to appender
	 * 
	 * @param level
	 * @param module
	 * @param message 
	 * @param subpath
	 */
	public static void logMessage(LogLevel level, ILogModules module, String message, String subpath) {
		logMessage(level, module, LOGGING_WITHOUT_DEPTH, message, subpath, null, 0);
	}
	
	/**
	 * Print log message to appender
	 * 
	 * @param level
	 * @param module
	 * @param message
	 * @param errorID
	 */
	public static void logMessage(LogLevel level, ILogModules module, String message, int errorID) {
		// Depth 5 counts from Thread.getStackTrace at index 0: getRuntimeInfo is 1, the core
		// method is 2, the ILogModules depth overload is 3, this method is 4 and its caller is 5.
		// The String-module overloads use 4 because they skip the ILogModules frame.
		logMessage(level, module, ERROR_LOGGING_DEPTH, message, null, null, errorID);
	}
	
	/**
	 * Log error to log file
	 * 
	 * @param level
	 * @param module
	 * @param message message to print with log appender, this message should be meaningful for log administrator
	 * @param t throwable error
	 * @param errorID error ID to display
	 */
	public static void logMessage(LogLevel level, ILogModules module, String message, Throwable t, int errorID) {
		logMessage(level, module, ERROR_LOGGING_DEPTH, message, null, t, errorID);
	}
	
	/**
	 * Print log message with throwabl
	 * 	 
	 * @param level
	 * @param module
	 * @param message
	 * @param throwable
	 * @param errorID
	 */	
	public static void logMessage(LogLevel level, ILogModules module, String message, String subpath, Throwable throwable, int errorID) {
		logMessage(level, module, ERROR_LOGGING_DEPTH, message, subpath, throwable, errorID);
	}
	
	/**
	 * Logging error operation
	 * 
	 * @param level
	 * @param module
	 * @param depth
	 * @param message
	 * @param subpath
	 * @param throwable
	 * @param errorID
	 */
	public static void logMessage(LogLevel level, ILogModules module, int depth, String message, String subpath, Throwable throwable, int errorID) {	
		logMessage(level, module==null ? DEFAULT_LOG_MODULE: module.description(), depth, message, subpath, throwable, errorID);
	}
	
	/**
	 * Print log message to appender
	 * 	 
	 * @param level
	 * @param module
	 * @param message
	 */	
	public static void logMessage(LogLevel level, String module, String message) {
		logMessage(level, module, LOGGING_WITHOUT_DEPTH, message, null, null, 0);
	}
	
	/**
	 * Print log message to appender
	 * 
	 * @param level
	 * @param module
	 * @param message 
	 * @param subpath
	 */
	public static void logMessage(LogLevel level, String module, String message, String subpath) {
		logMessage(level, module, LOGGING_WITHOUT_DEPTH, message, subpath, null, 0);
	}
	
	/**
	 * Print log message to appender
	 * 
	 * @param level
	 * @param module
	 * @param message
	 * @param errorID
	 */
	public static void logMessage(LogLevel level, String module, String message, int errorID) {
		// Depth is one lower than in the ILogModules overloads because this path calls the core
		// method directly, with one frame fewer between it and the caller.
		logMessage(level, module, ERROR_LOGGING_DEPTH - 1, message, null, null, errorID);
	}
	
	/**
	 * Log error to log file
	 * 
	 * @param level
	 * @param module
	 * @param message message to print with log appender, this message should be meaningful for log administrator
	 * @param t throwable error
	 * @param errorID error ID to display
	 */
	public static void logMessage(LogLevel level, String module, String message, Throwable t, int errorID) {
		logMessage(level, module, ERROR_LOGGING_DEPTH - 1, message, null, t, errorID);
	}
	
	/**
	 * Print log message with throwabl
	 * 	 
	 * @param level
	 * @param module
	 * @param message
	 * @param throwable
	 * @param errorID
	 */	
	public static void logMessage(LogLevel level, String module, String message, String subpath, Throwable throwable, int errorID) {
		logMessage(level, module, ERROR_LOGGING_DEPTH - 1, message, subpath, throwable, errorID);
	}
	
	/**
	 * Log message to Logger using string representation of 
	 * level and module.
	 * 
	 * @param sLevel
	 * @param sModuleID
	 * @param message
	 * @param errorID
	 */
	public static void logMessage(String sLevel, String sModuleID, String message, String subpath, int errorID) {
		logMessage(sLevel, sModuleID, ERROR_LOGGING_DEPTH, message, subpath, null, errorID);
	}
		
	/**
	 * Log message to Logger using string representation of 
	 * level and module.
	 * 
	 * @param sLevel
	 * @param sModuleID
	 * @param message
	 * @param errorID
	 */
	public static void logMessage(String sLevel, String sModuleID, int stackDepth, String message, String subpath,Throwable throwable, int errorID) {
	
		try {
						
			String logMessage = "";
			
			if (sLevel != null) { sLevel = sLevel.trim(); }
			if (sModuleID != null) { sModuleID = sModuleID.trim(); }
			if (message != null) { message = message.trim(); }
			if (subpath != null) { subpath = subpath.trim();}
			
			LogLevel level = LogLevel.getLogLevel(sLevel);							
			if (level == null) {
				// An unknown level is logged as ERROR with this prefix, and the id is reset so no
				// [Err=...] suffix is added.
				logMessage = String.format("INVALID_LOG_LEVEL : Level(%s); ", sLevel);
				level = LogLevel.LEVEL_ERROR;
     		errorID = 0 ;
			}
			
			ILogModules module = getModule(sModuleID);
      if (module == null) {
      	if (!isModuleValid(sModuleID)) {
					// A null or empty module gets this prefix, and the call continues with a null
					// module, which the ILogModules overload maps to "general".
					logMessage = String.format("INVALID_LOG_MODULE : Module(%s); ", sModuleID);
				}
    	  else {			
    	  	// A non-empty name that is not a known module is used directly as the log4j logger
    	  	// name. This path adds no extra frame, so the depth passes through unchanged.
    	  	logMessage(level, sModuleID, stackDepth, message, subpath, throwable, errorID);
    	  	return;
   			}
    	}
    	
     	// When a module is resolved, the call goes through one more overload (the ILogModules one)
     	// before reaching the core method, so a positive depth is raised by one to point at the
     	// same caller. For example, a caller of logMessage(String, String, String, int) starts at
     	// depth 5 and ends at 6 here. Depth 0 stays 0, which means no stack lookup.
     	logMessage(level, module, stackDepth > 0 ? stackDepth + 1 : stackDepth, logMessage + message, subpath, throwable, errorID);
						
		} catch (Exception e) {
			org.apache.log4j.Logger.getLogger("general").error(message, e);
		}
	}
	
	/**
	 * 
	 * @param module
	 * @return
	 */
  private static boolean isModuleValid(String module) {
    return (module != null && !module.isEmpty());
  } 	
	 	
	/**
	 * Logging error operation
	 * 
	 * @param level
	 * @param module
	 * @param depth
	 * @param message
	 * @param subPath
	 * @param e
	 * @param errorID
	 */
	public static void logMessage(LogLevel level, String module, int depth, String message, String subPath, Throwable e, int errorID) {
		if (!initialized) {
			Logger.initLogger(Logger.CONFIG_WATCH_DEFAULT_INTERVAL_SEC);
		}
		
		if (!initialized)
		{
			System.err.println("Logger.isLevelEnabled - Failed to initialize the logger.");
			return ;
		}
		
		try	{
			org.apache.log4j.Logger log;
			String loggerName = "general";
			
			if(isModuleValid(module)) {
				loggerName = module;
			}
			
			log = org.apache.log4j.Logger.getLogger(loggerName);			

			/*									 
			 *  Set MDC parameters, referenced from the log4j configuration
			 *	as %X{PathName} or %X{PathId}
			 */
			String pathName = LogContext.getPathByName();
			String pathId = LogContext.getPathById();
			String fsid = LogContext.getFsid();
				
			// Each context value is either set or removed on every call, so a value left from the
			// previous message on this thread never leaks into this one.
			if (pathName != null) { MDC.put(PARAM_PATH_BY_NAME, pathName); }
			else { MDC.remove(PARAM_PATH_BY_NAME); }
			
			if (pathId != null) { MDC.put(PARAM_PATH_BY_ID, pathId); }
			else { MDC.remove(PARAM_PATH_BY_ID); }
			
			if (fsid != null) { MDC.put(PARAM_FSID, fsid ); }
			else { MDC.remove(PARAM_FSID ); }
			
			if (subPath != null) { MDC.put("SubPath", subPath); }
			else { MDC.remove("SubPath"); }
			
			// ProcId is only ever put, never removed, so once set it stays on every message from
			// this thread.
			if (mProcessId != null) { MDC.put(PARAM_PROCESS_ID, mProcessId); }
			
			// remove non initialized parameters from MDC
			MDC.remove(PARAM_JAVA_PATH);
			MDC.remove(PARAM_THREAD_ID);
			
			// verify is is required to calculate runtime invocations		
			if (depth > 0 && ((level == LogLevel.LEVEL_ERROR) || (level == LogLevel.LEVEL_FATAL) ||
						      (level == LogLevel.LEVEL_DEBUG && log.isDebugEnabled()) || 
						      (level == LogLevel.LEVEL_TRACE && log.isTraceEnabled())))	{
				
				String runtimeInfo = getRuntimeInfo(depth);
				
				if (runtimeInfo != null) {  
					MDC.put(PARAM_JAVA_PATH, runtimeInfo); 
				}				
				MDC.put(PARAM_THREAD_ID, Thread.currentThread().getName());
			}
			
			// format error message with errorID
			if (errorID > 0) {
				// For example, message "Timeout" with errorID 12 becomes "Timeout [Err=12]". A
				// zero or negative id adds nothing.
				message += String.format(" [Err=%d]", errorID);
			}
			
			switch (level) {
			case LEVEL_FATAL:  	log.fatal(message, e);
						break;
			case LEVEL_ERROR:  	log.error(message, e);    
						break;
			case LEVEL_WARN:  	log.warn (message, e);				
						break;
			case LEVEL_INFO:  	log.info (message, e);
						break;
			case LEVEL_DEBUG:	log.debug(message, e);
						break;
			case LEVEL_TRACE:	log.trace(message, e);
			default:
				break;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Log format message only without throwable
	 * 
	 * @param slevel
	 * @param module
	 * @param message
	 */
	public static void logMessage(String slevel, String module, String message) {
		logMessage(slevel, module, LOGGING_WITHOUT_DEPTH, message, null, null, 0);
	}
		
	/**
	 * Log format message only without throwable
	 * 
	 * @param slevel
	 * @param module
	 * @param message
	 * @param errorID
	 */
	public static void logMessage(String slevel, String module, String message, int errorID) {
		logMessage(slevel, module, ERROR_LOGGING_DEPTH, message, null, null, errorID);
	}
	
	
	/**
	 * 
	 * @param slevel
	 * @param module
	 * @param message
	 * @param subpath
	 */
	public static void logMessage(String slevel, String module, String message, String subpath) {
		logMessage(slevel, module, LOGGING_WITHOUT_DEPTH, message, subpath, null, 0);
	}
	
	
	/**
	 * Returns null for a blank name, when no module class has been set, or when no constant
	 * matches. logModuleClass must name a class with a static values() returning ILogModules[],
	 * such as an enum.
	 */
	private static ILogModules getModule(String moduleStr) throws Exception {
		ILogModules result = null;		
		
		if (moduleStr == null || moduleStr.trim().isEmpty())  {
			return result;
		}
		
		if (logModuleClass == null)
		{
			org.apache.log4j.Logger.getLogger("general").error("logModuleClass was not provided");
			return null;
		}
		
		Class c = null;
		try {
			c = Class.forName(logModuleClass);
		
			Method method = c.getMethod("values");
			ILogModules[] modules = (ILogModules[]) method.invoke(c);
			// the last matching module wins
			for (ILogModules module : modules) {
				// The match uses toString(), while the logger name used elsewhere is
				// description().
				if (module.toString().equals(moduleStr)) {
					result = module;
				}
			}
		}
		catch (Exception e) {
			result = null;
			org.apache.log4j.Logger.getLogger(moduleStr).error("error in getModule", e);		
		}
				
		return result;
	}
	
	/**
	 * Retrieving runtime information
	 * Note: this operation is highly expensing and can be used only during development
	 * 
	 * @param callerIndex
	 * @return
	 */
	private static String getRuntimeInfo(int callerIndex) {
		String info = null;
		
		try	{
			StackTraceElement[] traces = Thread.currentThread().getStackTrace();
			
			if (traces.length > callerIndex) {
			    
			    StackTraceElement trace = traces[callerIndex];
			    
				String[] className = (trace.getClassName()).split("\\.");
				info = className[className.length - 1] + "." +
						trace.getMethodName() + ":" +
						trace.getLineNumber();
			} 
		}
		catch (Exception e) {
			System.err.println(e.getCause());
		}
		
		return info;
	}

	/**
	* this method gets the process id the application
	*will run on.
	*/
	private static void setProcessInfo(){
            
         try {
                 mProcessId = SystemInfo.getProcessId();
                 System.out.println("ProccessID = " + mProcessId);
	     } catch (Exception e) {
		e.printStackTrace();
	     }
	}
	 
	/**
	 * 
	 * @param sLogModuleClass
	 */
	public static void setLogModuleClass(String sLogModuleClass) {
		Logger.logModuleClass = sLogModuleClass;
	}
	
}
