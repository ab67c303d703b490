/*
 * Manages publish/subscribe registrations, stored as PSSData entries in a GigaSpaces space and
 * tagged with one project key. subscribe writes an entry that ties a name to a bp/flow pair.
 * publish takes a named worker lock and reads every entry for that name. For each entry it builds
 * a FlowRequest through the message services, and it takes out entries marked one-time before
 * releasing the lock. remove, clearPSS and clearAllPSSObjects take entries out, while getPssData
 * and getProjectPssData read them. setSpace must run before any of this, because every space call
 * goes through the space field.
 */
package com.torrazo.xpi.server.spacebridge.spaceservices;

import com.gigaspaces.client.ReadModifiers;
import com.j_spaces.core.client.SQLQuery;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.common.ApplicationException;
import com.torrazo.xpi.server.common.Utils;
import com.torrazo.xpi.server.data.LockType;
import com.torrazo.xpi.server.messages.FlowRequest;
import com.torrazo.xpi.server.messages.MessageStatus;
import com.torrazo.xpi.server.messages.PSSData;
import com.torrazo.xpi.server.messages.Payload;

import java.util.Calendar;

public class PSSServices {
    /**
     * Written into each subscription and used to filter publish and remove. getProjectPssData,
     * clearPSS and clearAllPSSObjects take their own projectKey parameter, which shadows this
     * field.
     */
    private String projectKey;
	SpaceServices spaceServices;
	private static final LogModules module = LogModules.SPACESERVICES_EVENT;

	private Space space;

	/**
	 * Positional parameters 1 and 2 are bound to projectKey and pssName in publish.
	 */
	private static final String pssCriteria = "projectKey=? and pssName=?";

    public PSSServices(String projectKey, SpaceServices spaceServices) {
        this.projectKey=projectKey;
        this.spaceServices = spaceServices;
    }

    /**
     * Hands the same Space to the lock, flow and message services, so the lock, the reads and the
     * message writes in publish all act on one space.
     */
    void setSpace(Space space) {
        this.space = space;
		this.spaceServices.getLockServices().setSpace(space);
		this.spaceServices.getFlowServices().setSpace(space);
		this.spaceServices.getMessageServices().setSpace(space);

    }

    /**
     * Only getProjectPssData, clearPSS and clearAllPSSObjects check this; they return null or -1
     * when it is false.
     */
    private boolean isSpaceValid() {
        if (space == null) {
            Logger.logMessage(LogLevel.LEVEL_ERROR, module, "space object is NULL");
            return false;
        }
        return true;
    }

    /**
     * Any failure, including a null space, is logged and swallowed, so the caller gets no signal.
     */
    public void subscribe(int bpId, int flowId, boolean isOnce, String pssName) {
        try {
            Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "pss subscribe called. bp : " + bpId + ", flow : " + flowId+ ", isOnce : " + isOnce+ ", name : " + pssName);
            PSSData pss = new PSSData();
            pss.setBpId(bpId);
            pss.setFlowId(flowId);
            pss.setOneTime(isOnce);
            pss.setProjectKey(this.projectKey);
            pss.setPssName(pssName);
            pss.setCreatedTimestamp(Calendar.getInstance().getTime());

             // Space.write uses UPDATE_OR_WRITE, so an entry already present with the same id is
             // updated rather than rejected.
             space.write(pss);
        } catch (Exception e) {
            Logger.logMessage(LogLevel.LEVEL_ERROR, module, "error in pss subscribe .  error  :" + e);
        }
    }


    /**
     * params becomes the payload of every created FlowRequest. fsidCreated and workerCreated
     * identify the lock holder, and workerCreated and serverId are also stamped on each message.
     */
    public void publish(String pssName, byte[] params, long fsidCreated, int workerCreated, int serverId) {

        Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "pss publish called. bp : , name : " + pssName);
        try {
            boolean isPersistence = false;

            LockType lockType = LockType.WORKER;
            // The lock name joins the project key and the PSS name, so publishes of one name in
            // one project contend for the same lock.
            String name = "PSS_" + this.projectKey + "@!@" + pssName;
            // retry until the lock is acquired
            int lockRes = spaceServices.getLockServices().Lock(name, fsidCreated, workerCreated, lockType, isPersistence);
            // Calls Lock again with no delay or limit until it returns 0, so the thread stays here
            // for as long as the lock is held elsewhere.
            while (lockRes != 0) {
                lockRes = spaceServices.getLockServices().Lock(name, fsidCreated, workerCreated, lockType, isPersistence);
            }

            // Once the lock is held, the finally block runs unLock even if reading, invoking or
            // taking throws; the outer catch then logs the error.
            try {
			SQLQuery<PSSData> pssQuery = new SQLQuery<PSSData>(PSSData.class, pssCriteria);
			pssQuery.setParameter(1, projectKey);
			pssQuery.setParameter(2, pssName);

			// Integer.MAX_VALUE as the count returns every matching entry.
			PSSData[] pssList = space.getGigaSpace().readMultiple(pssQuery, Integer.MAX_VALUE);
            for (PSSData pssData : pssList) {
                invokeFlow(pssData, params, workerCreated, serverId);
                // A one-time entry is taken out right after its request is built, while the lock
                // is still held, so the next publish of this name no longer reaches it.
                if (pssData.getOneTime()) {
                    Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "pss data removed, oneTime reason, pssData: " + pssData);
                    space.getGigaSpace().take(pssData);
                }
            }
            } finally {
            spaceServices.getLockServices().unLock(name);
            }
        } catch (Exception e) {
            Logger.logMessage(LogLevel.LEVEL_ERROR, module, "error in pss publish .  error  :" + e);
        }
    }

    /**
     * Copies the bp and flow ids from the subscription and sets ready-for-use status, sync mode 0
     * and the given params as payload, then passes the message to writeDataMessage.
     */
    private void invokeFlow(PSSData pssData, byte[] params, int workerCreated, int serverId) {
        Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "pss publish called. bp : , pssData: " + pssData);

		FlowRequest message = null;

		int bpId = pssData.getBpId();
		int flowId = pssData.getFlowId();
		long stepId = 0;

		Integer invokeType = -54;
		Integer syncMode = 0;
		Integer invokeTypeID = 0;
		String messageStatus = MessageStatus.READY_FOR_USE.toString();
		Payload messagePayload = new Payload();
		messagePayload.setParamsPack(params);
		try {

			message = spaceServices.getMessageServices().createNewMessage(FlowRequest.class);

			message.setBpId(bpId);
			message.setFlowId(flowId);
			message.setCreatedByServerId(serverId);
			message.setCreatedByWorkerId(workerCreated);
			message.setCreatedTimestamp(Calendar.getInstance().getTime());
			message.setIntSyncMode(syncMode);
			message.setInvokeComponentType(invokeType);
			message.setInvokeTypeID(invokeTypeID);
			message.setMessageStatus(messageStatus);
			message.setPayload(messagePayload);
			message.setProjectKey(this.projectKey);

		} catch (ApplicationException e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "error in pss invokeFlow . pssData : " + pssData + ", error  :" + e);
		} catch (InstantiationException e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "error in pss invokeFlow . pssData : " + pssData + ", error  :" + e);
		} catch (IllegalAccessException e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "error in pss invokeFlow . pssData : " + pssData + ", error  :" + e);
		}
		spaceServices.getMessageServices().writeDataMessage(message);
	}

    /**
     * Takes every entry matching a template built from the arguments. In GigaSpaces template
     * matching a null field acts as a wildcard, so remove(null, null, "x") removes every
     * subscription named "x" in this project.
     */
    public void remove(Integer bpId, Integer flowId, String pssName) {
        Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "pss remove called. bp : " + bpId + ", flow: " +flowId+ ", name : " + pssName);
        try {
            PSSData pss = new PSSData();
            pss.setBpId(bpId);
            pss.setFlowId(flowId);
            pss.setProjectKey(projectKey);
            pss.setPssName(pssName);
            if (bpId == null && flowId == null) {
                pss.setUid(null);
            }

            PSSData[] removedPss = (PSSData[]) space.getGigaSpace().takeMultiple(pss);
            for (PSSData pssData : removedPss) {
            }
        } catch (Exception e) {
            Logger.logMessage(LogLevel.LEVEL_ERROR, module, "error in pss remove . bp : " + bpId + ", flow: " +flowId+ ", name : " + pssName + ", error  :" + e);
        }

    }

    /**
     * Empty criteria matches every PSSData in the space, for all projects; READ_COMMITTED reads
     * the committed state of the entries.
     */
    public PSSData[] getPssData() {
        String criteria = "";
        SQLQuery<PSSData> query = new SQLQuery<PSSData>(PSSData.class, criteria);
        PSSData[] PSSDataInSpace = space.getGigaSpace().readMultiple(query, Integer.MAX_VALUE,
                                                                     ReadModifiers.READ_COMMITTED);
        return PSSDataInSpace;
    }

    /**
     * Queries by the projectKey argument. A blank key is only logged and the query still runs.
     * Returns null when no space is set.
     */
    public PSSData[] getProjectPssData(String projectKey) {
        Logger.logMessage(LogLevel.LEVEL_DEBUG, module,
                          "getPSS with projectKey = [" + projectKey + "] started");
        if (Utils.isEmptyOrBlank(projectKey)) {
            Logger.logMessage(LogLevel.LEVEL_ERROR, module,
                              "getProjectPssData - no projectKey provided");
        }

        if (!isSpaceValid()) {
            return null;
        }
        assert projectKey != "" :
            "Unexpected projectKey. projectKey must be provided";
        String criteria = "projectKey=?";

        SQLQuery<PSSData> query = new SQLQuery<PSSData>(PSSData.class, criteria);
        query.setParameter(1, projectKey);
        PSSData[] PSSDataInSpace = space.getGigaSpace().readMultiple(query, Integer.MAX_VALUE,
                                                                     ReadModifiers.READ_COMMITTED);
        return PSSDataInSpace;
    }

    /**
     * Takes at most one entry matching the trimmed key and name, with timeout 0 so it does not
     * wait. Returns 1 whether or not an entry was found, and -1 with no space; a null key or name
     * throws at trim.
     */
    public int clearPSS(String projectKey, String name) {
        String criteria =
            "projectKey=?  AND pssName=?";
        Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "trying to clearPSS  " + name + " : " +
                          projectKey);

        if (!isSpaceValid()) {
            return -1;
        }
        SQLQuery<PSSData> query = new SQLQuery<PSSData>(PSSData.class, criteria);
        query.setParameter(1, projectKey.trim());
        query.setParameter(2, name.trim());
        PSSData pssData = space.getGigaSpace().take(query, 0);
        return 1;
    }

    /**
     * clear removes every entry with the trimmed key. A blank key logs an error but is not
     * rejected. Returns 1 after clearing and -1 when no space is set.
     */
    public int clearAllPSSObjects(String projectKey) {
        Logger.logMessage(LogLevel.LEVEL_DEBUG, module,
                          "clearAllPSSObjects with projectKey = [" + projectKey + "] started");
        if (Utils.isEmptyOrBlank(projectKey)) {
            Logger.logMessage(LogLevel.LEVEL_ERROR, module,
                              "clearAllPSSObjects - no projectKey provided");
        }

        if (!isSpaceValid()) {
            return -1;
        }
        String criteria = "projectKey=?";

        SQLQuery<PSSData> query = new SQLQuery<PSSData>(PSSData.class, criteria);
        query.setParameter(1, projectKey.trim());
        space.getGigaSpace().clear(query);
        return 1;
    }
}
