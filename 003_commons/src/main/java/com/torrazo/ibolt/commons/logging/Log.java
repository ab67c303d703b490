/*
 * Provides a static logging front end over log4j that tags each message with context kept in the
 * log4j MDC. initLogger loads an XML configuration and keeps watching the file, and logPathInfo
 * remembers a path for each thread name. The logMessage overloads work out a caller location, pick
 * a log4j logger by category, refresh the MDC through updateMDCData and write at a level given as
 * an int or a letter. logModuleInfo writes a block of INFO lines about a module file and the host,
 * using FileInfo and SystemInfo.
 */
package com.torrazo.ibolt.commons.logging;

import java.util.Hashtable;

import org.apache.log4j.Level;
import org.apache.log4j.MDC;
import org.apache.log4j.xml.DOMConfigurator;

public class Log {

  /**
   * Logger for the category of the most recent logMessage call; isLevelEnabled reads this field,
   * so logMessage reassigns it before every check.
   */
  private static org.apache.log4j.Logger log4Logger;

  /**
   * Path for each thread name, filled by logPathInfo and read back by updateMDCData. Threads that
   * share a name share one entry.
   */
  private static Hashtable<String, String> ThreadHashTable = new Hashtable<String, String>();

  public static void initLogger(String configFilePath, int sec) {
    // Converts seconds to milliseconds, e.g. 10 gives a delay of 10000 ms between checks of the
    // configuration file.
    int mSec = sec * 1000;
    DOMConfigurator.configureAndWatch(configFilePath, mSec);
  }

  public static void logPathInfo(String path) {
    if (path != null) {
      MDC.put("Path", path);
      ThreadHashTable.put(Thread.currentThread().getName(), path);
    }
  }

  public static void logModuleInfo(String moduleName, String moduleFileName,
      String moduleFilePath, String moduleType, String moduleVersion) {
    // Full path of the module file

    String fileName = moduleFilePath + '/' + moduleFileName;

    /* Variables to hold the values returned by the FileInfo and SystemInfo methods */
    String fileSize, creationDate, lastAccessedDate, fullComputerName, fullOSName, systemType;

    fileSize = null;
    creationDate = null;
    lastAccessedDate = null;
    fullComputerName = null;
    fullOSName = null;
    systemType = null;

    // Every line goes to the moduleName category with an empty location, so updateMDCData leaves
    // SubPath as it was.
    Log.logMessage(IBLog.LEVEL_INFO, moduleName, "Module Name - " + moduleName,
        "", null);

    Log.logMessage(IBLog.LEVEL_INFO, moduleName, "File Name - " + moduleFileName,
        "", null);

    Log.logMessage(IBLog.LEVEL_INFO, moduleName, "File type - " + moduleType, "",
        null);

    Log.logMessage(IBLog.LEVEL_INFO, moduleName, "File Version - " + moduleVersion,
        "", null);

    // Returns an empty size when the file does not exist; in that case the creation date below is
    // logged as the text null.
    fileSize = FileInfo.getFileSize(fileName);

    Log.logMessage(IBLog.LEVEL_INFO, moduleName, "File Size - " + fileSize, "", null);

    creationDate = FileInfo.getFileCreationDate(fileName);
    Log.logMessage(IBLog.LEVEL_INFO, moduleName, "File Creation Date - "
        + creationDate, "", null);

    // the last access date is fetched but not logged
    lastAccessedDate = FileInfo.getLastFileAccessDate(fileName);

    // Reads Path from the current thread's MDC, as set by logPathInfo or by an earlier message.
    Log.logMessage(IBLog.LEVEL_INFO, moduleName,
        "Path - " + MDC.get("Path"), "", null);

    fullComputerName = SystemInfo.getComputername();
    Log.logMessage(IBLog.LEVEL_INFO, moduleName,
        "Full computer name - " + fullComputerName, "", null);

    fullOSName = SystemInfo.getOperatingSystem();
    Log.logMessage(IBLog.LEVEL_INFO, moduleName, "Full Operating System - "
        + fullOSName, "", null);

    systemType = SystemInfo.getSystemType();
    Log.logMessage(IBLog.LEVEL_INFO, moduleName, "System Type - " + systemType, "",
        null);
  }

  public static void logMessage(int logLevel, String category, String message) {
    String strLineNo = getLineNumber();

    logMessage(logLevel, category, message, strLineNo, null);
  }

  public static void logMessage(int logLevel, String category, String message,
      Throwable t) {
    String strLineNo = getLineNumber();

    logMessage(logLevel, category, message, strLineNo, t);

  }

  public static String getLineNumber() {
    StackTraceElement stack = null;
    StackTraceElement[] stackArr = Thread.currentThread().getStackTrace();
    // In the usual stack trace, index 0 is getStackTrace, 1 is this method and 2 is the logMessage
    // overload, so 3 is the code that called logMessage. The result reads like Foo.java.42, and a
    // call from anywhere else reports a different frame.
    stack = stackArr[3];

    String className = stack.getFileName();
    int lineNo = stack.getLineNumber();

    return className + "." + lineNo;
  }

  public static void logMessage(char logLevel, String category,
      String message, String strLineNo) {

    int iLevel = getLevel(logLevel);

    logMessage(iLevel, category, message, strLineNo, null);
  }

  /**
   * Synchronized because the shared log4Logger is assigned here and then used for both the level
   * check and the write; the lock stops another thread from swapping the logger in between.
   */
  public static synchronized void logMessage(int logLevel, String category, String message,
      String strLineNo, Throwable t) {

    String actCategory = category;
    log4Logger = org.apache.log4j.Logger.getLogger(actCategory);

    if (isLevelEnabled(logLevel)) {
      updateMDCData(strLineNo);

      switch (logLevel) {
        case IBLog.LEVEL_TRACE:
          log4Logger.trace(message, t);
          break;
        case IBLog.LEVEL_DEBUG:
          log4Logger.debug(message, t);
          break;
        case IBLog.LEVEL_INFO:
          log4Logger.info(message, t);
          break;
        case IBLog.LEVEL_WARN:
          log4Logger.warn(message, t);
          break;
        case IBLog.LEVEL_ERROR:
          log4Logger.error(message, t);
          break;
        case IBLog.LEVEL_FATAL:
          log4Logger.fatal(message, t);
          break;
      }
    }
  }

  public static boolean isLevelEnabled(int logLevel) {
    boolean result = false;

    // Levels outside 1 to 6 give false, so logMessage writes nothing for them.
    switch (logLevel) {
      case IBLog.LEVEL_TRACE:
        result = log4Logger.isEnabledFor(Level.TRACE);
        break;
      case IBLog.LEVEL_DEBUG:
        result = log4Logger.isEnabledFor(Level.DEBUG);
        break;
      case IBLog.LEVEL_INFO:
        result = log4Logger.isEnabledFor(Level.INFO);
        break;
      case IBLog.LEVEL_WARN:
        result = log4Logger.isEnabledFor(Level.WARN);
        break;
      case IBLog.LEVEL_ERROR:
        result = log4Logger.isEnabledFor(Level.ERROR);
        break;
      case IBLog.LEVEL_FATAL:
        result = log4Logger.isEnabledFor(Level.FATAL);
        break;
    }

    return result;
  }

  public static void updateMDCData(String strLineNo) {
    MDC.put("PID", SystemInfo.getProcessId());
    
    String threadName = Thread.currentThread().getName();
    String curPath = ThreadHashTable.get(threadName);

    // Empty or missing values leave the previous MDC entry in place rather than clearing it.
    if (curPath != null && !curPath.equalsIgnoreCase(""))
      MDC.put("Path", curPath);

    if (strLineNo != null && !strLineNo.equalsIgnoreCase(""))
      MDC.put("SubPath", strLineNo);

  }

  /**
   * Sets up logging from a fixed file with a 10 second watch interval.
   */
  public static void main(String[] args) {

    String configFilePath = "e:\\iBOLT\\3.3\\logs\\config\\log4j.xml";

    Log.initLogger(configFilePath, 10);
  }

  public static int getLevel(char logLevel) {
    // Unknown letters, including lower case, fall back to DEBUG, e.g. 'X' or 'e' gives 2.
    int iLevel = IBLog.LEVEL_DEBUG;

    switch (logLevel) {
      case 'T':
        iLevel = IBLog.LEVEL_TRACE;
        break;
      case 'D':
        iLevel = IBLog.LEVEL_DEBUG;
        break;
      case 'E':
        iLevel = IBLog.LEVEL_ERROR;
        break;
      case 'F':
        iLevel = IBLog.LEVEL_FATAL;
        break;
      case 'I':
        iLevel = IBLog.LEVEL_INFO;
        break;
      case 'W':
        iLevel = IBLog.LEVEL_WARN;
        break;
    }
    return iLevel;
  }
}
