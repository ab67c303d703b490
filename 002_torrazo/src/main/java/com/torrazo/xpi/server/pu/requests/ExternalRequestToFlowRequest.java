/*
 * Polls the space for ExternalRequest objects and turns each one into a FlowRequest.
 * processDoneMessages picks a ConversionStrategy by the request's type, runs it through a
 * ConversionContext and writes any resulting FlowRequest through gigaSpaceAsClient. The polling
 * container handles each event inside a transaction, and init only logs once this instance becomes
 * primary.
 */
package com.torrazo.xpi.server.pu.requests;

import com.j_spaces.core.client.SQLQuery;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.messages.ExternalRequest;
import com.torrazo.xpi.server.messages.ExternalRequestType;
import com.torrazo.xpi.server.messages.FlowRequest;

import org.openspaces.core.GigaSpace;
import org.openspaces.core.context.GigaSpaceContext;
import org.openspaces.core.space.mode.PostPrimary;
import org.openspaces.events.EventDriven;
import org.openspaces.events.EventTemplate;
import org.openspaces.events.TransactionalEvent;
import org.openspaces.events.adapter.SpaceDataEvent;
import org.openspaces.events.polling.Polling;

@EventDriven
@Polling(gigaSpace = "gigaSpace")
@TransactionalEvent
public class ExternalRequestToFlowRequest {
	
	private static final LogModules module=LogModules.SPACE_PU_EXTERNAL_REQUEST;
	@GigaSpaceContext(name = "gigaSpace_AsClient")
	private GigaSpace gigaSpaceAsClient;
	
	@PostPrimary
	public void init() {
		Logger.logMessage(LogLevel.LEVEL_INFO, module, "******ExternalRequestToFlowRequestService****** initialized in primary instance only");
	}
	
	/**
	 * With an empty criteria string the template has no field conditions, so it is defined by the
	 * ExternalRequest class alone.
	 */
	@EventTemplate
	public SQLQuery<ExternalRequest> findDoneMessages() {
		
		String criteria = "";
		SQLQuery<ExternalRequest> query = new SQLQuery<ExternalRequest>(ExternalRequest.class,criteria);	
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "criteria created,criteria = " + query.getQuery());
		 
			return query;
	
	}
	
	/**
	 * Request types that match no branch get no strategy set before createFlow. A null FlowRequest
	 * writes nothing, and returning null means the container writes nothing back for the handled
	 * event.
	 */
	@SpaceDataEvent
	public ExternalRequest processDoneMessages(ExternalRequest message) throws Exception 	{
		Logger.logMessage(LogLevel.LEVEL_TRACE, module, "processDoneMessages " + message );
	     FlowRequest flowRequest = null;
	     ConversionContext ctx = new ConversionContext();
	     if (message.getExternalRequestType() == ExternalRequestType.SAPR3) {
	          ctx.setConversionStrategy(new ConvertSapr3Requests(gigaSpaceAsClient));
	     } else if (message.getExternalRequestType() == ExternalRequestType.HL7) {
	         ctx.setConversionStrategy(new ConvertHl7Request(gigaSpaceAsClient));
	     } else if (message.getExternalRequestType() == ExternalRequestType.WEB_SERVICE) {
	    	 ctx.setConversionStrategy(new ConvertWebServiceRequest(gigaSpaceAsClient));
	     } else if  (message.getExternalRequestType() == ExternalRequestType.TCP_LISTENER) {
	    	 ctx.setConversionStrategy(new ConvertTcpRequest(gigaSpaceAsClient));
	    } else if (message.getExternalRequestType() == ExternalRequestType.USER_REQUEST || message.getExternalRequestType() == ExternalRequestType.CALL_REMOTE || message.getExternalRequestType() == ExternalRequestType.COMMAND_LINE)
	     {
	         ctx.setConversionStrategy(new ConvertUserRequest(gigaSpaceAsClient));
	     }
	     // Every strategy is built with the same gigaSpaceAsClient, so conversions and their fault
	     // responses go to the same space as the FlowRequest written below.
	     flowRequest = ctx.createFlow(message);

	     if(flowRequest != null){
	          gigaSpaceAsClient.write(flowRequest);
	          Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "processDoneMessages External event written to space, messageId = " + flowRequest.getMessageId() + " message = " + message); 
	     }

	     return null;
	}
}
