package com.torrazo.xpi.server.messages;

import com.gigaspaces.annotation.pojo.SpaceClass;
import com.gigaspaces.annotation.pojo.SpaceId;
import com.gigaspaces.annotation.pojo.SpaceRouting;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * Represents data passed as an argument in the <xpi-user-event> trigger (IActionEvent.Argument)
 *
 * Event-region-name is not validated. For business processes to be started correctly by user events,
 * business processes must contain a Trigger of type User-Event with the same region-name.
 *
 */
@SpaceClass
public class EventData implements Serializable {

	private String projectKey;				// Required for triggering business processes that wait for the user event.

	private String eventName;				// Required for triggering business processes that wait for the user event. Required for routing the entry.
	private Integer userCode;
	private String userString;				// Global argument that may hold the global code.
	private byte[] userBlob;
	private String uid;						// Unique ID of the entry, calculated using the project key, the event name and a UUID
	/**
	 * Set when the object is built, through either constructor, unless setCreatedTimestamp
	 * replaces it.
	 */
	private Date createdTimestamp = Calendar.getInstance().getTime(); 	// Time stamp of message creation; default value, may be set to a different value.
	private Integer createdByWorkerId; 	// Runtime Server ID of space manager, identifies the creator of the message.


	public EventData() {}

	/**
	 * This constructor does not set uid; calcUid or setUid must still be called before the entry
	 * is written.
	 */
	public EventData(String projectKey, String eventName, Integer userCode, String userString, byte[] userBlob, Integer createdByWorkerId) {
		this.projectKey = projectKey;
		this.eventName = eventName;
		this.userCode = userCode;
		this.userString = userString;
		this.userBlob = userBlob;
		this.createdByWorkerId = createdByWorkerId;
	}

	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	public String getProjectKey() {
		return projectKey;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	/**
	 * Events are partitioned by event name, so all entries with the same name are routed to the
	 * same partition.
	 */
	@SpaceRouting
	public String getEventName() {
		return this.eventName;
	}

	public void setUserCode(Integer userCode) {
		this.userCode = userCode;
	}

	public Integer getUserCode() {
		return this.userCode;
	}

	public void setUserString(String userString) {
		this.userString = userString;
	}

	public String getUserString() {
		return this.userString;
	}

	public void setUserBlob(byte[] userBlob) {
		this.userBlob = userBlob;
	}

	public byte[] getUserBlob() {
		return this.userBlob;
	}

	public void setCreatedTimestamp(Date createdTimestamp) {
		this.createdTimestamp = createdTimestamp;
	}

	public Date getCreatedTimestamp() {
		return this.createdTimestamp;
	}

	public void setCreatedByWorkerId(Integer createdByWorkerId) {
		this.createdByWorkerId = createdByWorkerId;
	}

	public Integer getCreatedByWorkerId() {
		return this.createdByWorkerId;
	}


	public void setUid(String uid) {
		this.uid = uid;
	}


	/**
	 * uid is the space id and stays null until calcUid or setUid assigns it.
	 */
	@SpaceId
	public String getUid() {
		return this.uid;
	}

	/**
	 * Calculate the UID for the entry. The UID is calculated using the project key, the event name and the UUID/GUID
	 * (This method must be manually invoked before writing the entry to the space).
	 */
	public void calcUid() {
		// For example, projectKey "P1" and eventName "E" give "P1!@!E!@!" followed by a random
		// UUID. Each call produces a new id, and null fields appear as "null".
		uid = projectKey + "!@!" + eventName + "!@!" + UUID.randomUUID().toString();
	}

}
