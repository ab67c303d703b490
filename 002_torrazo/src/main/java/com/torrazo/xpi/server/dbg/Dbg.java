/*
 * Holds one message string, set to "demo" on construction, and exposes it through the DbgMBean
 * management interface.
 */
package com.torrazo.xpi.server.dbg;

public class Dbg implements DbgMBean{

	private String message = "";
	
	public Dbg()
	{
		message = "demo";
	}
	
	@Override
	public void setMessage(String _message)
	{
		this.message = _message;	
	}
	
	@Override
	public String getMessage()
	{
		return this.message;
	}

	@Override
	public void sayHello()
	{
	}
}
