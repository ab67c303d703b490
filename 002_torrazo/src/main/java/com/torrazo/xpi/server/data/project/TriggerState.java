/*
 * States a trigger can be in; TriggerData starts each new object at RUNNING.
 */
package com.torrazo.xpi.server.data.project;

public enum TriggerState {
    UNDEFINED,
    REGISTERED,
    RUNNING,
    CRASHED,
    WAITING;

}
