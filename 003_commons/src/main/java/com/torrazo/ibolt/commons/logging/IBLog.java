package com.torrazo.ibolt.commons.logging;

/**
 * Commons logging interface extended with int-based log levels
 */
public interface IBLog extends org.apache.commons.logging.Log {

  // int values of the log levels
  public static final int LEVEL_TRACE = 1;
  /**
   * Values rise with severity from 1 (trace) to 6 (fatal); Log and IBLogger switch on these exact
   * numbers.
   */
  public static final int LEVEL_DEBUG = 2;
  public static final int LEVEL_INFO = 3;
  public static final int LEVEL_WARN = 4;
  public static final int LEVEL_ERROR = 5;
  public static final int LEVEL_FATAL = 6;

  boolean isLevelEnabled(int logLevel);

  void log(int logLevel, Object message);

  void log(int logLevel, Object message, Throwable t);

}
