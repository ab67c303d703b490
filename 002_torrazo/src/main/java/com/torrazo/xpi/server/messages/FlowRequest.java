/*
 * Carries one request to run a flow step through a GigaSpaces space. It holds the bpId, flowId and
 * stepId, the call's parameters in a Payload, and runtime bookkeeping such as worker, retry and
 * failure counts, trigger ids and the chain of parent flow sequences. Identity, routing, project
 * key and status come from MessageBase. The argument constructor and initMessage fill the same
 * core fields and reset the same counters, so an instance is either built ready or re-initialised
 * in place. It also holds return variables, attachments, header, response text and type, and a
 * web-service fault.
 */
package com.torrazo.xpi.server.messages;

import com.gigaspaces.annotation.pojo.FifoSupport;
import com.gigaspaces.annotation.pojo.SpaceClass;
import com.gigaspaces.annotation.pojo.SpaceIndex;
import com.gigaspaces.annotation.pojo.SpaceStorageType;
import com.gigaspaces.metadata.StorageType;
import com.torrazo.xpi.server.common.ApplicationException;
import com.torrazo.xpi.server.data.Variable;
import com.torrazo.xpi.server.data.server.FlowSequenceData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * FifoSupport.ALL asks the space to keep FIFO ordering for every operation on this class.
 */
@SpaceClass(fifoSupport=FifoSupport.ALL)
public class FlowRequest extends MessageBase {

	/**
	 * Cause stored by setFailedReason; nothing in this class assigns it, so it stays null until a
	 * caller sets it.
	 */
	public enum FailedReason {
		UNKNOWN,
		DIRSCANNER_ROLLBACK_FILE,
		HTTP_MISSING_MANDATORY_DATA,
		EXCEEDED_MAX_INSTANCE_NO_WAIT,
		ROOT_FLOW_DISSABLED,
		NUMBER_OF_RETRY_EXCEEDED,
		NO_RECOVERY_DEFINED
	}

	private Integer bpId;
    private Integer flowId;
    private Integer stepId;
	private Payload payload;
    private Integer intSyncMode;
    private Integer invokeComponentType;
    private Integer invokeTypeID;
    private Boolean isFromRecovery;
	private String executionCommands;
	private Integer workerId;
    private Long parentFsId;
    /**
     * Initialised here so the no-argument constructor also yields an empty list; initNulls sets it
     * back to null.
     */
    private ArrayList<FlowSequenceData> parentsRuntimeTree = new ArrayList<FlowSequenceData>();
    private Date rootFlowTimeoutAt;
    private Integer retryCount;
    private Integer failureCount;
    private Long triggerInstanceId;
    private Long triggerId;
    private Integer triggerTypeId;
    private Integer createdByServerId;
    private Integer createdByWorkerId;
	private String contextId;
    private ArrayList<Variable> returnVariablesList;
    private ArrayList<String> returnAttachmentsList;
	private String returnHeader;
	private String response;
	private Character responseType;
	private String webServiceFault;
	private Date messageTimeout = null;
	/**
	 * Starts at 0 rather than null, so a fresh instance carries 0 until set; initNulls clears it.
	 */
	private Long rootMessageId = 0L;
	private String prgName;
	private String cabinetFileName;
	private FailedReason failedReason;
	

	/**
	 * Leaves payload, return lists and counters null, so initMessage or the setters must fill them
	 * before methods such as addReturnVariable are used.
	 */
	public FlowRequest() {	}
	
	/**
	 * Passes messageId and projectKey to MessageBase, which marks the message READY_FOR_USE. It
	 * then builds a fresh Payload holding paramsPack and variables, zeroes workerId, retryCount,
	 * triggerId and createdByServerId, and stores fsId as the parent flow-sequence id.
	 * executionCommands must not be null, because trimming a null throws NullPointerException.
	 * failureCount, webServiceFault, triggerInstanceId and triggerTypeId stay null.
	 */
	public FlowRequest(Long messageId, String projectKey, Integer bpId, Integer flowId, Integer stepId, byte[] paramsPack, ArrayList<Variable> variables, Integer syncMode, Integer invokeComponentType, Integer invokeTypeID, Boolean isFromRecovery, String executionCommands, long fsId) throws ApplicationException {
		super(messageId, projectKey);
		payload = new Payload();
		workerId = 0;
		retryCount = 0;
		parentsRuntimeTree = new ArrayList<FlowSequenceData>();
		triggerId = 0L;
		createdByServerId = 0;

		this.bpId = bpId;
		this.flowId = flowId;
		this.stepId = stepId;
		this.parentFsId = fsId;
		// The Payload must be created above first, since getPayload only returns the field.
		this.getPayload().setParamsPack(paramsPack);
		this.getPayload().setVariableList(variables);

		this.intSyncMode = syncMode;
		this.invokeComponentType = invokeComponentType;
		this.invokeTypeID = invokeTypeID;
		this.isFromRecovery = isFromRecovery;
		this.executionCommands = executionCommands.trim();

		this.returnVariablesList = new ArrayList<Variable>();
		this.returnAttachmentsList = new ArrayList<String>();
	}

	/**
	 * Sets the same values as the argument constructor but leaves messageId, projectKey and status
	 * from MessageBase untouched, and also sets webServiceFault to an empty string. The payload,
	 * parents tree and return lists are replaced rather than cleared in place, so references held
	 * elsewhere keep the old contents. executionCommands must not be null here either.
	 */
	public void initMessage(Integer bpId, Integer flowId, Integer stepId, byte[] paramsPack, List<Variable> variables, Integer syncMode, Integer invokeComponentType, Integer invokeTypeID, Boolean isFromRecovery, String executionCommands, long fsId) throws ApplicationException  {
		this.payload = new Payload();
		workerId = 0;
		retryCount = 0;
		parentsRuntimeTree = new ArrayList<FlowSequenceData>();
		triggerId = 0L;
		createdByServerId = 0;

		this.bpId = bpId;
		this.flowId = flowId;
		this.stepId = stepId;
		this.parentFsId = fsId;
		this.getPayload().setParamsPack(paramsPack);
		this.getPayload().setVariableList(variables);

		this.intSyncMode = syncMode;
		this.invokeComponentType = invokeComponentType;
		this.invokeTypeID = invokeTypeID;
		this.isFromRecovery = isFromRecovery;
		this.executionCommands = executionCommands.trim();

		this.returnVariablesList = new ArrayList<Variable>();
		this.returnVariablesList = new ArrayList<Variable>();
		this.returnAttachmentsList = new ArrayList<String>();
		webServiceFault = new String();
	}
	
	/**
	 * Extends the base reset by clearing payload, parentsRuntimeTree and rootMessageId; the last
	 * two are filled by field initialisers even after the no-argument constructor. In GigaSpaces
	 * template matching a null property matches any value, so after this call these fields no
	 * longer narrow a match.
	 */
	@Override public void initNulls() {
		super.initNulls();
		parentsRuntimeTree = null;				
		payload = null;
		rootMessageId = null;
	}

	public Integer getBpId() {
		return bpId;
	}

	public void setBpId(Integer bpId) {
		this.bpId = bpId;
	}

	/**
	 * Indexed in the space, which speeds up matching on flowId.
	 */
	@SpaceIndex
	public Integer getFlowId() {
		return flowId;
	}

	public void setFlowId(Integer flowId) {
		this.flowId = flowId;
	}

	public void setStepId(Integer stepId) {
		this.stepId = stepId;
	}

	public Integer getStepId() {
		return stepId;
	}

	public void setIntSyncMode(Integer syncMode) {
		this.intSyncMode = syncMode;
	}
	public Integer getIntSyncMode() {
		return intSyncMode;
	}


	public void setInvokeComponentType(Integer invokeComponentType) {
		this.invokeComponentType = invokeComponentType;
	}

	public Integer getInvokeComponentType() {
		return invokeComponentType;
	}

	public void setInvokeTypeID(Integer invokeTypeID) {
		this.invokeTypeID = invokeTypeID;
	}

	public Integer getInvokeTypeID() {
		return invokeTypeID;
	}

	public void setIsFromRecovery(Boolean isFromRecovery) {
		this.isFromRecovery = isFromRecovery;
	}

	public Boolean getIsFromRecovery() {
		return isFromRecovery;
	}

	public void setExecutionCommands(String executionCommands) {
		this.executionCommands = executionCommands;
	}

	public String getExecutionCommands() {
		return executionCommands;
	}

	public void setParentFsId(Long parentFsId) {
		this.parentFsId = parentFsId;
	}

	public Long getParentFsId() {
		return parentFsId;
	}
	public void setParentsRuntimeTree(ArrayList<FlowSequenceData> parentsRuntimeTree) {
		this.parentsRuntimeTree = parentsRuntimeTree;
	}

	public ArrayList<FlowSequenceData> getParentsRuntimeTree() {
		return parentsRuntimeTree;
	}
	
	/**
	 * Prefixes MessageBase's text and leaves out payload and result fields, so its length does not
	 * grow with the payload.
	 */
	@Override
	public String toString() {
		return 	"FlowRequest: " + super.toString() +
				" [bpId=" + getBpId() + 
				", flowId="	+ getFlowId() + 
				", stepId=" + getStepId() + 
				", syncMode=" + getIntSyncMode() + 
				", invokeComponentType=" + getInvokeComponentType() + 
				", invokeTypeID=" + getInvokeTypeID() + 
				", isFromRecovery=" + getIsFromRecovery() + 
				", workerId=" + getWorkerId() + 
				", parentFsId=" + getParentFsId() + 
				", contextId=" + getContextId() + "]";
	}

	
	public Long getTriggerInstanceId() {
		return triggerInstanceId;
	}

	public void setTriggerInstanceId(Long triggerInstanceId) {
		this.triggerInstanceId = triggerInstanceId;
	}

	public Long getTriggerId() {
		return triggerId;
	}

	public void setTriggerId(Long triggerId) {
		this.triggerId = triggerId;
	}

	public Integer getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(Integer retryCount) {
		this.retryCount = retryCount;
	}

	public void setRootFlowTimeoutAt(Date rootFlowTimeoutAt) {
		this.rootFlowTimeoutAt = rootFlowTimeoutAt;
	}

	public Date getRootFlowTimeoutAt() {
		return rootFlowTimeoutAt;
	}

	public void setCreatedByServerId(Integer createdByServerId) {
		this.createdByServerId = createdByServerId;
	}

	public Integer getCreatedByServerId() {
		return createdByServerId;
	}

	public void setPayload(Payload payload) {
		this.payload = payload;
	}

	/**
	 * COMPRESSED storage keeps the payload in the space as one compressed serialized value, so its
	 * contents cannot be matched in queries.
	 */
	@SpaceStorageType(storageType=StorageType.COMPRESSED)
	public Payload getPayload(){
		return payload;
	}

	/**
	 * Returns null instead of throwing when there is no payload, as after initNulls or the
	 * no-argument constructor.
	 */
	public byte[] returnParamsPack() {
		if (payload == null)
			return null;
		return payload.getParamsPack();
	}

	/**
	 * Same null rule as returnParamsPack. The cast throws ClassCastException when the payload
	 * holds a List that is not an ArrayList, which initMessage's List parameter allows.
	 */
	public ArrayList<Variable> returnVariabels() {
		if (payload == null)
			return null;
		return (ArrayList<Variable>) payload.getVariableList();
	}

	public Integer getWorkerId() {
		return workerId;
	}

	public void setWorkerId(Integer workerId) {
		this.workerId = workerId;
	}

	public void setCreatedByWorkerId(Integer createdByWorkerId) {
		this.createdByWorkerId = createdByWorkerId;
	}

	public Integer getCreatedByWorkerId() {
		return createdByWorkerId;
	}

	public void setContextId(String contextId) {
		this.contextId = contextId;
	}

	public String getContextId() {
		return contextId;
	}

    /**
     * After the no-argument constructor the list is null and this throws NullPointerException,
     * until a constructor with arguments, initMessage or setReturnVariables supplies one.
     */
    public void addReturnVariable(Variable returnVariable)
	{

		returnVariablesList.add(returnVariable);

	}
	
	public ArrayList<Variable> getReturnVariables()
	{
		return returnVariablesList;
	}

	/**
	 * Stores the reference, so later addReturnVariable calls add to the caller's list.
	 */
	public void setReturnVariables(ArrayList<Variable> returnVariables)
	{
		returnVariablesList = returnVariables;
	}

	public void setReturnAttachmentsList(ArrayList<String> returnAttachmentsList)
	{
		this.returnAttachmentsList = returnAttachmentsList;
	}
	
	public ArrayList<String> getReturnAttachmentsList()
	{
			return returnAttachmentsList;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	public String getResponse() {
		return response;
	}

	public void setReturnHeader(String returnHeader) {
		this.returnHeader = returnHeader;
	}

	public String getReturnHeader() {
		return returnHeader;
	}

	public void setTriggerTypeId(Integer triggerTypeId) {
		this.triggerTypeId = triggerTypeId;
	}

	public Integer getTriggerTypeId() {
		return triggerTypeId;
	}

	public void setWebServiceFault(String webServiceFault) {
		this.webServiceFault = webServiceFault;
	}

	public String getWebServiceFault() {
		return webServiceFault;
	}

	public void setMessageTimeout(Date messageTimeout) {
		this.messageTimeout = messageTimeout;
	}

	public Date getMessageTimeout() {
		return messageTimeout;
	}

	public void setRootMessageId(Long rootMessageId) {
		this.rootMessageId = rootMessageId;
	}

	public Long getRootMessageId() {
		return rootMessageId;
	}

	public void setPrgName(String prgName) {
		this.prgName = prgName;
	}

	public String getPrgName() {
		return prgName;
	}

	public void setCabinetFileName(String cabinetFileName) {
		this.cabinetFileName = cabinetFileName;
	}

	public String getCabinetFileName() {
		return cabinetFileName;
	}

	public void setResponseType(Character responseType) {
		this.responseType = responseType;
	}

	public Character getResponseType() {
		return responseType;
	}

	public void setFailureCount(Integer failureCount) {
		this.failureCount = failureCount;
	}

	public Integer getFailureCount() {
		return failureCount;
	}
	/**
	 * Treats a null count as 0 before incrementing, e.g. null becomes 1 and 2 becomes 3.
	 */
	public void countFailureCount() {
		if (this.failureCount == null)
			this.failureCount = 0;
		
		this.failureCount++;
	}

	public void setFailedReason(FailedReason failedReason) {
		this.failedReason = failedReason;
	}

	public FailedReason getFailedReason() {
		return failedReason;
	}

	/**
	 * Maps the stored code through InvokeComponentType.invokeComponentTypeOf, e.g. 6 gives
	 * CallFlow, while a null or unlisted code such as 10 gives null. A null flowParams throws
	 * NullPointerException. Being static, it reads the private field directly instead of through a
	 * getter.
	 */
	public static InvokeComponentType getTypeComponentType(FlowRequest flowParams) {
		return InvokeComponentType.invokeComponentTypeOf(flowParams.invokeComponentType);
	}
}
