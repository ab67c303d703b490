/*
 * Standard JMX management interface for Dbg: a read/write Message attribute and a sayHello
 * operation.
 */
package com.torrazo.xpi.server.dbg;

public interface DbgMBean {
	void setMessage(String _message);
	String getMessage();
	void sayHello();
}
