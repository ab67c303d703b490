/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package com.gigaspaces.cluster.activeelection;

/** The role of a space instance. */
public enum SpaceMode {
	PRIMARY, BACKUP
}
