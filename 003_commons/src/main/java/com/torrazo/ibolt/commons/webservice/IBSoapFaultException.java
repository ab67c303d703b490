/*
 * Runtime exception with code -10 that carries a SOAP fault and uses its fault string, or an empty
 * message for a null fault.
 */
package com.torrazo.ibolt.commons.webservice;

import com.torrazo.ibolt.commons.exception.IBRTException;

import javax.xml.soap.SOAPFault;

public class IBSoapFaultException extends IBRTException
{
	private final SOAPFault mFault;

	public IBSoapFaultException(SOAPFault fault) {
		super(-10, fault != null ? fault.getFaultString() : "");
		mFault = fault;
	}

	public SOAPFault getFault() { return mFault; }
}
