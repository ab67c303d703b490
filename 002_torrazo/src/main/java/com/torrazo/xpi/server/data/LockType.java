package com.torrazo.xpi.server.data;

/**
 * Lock Type enum
 * 
 */
public enum LockType {
	/**
	 * The kinds of creator a Lock records in lockType.
	 */
	WORKER, TRIGGER;
}
