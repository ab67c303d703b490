/*
 * Polls the space for RecoveryData whose cleanupMessageId is 0 and whose checkDate has passed, and
 * decides whether a recovery cleanup flow can start for it. For each record, process first uses
 * allWorkersAborted to check that no worker listed as IN_PROCESS is still on the recorded message.
 * While one still is, the record gets a later checkDate and a higher retry count. Once none is,
 * process writes a FlowRequest for the recovery flow and stores that message id in
 * cleanupMessageId, or stores -1 when no flow is set. The returned record is written back, so a
 * non-zero cleanupMessageId moves it out of this query and into the one RecoveryPolicyExecutor
 * polls.
 */
package com.torrazo.xpi.server.pu.recovery;

import com.gigaspaces.client.ReadModifiers;
import com.j_spaces.core.client.SQLQuery;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.data.RecoveryData;
import com.torrazo.xpi.server.data.RecoveryInfo;
import com.torrazo.xpi.server.data.server.WorkerData;
import com.torrazo.xpi.server.messages.FlowRequest;
import com.torrazo.xpi.server.spacebridge.spaceservices.SpaceServices;

import java.util.ArrayList;

import javax.annotation.PreDestroy;

import org.openspaces.core.GigaSpace;
import org.openspaces.core.context.GigaSpaceContext;
import org.openspaces.core.space.mode.PostPrimary;
import org.openspaces.events.DynamicEventTemplate;
import org.openspaces.events.EventDriven;
import org.openspaces.events.adapter.SpaceDataEvent;
import org.openspaces.events.polling.Polling;

@EventDriven
@Polling(receiveTimeout = 1000, gigaSpace = "gigaSpace")
public class RecoveryCleanupFlowCreator {
    @GigaSpaceContext(name = "gigaSpace_AsClient")
    private GigaSpace gigaSpaceAsClient;

    /**
     * Built once and reused on every poll; its single parameter is rebound to the current time in
     * unprocessedData before each receive.
     */
    private SQLQuery<RecoveryData> query;

    /**
     * Set on shutdown; it only changes what unprocessedData logs, and the query is still returned.
     */
    private boolean disposed = false;

    private LogModules module = LogModules.SPACE_PU_RECOVERY;

    public RecoveryCleanupFlowCreator() {
        // cleanupMessageId=0 selects records not yet handled here, or whose flow creation failed,
        // and checkDate < now holds each one back until its scheduled time.
        query = new SQLQuery<RecoveryData>(RecoveryData.class, "cleanupMessageId=0 AND checkDate < ?");
        Logger.logMessage(LogLevel.LEVEL_INFO, module, "***** RecoveryCleanupFlowCreatorService ***** created, query = [" + query + "]");
    }

    @PostPrimary
    public void init() {
        Logger.logMessage(LogLevel.LEVEL_INFO, module, "***** RecoveryCleanupFlowCreatorService  ***** initialized(Primary partition)");
    }

    @PreDestroy
    public void destroy() {
        disposed = true;
        try {
            Logger.logMessage(LogLevel.LEVEL_INFO, module, "RecoveryCleanupHandler.destroy - GS closed successfully");
        } catch (Exception e) {
            Logger.logMessage(LogLevel.LEVEL_ERROR, module, "RecoveryCleanupHandler.destroy - failed to closeGS", e, 0);
        }
        Logger.logMessage(LogLevel.LEVEL_TRACE, module, getClass().getSimpleName() + ".destroy - " + Thread.currentThread().getName());
        Logger.logMessage(LogLevel.LEVEL_INFO, module, "***** RecoveryCleanupHandler ***** destroyed");
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()) + " ";
    }

    @DynamicEventTemplate
    SQLQuery<RecoveryData> unprocessedData() {
        String prefix = getClass().getSimpleName() + " unprocessedData() ";
        // Example: a record rescheduled at 10,000 ms gets checkDate 13,500 and is matched only by
        // a poll made after 13,500.
        query.setParameter(1, System.currentTimeMillis());
        if (disposed) {
            Logger.logMessage(LogLevel.LEVEL_TRACE, module, prefix + Thread.currentThread().getName());
            Logger.logMessage(LogLevel.LEVEL_TRACE, module, prefix + "already disposed");
        } else
            Logger.logMessage(LogLevel.LEVEL_TRACE, module, prefix + "invoked");
        return query;
    }

    private boolean isRecoveryFlowExist(RecoveryData data) {
        Integer flowID = data.getRecoveryFlowId();
        return flowID != null && flowID.intValue() != 0;
    }

    @SpaceDataEvent
    public RecoveryData process(RecoveryData data) {
        SpaceServices spaceServices = new SpaceServices(data.getProjectKey());

        Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "RecoveryMessageProcess. " + data);
        if (allWorkersAborted(data)) {
            if (isRecoveryFlowExist(data)) // means we have to run a new flow
            {
                // Stays 0 if creating or writing the message throws, which keeps the record in
                // this creator's query for another try.
                long cleanupMessageId = 0;
                try {
                    FlowRequest message = spaceServices.createFlowRequestMessage(
                        0,
                        data.getRecoveryBpId(),
                        data.getRecoveryFlowId(),
                        0, // channel id
                        null, // payload meta data obj.
                        null,
                        0, // flow type
                        -55, 0,
                        true, "", 0L);
                    // The id is kept only if writeDataMessage below succeeds; otherwise the catch
                    // resets it to 0.
                    cleanupMessageId = message.getMessageId();

                    message.setCreatedByServerId(-1);
                    message.setCreatedByWorkerId(-1);
                    message.setRootMessageId(0L);
                    Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "Recovery - message created " + message);
                    spaceServices.writeDataMessage(message);
                } catch (Exception e) {
                    cleanupMessageId = 0;
                    // The 3500 ms is added to the current time, so the same record is polled again
                    // about 3.5 s later.
                    data.setCheckDate(System.currentTimeMillis() + 3500);
                    Logger.logMessage(LogLevel.LEVEL_ERROR, module, "RecoveryCleanupHandler - unexpected error", e, 0);
                }
                data.setCleanupMessageId(cleanupMessageId);
                return data;
            } else // no recovery flow is defined
            {
                // -1 is non-zero, so the record leaves this query, and RecoveryPolicyExecutor
                // applies the policy without waiting for a cleanup message.
                data.setCleanupMessageId(-1L);
                return data;
            }
        } else {
            // At least one worker is still on the recorded message, so the record is pushed 3.5 s
            // ahead and its retry count grows, while cleanupMessageId stays 0.
            data.setCheckDate(System.currentTimeMillis() + 3500);
            data.setRetryCount(data.getRetryCount() + 1);
            return data;
        }
    }

    /**
     * Returns false as soon as the worker of an IN_PROCESS entry still has that entry's message as
     * its current one. Example: the entry holds message 42. A worker current id of 42 gives false,
     * while 57 or null (read as 0) marks the entry DONE. Entries whose worker is not in the space
     * are skipped and keep their status. An empty list gives true. Status changes are made on the
     * record that process returns.
     */
    private boolean allWorkersAborted(RecoveryData data) {
        SQLQuery<WorkerData> query = new SQLQuery<WorkerData>(WorkerData.class, "workerId = ?");
        ArrayList<RecoveryInfo> recoveryInfoList = data.getInfo();
        for (RecoveryInfo recoveryInfo : recoveryInfoList) {
            if (recoveryInfo.getStatus().equals("IN_PROCESS")) {
                query.setParameter(1, recoveryInfo.getWorkerId());
                // Timeout 0 makes the read return at once, with null when no worker with this id
                // is in the space.
                WorkerData worker = gigaSpaceAsClient.read(query, 0, ReadModifiers.READ_COMMITTED);
                if (worker != null) {
                    long currentMessageId = worker.getCurrentMessageId() == null ? 0 : worker.getCurrentMessageId().longValue();
                    if (currentMessageId == recoveryInfo.getMessageId().longValue()) {
                        return false;
                    } else {
                        recoveryInfo.setStatus("DONE");
                    }
                }
            }
        }
        return true;
    }
}
