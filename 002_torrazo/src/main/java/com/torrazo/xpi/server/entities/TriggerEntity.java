package com.torrazo.xpi.server.entities;

import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.common.ApplicationException;
import com.torrazo.xpi.server.data.LockType;
import com.torrazo.xpi.server.data.Variable;
import com.torrazo.xpi.server.data.project.ProjectState;
import com.torrazo.xpi.server.data.project.TriggerData;
import com.torrazo.xpi.server.data.server.ServerData;
import com.torrazo.xpi.server.messages.ExternalResponse;
import com.torrazo.xpi.server.messages.FlowRequest;
import com.torrazo.xpi.server.messages.MessageStatus;

import java.util.ArrayList;

/**
 * Trigger entity for implementing the communication between the trigger
 * and the XpiServerSpaceAdapter.
 * This class should only handle the bussiness logic, and be not aware
 * of the space technology.
 * Name of functions, or parameter names should not relate to any space term.
 */
public class TriggerEntity extends BaseEntity {

    // ////////////////////////////////////////////////////////////////////
    // Inner Enums
    // ////////////////////////////////////////////////////////////////////
    enum CanTriggerWorkResult {
        /**
         * Can work successfully
         */
        CAN_WORK_SUCCESSFULLY(0),

        /**
         * insufficient sources
         */
        EXCEEDED_BUFFER_LIMITATION(-1),

        /**
         * Flow is disabled
         */
        FLOW_DISABLED(-2),

        /**
         * The status of project is not running
         */
        PROJECT_IS_NOT_RUNNING(-3),
        
        /**
         * Server is in holding status and must not receive any Flow requests
         */
        SERVER_IS_ON_HOLD_STATUS(-8),
        
        /**
         * Unknown exception
         */
        UNKNOWN_EXCEPTION(-10);

        /**
         * These numbers are what canTriggerWork returns to callers, so changing one changes that
         * contract.
         */
        private final int value;

        public int getValue() {
            return value;
        }
        

        CanTriggerWorkResult(int value) {
            this.value = value;
        }
    }

    // ////////////////////////////////////////////////////////////////////
    // static Constants
    // ////////////////////////////////////////////////////////////////////
    /**
     * template for create message
     */
    private static final String CREATE_MESSAGE_FORMAT = "TriggerEntity@%x - created.[projectKey:%s],[serverID:%d]";

    /**
     * template for connect message
     */
    private static final String CONNECT_MESSAGE_FORMAT = "TriggerEntity@%x - connect.%s.TriggerEntity{[projectKey:%s],[serverID:%d],[triggerID:%d]}";

    // ////////////////////////////////////////////////////////////////////
    // members
    // ////////////////////////////////////////////////////////////////////

    /**
     * store trigger instance id which use in the server side
     */
    private Long triggerInstanceId;

    /**
     * business process id
     */
    private long bpId;

    /**
     * flow id
     */
    private long flowId;

    /**
     * trigger id
     */
    private long triggerId;

    /**
     * stepName
     */
    private String stepName;

    /**
     * trigger type id
     */
    private int triggerTypeId;

    /**
     * buffer size
     */
    private int bufferSize;

    private LogModules module = LogModules.SERVER_TRIGGER;

    /**
     * true for TCP, HL7, SAPA1 and SAPR3 triggers
     */
    boolean isExternal = false;

    // ////////////////////////////////////////////////////////////////////
    // C'tor
    // ////////////////////////////////////////////////////////////////////

    /**
     * @param projectKey
     * @param serverId
     */
    public TriggerEntity(String projectKey, int serverId) {
	super(projectKey.trim(), serverId);
	// super already received the trimmed key, so this second trim only affects the log text.
	Logger.logMessage(LogLevel.LEVEL_INFO, module, String.format(CREATE_MESSAGE_FORMAT, hashCode(), this.projectKey.trim(), this.serverId));
    }

    // ////////////////////////////////////////////////////////////////////
    // Public Functions
    // ////////////////////////////////////////////////////////////////////

    /**
     * This function should be called by the trigger. the trigger should stores
     * the returned triggerInstanceID and supply it when call to write message.
     * 
     * @param triggerTypeId
     * @param bpId
     * @param flowId
     * @param triggerId
     * @param stepName
     * @param bufferSize
     * @param pollingInterval
     * @param keepaliveInterval
     * @return new trigger instance id
     * @throws ApplicationException
     */
    public int connect(int triggerTypeId, long bpId, long flowId, long triggerId, String stepName, int bufferSize, int pollingInterval,
	    int keepaliveInterval) throws ApplicationException {

	// These fields are set before registration, so if registerTrigger throws, they hold the new
	// values while triggerInstanceId keeps its old one. A null stepName throws here, before
	// anything is registered.
	setBpId(bpId);
	setFlowId(flowId);
	setTriggerId(triggerId);
	setStepName(stepName.trim());
	this.bufferSize = bufferSize;
	this.triggerTypeId = triggerTypeId;

        // Only the TCP, HL7, SAPA1 and SAPR3 type ids count as external. The flag is computed
        // before registration because registerTrigger receives it.
        isExternal = triggerTypeId == TriggerData.TRIGGER_TYPE_ID.TCP.getTriggerType()
			|| triggerTypeId == TriggerData.TRIGGER_TYPE_ID.HL7.getTriggerType()
			|| triggerTypeId == TriggerData.TRIGGER_TYPE_ID.SAPA1.getTriggerType()
			|| triggerTypeId == TriggerData.TRIGGER_TYPE_ID.SAPR3.getTriggerType();

        
        // register the trigger in the server side and get the new trigger instance id
	this.triggerInstanceId = spaceServices.registerTrigger(this.serverId, bpId, flowId, triggerId, stepName.trim(), bufferSize, pollingInterval,
		keepaliveInterval, triggerTypeId,isExternal);

	String message = String.format(CONNECT_MESSAGE_FORMAT, hashCode(), "trigger connected to space", this.projectKey, this.serverId, triggerId);

	// log (Debug) the result of trigger connect
	Logger.logMessage(LogLevel.LEVEL_DEBUG, module, message);

	// The instance id is stored as a Long but returned as an int, so an id above Integer.MAX_VALUE
	// is truncated. A null result from registerTrigger makes this unboxing throw.
	return this.triggerInstanceId.intValue();

    }

    /**
     * unregisters this trigger in the server side
     */
    public void disconnect() {
	Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "trigger disconnect. triggerInstanceId:" + this.triggerInstanceId);
	// Before connect, triggerInstanceId is still null, and that null is what gets passed.
	spaceServices.unregisterTrigger(this.triggerInstanceId);
    }

    /**
     * helper function for writing message to the server queue. called by write_message.
     * 
     * @param message
     *            - flow request to write
     * 
     * @return - 0 - successful write of message, -1 - message is null, -2 - project is not running, -3 - unexpected error
     */
    private int writeMessage(FlowRequest message) throws ApplicationException {

	// for handling errors
	if (message == null) {
	    Logger.logMessage(LogLevel.LEVEL_ERROR, module, "Failed to write the Flow Request message. Reason: message is null " + this);
	    return -1;
	}

	// Any exception maps to -3, including one thrown after writeDataMessage has already run.
	try {

	    // check if project is running
	    if (!spaceServices.getProjectState(getProjectKey()).equals(ProjectState.RUNNING.toString())) {
		return -2;
	    }

	    // write message to space. call to space space adapter service
	    spaceServices.writeDataMessage(message);

	    // update last write message time.
	    spaceServices.updateLastMessageWritted(triggerInstanceId);

	    // log (Debug) the result of writing message
	    String innerMessage = "trigger Write_FlowRequest. trigger=[" + this + "] message=[" + message + "]";
	    Logger.logMessage(LogLevel.LEVEL_DEBUG, module, innerMessage);
	    message = null;
	    return 0;

	} catch (Exception e) {
	    Logger.logMessage(LogLevel.LEVEL_ERROR, module, "An unexpected error occurred while trying to write the Flow Request message. trigger=["
		    + this + "]", e, 0);

	    return -3;

	}

    }
    
    
    @Deprecated
    public Variable buildVariable(String varName, String varType, Object data, String scope, String blobDataType) {

        // Enum.valueOf needs the exact constant name. Any other string throws
        // IllegalArgumentException, and null throws NullPointerException.
        Variable.BlobDataType blobDataTypeObj = Variable.BlobDataType.valueOf(Variable.BlobDataType.class, blobDataType);
        Variable var = spaceServices.buildVariableData(varType, varName, data, scope, blobDataTypeObj);

        return var;
    }


    /**
     * This method creates FlowRequest message and writes it.
     * 
     * @param bpId
     *            - int - business process id
     * @param flowId
     *            - int - flow id
     * @param syncMode
     *            - int - sync mode
     * @param invokeComponentType
     *            - int - invoke component type
     * @param invokeComponentTypeId
     *            - int - invoked component type id ({@link TriggerData.TRIGGER_TYPE_ID})
     * @param triggerId
     *            - long - trigger id
     * @param executionCommands
     *            - String - execution commands
     * @param variableList
     *            - {@link ArrayList} of {@link Variable}, of input parameters.
     * @param paramsPack
     *            - byte[] containing the input parameters.
     * @return long - messageId, or 0 if the message was not written
     * @throws ApplicationException
     */
    public long writeMessage(int bpId, int flowId, int syncMode, int invokeComponentType, int invokeComponentTypeId, long triggerId,
	    String executionCommands, ArrayList<Variable> variableList, byte[] paramsPack) throws InstantiationException, IllegalAccessException,
	    ApplicationException {

	// log (Debug) the message type
	Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "writing Flow Request message. message-type 2. trigger " + this);

	// triming all string values
	executionCommands = executionCommands.trim();

	// Trigger-created messages always start with fsId 0, stepId 0 and isFromRecovery false.
	long fsId = 0;
	Boolean isFromRecovery = false;
	Integer stepId = 0;
	FlowRequest msg = null;

	// create and initialize flow request message

	// TODO: if this function is implemented in space side, then save us call
	// to space
	msg = spaceServices.createNewMessage(FlowRequest.class);

	msg.initMessage(bpId, flowId, stepId, paramsPack, variableList, syncMode, invokeComponentType, invokeComponentTypeId, isFromRecovery,
		executionCommands, fsId);
	// The type id comes from connect, not from invokeComponentTypeId. The trigger id comes from
	// the parameter, not the field.
	msg.setTriggerTypeId(triggerTypeId);
	msg.setTriggerId(triggerId);

	msg.setTriggerInstanceId(triggerInstanceId);
	msg.setCreatedByServerId(serverId);

	// TODO: refactor this line to bind with the specific project type
	// (business process)
	if (this.triggerTypeId == 103) {
	    msg.setMessageStatus(MessageStatus.NEW);
	}

	// ifs_ctx_ or ifs__ctx (for revers rout that have ctx in the name)
	if (syncMode == 1
		|| syncMode == 3) {
	    msg.setContextId("ifs_ctx_" + msg.getMessageId().toString());
	}
	// send message
	int res = writeMessage(msg);

	long resultToIfs = 0;
	// Every non-zero code from writeMessage collapses to 0, so a caller cannot tell a null
	// message, a stopped project or an error apart.
	if (res == 0) {
	    resultToIfs = msg.getMessageId();
	} else {
	    resultToIfs = 0;
	}

	paramsPack = null;
	return resultToIfs;
    }

    public ExternalResponse getResponseMessage(String contextId, int timeout) {
	// The context id is trimmed before lookup, and a null one throws.
	return spaceServices.getResponseMessage(contextId.trim(), timeout);
    }

    /**
     * update the last check can work time of this trigger
     */
   public void updateLastIsAlive() {
	spaceServices.updateLastCheckCanWork(this.triggerInstanceId);
    }

    /**
     * checking if can write message to server queue.
     * 
     * @param bpId
     *            - long - business process id
     * @param flowId
     *            - long - flow id
     * @param triggerStepId
     *            - long - trigger step id
     * @return int
     *         <ul>
     *         <li>0 - no error</li>
     *         <li>-1 - exceeded buffer limitation</li>
     *         <li>-2 - flow is disabled</li>
     *         <li>-3 - project is not running</li>
     *         <li>-8 - server is on hold</li>
     *         <li>-10 - unknown exception</li>
     *         </ul>
     */
    public int canTriggerWork(long bpId, long flowId, long triggerStepId) {

        // log (Trace) the call to can trigger work
        Logger.logMessage(LogLevel.LEVEL_TRACE, module, String.format("trigger canTriggerWork. [bp:%d,f:%d,s:%d] trigger %s", bpId, flowId,
		triggerStepId, this));

	// update last check can work request
        updateLastIsAlive();

	CanTriggerWorkResult result = CanTriggerWorkResult.CAN_WORK_SUCCESSFULLY;
	try {
	    // The checks run in this order and the first failure wins. For example, with a full buffer
	    // and a stopped project the result is -1, not -3.
	    if (!canWorkBufferLimitation(bpId, flowId, triggerStepId)) {
		result = CanTriggerWorkResult.EXCEEDED_BUFFER_LIMITATION;
	    } else if (!canWorkEnable(bpId, flowId)) {
		result = CanTriggerWorkResult.FLOW_DISABLED;
	    } else if (!canWorkProjectRunning()) {
		result = CanTriggerWorkResult.PROJECT_IS_NOT_RUNNING;
	    } else if(!canWorkOnHold()) {
		result = CanTriggerWorkResult.SERVER_IS_ON_HOLD_STATUS; 
	    }
	} catch (Exception e) {
	    Logger.logMessage(LogLevel.LEVEL_ERROR, module, "trigger checking can_trigger_work. Unknown exception occurred. trigger " + this, e, 0);
	    result = CanTriggerWorkResult.UNKNOWN_EXCEPTION;
	}

	// log (Debug) the result of can trigger work
	Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "trigger checking can_trigger_work. result(" + result + ") trigger " + this);

	return result.getValue();
    }

    
    /**
     * @return true if the server is not on hold
     */
    private boolean canWorkOnHold() {
	boolean ret = false;
        ServerData server = spaceServices.getServerCommited(this.serverId);
        
        // A null hold flag counts as not on hold. A null server throws, and canTriggerWork reports
        // that as -10.
        if(server.getOnHold() == null || !server.getOnHold()) {
            ret = true;
        }
        return ret;
    }

    /**
     * @param bpId
     * @param flowId
     * @param triggerStepId
     * @return if is enough place in buffer limitation gateway
     */
    private boolean canWorkBufferLimitation(long bpId, long flowId, long triggerStepId) {

	// A buffer size of zero or less means no limit, and usage is not queried at all.
	if (this.bufferSize <= 0) {
	    return true;
	}

	// buffer limitation as amount of messages written by those trigger to
	// process manager
	int bufferUsage = spaceServices.getBufferUsage(bpId, flowId, triggerStepId);
	// Usage equal to the size already blocks. With a size of 10, a usage of 10 returns false.
	if (bufferUsage >= this.bufferSize)
	    return false;

	return true;
    }

    
    /**
     * @param bpId
     * @param flowId
     * @return if this flow is on enabled
     */
    private boolean canWorkEnable(long bpId, long flowId) {
	return spaceServices.isFlowEnable(bpId, flowId);
    }

    /**
     * @return if project is running
     * @throws ApplicationException
     */
    private boolean canWorkProjectRunning() throws ApplicationException {
	boolean isProjectRunning = false;
	// The state string is compared with RUNNING's name, and a null state throws.
	isProjectRunning = spaceServices.getProjectState(getProjectKey()).equals(ProjectState.RUNNING.toString());
	return isProjectRunning;
    }

    
    /**
     * scheduler - delete scheduler table
     */
    public void deleteSchedulerTable()
    {
	spaceServices.deleteSchedulerTable(this.serverId);
    }
    
    /**
     * scheduler - add scheduler to scheduler table. this scheduler would wake up in the given time
     * to start new eflow message.
     * @param isn
     * @param type
     * @param execDataTime
     * @param bpId
     * @param flowId
     * @param schedulerId
     * @param stepId
     * @param versionKey
     * @param execDateTimeOrg
     * @param schedulerName
     */
    public void InsertScheduler(int isn, int type, String execDataTime,long bpId, long flowId, long schedulerId, long stepId, String versionKey, String execDateTimeOrg, String schedulerName )
    { 
	spaceServices.InsertScheduler(this.serverId, isn,  type,  execDataTime, bpId,  flowId, schedulerId,  stepId,  versionKey,  execDateTimeOrg,  schedulerName );
    }
    
    
    /**
     * lock the given name for this trigger
     * 
     * @param name
     *            - lock name
     * @param fsidCreated
     *            - fsid passed to the lock
     * @return lock result code, 0 on success
     */    
    public int Lock(String name, long fsidCreated) {

	name = name.trim();
	Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "trigger lock. name=(" + name + ") trigger " + this);
	// 4 is returned if the lock call throws. That includes calling before connect, when the null
	// instance id fails to unbox.
	int ret = 4;
	try {
	    ret = spaceServices.Lock(name, fsidCreated, this.triggerInstanceId.intValue(), LockType.TRIGGER, true);
	} catch (Exception e) {
	    Logger.logMessage(LogLevel.LEVEL_WARN, module, "trigger failed to lock, name=" + name + " trigger " + this, e, 0);
	}

	// A non-zero result is logged again after the exception log, so a thrown call produces two
	// warnings.
	if (ret != 0) {
	    Logger.logMessage(LogLevel.LEVEL_WARN, module, "trigger failed to lock, name=" + name + " trigger " + this);
	}

	return ret;
    }

    /**
     * unlock the given name
     * 
     * @param name
     *            - lock name unlocked
     * @return unlock result code
     */
    public int unLock(String name) {
       
	name = name.trim();
	Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "trigger unlock, name=" + name + ") trigger " + this);
	// Only the name is passed, not this trigger's instance id.
	return spaceServices.unLock(name);

    }

    public int setMessageStatus(long messageId, int newMessageStatus) {

	try {

	    Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "trigger set_message_status. mId=" + messageId + ", newStatus: " + newMessageStatus
		    + ", trigger " + this);

	    FlowRequest msg = new FlowRequest();
	    msg.initNulls();
	    msg.setMessageId(messageId);

	    MessageStatus status = null;
	    // Only status codes 2 and 6 are mapped. Any other code returns 2 without updating
	    // anything.
	    if (newMessageStatus == 2) {
		status = MessageStatus.READY_FOR_USE;
	    }
	    if (newMessageStatus == 6) {
		status = MessageStatus.FAILED;
		// Code 6 also records the rollback failure reason, which is carried by the partial update
		// below.
		msg.setFailedReason(FlowRequest.FailedReason.DIRSCANNER_ROLLBACK_FILE);
	    }

	    if (status == null) {
		return 2;
	    }

	    // The message is built locally and carries only what was set above. The status update runs
	    // before the partial update.
	    spaceServices.updateMessageStatus(msg, status.toString(), 0);
	    spaceServices.updateMessagePartial(msg);

	} catch (Exception e) {
	    Logger.logMessage(LogLevel.LEVEL_ERROR, module, "trigger set_message_status - unknown error occurred. mId=" + messageId + ", newStatus: "
		    + newMessageStatus + ", trigger " + this, e, 0);
	}

	// Exceptions are logged and swallowed, so 0 does not prove that either update succeeded.
	return 0;

    }

    /**
     * 
     * @param stepName
     */
    public void setStepName(String stepName) {
        this.stepName = stepName;
    }

    /**
     * 
     * @return stepName
     */
    public String getStepName() {
        return stepName;
    }

    /**
     * 
     * @param bpId
     */
    public void setBpId(long bpId) {
        this.bpId = bpId;
    }

    /**
     * 
     * @return bpId
     */
    public long getBpId() {
        return bpId;
    }

    /**
     * 
     * @param flowId
     */
    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    /**
     * 
     * @return flowId
     */
    public long getFlowId() {
        return flowId;
    }

    /**
     * 
     * @param triggerId
     */
    public void setTriggerId(long triggerId) {
        this.triggerId = triggerId;
    }

    /**
     * 
     * @return triggerId
     */
    public long getTriggerId() {
        return triggerId;
    }

    @Override
    public String toString() {
        return "project=" + getProjectKey() + ", bpId=" + bpId + ", flowId=" + flowId + ", triggerId=" + triggerId + ", triggerInstanceId="
        + triggerInstanceId  + ", triggerTypeId=" + triggerTypeId;
    }

}
