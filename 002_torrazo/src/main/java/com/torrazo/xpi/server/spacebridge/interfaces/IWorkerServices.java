/*
 * Declares how a worker reports flow start, flow completion and save points for a server, plus
 * step start and step completion.
 */
package com.torrazo.xpi.server.spacebridge.interfaces;

public interface IWorkerServices {

	long updateFlowStarted(long serverId, long flowId);
	void updateFlowCompleted(long serverId, long flowId, long oldFlowId);
	void updateSavePoint (long serverId, long flowId, long dataId, long stepId, byte[] data);
	
	void stepStarted();
	void stepCompleted();
}
