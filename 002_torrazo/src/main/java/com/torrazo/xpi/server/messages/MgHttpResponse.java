/*
 * Holds an HTTP response with raw body bytes, status code and description, and headers. It is
 * keyed and routed by an exchange id and stamped with its creation time when the object is built.
 * Unlike MgHttpRequest it carries no SpaceClass annotation and is not Serializable.
 */
package com.torrazo.xpi.server.messages;

import com.gigaspaces.annotation.pojo.SpaceId;
import com.gigaspaces.annotation.pojo.SpaceRouting;
import com.gigaspaces.annotation.pojo.SpaceStorageType;
import com.gigaspaces.metadata.StorageType;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class MgHttpResponse
{
	private String exchangeId;
	private Date createdTimestamp = Calendar.getInstance().getTime();
	private byte[] payload;
	private Integer statusCode;
	private String statusDescription;
	private Map<String,String> httpHeaders;

    public MgHttpResponse() {
    }
	
	public void setExchangeId(String exchangeId) {
		// Trims the value, so a null id throws NullPointerException.
		this.exchangeId = exchangeId.trim();
	}

	@SpaceId @SpaceRouting
	public String getExchangeId() {
		return exchangeId;
	}
	
	public void setCreatedTimestamp(Date timeCreated) {
		this.createdTimestamp = timeCreated;
	}

	public Date getCreatedTimestamp() {
		return this.createdTimestamp;
	}

	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	public void setStatusCode(Integer statusCode) {
		this.statusCode = statusCode;
	}

	public Integer getStatusCode() {
		return statusCode;
	}

	public void setStatusDescription(String statusDescription) {
		// Trims the value, so a null description throws NullPointerException.
		this.statusDescription = statusDescription.trim();
	}

	public String getStatusDescription() {
		return statusDescription;
	}

	public void setHttpHeaders(Map<String,String> httpHeaders) {
		this.httpHeaders = httpHeaders;
	}
	
	@SpaceStorageType(storageType=StorageType.OBJECT)
	public Map<String,String> getHttpHeaders() {
		return this.httpHeaders;
	}
	
	/**
	 * Creates an insertion-ordered map on first use; a repeated key replaces the value but keeps
	 * its first position. If setHttpHeaders supplied a map, the header goes into that caller's
	 * map.
	 */
	public void addHttpHeader(String key, String value) {
		if (this.httpHeaders == null)
			this.httpHeaders = new LinkedHashMap<String, String>();
		
		this.httpHeaders.put(key, value);
	}
}
