/*
 * Converts sync modes to and from the integer codes 0 to 3.
 */
package com.torrazo.xpi.server.messages;

public enum SyncMode {
	UNDEFINED, Async_NoWait, Sync_NoWait, Async_Wait, Sync_Wait;

	/**
	 * Any value other than 0, 1 or 2 gives Sync_Wait, and a null argument throws
	 * NullPointerException when it is unboxed.
	 */
	public static SyncMode fromInt(Integer sync) {
		if (sync.intValue() == 0)
			return SyncMode.Async_NoWait;
		else if (sync.intValue() == 1)
			return SyncMode.Sync_NoWait;
		else if (sync.intValue() == 2)
			return SyncMode.Async_Wait;
		else
			return SyncMode.Sync_Wait;
	}

	/**
	 * UNDEFINED, like Sync_Wait, returns 3.
	 */
	public static int toInt(SyncMode sync) {
		if (sync == SyncMode.Async_NoWait)
			return 0;
		else if (sync == SyncMode.Sync_NoWait)
			return 1;
		else if (sync == SyncMode.Async_Wait)
			return 2;
		else
			return 3;
	}

}
