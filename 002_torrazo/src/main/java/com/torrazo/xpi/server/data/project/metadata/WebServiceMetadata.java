/*
 * Holds a web-service trigger's operation name, its fault value and an ordered list of
 * ExternalTriggerArgument entries. The bp, flow and trigger ids are kept by the parent
 * TriggerMetadata.
 */
package com.torrazo.xpi.server.data.project.metadata;

import java.util.ArrayList;

public class WebServiceMetadata extends TriggerMetadata {
	private String operation;
	public WebServiceMetadata()
	{
		
	}
	/**
	 * Sets the three ids through the parent's setters rather than a parent constructor, then sets
	 * operation and fault directly.
	 */
	public WebServiceMetadata(int BpId, int FlowId, int TriggerId, String operation, String Fault)
	{
		super();				
		super.setBpId(BpId);
		super.setFlowId(FlowId);
		super.setTriggerId(TriggerId);
		this.operation = operation;
		this.fault = Fault;
		
	}
	/**
	 * Returns the same live list as getWebServiceArgument, so a change made through either getter
	 * reaches this object.
	 */
	public ArrayList<ExternalTriggerArgument> getWebServiceArgumentList()
	{
		return this.webServiceArgument;
	}
	/**
	 * Created with the object, so addWebServiceArgument can append at once; setWebServiceArgument
	 * replaces the whole list with the one it is given.
	 */
	private ArrayList<ExternalTriggerArgument> webServiceArgument = new ArrayList<ExternalTriggerArgument>();
	private String fault;
	public String getFault()
	{
		return this.fault;
	}
	public void setFault(String fault)
	{
		this.fault = fault; 
	}
	public  void setOperation(String operation)
	{
		this.operation = operation;
	}
	public String getOperation()
	{
		return this.operation;
	}
	
	public void setWebServiceArgument(
			ArrayList<ExternalTriggerArgument> webServiceArgument) {
		this.webServiceArgument = webServiceArgument;
	}
	public ArrayList<ExternalTriggerArgument> getWebServiceArgument() {
		return webServiceArgument;
	}
	public void addWebServiceArgument(ExternalTriggerArgument webServiceArgument) 
	{
		this.webServiceArgument.add(webServiceArgument);
	}
	
	@Override
	public String toString() {
		return "WebServiceMetadata " + getOperation() + " " + getFault();
	}

}
