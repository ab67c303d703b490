/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package com.gigaspaces.metadata;

/** How a property is stored (ignored by the stand-in). */
public enum StorageType {
	OBJECT, COMPRESSED
}
