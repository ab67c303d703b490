/*
 * Adapts a commons-logging logger to the IBLog interface and adds dispatch on the integer levels 1
 * to 6. Callers get an instance from one of the static getLog factories, which build the wrapped
 * logger through LogFactory. Every named-level method forwards straight to that wrapped logger,
 * and the integer-level methods use a switch to pick one of those named methods.
 */
package com.torrazo.ibolt.commons.logging;

import org.apache.commons.logging.LogFactory;

/**
 * An implementation of iBolt logger.
 */
public class IBLogger implements IBLog {

  /**
   * Wrapped logger, fixed at construction; every level check and every write ends up here.
   */
  private final org.apache.commons.logging.Log mLog;

  /**
   * Factory method for getting the IBLog instance
   * 
   * @param clazz
   * @return
   */
  public static IBLog getLog(Class clazz) {
    // Builds a new wrapper on each call, even when the same class is passed again.
    return new IBLogger(clazz);
  }

  /**
   * Factory method for getting the IBLog instance
   * 
   * @param str
   * @return
   */
  public static IBLog getLog(String str) {
    return new IBLogger(str);
  }

  /**
   * Private constructor to force creating IBLogger instances only via
   * "factory" method.
   * 
   * @param clazz
   */
  private IBLogger(Class clazz) {
    this.mLog = LogFactory.getLog(clazz);
  }

  /**
   * Private constructor to force creating IBLogger instances only via
   * "factory" method.
   * 
   * @param str
   */
  private IBLogger(String str) {
    this.mLog = LogFactory.getLog(str);
  }

  /**
   * Maps the integer level onto the matching is*Enabled check, e.g. 4 asks isWarnEnabled; a value
   * outside 1 to 6 matches no case and yields false.
   */
  @Override
  public boolean isLevelEnabled(int logLevel) {
    boolean result = false;

    switch (logLevel) {
      case IBLog.LEVEL_TRACE:
        result = isTraceEnabled();
        break;
      case IBLog.LEVEL_DEBUG:
        result = isDebugEnabled();
        break;
      case IBLog.LEVEL_INFO:
        result = isInfoEnabled();
        break;
      case IBLog.LEVEL_WARN:
        result = isWarnEnabled();
        break;
      case IBLog.LEVEL_ERROR:
        result = isErrorEnabled();
        break;
      case IBLog.LEVEL_FATAL:
        result = isFatalEnabled();
        break;
    }

    return result;
  }

  @Override
  public void log(int logLevel, Object message) {
    // Passes a null throwable, so log(3, msg) ends as info(msg, null) on the wrapped logger.
    log(logLevel, message, null);
  }

  @Override
  public void log(int logLevel, Object message, Throwable t) {
    // A level outside 1 to 6 falls through every case, and the message is dropped without any
    // error.
    switch (logLevel) {
      case IBLog.LEVEL_TRACE:
        trace(message, t);
        break;
      case IBLog.LEVEL_DEBUG:
        debug(message, t);
        break;
      case IBLog.LEVEL_INFO:
        info(message, t);
        break;
      case IBLog.LEVEL_WARN:
        warn(message, t);
        break;
      case IBLog.LEVEL_ERROR:
        error(message, t);
        break;
      case IBLog.LEVEL_FATAL:
        fatal(message, t);
        break;
    }
  }

  @Override
  public boolean isDebugEnabled() {
    return mLog.isDebugEnabled();
  }

  @Override
  public boolean isErrorEnabled() {
    return mLog.isErrorEnabled();
  }

  @Override
  public boolean isFatalEnabled() {
    return mLog.isFatalEnabled();
  }

  @Override
  public boolean isInfoEnabled() {
    return mLog.isInfoEnabled();
  }

  @Override
  public boolean isTraceEnabled() {
    return mLog.isTraceEnabled();
  }

  @Override
  public boolean isWarnEnabled() {
    return mLog.isWarnEnabled();
  }

  /**
   * Each named method below hands the same arguments one-to-one to the wrapped logger.
   */
  @Override
  public void trace(Object message) {
    mLog.trace(message);
  }

  @Override
  public void trace(Object message, Throwable t) {
    mLog.trace(message, t);
  }

  @Override
  public void debug(Object message) {
    mLog.debug(message);
  }

  @Override
  public void debug(Object message, Throwable t) {
    mLog.debug(message, t);
  }

  @Override
  public void info(Object message) {
    mLog.info(message);
  }

  @Override
  public void info(Object message, Throwable t) {
    mLog.info(message, t);
  }

  @Override
  public void warn(Object message) {
    mLog.warn(message);
  }

  @Override
  public void warn(Object message, Throwable t) {
    mLog.warn(message, t);
  }

  @Override
  public void error(Object message) {
    mLog.error(message);
  }

  @Override
  public void error(Object message, Throwable t) {
    mLog.error(message, t);
  }

  @Override
  public void fatal(Object message) {
    mLog.fatal(message);
  }

  @Override
  public void fatal(Object message, Throwable t) {
    mLog.fatal(message, t);
  }

}
