/*
 * Space entry that maps one HTTP service operation of a project to the bp, flow and trigger it
 * names, with a return value, a validation expression id and an argument list. The space id is an
 * endpoint string built from project, service and operation.
 */
package com.torrazo.xpi.server.data.project;

import com.gigaspaces.annotation.pojo.SpaceClass;
import com.gigaspaces.annotation.pojo.SpaceId;
import com.torrazo.xpi.server.data.project.metadata.ExternalTriggerArgument;
import com.torrazo.xpi.server.data.project.metadata.HttpMetadata;

import java.util.ArrayList;

@SpaceClass
public class HttpData extends BaseData {

	private String serviceName;
	private String operationName;
	private String uniqueEndpoint;
	private String returnValue;
	private Integer validationExpId;
	private ArrayList<ExternalTriggerArgument> httpArgument = new ArrayList<ExternalTriggerArgument>();
	private Integer bpId;
	private Integer FlowId;
	private Integer TriggerId;

	public HttpData() {
	}

	/**
	 * Service name, operation name, return value and project key are all trimmed, so none may be
	 * null. BaseData keeps the untrimmed key, while the endpoint uses the trimmed one.
	 */
	public HttpData(HttpMetadata httpMetadata, String projectKey) {
		super(projectKey);
		this.serviceName = httpMetadata.getServiceName().trim();
		this.operationName = httpMetadata.getOperationName().trim();
		// Example: key " P1", service "orders " and operation "get" give "P1@orders#get".
		this.uniqueEndpoint = projectKey.trim() + "@" + serviceName + "#" + operationName;
		this.returnValue = httpMetadata.getReturnValue().trim();
		this.validationExpId = httpMetadata.getValidationExpId();
		this.httpArgument = httpMetadata.getHttpArgument();
		this.setBpId(httpMetadata.getBpId());
		this.setFlowId(httpMetadata.getFlowId());
		this.setTriggerId(httpMetadata.getTriggerId());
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

	/**
	 * Setting the endpoint directly does not keep it in step with the service and operation names.
	 */
	public void setUniqueEndpoint(String uniqueEndpoint) {
		this.uniqueEndpoint = uniqueEndpoint;
	}

	@SpaceId
	public String getUniqueEndpoint() {
		return uniqueEndpoint;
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

	public void setBpId(Integer bpId) {
		this.bpId = bpId;
	}

	public Integer getBpId() {
		return bpId;
	}

	public void setFlowId(Integer flowId) {
		FlowId = flowId;
	}

	public Integer getFlowId() {
		return FlowId;
	}

	public void setTriggerId(Integer triggerId) {
		TriggerId = triggerId;
	}

	public Integer getTriggerId() {
		return TriggerId;
	}

	/**
	 * Clears the argument list, then lets BaseData clear the timestamp; the names, endpoint and
	 * ids keep their values.
	 */
	@Override
	public void initNulls() {
		httpArgument = null;
		super.initNulls();
	}

}
