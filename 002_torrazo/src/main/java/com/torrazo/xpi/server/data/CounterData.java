/*
 * Hands out increasing ids for servers, workers, triggers, messages and activity messages from a
 * space object whose id and routing key default to 1. incrementObjectTypeId dispatches by
 * SpaceObjectType to the per-type counters. Each counter pre-increments its last value and returns
 * it, so from the defaults the first id of each kind is 1. Only message ids wrap back around; the
 * other counters keep counting.
 */
package com.torrazo.xpi.server.data;

import com.gigaspaces.annotation.pojo.SpaceClass;
import com.gigaspaces.annotation.pojo.SpaceId;
import com.gigaspaces.annotation.pojo.SpaceRouting;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.common.ApplicationException;

import java.io.Serializable;

@SpaceClass
public class CounterData implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id = 1;
	private int lastServerId = 0;
	private int lastWorkerId = 0;
	private int lastTriggerId = 0;
	private Long lastMessageId = 0L;
	private long lastActmessage = 0;

	private static final long maxMsgId = 999999999990L;

	public int getLastTriggerId() {
		return lastTriggerId;
	}

	public void setLastTriggerId(int lastTriggerID) {
		this.lastTriggerId = lastTriggerID;
	}

	public int getLastWorkerId() {
		return lastWorkerId;
	}

	public void setLastWorkerId(int lastWorkerID) {
		this.lastWorkerId = lastWorkerID;
	}

	public int getLastServerId() {
		return lastServerId;
	}

	public void setLastServerId(int lastServerID) {
		this.lastServerId = lastServerID;
	}

	public void setLastMessageId(Long lastMessageId) {
		this.lastMessageId = lastMessageId;
	}

	public Long getLastMessageId() {
		return lastMessageId;
	}

	@SpaceId
	@SpaceRouting
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Int ids are widened to long. The project-scoped kinds such as FLOW_SEQUENCE or SESSION, and
	 * UNDEFINED, fall into default and raise ApplicationException. A null objectType makes the
	 * switch itself throw NullPointerException.
	 */
	public long incrementObjectTypeId(SpaceObjectType objectType)
			throws ApplicationException {
		Long newId = 0L;
		switch (objectType) {
		case SERVER:
			newId = (long) getNextServerID();
			break;
		case WORKER:
			newId = (long) getNextWorkerID();
			break;
		case MESSAGE:
			newId = getNextMessageID();
			break;
		case TRIGGER:
			newId = (long) getNextTriggerID();
			break;
		case ACTIVITY_MESSAGE:
			// Activity message ids are incremented in place with no limit check, unlike message
			// ids.
			newId = ++this.lastActmessage;
			break;
		default:
			throw new ApplicationException(String.format(
					"Unknown SpaceObjectType:(%1s [ordinal:%2d])",
					objectType.toString(), objectType.ordinal()));
		}
		return newId;
	}

	public int getNextServerID() {
		return ++this.lastServerId;
	}

	public int getNextWorkerID() {
		return ++this.lastWorkerId;
	}

	public int getNextTriggerID() {
		return ++this.lastTriggerId;
	}

	public Long getNextMessageID() {
		// The check is strictly greater-than. A counter at 999999999990 still returns
		// 999999999991; the next call finds 999999999991 above the limit, logs a warning, resets
		// to 0 and returns 1.
		if (this.lastMessageId > maxMsgId) {
			Logger.logMessage(LogLevel.LEVEL_WARN,
					LogModules.SPACESERVICES_COUNTER,
					"CounterData - MsgId limit reached, setting counter to 0");
			this.lastMessageId = 0L;
		}

		return ++this.lastMessageId;
	}

	/**
	 * @param lastActmessage the lastActmessage to set
	 */
	public void setLastActmessage(long lastActmessage) {
		this.lastActmessage = lastActmessage;
	}

	/**
	 * @return the lastActmessage
	 */
	public long getLastActmessage() {
		return lastActmessage;
	}
}
