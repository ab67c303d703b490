/*
 * Holds an HTTP request as a serializable space entry. It has an exchange id, a creation time, a
 * header map, three maps of named values (two of strings, one of byte arrays) and the requester's
 * timeout in seconds. The maps use OBJECT storage, and initNulls clears every field except
 * httpHeaders.
 */
package com.torrazo.xpi.server.messages;

import com.gigaspaces.annotation.pojo.SpaceClass;
import com.gigaspaces.annotation.pojo.SpaceId;
import com.gigaspaces.annotation.pojo.SpaceRouting;
import com.gigaspaces.annotation.pojo.SpaceStorageType;
import com.gigaspaces.metadata.StorageType;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

@SpaceClass
public class MgHttpRequest  implements Serializable
{
	private static final long serialVersionUID = 7736119522435375944L;
	private String exchangeId;
	private Date createdTimestamp;
	private Map<String, String> httpHeaders;
	private Map<String, String> variables;
	private Map<String, String> httpVariables;
	private Map<String, byte[]> blobVariables;
	private Integer requesterTimeoutSec;

	public void setExchangeId(String exchangeId) {
		this.exchangeId = exchangeId;
	}

	/**
	 * The exchange id is both the space id of the entry and the key that chooses its partition.
	 */
	@SpaceId @SpaceRouting
	public String getExchangeId() {
		return exchangeId;
	}

	public String toString() {
		// %1s only sets a minimum width of one, so it prints the same as %s; a null id prints as
		// null.
		return  String.format("HttpRequest: exchangeId=[%1s] ", getExchangeId());
	}

	public void setCreatedTimestamp(Date timeCreated) {
		this.createdTimestamp = timeCreated;
	}

	public Date getCreatedTimestamp() {
		return this.createdTimestamp;
	}

	public void setHttpHeaders(Map<String, String> httpHeaders) {
		this.httpHeaders = httpHeaders;
	}
	
    /**
     * OBJECT storage keeps the map in the space as the Java object itself rather than as a
     * serialized binary value.
     */
    @SpaceStorageType(storageType=StorageType.OBJECT)
	public Map<String, String> getHttpHeaders() {
		return httpHeaders;
	}

	public void setVariables(Map<String, String> variables) {
		this.variables = variables;
	}

	@SpaceStorageType(storageType=StorageType.OBJECT)
	public Map<String, String> getVariables() {
		return variables;
	}

	public void setHttpVariables(Map<String, String> httpVariables) {
		this.httpVariables = httpVariables;
	}

	@SpaceStorageType(storageType=StorageType.OBJECT)
	public Map<String, String> getHttpVariables() {
		return httpVariables;
	}

	public void setBlobVariables(Map<String, byte[]> blobVariables) {
		this.blobVariables = blobVariables;
	}

	@SpaceStorageType(storageType=StorageType.OBJECT)
	public Map<String, byte[]> getBlobVariables() {
		return blobVariables;
	}

	public void setRequesterTimeoutSec(Integer requesterTimeoutSec) {
		this.requesterTimeoutSec = requesterTimeoutSec;
	}

	public Integer getRequesterTimeoutSec() {
		return requesterTimeoutSec;
	}

	/**
	 * Null fields act as wildcards in GigaSpaces template matching, so the cleared fields no
	 * longer narrow a match.
	 */
	public void initNulls() {

		this.exchangeId = null;
		this.createdTimestamp = null;
		this.requesterTimeoutSec = null;
		this.httpVariables = null;
		this.variables = null;
		this.blobVariables = null;
	}
}
