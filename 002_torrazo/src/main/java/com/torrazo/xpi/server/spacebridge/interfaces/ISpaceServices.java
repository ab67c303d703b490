/*
 * Declares connecting, which returns an int, and disconnecting.
 */
package com.torrazo.xpi.server.spacebridge.interfaces;

public interface ISpaceServices {
	int connect();
	void disconnect();	
}
