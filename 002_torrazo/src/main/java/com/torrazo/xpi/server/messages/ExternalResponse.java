package com.torrazo.xpi.server.messages;

import com.gigaspaces.annotation.pojo.SpaceClass;
import com.gigaspaces.annotation.pojo.SpaceId;
import com.gigaspaces.annotation.pojo.SpaceIndex;
import com.gigaspaces.annotation.pojo.SpaceRouting;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * ExternalResponse is interpreted as reply from Business Process that have been started by ExternalRequest. In case
 * BP was triggered with some wait for response trigger, BP must (during it's execution) put at least one ExternalResponse
 * into space.
 * 
 * 
 */
@SpaceClass
public class ExternalResponse {

	private String contextId;
	private String projectKey;
	/**
	 * Set when the object is built, unless setCreatedTimestamp replaces it.
	 */
	private Date createdTimestamp = Calendar.getInstance().getTime();
	private ExternalRequestType type;
	private ArrayList<String> headers;
	private ArrayList<byte[]> attachments;
	private ArrayList<RequesterArgument> arguments;
	private RequesterArgument response;
	private String fault; // Can be either a SOAP fault, exception or logical runtime error.

	/**
	 * This constructor leaves the headers, attachments and arguments lists null. addArgument,
	 * addAttachment and addHeader then throw NullPointerException unless the lists are set first.
	 */
	public ExternalResponse() {}

	/**
	 * Starts with empty lists so that the add methods work straight away.
	 */
	public ExternalResponse(String contextId, String projectKey) {
		this.contextId = contextId;
		this.projectKey = projectKey;
		arguments = new ArrayList<RequesterArgument>();
		headers = new ArrayList<String>();
		attachments = new ArrayList<byte[]>();
	}

	public void addArgument(byte type, int len, String stringData) {
		arguments.add(new RequesterArgument(type, len, stringData));
	}

	public void addAttachment(byte[] attachment) {
		attachments.add(attachment);
	}

	public ExternalRequestType getType() {
		return type;
	}

	/**
	 * the function set external request type
	 * 
	 * @param type
	 *            the request type to be set
	 */
	public void setType(ExternalRequestType type) {
		this.type = type;
	}

	public ArrayList<String> getHeaders() {
		return headers;
	}

	public void setHeaders(ArrayList<String> headers) {
		this.headers = headers;
	}

	public ArrayList<byte[]> getAttachments() {
		return attachments;
	}

	public void setAttachments(ArrayList<byte[]> attachments) {
		this.attachments = attachments;
	}

	public ArrayList<RequesterArgument> getArguments() {
		return arguments;
	}

	public void setArguments(ArrayList<RequesterArgument> arguments) {
		this.arguments = arguments;
	}

	public String getFault() {
		return fault;
	}

	public void setFault(String fault) {
		this.fault = fault;
	}

	public void setContextId(String contextId) {
		this.contextId = contextId;

	}

	/**
	 * Routed by contextId like ExternalRequest, so a response goes where a request with the same
	 * contextId goes.
	 */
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

	public void setResponse(RequesterArgument response) {
		this.response = response;

	}

	public RequesterArgument getResponse() {
		return response;
	}

	public void addHeader(String header) {
		headers.add(header);

	}

	public void setCreatedTimestamp(Date createdTimestamp) {
		this.createdTimestamp = createdTimestamp;

	}

	public Date getCreatedTimestamp() {
		return createdTimestamp;
	}
}
