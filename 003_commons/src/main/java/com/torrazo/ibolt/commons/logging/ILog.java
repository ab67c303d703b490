package com.torrazo.ibolt.commons.logging;

/**
 * An extension of org.apache.commons.logging.Log interface with int-based log levels
 */
public interface ILog extends org.apache.commons.logging.Log {

  // int values of the log levels
  public static final int LEVEL_TRACE = 1;
  /**
   * The numbers match IBLog's, so an int level means the same thing through either interface.
   */
  public static final int LEVEL_DEBUG = 2;
  public static final int LEVEL_INFO = 3;
  public static final int LEVEL_WARN = 4;
  public static final int LEVEL_ERROR = 5;
  public static final int LEVEL_FATAL = 6;

  boolean isLevelEnabled(int logLevel);

  @Deprecated
  void log(int logLevel, Object message);

  @Deprecated
  void log(int logLevel, Object message, Throwable t);
}
