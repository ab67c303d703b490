/*
 * Six log levels whose text form is the log4j level name, e.g. LEVEL_WARN prints as WARN, plus a
 * lookup from free text.
 */
package com.torrazo.ibolt.commons.logging;

public enum LogLevel {
  LEVEL_TRACE(org.apache.log4j.Level.TRACE.toString()),
  LEVEL_DEBUG(org.apache.log4j.Level.DEBUG.toString()),
  LEVEL_INFO(org.apache.log4j.Level.INFO.toString()),
  LEVEL_WARN(org.apache.log4j.Level.WARN.toString()),
  LEVEL_ERROR(org.apache.log4j.Level.ERROR.toString()),
  LEVEL_FATAL(org.apache.log4j.Level.FATAL.toString());
  
  private final String stringValue;

  public String toString() {
    return stringValue;
  }

  private LogLevel(String toString) {
    stringValue = toString;
  }
  
  public static LogLevel getLogLevel(String str)
  {
    // Only the first letter counts, in either case, so "warning" gives LEVEL_WARN; null, empty or
    // an unknown letter gives null.
    if( str!=null && !str.isEmpty() )
    switch (str.toUpperCase().charAt(0)) {
    case 'T':
      return LEVEL_TRACE;
    case 'D':
      return LEVEL_DEBUG;
    case 'E':
      return LEVEL_ERROR;
    case 'F':
      return LEVEL_FATAL;
    case 'I':
      return LEVEL_INFO;
    case 'W':
      return LEVEL_WARN;
   
    }
    return null;
    
  }
}
