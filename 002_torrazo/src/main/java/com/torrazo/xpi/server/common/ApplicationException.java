/*
 * A checked exception that adds an integer code to the usual message and cause, and passes the
 * message and cause to Exception unchanged.
 */
package com.torrazo.xpi.server.common;

/**
 * Checked application exception carrying an error code.
 */
public class ApplicationException extends Exception
{
	private Integer code;
	private static final long serialVersionUID = 1L;
	public ApplicationException()
	{

	}

	public ApplicationException(String message)
	{
		this(message, 0,null);
	}
	
	public ApplicationException(Throwable cause)
	{
		this("",0,cause);
	}
	
	public ApplicationException(String message,Throwable cause)
	{
		this(message,0,cause);
	}

	public ApplicationException(String message,Integer code,Throwable cause)
	{
		super(message,cause);
		this.code = code;
	}

	/**
	 * The no-argument constructor leaves code null, and a null code passed to the three-argument
	 * constructor does the same; both read as 0 here.
	 */
	public int getCode()
	{
		return code == null ? 0 : code;
	}
}
