/*
 * Holds a flow call's parameters as a packed byte array plus a list of variables, serializable so
 * FlowRequest can store it compressed.
 */
package com.torrazo.xpi.server.messages;

import com.gigaspaces.annotation.pojo.SpaceClass;
import com.torrazo.xpi.server.data.Variable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SpaceClass
public class Payload implements Serializable {
	private static final long serialVersionUID = 1L;
	private byte[] paramsPack;
	private List<Variable> variableList = new ArrayList<Variable>();
	public void setParamsPack(byte[] paramsPack) {
		this.paramsPack = paramsPack;
	}
	public byte[] getParamsPack() {
		return paramsPack;
	}
	public void setVariableList(List<Variable> variableList) {
		this.variableList = variableList;
	}
	public List<Variable> getVariableList() {
		return variableList;
	}
	
	/**
	 * Counts only the bytes of paramsPack, 0 when it is null; the variable list adds nothing.
	 */
	public long getSize() {
		return this.paramsPack == null ? 0: this.paramsPack.length;
	}
	
	public String toString() {
		return "paramsPack=" + (this.paramsPack == null ? "null": getSize()) + ", variabels=" + variableList;
		
	}
	
	
}
