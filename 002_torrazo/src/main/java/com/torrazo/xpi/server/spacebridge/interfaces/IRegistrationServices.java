/*
 * Declares registration of servers and workers, each returning an int id; unregistering a server
 * takes that id back.
 */
package com.torrazo.xpi.server.spacebridge.interfaces;

public interface IRegistrationServices {

	// XPI server
	int registerServer();

	void UnregisterServer(int serverId);

	// XPI worker
	int registerWorker();

	void UnregisterWorker();
}
