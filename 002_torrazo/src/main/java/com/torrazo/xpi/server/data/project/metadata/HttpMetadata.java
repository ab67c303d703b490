/*
 * Http trigger metadata: adds a service name, operation name, return value, validation expression
 * id and argument list to the ids and uid kept by TriggerMetadata.
 */
package com.torrazo.xpi.server.data.project.metadata;

import java.util.ArrayList;

/**
 * Http metadata class
 */
public class HttpMetadata extends TriggerMetadata {

    private String serviceName;
    private String operationName;
    private String returnValue;
    private Integer validationExpId;

    private ArrayList<ExternalTriggerArgument> httpArgument = new ArrayList<ExternalTriggerArgument>();  

    public HttpMetadata(
    		int bpId, 
    		int flowId, 
    		int triggerId, 
    		String serviceName, 
    		String operationName, 
    		String returnValue,
    		int validationExpId) {

    	// Own fields are set first and the base ids after; the order has no effect, since the base
    	// setters touch only the base fields and uid.
    	this.serviceName = serviceName;
    	this.operationName = operationName;
    	this.returnValue = returnValue;
    	// The int parameter autoboxes into the Integer field, so it is never null after
    	// construction; only setValidationExpId can store null.
    	this.validationExpId = validationExpId;    	

    	
		setBpId(bpId);
		setFlowId(flowId);
		setTriggerId(triggerId);
    	
    }

    public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}

	public String getOperationName() {
		return operationName;
	}  	 

	public void setReturnValue(String returnValue) {
		this.returnValue = returnValue;
	}

	public String getReturnValue() {
		return returnValue;
	}

	public void setValidationExpId(Integer validationExpId) {
		this.validationExpId = validationExpId;
	}

	public Integer getValidationExpId() {
		return validationExpId;
	}

	public void setHttpArgument(ArrayList<ExternalTriggerArgument> httpArgument) {
		this.httpArgument = httpArgument;
	}

	public ArrayList<ExternalTriggerArgument> getHttpArgument() {
		return httpArgument;
	}

	/**
	 * Appends to whatever list setHttpArgument last stored.
	 */
	public void addArgs(ExternalTriggerArgument arg) {
		httpArgument.add(arg);
	}
}
