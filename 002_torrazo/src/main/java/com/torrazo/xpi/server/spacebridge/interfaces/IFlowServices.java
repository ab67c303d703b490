/*
 * Declares registering and unregistering a server for a flow, each reporting success as a boolean.
 */
package com.torrazo.xpi.server.spacebridge.interfaces;

public interface IFlowServices {

	boolean registerForInvokeFlow(int flowId, int serverId);

	boolean unregisterForInvokeFlow(int flowId, int serverId);

}
