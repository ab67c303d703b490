/*
 * Polls for RecoveryData whose cleanupMessageId is non-zero and whose checkDate has passed, and
 * applies the record's recovery policy to its root message. A positive cleanupMessageId means a
 * cleanup flow message was written first; while that message still exists, the record is
 * rescheduled 3.5 s ahead. Otherwise startFlowPolicy compares the root message's failure count
 * with the global retry limit. It marks the root FAILED when the limit is exceeded, and otherwise
 * lets proceedFlowPolicy set the status the policy calls for. The root message is changed only
 * through partial updates, and process returns null once done, so the taken record is not written
 * back.
 */
package com.torrazo.xpi.server.pu.recovery;

import com.j_spaces.core.client.SQLQuery;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.data.GlobalSettings;
import com.torrazo.xpi.server.data.RecoveryData;
import com.torrazo.xpi.server.messages.FlowRequest;
import com.torrazo.xpi.server.messages.MessageStatus;
import com.torrazo.xpi.server.messages.Payload;
import com.torrazo.xpi.server.spacebridge.spaceservices.SpaceServices;

import javax.annotation.PreDestroy;

import org.openspaces.core.space.mode.PostPrimary;
import org.openspaces.events.DynamicEventTemplate;
import org.openspaces.events.EventDriven;
import org.openspaces.events.adapter.SpaceDataEvent;
import org.openspaces.events.polling.Polling;

@EventDriven
@Polling(gigaSpace = "gigaSpace")
public class RecoveryPolicyExecutor {
    private static final LogModules module = LogModules.SPACE_PU_RECOVERY;
    private boolean disposed = false;
    private SQLQuery<RecoveryData> query;
    /**
     * Read from GlobalSettings on the first startFlowPolicy call and reused for every later
     * record, whatever its project key.
     */
    private Integer maxRetryOnFailure = null;

    public RecoveryPolicyExecutor() {
        // Complements the cleanupMessageId=0 query of RecoveryCleanupFlowCreator: both a real
        // cleanup message id and -1 (no recovery flow) match here.
        query = new SQLQuery<RecoveryData>(RecoveryData.class, "cleanupMessageId!=0 AND checkDate < ?");
        Logger.logMessage(LogLevel.LEVEL_INFO, module,"***** RecoveryPolicyHandlerService ***** created, query = " + query);
    }

    @PostPrimary
    public void init() {
        Logger.logMessage(LogLevel.LEVEL_INFO, module,"***** RecoveryPolicyHandlerService ***** initialized");
    }

    @PreDestroy
    public void destroy() {
        Logger.logMessage(LogLevel.LEVEL_INFO, module, "***** RecoveryPolicyHandlerService ***** destroyed");
        disposed = true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()) + " ";
    }

    @DynamicEventTemplate
    SQLQuery<RecoveryData> unprocessedData() {
        String prefix = getClass().getSimpleName() + " unprocessedData()";
        // Only records whose checkDate is earlier than this poll's time match.
        query.setParameter(1, System.currentTimeMillis());
        if (disposed)
            Logger.logMessage(LogLevel.LEVEL_TRACE, module, prefix + " already disposed");
        else
            Logger.logMessage(LogLevel.LEVEL_TRACE, module, prefix + " invoked");
        return query;
    }

    @SpaceDataEvent
    public RecoveryData process(RecoveryData data) {
        SpaceServices spaceServices = new SpaceServices(data.getProjectKey());
        Logger.logMessage(LogLevel.LEVEL_INFO, module, this.toString() + data);
        try {
            // A value of -1 means no cleanup flow was written, so the policy runs at once.
            if (data.getCleanupMessageId() > 0) {
                // The cleanup flow counts as still running while its message is in the space.
                // Example: checked at 20,000 ms, the record comes back with checkDate 23,500.
                if (spaceServices.isMessageExist(data.getCleanupMessageId())) {
                    data.setCheckDate(System.currentTimeMillis() + 3500);
                    data.setRetryCount(data.getRetryCount() + 1);
                    return data;
                } else
                    startFlowPolicy(data, spaceServices);
            } else
                startFlowPolicy(data, spaceServices);
        } catch (RuntimeException e) {
            // On a runtime failure, including those rethrown by proceedFlowPolicy, the record is
            // dropped if its root message is gone, and otherwise retried 3.5 s later.
            Logger.logMessage(LogLevel.LEVEL_ERROR, module, "RecoveryPolicyHandler (process)", e, 0);
            if (!spaceServices.isMessageExist(data.getRootMessageId()))
                return null;
            data.setCheckDate(System.currentTimeMillis() + 3500);
            data.setRetryCount(data.getRetryCount() + 1);
            return data;
        }
        // Null tells the container not to write the taken record back, which ends recovery for it.
        return null;
    }

    private void startFlowPolicy(RecoveryData data, SpaceServices spaceServices) {
        if (maxRetryOnFailure == null) {
            maxRetryOnFailure = getMaxRetryOnFailure(spaceServices);
        }
        int failureCount = getFailureCount(data, spaceServices);
        // Example: with a limit of 3, a failure count of 4 fails the root message, while 3 goes on
        // to the policy; a limit that isUnlimited reports as unlimited never fails here.
        if ((failureCount > maxRetryOnFailure) && GlobalSettings.isUnlimited(maxRetryOnFailure) == false) {
            // A fresh FlowRequest carrying only the root id and the fields set below is what
            // updateMessagePartial receives.
            FlowRequest originalMessage = new FlowRequest();
            originalMessage.initNulls();
            originalMessage.setMessageId(data.getRootMessageId());//The id of the original message
            Logger.logMessage(LogLevel.LEVEL_INFO, module, "proceed Failed in RecoveryPolicyHandler, message retry "
                                                           + (failureCount - 1)
                                                           + " times. maxRetryOnFailure "
                                                           + maxRetryOnFailure
                                                           + data);
            originalMessage.setMessageStatus(MessageStatus.FAILED);
            originalMessage.setFailedReason(FlowRequest.FailedReason.NUMBER_OF_RETRY_EXCEEDED);
            spaceServices.updateMessagePartial(originalMessage);
        } else {
            proceedFlowPolicy(data, spaceServices, failureCount);
        }
    }

    /**
     * Unboxes the setting, so the Integer cache in startFlowPolicy is filled from a plain int.
     */
    private int getMaxRetryOnFailure(SpaceServices spaceServices) {
        GlobalSettings globalSettings = spaceServices.getGlobalSettings();
        Integer maxRetryOnFailure = globalSettings.getMaxRetryOnFailure();
        return maxRetryOnFailure;
    }

    /**
     * Reads the committed root message, applies countFailureCount to the object that was read, and
     * returns the resulting count; nothing is written back here.
     */
    private int getFailureCount(RecoveryData data, SpaceServices spaceServices) {
        FlowRequest storedMessage = spaceServices.getMessageByIdCommited(data.getRootMessageId());
        storedMessage.countFailureCount();
        int failureCount = storedMessage.getFailureCount();
        return failureCount;
    }

    private void proceedFlowPolicy(RecoveryData data, SpaceServices spaceServices, int failureCount) {
        try {
            FlowRequest originalMessage = new FlowRequest();
            originalMessage.initNulls();
            originalMessage.setMessageId(data.getRootMessageId());//The id of the original message

            // Policy codes are compared by calling equals on the record's value, so a null policy
            // throws and is rethrown to process as a RuntimeException.
            if (data.getRecoveryPolicy().equals("S")) {
                Logger.logMessage(LogLevel.LEVEL_INFO, module, "proceed Restart in RecoveryPolicyHandler" + data);
                // S restarts the root message: it becomes ready again, carries the new failure
                // count and is flagged as coming from recovery.
                originalMessage.setMessageStatus(MessageStatus.READY_FOR_USE);
                originalMessage.setFailureCount(failureCount);
                originalMessage.setIsFromRecovery(true);
            } else if (data.getRecoveryPolicy().equals("A")) {
                Logger.logMessage(LogLevel.LEVEL_INFO, module, "proceed Abort in RecoveryPolicyHandler" + data);
                originalMessage.setMessageStatus(MessageStatus.ABORTED);
            } else if (data.getRecoveryPolicy().equals("P")) {
                Logger.logMessage(LogLevel.LEVEL_INFO, module, "proceed SavePoint in RecoveryPolicyHandler" + data);
                // P also makes the message ready with the new count. Only a non-zero save point
                // step adds that step id, the saved parameters as a new payload, and the recovery
                // flag. A null or 0 step therefore acts like a restart without the flag.
                originalMessage.setMessageStatus(MessageStatus.READY_FOR_USE);
                originalMessage.setFailureCount(failureCount);
                Integer savePointStepIdObj = data.getSavePointStepId();
                int savePointStepId = (savePointStepIdObj == null) ? 0 : savePointStepIdObj.intValue();
                if (savePointStepId != 0) {
                    Logger.logMessage(LogLevel.LEVEL_INFO, module, "!!!proceed SavePoint in RecoveryPolicyHandler" + data);
                    originalMessage.setStepId(data.getSavePointStepId());
                    Payload payload = new Payload();
                    payload.setParamsPack(data.getSavePointData());
                    originalMessage.setPayload(payload);
                    originalMessage.setIsFromRecovery(true);
                }
            } else {
                // Any other policy code marks the root message FAILED.
                originalMessage.setMessageStatus(MessageStatus.FAILED);
            }
            spaceServices.updateMessagePartial(originalMessage);
        } catch (Exception e) {
            Logger.logMessage(LogLevel.LEVEL_ERROR, module, "RecoveryPolicyHandler (run)", e, 0);
            // Wrapping brings checked exceptions into the RuntimeException handler of process,
            // which reschedules or drops the record.
            throw new RuntimeException(e);
        }
    }
}
