package com.torrazo.ibolt.commons.logging;

/**
 * A logging module that can describe itself.
 */
public interface ILogModules {
  /**
   * Returns text that describes the implementing module.
   */
  public String description();
}
