/*
 * Converts an external HL7 request into a FlowRequest for the flow engine, choosing its path by
 * program name. For "GetHL7ServerRequest" it finds the HL7 metadata for the project and port,
 * checks that the target flow exists and is active and enabled, and maps the incoming message and
 * message type into alpha variables. For "GetHL7ServerError" it builds four local variables from
 * numbered arguments and targets no flow. Lookup failures and the three caught exception types
 * write an ExternalResponse with a fault to the space and return null. On success it sets a
 * timeout, attaches the trigger instance id read from TriggerData and increments that trigger's
 * counter, all through the one shared space client.
 */
package com.torrazo.xpi.server.pu.requests;

import com.gigaspaces.client.ChangeSet;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.common.ApplicationException;
import com.torrazo.xpi.server.common.Utils;
import com.torrazo.xpi.server.data.Variable;
import com.torrazo.xpi.server.data.project.FlowData;
import com.torrazo.xpi.server.data.project.Hl7Data;
import com.torrazo.xpi.server.data.project.TriggerData;
import com.torrazo.xpi.server.messages.ExternalRequest;
import com.torrazo.xpi.server.messages.ExternalResponse;
import com.torrazo.xpi.server.messages.FlowRequest;
import com.torrazo.xpi.server.messages.RequesterArgument;
import com.torrazo.xpi.server.spacebridge.spaceservices.SpaceServices;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

import org.openspaces.core.GigaSpace;
import org.openspaces.core.context.GigaSpaceContext;

/**
 * The Class ConvertHl7Request.
 */
public class ConvertHl7Request implements ConversionStrategy {
	private static final LogModules module = LogModules.SPACE_PU_EXTERNAL_REQUEST;

	/**
	 * The annotation can inject this client, but the constructor also assigns it; every space
	 * read, write and change in this class goes through it.
	 */
	@GigaSpaceContext(name = "gigaSpace_AsClient")
	private GigaSpace gigaSpaceAsClient;

	/** The port. */
	private int port;

	public ConvertHl7Request(GigaSpace gigaAsClient) {
		gigaSpaceAsClient = gigaAsClient;
	}

	/**
	 * A null return means a fault response has already been written to the space, so the caller
	 * must not answer again.
	 */
	@Override
	public FlowRequest convertExternalRequest(ExternalRequest message) throws Exception {
		Hl7Data hl7Data = null;
		String projectKey = message.getProjectKey();
		String prgName = message.getPrgName();
		// The empty map is replaced at once by the request's own argument map.
		LinkedHashMap<String, RequesterArgument> hl7Arguments = new LinkedHashMap<String, RequesterArgument>();
		hl7Arguments = message.getArguments();
		FlowRequest flowRequest = null;
		FlowData flowData = null;
		try {
			SpaceServices spaceServices = new SpaceServices(projectKey);
			flowRequest = spaceServices.createNewMessage(FlowRequest.class);

			ArrayList<Variable> variableList = new ArrayList<Variable>();
			Variable inMessage = new Variable();
			Variable messageType = new Variable();

			// ServerError
			Variable errorBpId = new Variable();
			Variable errorFlowId = new Variable();
			Variable errorTriggerId = new Variable();
			Variable errorMessage = new Variable();

			// Program names match case-insensitively; if neither name matches, initMessage is
			// never called but the common fields below are still set.
			if (prgName.equalsIgnoreCase("GetHL7ServerRequest")) {
				// The cast from Object to int needs the data to be an Integer, or a
				// ClassCastException is thrown and not caught here; the value also overwrites the
				// port field.
				port = (int) hl7Arguments.get("magicxpi_Param_7").getData();

				// The metadata id joins key and port, e.g. project "P1" on port 2575 gives
				// "P1!@!2575".
				hl7Data = getHl7MMetadata(projectKey, port);

				if (hl7Data == null) {
					String faultMessage = "Hl7 Request:Try to call unexisting project = '" + projectKey + "'";
					Logger.logMessage(LogLevel.LEVEL_WARN, module, "processDoneMessages " + faultMessage);
					returnFaultToSpace(projectKey, message, faultMessage);
					return null;
				}

				int bpId = hl7Data.getBpId();
				int flowId = hl7Data.getFlowId();

				flowData = getFlowData(projectKey, bpId, flowId);

				String fault = "";
				// The same suffix is appended to each of the three flow faults below.
				String parameters =  ", projectKey = " + projectKey + ",flowID = " + flowId;
				// Checks run in order: missing, then inactive, then disabled, and each writes its
				// own fault and stops.
				if (flowData == null){
					fault = "Hl7 Request:Try to call not existing flow" + parameters;
					Logger.logMessage(LogLevel.LEVEL_WARN, module, fault);
					returnFaultToSpace(projectKey, message, fault);
					return null;
				}
				else if (!flowData.getIsActive()){
					fault = "Hl7 Request:Try to call inactive flow" + parameters;
					Logger.logMessage(LogLevel.LEVEL_WARN, module, fault);
					returnFaultToSpace(projectKey, message, fault);
					return null;
				}
				else if (!flowData.getIsEnable()){
					fault = "Hl7 Request:Try to call disabled flow" + parameters;
					Logger.logMessage(LogLevel.LEVEL_WARN, module, fault);
					returnFaultToSpace(projectKey, message, fault);
					return null;
				}
				
				// handle the first parameter
				String inMessageParamName = Utils.extractVariableName(hl7Data.getHl7Arguments().get(0).getDeploymentExpression());
				inMessage.setName(inMessageParamName);
				inMessage.setScope(Utils.extractVariableScope(hl7Data.getHl7Arguments().get(0).getDeploymentExpression()));
				inMessage.setType("A"); // Alpha
				Object obj = message.getArguments().get("magicxpi_Param_5").getData();
				String sObj = (String) obj;
				inMessage.setValAlpha(sObj);
				variableList.add(inMessage);

				// handle second parameter
				String messageTypeParamName = Utils.extractVariableName(hl7Data.getHl7Arguments().get(1).getDeploymentExpression());
				// The second variable is optional and is added only when a name can be extracted;
				// its value is Param_6 as text.
				if (messageTypeParamName != null) {

					messageType.setName(messageTypeParamName);
					messageType.setScope(Utils.extractVariableScope(hl7Data.getHl7Arguments().get(1).getDeploymentExpression()));
					messageType.setType("A"); // Alpha
					messageType.setValAlpha(message.getArguments().get("magicxpi_Param_6").getData().toString());
					variableList.add(messageType);
				}
				// The same value 149 is set again below as the trigger type id.
				flowRequest.initMessage(hl7Data.getBpId(), hl7Data.getFlowId(), 0, null, variableList, 1, 149, 0, false, "", 0L);

				// Override flow defaults
				flowRequest.setTriggerId((long) hl7Data.getTriggerId().intValue());
				// HL7 argument 2's deployment expression becomes the response, typed 'A'.
				flowRequest.setResponse(hl7Data.getHl7Arguments().get(2).getDeploymentExpression());
				flowRequest.setResponseType('A');

			} else if (prgName.equalsIgnoreCase("GetHL7ServerError")) {
				// Each numeric argument is parsed through Double from its text, so a non-numeric
				// value throws NumberFormatException, which is not caught here and leaves the
				// method.
				errorBpId.setName("magicxpi_Param_BpId");
				errorBpId.setScope("L");
				errorBpId.setType("N");
				errorBpId.setValNumeric(new Double(message.getArguments().get("magicxpi_Param_1").getData().toString()));
				variableList.add(errorBpId);
				
				errorFlowId.setName("magicxpi_Param_FlowId");
				errorFlowId.setScope("L");
				errorFlowId.setType("N");
				errorFlowId.setValNumeric(new Double(message.getArguments().get("magicxpi_Param_2").getData().toString()));
				variableList.add(errorFlowId);
				
				errorTriggerId.setName("magicxpi_Param_TriggerId");
				errorTriggerId.setScope("L");
				errorTriggerId.setType("N");
				errorTriggerId.setValNumeric(new Double(message.getArguments().get("magicxpi_Param_3").getData().toString()));
				variableList.add(errorTriggerId);
				
				errorMessage.setName("magicxpi_Param_Message");
				errorMessage.setScope("L");
				errorMessage.setType("A"); // Alpha
				errorMessage.setValAlpha(message.getArguments().get("magicxpi_Param_4").getData().toString());
				variableList.add(errorMessage);
				
				// Zero bp and flow ids are passed because the error variables carry their own ids.
				flowRequest.initMessage(0, 0, 0, null, variableList, 1, 149, 0, false,
						"", 0L);
			}
			
			flowRequest.setPrgName(message.getPrgName());
			// These settings apply after either branch.
			Integer invokeComponentType = -65;
			flowRequest.setInvokeComponentType(invokeComponentType);
			flowRequest.setContextId(message.getContextId());
			flowRequest.setTriggerTypeId(149);
		} catch (ApplicationException e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "ConvertHl7Request", e, 0);
			returnDummyRes(message, e.getMessage());
			return null;
		} catch (InstantiationException e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "ConvertHl7Request", e, 0);
			returnDummyRes(message, e.getMessage());
			return null;
		} catch (IllegalAccessException e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "ConvertHl7Request", e, 0);
			returnDummyRes(message, e.getMessage());
			return null;
		}
		// calculate message timeout
		Calendar calTemp = Calendar.getInstance();
		calTemp.setTime(new Date());
		calTemp.add(Calendar.SECOND, message.getRequestTimeoutSec());
		flowRequest.setMessageTimeout(calTemp.getTime());
		// end calculate message timeout
		// Get Instance from TriggerData
		Long instance = getInstance(flowRequest);
		flowRequest.setTriggerInstanceId(instance);
		countInstance(flowRequest);
		return flowRequest;
	}
	/**
	 * Builds a template for this trigger and atomically increments its instanceCounter and
	 * refreshes both timestamps; errors are only logged so the request still proceeds.
	 */
	private void countInstance(FlowRequest flowRequest) {
		try {
			TriggerData t = new TriggerData();
			t.setProjectKey(flowRequest.getProjectKey());
			t.setBpId(flowRequest.getBpId().longValue());
			t.setFlowId(flowRequest.getFlowId().longValue());
			t.setTriggerTypeId(TriggerData.TRIGGER_TYPE_ID.HL7.getTriggerType());
			t.setTriggerId(flowRequest.getTriggerId());
			t.setTriggerInstanceId(flowRequest.getTriggerInstanceId());
			// Null fields act as wildcards in the space template, so these fields do not restrict
			// the match.
			t.setCreatedTimestamp(null);
			t.setLastIsAlive(null);
			t.setTriggerState(null);
			t.setLastWriteMessage(null);
	
			gigaSpaceAsClient.change(t, new ChangeSet().increment("instanceCounter", 1L).set("lastWriteMessage", new Date()).set("lastIsAlive", new Date()));
		}catch (Exception e) {
			// don't fail the request due to an exception in trigger instances counting
			String logMessage = "CONVERT_FAILED. Converting HTTPRequest to FlowRequest failed. countInstance failed.";
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, logMessage, e, 0);
		}
	}
	
	/**
	 * Matches the same trigger without an instance id; if no entry matches, read returns null, the
	 * dereference throws, and the catch returns null.
	 */
	private Long getInstance(FlowRequest flowRequest) {
		try {
			TriggerData t = new TriggerData();
			t.setProjectKey(flowRequest.getProjectKey());
			t.setBpId(flowRequest.getBpId().longValue());
			t.setFlowId(flowRequest.getFlowId().longValue());
			t.setTriggerTypeId(TriggerData.TRIGGER_TYPE_ID.HL7.getTriggerType());
			t.setTriggerId(flowRequest.getTriggerId());
			t.setCreatedTimestamp(null);
			t.setLastIsAlive(null);
			t.setTriggerState(null);
			t.setLastWriteMessage(null);
		
			TriggerData tIns = gigaSpaceAsClient.read(t);
			return tIns.getTriggerInstanceId();			
		} catch (Exception e) {
			// don't fail the request due to an exception in reading the trigger instance
			String logMessage = "CONVERT_FAILED. Converting TCP to FlowRequest failed. countInstance failed.";
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, logMessage, e, 0);
			return null;
		}
		
	}

	/**
	 * The fault text gets a fixed prefix so the caller sees a conversion failure.
	 */
	private void returnDummyRes(ExternalRequest message, String error) {
		String contextId = message.getContextId();
		String projectKey = message.getProjectKey();
		ExternalResponse res = new ExternalResponse(contextId, projectKey);
		String fault = "Error while try to convert hl7 request to flowRequest. " + error;
		res.setFault(fault);
		gigaSpaceAsClient.write(res);
	}

	/**
	 * Gets the hl7 m metadata.
	 * 
	 * @param projectKey
	 *            the project key
	 * @param port
	 *            the port
	 * @return the hl7 m metadata
	 */
	private Hl7Data getHl7MMetadata(String projectKey, int port) {
		// The id format here must match the one under which Hl7Data entries are stored.
		return gigaSpaceAsClient.readById(Hl7Data.class, String.format("%s!@!%s", projectKey, port));
	}
	
	
	/**
	 * Return fault to space.
	 * 
	 * @param projectKey
	 *            the project key
	 * @param externalRequest
	 *            the external request
	 * @param fault
	 *            the fault text
	 */
	private void returnFaultToSpace(String projectKey, ExternalRequest externalRequest, String fault) {
		// Unlike returnDummyRes, the fault text is sent unchanged, with no prefix.
		ExternalResponse externalResponse = new ExternalResponse();
		externalResponse.setProjectKey(projectKey);
		externalResponse.setContextId(externalRequest.getContextId());
		externalResponse.setFault(fault);
		gigaSpaceAsClient.write(externalResponse);
	}

	private FlowData getFlowData(String projectKey, Integer bpId, Integer flowId) {
		// A new SpaceServices is created for each lookup, scoped to the project key.
		SpaceServices spaceServices = new SpaceServices(projectKey);
		return spaceServices.getFlowDataCommited(bpId, flowId);
	}
}
