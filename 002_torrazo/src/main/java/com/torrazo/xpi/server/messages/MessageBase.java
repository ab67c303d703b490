/*
 * Holds the identity and lifecycle data shared by space messages. It has a Long id that GigaSpaces
 * uses both as the entry id and as the partition routing key, an indexed project key and status,
 * and creation and last-update times. The argument constructor sets id and project and marks the
 * message READY_FOR_USE. The no-argument form keeps the id at UNINITIALIZED_MESSAGE_ID and leaves
 * the status null.
 */
package com.torrazo.xpi.server.messages;

import com.gigaspaces.annotation.pojo.SpaceId;
import com.gigaspaces.annotation.pojo.SpaceIndex;
import com.gigaspaces.annotation.pojo.SpaceRouting;
import com.torrazo.xpi.server.common.ApplicationException;
import com.torrazo.xpi.server.common.Utils;

import java.util.Calendar;
import java.util.Date;

public abstract class MessageBase {
	public static final Long UNINITIALIZED_MESSAGE_ID = -1L;
	public static final String UNINITIALIZED = "*UNINITIALIZED*";
    private Long messageId = UNINITIALIZED_MESSAGE_ID;
    private Date createdTimestamp = Calendar.getInstance().getTime();
    private String projectKey;
    private MessageStatus messageStatus;
	private Date lastUpdated = Calendar.getInstance().getTime();

	public MessageBase() {
		
	}
	
    /**
     * Both timestamps are already set by the field initialisers. createdTimestamp is read again
     * here, after them, while lastUpdated keeps the initialiser's time.
     */
    public MessageBase(Long messageId, String projectKey) throws ApplicationException {
    	setMessageId(messageId);
        this.projectKey = projectKey;
        setMessageStatus(MessageStatus.READY_FOR_USE);
        this.createdTimestamp = Calendar.getInstance().getTime();
    }

    @SpaceId @SpaceRouting
    public Long getMessageId() {
        return this.messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }
    
    @SpaceIndex
    public String getProjectKey() {
        return this.projectKey;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    /**
     * Passes false where MessageStatus.fromString passes true for the same flag. An unresolved
     * string trips the assert only when assertions are enabled with -ea; otherwise null is stored
     * as the status.
     */
    public void setMessageStatus(String messageStatus) {
    	MessageStatus status = Utils.resolveEnumFromString(MessageStatus.class, messageStatus, false);    		assert(status != null) : "Unexpected input parameter. cannot resolve enum from string:" + messageStatus;
        this.messageStatus = status;
    }
    
    public void setMessageStatus(MessageStatus messageStatus) {
        this.messageStatus = messageStatus;
    }

    @SpaceIndex
    public MessageStatus getMessageStatus() {
        return this.messageStatus;
    }

    public Date getCreatedTimestamp() {
        return createdTimestamp;
    }

    public void setCreatedTimestamp(Date createTimestamp) {
        this.createdTimestamp = createTimestamp;
    }
    
	public void setLastUpdated(Date updateTimestamp) {
		this.lastUpdated = updateTimestamp;
	}

	public Date getLastUpdated() {
		return lastUpdated;
	}

    public String toString() {
        return  "Message: " +
               "[messageId="        + getMessageId() +
               ", createTimestamp=" + getCreatedTimestamp() +
               ", projectKey="      + getProjectKey() +
               ", messageStatus="   + getMessageStatus() +
               ", updateTimestamp="   + getLastUpdated() +
               "]";
    }

	/**
	 * Clears the id and both timestamps, which field initialisers otherwise fill, so they stop
	 * constraining space template matches.
	 */
	public void initNulls() {
		this.messageId = null;
		this.createdTimestamp = null;
		this.lastUpdated = null;	
	}
}
