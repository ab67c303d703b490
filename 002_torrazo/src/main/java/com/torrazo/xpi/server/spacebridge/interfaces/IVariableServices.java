/*
 * Declares setting and getting a shared value addressed by a name and a key; setting also takes a
 * type string.
 */
package com.torrazo.xpi.server.spacebridge.interfaces;

public interface IVariableServices {
	void SharedValSet(String type,String bpName,String key,Object value);
	Object SharedValGet(String bpName,String key);
}
