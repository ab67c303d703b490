/*
 * Per-project counters stored as a space object keyed, indexed and routed by projectKey.
 * incrementObjectTypeId advances the flow-sequence, unique, session and served-message counters.
 * Each counter wraps to 0 once it exceeds MAX_MSG_ID and is then pre-incremented.
 * isCounterSupported lists the same four types, so callers can check a type before incrementing.
 * The two message time fields are only stored and read here.
 */
package com.torrazo.xpi.server.data;

import com.gigaspaces.annotation.pojo.SpaceClass;
import com.gigaspaces.annotation.pojo.SpaceId;
import com.gigaspaces.annotation.pojo.SpaceIndex;
import com.gigaspaces.annotation.pojo.SpaceRouting;
import com.torrazo.xpi.server.common.ApplicationException;

@SpaceClass
public class ProjectCounters {

	/**
	 * Leaves projectKey null. The other constructor sets only the key, so every counter starts at
	 * 0 and the first id it returns is 1.
	 */
	public ProjectCounters() {
	}

	public ProjectCounters(String projectKey) {
		this.projectKey = projectKey;
	}

	private String projectKey;
	private long lastUniqueCounter;
	private long lastSessionId;
	private long lastFsId;
	private long messagesServed;
	private long messagesTimeIncomeToInprogress;
	private long messagesTimeInprogressToDone;

	/**
	 * Same limit value as the message counter in CounterData.
	 */
	private static final long MAX_MSG_ID = 999999999990L;

	@SpaceId
	@SpaceIndex
	@SpaceRouting
	public String getProjectKey() {
		return projectKey;
	}

	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	public long getLastUniqueCounter() {
		return lastUniqueCounter;
	}

	public void setLastUniqueCounter(long lastUniqueCounter) {
		this.lastUniqueCounter = lastUniqueCounter;
	}

	public long getLastSessionId() {
		return lastSessionId;
	}

	public void setLastSessionId(long lastSessionId) {
		this.lastSessionId = lastSessionId;
	}

	public long getLastFsId() {
		return lastFsId;
	}

	public void setLastFsId(long lastFsId) {
		this.lastFsId = lastFsId;
	}

	/**
	 * @param messagesServed
	 *            the messagesServed to set
	 */
	public void setMessagesServed(long messagesServed) {
		this.messagesServed = messagesServed;
	}

	/**
	 * @return the messagesServed
	 */
	public long getMessagesServed() {
		return messagesServed;
	}

	/**
	 * @param messagesTimeInprogressToDone
	 *            the messagesTimeInprogressToDone to set
	 */
	public void setMessagesTimeInprogressToDone(
			long messagesTimeInprogressToDone) {
		this.messagesTimeInprogressToDone = messagesTimeInprogressToDone;
	}

	/**
	 * @return the messagesTimeInprogressToDone
	 */
	public long getMessagesTimeInprogressToDone() {
		return this.messagesTimeInprogressToDone;
	}

	/**
	 * Each case tests its own field, so the counters wrap independently: lastFsId at 999999999991
	 * resets to 0 and returns 1 while lastSessionId keeps counting. Types outside the four raise
	 * ApplicationException, and a null type makes the switch throw NullPointerException.
	 */
	public long incrementObjectTypeId(SpaceObjectType objectType)
			throws ApplicationException {
		Long newId = 0L;
		switch (objectType) {
		case FLOW_SEQUENCE:
			if (lastFsId > MAX_MSG_ID) {
				lastFsId = 0L;
			}
			newId = ++lastFsId;
			break;
		case UNIQUE_COUNTER:
			if (lastUniqueCounter > MAX_MSG_ID) {
				lastUniqueCounter = 0L;
			}
			newId = ++lastUniqueCounter;
			break;
		case SESSION:
			if (lastSessionId > MAX_MSG_ID) {
				lastSessionId = 0L;
			}
			newId = ++lastSessionId;
			break;
		case SERVED_MESSAGES:
			if (messagesServed > MAX_MSG_ID) {
				messagesServed = 0L;
			}
			newId = ++messagesServed;
			break;
		default:
			throw new ApplicationException(String.format(
					"Unknown SpaceObjectType:(%1s [ordinal:%2d])",
					objectType.toString(), objectType.ordinal()));
		}
		return newId;
	}

	/**
	 * Must list exactly the cases incrementObjectTypeId handles. If a type is added to one switch
	 * only, this returns true for a type that throws, or false for one that works. A null argument
	 * throws NullPointerException.
	 */
	public static Boolean isCounterSupported(SpaceObjectType spaceObjectType) {
		switch (spaceObjectType) {
		case FLOW_SEQUENCE:
		case UNIQUE_COUNTER:
		case SESSION:
		case SERVED_MESSAGES:
			return true;
		default:
			return false;

		}
	}

	/**
	 * @param messagesTimeIncomeToInprogress
	 *            the messagesTimeIncomeToInprogress to set
	 */
	public void setMessagesTimeIncomeToInprogress(
			long messagesTimeIncomeToInprogress) {
		this.messagesTimeIncomeToInprogress = messagesTimeIncomeToInprogress;
	}

	/**
	 * @return the messagesTimeIncomeToInprogress
	 */
	public long getMessagesTimeIncomeToInprogress() {
		return messagesTimeIncomeToInprogress;
	}
}
