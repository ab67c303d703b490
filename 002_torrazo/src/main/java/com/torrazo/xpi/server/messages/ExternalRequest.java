/*
 * Space entry carrying one request to start a business process. contextId serves as both the entry
 * id and the routing key, and projectKey is indexed for queries. The other properties are plain
 * getter and setter pairs with no validation or defaults, and the type field is exposed as the
 * ExternalRequestType property.
 */
package com.torrazo.xpi.server.messages;

import com.gigaspaces.annotation.pojo.SpaceClass;
import com.gigaspaces.annotation.pojo.SpaceId;
import com.gigaspaces.annotation.pojo.SpaceIndex;
import com.gigaspaces.annotation.pojo.SpaceRouting;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

/**
 * ExternalRequest is interpreted as request to initiate a Business Process. Business Process Trigger defined with
 * ExternalRequestType equal to ExternalRequestType of ExternalRequest waiting to be activated will be initiated. For
 * this to occur ExternalRequestType must have one of the following values: WEB_SERVICE, SAPR3, HL7, TCP_LISTENER,
 * USER_REQUEST, CALL_REMOTE, COMMAND_LINE
 * 
 * 
 */
@SpaceClass
public class ExternalRequest {				
	/**
	 * Because this is the space id, two requests with the same contextId are the same entry to the
	 * space.
	 */
	private String contextId;
	private String projectKey;
	private String prgName;
	/**
	 * No default is assigned, so the timestamp stays null until setCreatedTimestamp is called.
	 */
	private Date createdTimestamp;
	private ExternalRequestType type;
	/**
	 * The setters store the given list and map references directly, so later changes made by the
	 * caller are visible through this object.
	 */
	private ArrayList<String> headers;
	private ArrayList<byte[]> attachments;
	/**
	 * LinkedHashMap keeps the arguments in insertion order, so iteration returns them in the order
	 * they were put.
	 */
	private LinkedHashMap<String, RequesterArgument> arguments;
	private String cabinetFileName;
	private Integer requestTimeoutSec;

	public void setContextId(String contextId) {
		this.contextId = contextId;

	}

	@SpaceId
	@SpaceRouting
	public String getContextId() {
		return contextId;
	}

	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;

	}

	@SpaceIndex
	public String getProjectKey() {
		return projectKey;
	}

	public void setPrgName(String prgName) {
		this.prgName = prgName;

	}

	public String getPrgName() {
		return prgName;
	}

	public void setHeaders(ArrayList<String> headers) {
		this.headers = headers;

	}

	public ArrayList<String> getHeaders() {
		return headers;
	}

	public void setAttachments(ArrayList<byte[]> attachments) {
		this.attachments = attachments;

	}

	public ArrayList<byte[]> getAttachments() {
		return attachments;
	}

	public void setExternalRequestType(ExternalRequestType externalRequestType) {
		this.type = externalRequestType;

	}

	public ExternalRequestType getExternalRequestType() {
		return type;
	}

	public void setArguments(LinkedHashMap<String, RequesterArgument> arguments) {
		this.arguments = arguments;

	}

	public LinkedHashMap<String, RequesterArgument> getArguments() {
		return arguments;
	}

	@Override
	public String toString() {
		// Only three fields appear, for example ExternalRequest:"projectKey = P,contextId =
		// C,prgName = N"; headers, attachments and arguments are left out.
		return "ExternalRequest:\"" + "projectKey = " + projectKey + ",contextId = " + contextId + ",prgName = "
				+ prgName + "\"";
	}

	public void setCabinetFileName(String cabinetFileName) {
		this.cabinetFileName = cabinetFileName;

	}

	public String getCabinetFileName() {
		return cabinetFileName;
	}

	public void setCreatedTimestamp(Date createdTimestamp) {
		this.createdTimestamp = createdTimestamp;

	}

	public Date getCreatedTimestamp() {
		return createdTimestamp;
	}

	public void setRequestTimeoutSec(Integer requestTimeoutSec) {
		this.requestTimeoutSec = requestTimeoutSec;

	}

	public Integer getRequestTimeoutSec() {
		return requestTimeoutSec;
	}

}
