/*
 * Builds FlowRequest and other message objects, writes them to the space, and lets workers claim
 * waiting requests. New messages get an id from the counters service, the project key and status
 * READY_FOR_USE. readDataMessage finds such a message for the project, marks it CHECKING with the
 * worker id and returns it. Other methods look messages up by id or root id and count them by
 * status. The space comes from setSpace, and spaceServices from the constructor supplies ids.
 */
package com.torrazo.xpi.server.spacebridge.spaceservices;

import com.gigaspaces.client.CountModifiers;
import com.gigaspaces.client.ReadModifiers;
import com.gigaspaces.client.WriteModifiers;
import com.j_spaces.core.client.SQLQuery;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.common.ApplicationException;
import com.torrazo.xpi.server.data.SpaceObjectType;
import com.torrazo.xpi.server.data.Variable;
import com.torrazo.xpi.server.messages.ExternalResponse;
import com.torrazo.xpi.server.messages.FlowRequest;
import com.torrazo.xpi.server.messages.MessageBase;
import com.torrazo.xpi.server.messages.MessageStatus;
import com.torrazo.xpi.server.messages.MgHttpResponse;
import com.torrazo.xpi.server.messages.Payload;

import java.util.ArrayList;
import java.util.Calendar;

import org.springframework.dao.DataAccessException;
import org.springframework.transaction.annotation.Transactional;

final class MessageServices {

	/**
	 * Source of new message ids through its counters service; the no-arg constructor leaves it
	 * null, so creating a message without an id needs the two-argument constructor.
	 */
	SpaceServices		spaceServices;
	private String		projectKey;
	/**
	 * Set through setSpace; no method here checks it, so it must be injected before any read or
	 * write.
	 */
	private Space		space;
	
	void setSpace(Space space)
	{
		this.space = space;
	}

	MessageServices() {

		this("", null);
	}

	MessageServices(String projectKey, SpaceServices spaceServices) {
		setProjectKey(projectKey);
		this.spaceServices = spaceServices;
	}

	void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	String getProjectKey() {
		return projectKey;
	}

	<T extends MessageBase> T createNewMessage(Class<T> messageClassType, Long messageId)
		throws ApplicationException, InstantiationException, IllegalAccessException 
	{
		// newInstance needs an accessible no-arg constructor on the class. The READY_FOR_USE
		// status and the project key are what readDataMessage matches once the message is written.
		T messageNewInstance = (T) messageClassType.newInstance();
		messageNewInstance.setMessageId(messageId);
		messageNewInstance.setProjectKey(getProjectKey());
		messageNewInstance.setMessageStatus(MessageStatus.READY_FOR_USE);

		return messageNewInstance;
	}
	
	<T extends MessageBase> T createNewMessage(Class<T> messageClassType)
		throws ApplicationException, InstantiationException, IllegalAccessException 
	{

		//We need messageClassType in order to know what class to create

		Long messageId = spaceServices.getCountersServices().getNextId(SpaceObjectType.MESSAGE);
		// Draws the next MESSAGE id before building, so each call uses up one id.
		T messageNewInstance = createNewMessage(messageClassType, messageId);

		return messageNewInstance;
	}

	<T extends MessageBase> T createNewMessagePU(Class<T> messageClassType)
			throws ApplicationException, InstantiationException, IllegalAccessException 
		{

			//We need messageClassType in order to know what class to create

			Long messageId = spaceServices.getCountersServices().getNextId_(SpaceObjectType.MESSAGE);
			// Same as createNewMessage(Class) except the id comes from getNextId_.
			T messageNewInstance = createNewMessage(messageClassType, messageId);

			return messageNewInstance;
		}
	
	//enable to change the messageStatus to checking and entering the workedId
	private static final String readDataMessageCriteria = "projectKey=? AND messageStatus='"+MessageStatus.READY_FOR_USE.toString()+"'";
	/**
	 * Claims one READY_FOR_USE message of this project for workerId. Up to three reads are tried,
	 * each empty one followed by a sleep, so SLEEP_MILISEC of 100 means at most 300 ms of waiting
	 * before null is returned. An interrupt is logged and the loop goes on. The exclusive read
	 * lock keeps other workers reading the same way from claiming that entry.
	 */
	@Transactional
	FlowRequest readDataMessage(int workerId, long SLEEP_MILISEC)
	{
		assert getProjectKey() != "" : "Unexpected projectKey. projectKey must be provided";
		SQLQuery<FlowRequest> query = new SQLQuery(FlowRequest.class, readDataMessageCriteria);
		query.setParameter(1, projectKey);
	
		FlowRequest message = null;
		final int MAX_RETRY_READ_MSG = 3;
		int retryCounter = 0;
		
		//we allow a few retries so in case we do have a race with another available worker
		//we will try again getting the message
		while(message == null && retryCounter++<MAX_RETRY_READ_MSG)
		{
			message = (FlowRequest) space.getGigaSpace().read(query, 0, ReadModifiers.EXCLUSIVE_READ_LOCK);
			
			if(message == null)
			{
				try {
					Thread.sleep(SLEEP_MILISEC);
				} 
				catch (InterruptedException e) {
					Logger.logMessage(LogLevel.LEVEL_ERROR, MODULE, "getTRriggerData(Thread.sleep) failed", e, 0);
				}
			}
		}
	
		if(message!= null)
		{
			// A new FlowRequest with nulled fields and only the id, status CHECKING and workerId
			// set is written as a partial update, so its other fields in the space stay as they
			// are. The returned copy gets the same status and worker, so the caller sees the
			// claimed state.
			FlowRequest updatedMessage = new FlowRequest();
			updatedMessage.initNulls();
			updatedMessage.setMessageId(message.getMessageId()); 
			
			String statusString = MessageStatus.CHECKING.toString();
			updateMessageStatus(updatedMessage, statusString, workerId);
			updateMessageStatus(message, statusString, workerId);
			
			updateMessagePartial(updatedMessage);
			
			return message;
		}
		else
			return null;
	}

	
	
	void updateMessagePartial(FlowRequest message) {

		// The timestamp is set on the passed object, so the caller's instance changes too;
		// PARTIAL_UPDATE writes only its non-null fields over the stored entry.
		message.setLastUpdated(Calendar.getInstance().getTime());
		space.getGigaSpace().write(message, 0, 0, WriteModifiers.PARTIAL_UPDATE);
	}	
	
	void updateMessageStatus(FlowRequest message, String status, int workerId) {

		message.setMessageStatus(status);
		message.setWorkerId( workerId );
	}

	void writeDataMessage(FlowRequest message) throws IllegalArgumentException {
		// Rejects a message whose id or project key still holds the uninitialized marker, before
		// anything reaches the space.
		if (message.getMessageId() == MessageBase.UNINITIALIZED_MESSAGE_ID) {
			throw new IllegalArgumentException("The message cannot be written. messageId was not set to a valid id");
		}

		if (message.getProjectKey() == "*UNINITIALIZED*") {
			throw new IllegalArgumentException("The message cannot be written. projectKey was not set to a valid project");
		}

		space.write(message);
	}

	void writeResponseMessage(ExternalResponse message) throws IllegalArgumentException {
		space.write(message);
	}

	void writeResponseMessage(MgHttpResponse message) throws IllegalArgumentException {
		space.write(message);
	}

	FlowRequest getMessageById(Long msgId) throws DataAccessException 
	{
		FlowRequest message = null;
		try {
			// Looks the entry up by id; a DataAccessException is logged and rethrown unchanged.
			message = (FlowRequest) space.getGigaSpace().readById(FlowRequest.class, msgId);
			return message;
		} catch (DataAccessException e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, MODULE, "getMessageById msgId=" + msgId, e, 0);
			throw e;
		}
	}

	FlowRequest getMessageByIdCommited(Long msgId) throws DataAccessException {
		String criteria = "messageId=" + msgId;
		SQLQuery<FlowRequest> query = new SQLQuery(FlowRequest.class, criteria);
		FlowRequest message = null;
		

		try {
			// Same lookup through a query with READ_COMMITTED, so a message locked by another
			// transaction is still read in its committed state.
			message = (FlowRequest) space.getGigaSpace().read(query, 0, ReadModifiers.READ_COMMITTED);
			return message;
		} catch (DataAccessException e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, MODULE, "getMessageByIdCommited msgId=" + msgId, e, 0);
			throw e;
		}
	}

	boolean allMessagesDone() {
		assert getProjectKey() != "" : "Unexpected projectKey. projectKey must be provided";
		// True only when no message of this project has a status other than DONE, so a project
		// with no messages counts as done.
		String criteria = "projectKey=? AND messageStatus <>'" + MessageStatus.DONE.toString() + "'";
		SQLQuery<FlowRequest> query = new SQLQuery(FlowRequest.class, criteria);
		query.setParameter(1, getProjectKey());

		int messages = space.getGigaSpace().count(query,CountModifiers.READ_COMMITTED);
		if (messages == 0)
			return true;
		return false;
	}
	
	FlowRequest createFlowRequestMessage(Integer serverId, Integer bpId, Integer flowId, Integer stepId, byte[] blob, ArrayList<Variable> variableList,
			Integer syncMode, Integer invokeComponentType, Integer invokeTypeId, Boolean isFromRecovery, String executionCommands, long fsId)
			throws ApplicationException, InstantiationException, IllegalAccessException 
			
	{

		FlowRequest generatedMessage = null;

		// createNewMessage draws the id and sets READY_FOR_USE; fsId becomes the parent fs id and
		// serverId the creating server. The message is only built here, not written.
		generatedMessage = createNewMessage(FlowRequest.class);
		generatedMessage.setBpId(bpId);
		generatedMessage.setFlowId(flowId);
		generatedMessage.setStepId(stepId);

		Payload payload = new Payload();
		payload.setParamsPack(blob);
		payload.setVariableList(variableList);

		generatedMessage.setPayload(payload);
		generatedMessage.setIntSyncMode(syncMode);
		generatedMessage.setInvokeComponentType(invokeComponentType);
		generatedMessage.setInvokeTypeID(invokeTypeId);
		generatedMessage.setIsFromRecovery(isFromRecovery);
		generatedMessage.setExecutionCommands(executionCommands);
		generatedMessage.setParentFsId(fsId);
		generatedMessage.setCreatedByServerId(serverId);
		return generatedMessage;
	}

	/**
	 * A message counts as running while CHECKING, the status readDataMessage gives it on claim, or
	 * while IN_PROCESS.
	 */
	private static final String isMessageRunningCriteria = "messageId=? AND (messageStatus='" + MessageStatus.IN_PROCESS +
				"'or messageStatus='" + MessageStatus.CHECKING + "') ";
	
	private static final LogModules MODULE = LogModules.SPACESERVICES_MESSAGE;
	
	boolean isMessageRunning(long msgId, CountModifiers countModifier) 
	{
		SQLQuery<FlowRequest> query = new SQLQuery(FlowRequest.class, isMessageRunningCriteria);
		query.setParameter(1, msgId);
		// The caller's count modifier decides how entries held by other transactions are counted.
		int count = space.getGigaSpace().count(query, countModifier);
		
		return (count != 0);		
	}

	boolean isMessageExist(long msgId) {
		String criteria = "messageId=" + msgId;
		SQLQuery<FlowRequest> query = new SQLQuery(FlowRequest.class, criteria);
		int count = space.getGigaSpace().count(query,CountModifiers.READ_COMMITTED);
		return (count != 0);		
	}
	
	FlowRequest[] getMessagesByRootMessageId(long rootMessageId)
	{
		// rootMessageId is concatenated into the criteria, so 17 gives rootMessageId =17.
		String criteria = "rootMessageId =" + rootMessageId;
		SQLQuery<FlowRequest> query = new SQLQuery(FlowRequest.class, criteria);
		return (FlowRequest[])space.getGigaSpace().readMultiple(query);						
	}
	
	FlowRequest[] getAllMessages()
	{
		String criteria = "";
		SQLQuery<FlowRequest> query = new SQLQuery(FlowRequest.class, criteria);
		return (FlowRequest[])space.getGigaSpace().readMultiple(query);
	}
	
	
}
