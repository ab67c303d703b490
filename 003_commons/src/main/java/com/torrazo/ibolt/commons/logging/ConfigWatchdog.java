package com.torrazo.ibolt.commons.logging;

import org.apache.log4j.LogManager;
import org.apache.log4j.helpers.FileWatchdog;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Reloads the log4j XML configuration into the global logger repository whenever the watched file
 * changes.
 */
class ConfigWatchdog extends FileWatchdog {
  /**
   * The ctor initializes the properties of the class
   * @param filename the file to watch
   */
  ConfigWatchdog(String filename) {
    super(filename);
  }

  /**
   *
   * @return true if the file is ok
   */
  boolean isFileOk() {
    // Checks only that the path exists, not that it can be read or parsed.
    return (new java.io.File(filename).exists());
  }

  /**
   * Configures the logger
   */
  public void doOnChange() {
    (new DOMConfigurator()).doConfigure(filename, LogManager.getLoggerRepository());
  }
}
