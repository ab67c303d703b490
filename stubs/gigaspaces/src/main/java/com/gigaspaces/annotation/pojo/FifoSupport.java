/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package com.gigaspaces.annotation.pojo;

/** FIFO support of an entry class (the stand-in keeps every type in insertion order). */
public enum FifoSupport {
	ALL
}
