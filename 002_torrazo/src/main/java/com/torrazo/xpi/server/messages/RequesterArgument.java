/*
 * Holds one typed argument value: a byte type code from RequesterArgumentType, a length, and the
 * value itself as an Object. It is built either from raw bytes, which initData sorts into text or
 * binary, or from a type, length and value that the caller supplies. The caller-supplied values
 * are stored without checking that they match each other. Every constructor except the empty one
 * marks the argument as modified.
 */
package com.torrazo.xpi.server.messages;

import com.torrazo.xpi.server.common.Utils;
import com.torrazo.xpi.server.data.Variable;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class RequesterArgument implements Serializable{

	private static final long serialVersionUID = 1L;
	private byte type;
	private int len;
	private Object data;
	private boolean isModified;
		
	public RequesterArgument() {
		
	}
	
	/**
	 * Resets len to 0 and marks the argument modified, then chooses the type from the bytes' blob
	 * data type. UNICODE bytes are decoded as UTF-16LE, ANSI bytes with the platform default
	 * charset, and any other kind keeps the array itself as BINARY.
	 */
	public void initData(byte[] byteData)
	{
		this.len = 0;
		this.isModified = true;
		
		String Ps = Utils.getBlobDataType(byteData);
    	Variable.BlobDataType blobDataTypeObj = Variable.BlobDataType.calcBlobDataType(Ps);
		switch (blobDataTypeObj) {
		case UNICODE:
			this.type = (byte) RequesterArgumentType.UNICODE.getValue();	
			try {
				this.data = new String(byteData, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				this.data="";
			}
			break;
		case ANSI:
			this.type = (byte) RequesterArgumentType.ALPHA.getValue();	
			this.data = new String(byteData);
			break;
		default:
			this.type = (byte) RequesterArgumentType.BINARY.getValue();
			this.data = byteData;
			break;					
		}
	}
	
	public RequesterArgument(byte[] byteData) {
		initData(byteData);
	}
	
	public RequesterArgument(byte type, int len, String stringData) {
		this.type = type;
		this.len = len;
		this.data = stringData;
		this.isModified = true;
		
	}

	public RequesterArgument(byte type, int len, double doubleData) {
		this.type = type;
		this.len = len;
		this.data = doubleData;
		this.isModified = true;
	}
	
	public RequesterArgument(byte type, int len, byte[] byteData) {
		this.type = type;
		this.len = len;
		this.data = byteData;
		this.isModified = true;
	}

	public RequesterArgument(byte type, int len, boolean boolData) {
		this.type = type;
		this.len = len;
		this.data = boolData;
		this.isModified = true;
	}
	
	public RequesterArgument(byte type, int len, Object data) {
		this.type = type;
		this.len = len;
		this.data = data;
		this.isModified = true;
	}
	
	public void setLen(int len) {
		this.len = len;
	}

	public int getLen() {
		return len;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public Object getData() {
		return data;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public byte getType() {
		return type;
	}

	public void setModified(boolean isModified) {
		this.isModified = isModified;
	}

	public boolean isModified() {
		return isModified;
	}
	
	@Override
	public String toString() {
		// When no data is set this returns null, not the text "null".
		return  this.data == null ? null : data.toString();
	}
}
