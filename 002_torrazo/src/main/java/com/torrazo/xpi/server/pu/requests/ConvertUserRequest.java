/*
 * Converts a user or command-line ExternalRequest into a FlowRequest. Each argument becomes a
 * parameter-scope variable whose type is chosen from the argument's type code. The program name,
 * cabinet file, context and timeout are then copied onto the request. After that, the external
 * trigger record for the project and program name supplies the trigger and instance ids, and that
 * record's instance counter is incremented. Checked failures write an ExternalResponse fault and
 * return null.
 */
package com.torrazo.xpi.server.pu.requests;

import com.gigaspaces.client.ChangeSet;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.common.ApplicationException;
import com.torrazo.xpi.server.data.Variable;
import com.torrazo.xpi.server.data.project.TriggerData;
import com.torrazo.xpi.server.messages.ExternalRequest;
import com.torrazo.xpi.server.messages.ExternalRequestType;
import com.torrazo.xpi.server.messages.ExternalResponse;
import com.torrazo.xpi.server.messages.FlowRequest;
import com.torrazo.xpi.server.messages.RequesterArgument;
import com.torrazo.xpi.server.spacebridge.spaceservices.SpaceServices;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.openspaces.core.GigaSpace;
import org.openspaces.core.context.GigaSpaceContext;

public class ConvertUserRequest implements ConversionStrategy {

	private static final LogModules module = LogModules.SPACE_PU_EXTERNAL_REQUEST;

	@GigaSpaceContext(name = "gigaSpace_AsClient")
	private GigaSpace gigaSpaceAsClient;

	public ConvertUserRequest(GigaSpace gigaAsClient) {
		gigaSpaceAsClient = gigaAsClient;
	}

	/**
	 * The implementation of the Conversion Strategy by userRequest logic
	 */
	@Override
	public FlowRequest convertExternalRequest(ExternalRequest message) throws Exception {
		String projectKey = message.getProjectKey();
		// The key is normalised for space access, while the fault responses in the catch blocks
		// use the key exactly as received.
		projectKey = ConversionUtils.getProjectKey(projectKey);
		FlowRequest flowRequest = null;
		SpaceServices spaceServices = new SpaceServices(projectKey);
		try {
			flowRequest = spaceServices.createNewMessage(FlowRequest.class);
			ArrayList<Variable> variableList = new ArrayList<>();

			// Without arguments the flow gets an empty variable list.
			if (message.getArguments() != null) {
				Set<Map.Entry<String, RequesterArgument>> requestsVariables = message.getArguments().entrySet();
				for (Map.Entry<String, RequesterArgument> entry : requestsVariables) {
					String varType = "";
					Variable variable = new Variable();
					variable.setScope("P");
					variable.setName(entry.getKey());
					// argument type codes: 9 alpha, 3 binary, 4-6 and 18 numeric, 7 logical
					byte argType = message.getArguments().get(entry.getKey()).getType();
					// Type code 1 is also handled as alpha, with the value stored through the
					// data's toString.
					if (argType == 9 || argType == 1) {
						varType = "A";
						variable.setValAlpha(message.getArguments().get(entry.getKey()).getData().toString());
					} else if (argType == 3) {
						varType = "B";
						variable.setValBinary((byte[]) message.getArguments().get(entry.getKey()).getData());
					} else if (argType == 4 || argType == 5 || argType == 6) {
						varType = "N";
						variable.setValNumeric(
								Double.valueOf(message.getArguments().get(entry.getKey()).getData().toString()));
					} else if (argType == 7) {
						varType = "L";
						variable.setValLogic((Boolean) message.getArguments().get(entry.getKey()).getData());
					} else if (argType == 18 || argType == 17) {
						varType = "N";
						variable.setValNumeric(
								Double.valueOf(message.getArguments().get(entry.getKey()).getData().toString()));
					}
					variable.setType(varType);
					variableList.add(variable);
				}
			}
			// The bp and flow ids are passed as 0, and the arguments that follow the variable list
			// are 1, 0 and 15, an order that differs from the TCP conversion.
			flowRequest.initMessage(0, 0, 0, null, variableList, 1, 0, 15,
					false, "", 0L);
			Integer invokeComponentType = -60;
			flowRequest.setInvokeComponentType(invokeComponentType);
			flowRequest.setCabinetFileName(message.getCabinetFileName());
			flowRequest.setContextId(message.getContextId());
			flowRequest.setPrgName(message.getPrgName());
			// Only command-line requests set invoke type 101; all other types keep whatever
			// initMessage set.
			if (message.getExternalRequestType() == ExternalRequestType.COMMAND_LINE) {
				flowRequest.setInvokeTypeID(101);
			}
			Calendar calTemp = Calendar.getInstance();
			calTemp.setTime(new Date());
			calTemp.add(java.util.Calendar.SECOND, message.getRequestTimeoutSec());
			flowRequest.setMessageTimeout(calTemp.getTime());
		} catch (ApplicationException e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "handleSyncFlowRequest", e, 0);
			returnFaultToSpace(message.getProjectKey(), message, e.getMessage());
			return null;
		} catch (InstantiationException e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "handleSyncFlowRequest", e, 0);
			returnFaultToSpace(message.getProjectKey(), message, e.getMessage());
			return null;
		} catch (IllegalAccessException e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "handleSyncFlowRequest", e, 0);
			returnFaultToSpace(message.getProjectKey(), message, e.getMessage());
			return null;
		}
		// Trigger and instance ids are copied only when a trigger record is found. countInstance
		// runs either way, and when no record was found its instance id is null.
		TriggerData t = getInstance(flowRequest);
		if(t != null){
			Long instance = t.getTriggerInstanceId();
			flowRequest.setTriggerInstanceId(instance);
			flowRequest.setTriggerId(t.getTriggerId());
		}
		countInstance(flowRequest);

		return flowRequest;
	}
	
	
	
	/**
	 * Matches the external trigger by project, program name and instance id, with null fields
	 * acting as template wildcards. It then increments the counter and stamps the last-write and
	 * alive times. Errors are logged and swallowed.
	 */
	private void countInstance(FlowRequest flowRequest) {
		try {
			
			TriggerData t = new TriggerData();
			t.setProjectKey(flowRequest.getProjectKey());
			t.setTriggerName(flowRequest.getPrgName());
			t.setTriggerInstanceId(flowRequest.getTriggerInstanceId());
			t.setCreatedTimestamp(null);
			t.setLastIsAlive(null);
			t.setTriggerState(null);
			t.setLastWriteMessage(null);
			t.setIsExternal(true);

			gigaSpaceAsClient.change(t, new ChangeSet().increment("instanceCounter", 1L).set("lastWriteMessage", new Date())
					.set("lastIsAlive", new Date()));

		} catch (Exception e) {
			String logMessage = "CONVERT_FAILED. Converting HTTPRequest to FlowRequest failed. countInstance failed.";
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, logMessage, e, 0);
		}
	}

	/**
	 * Returns the whole matching external trigger record, so the caller can read both ids. If no
	 * record matches, the read's null result is returned as is, and any exception is logged and
	 * also yields null.
	 */
	private TriggerData getInstance(FlowRequest flowRequest) {
		try {
			TriggerData t = new TriggerData();
			t.setProjectKey(flowRequest.getProjectKey());
			t.setTriggerName(flowRequest.getPrgName());
			t.setCreatedTimestamp(null);
			t.setLastIsAlive(null);
			t.setTriggerState(null);
			t.setLastWriteMessage(null);
			t.setIsExternal(true);

			TriggerData tIns = gigaSpaceAsClient.read(t);
			return tIns;

		} catch (Exception e) {
			String logMessage = "CONVERT_FAILED. Converting user sdk to FlowRequest failed. countInstance failed.";
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, logMessage, e, 0);
		}
		return null;
	}

	
	/**
	 * The fault reuses the request's context id, so the requester can tell which request failed.
	 */
	private void returnFaultToSpace(String projectKey, ExternalRequest externalRequest, String fault) {
		ExternalResponse externalResponse = new ExternalResponse();
		externalResponse.setProjectKey(projectKey);
		externalResponse.setContextId(externalRequest.getContextId());
		externalResponse.setFault(fault);
		gigaSpaceAsClient.write(externalResponse);
	}
}
