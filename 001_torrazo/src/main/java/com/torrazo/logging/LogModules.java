/*
 * Lists the logging modules, each carrying the dotted name that description() returns for
 * ILogModules; by name, EXTERNAL_REQUEST sits under EXTERNAL.
 */
package com.torrazo.logging;

import com.torrazo.ibolt.commons.logging.ILogModules;

public enum LogModules implements ILogModules {

    GENERAL("magicxpi.general"),
    EXTERNAL("magicxpi.external"),
    EXTERNAL_REQUEST("magicxpi.external.request");

    private final String description;

    private LogModules(String description) {
        this.description = description;
    }

    @Override
    public String description() {
        return description;
    }
}
