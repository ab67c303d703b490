/*
 * Turns a TCP-originated ExternalRequest into a FlowRequest aimed at the flow that the port is
 * bound to. The TCP metadata is looked up by project key and port, and then the committed flow
 * data is read. If either is missing, or the flow is inactive or disabled, an ExternalResponse
 * fault is written to the space and null is returned, so a null result means the requester has
 * already been answered. Otherwise the request gets a processing-mode variable and the payload as
 * a blob variable. After the request is built, the matching trigger record supplies the instance
 * id, and that record's instance counter is then incremented.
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
import com.torrazo.xpi.server.data.project.TcpData;
import com.torrazo.xpi.server.data.project.TriggerData;
import com.torrazo.xpi.server.data.project.metadata.ExternalTriggerArgument;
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
 * The client space is set by the constructor, and the field is also annotated for context
 * injection under the same bean name.
 */
public class ConvertTcpRequest implements ConversionStrategy {
	public ConvertTcpRequest(GigaSpace gigaAsClient) {
		gigaSpaceAsClient = gigaAsClient;
	}

	private static final LogModules module = LogModules.SPACE_PU_EXTERNAL_REQUEST;

	@GigaSpaceContext(name = "gigaSpace_AsClient")
	private GigaSpace gigaSpaceAsClient;

	/**
	 * The implemantation of the Conversion Strategy by TcpRequest logic
	 */
	@Override
	public FlowRequest convertExternalRequest(ExternalRequest message) throws Exception {
		// Every lookup and fault response below uses this trimmed key, including the faults
		// written from the catch blocks.
		String projectKey = message.getProjectKey().trim();
		TcpData tcpData = null;
		FlowData flowData = null;
		Variable inMessage = new Variable();
		Variable processingMode = new Variable();
		ArrayList<Variable> variableList = new ArrayList<>();
		LinkedHashMap<String, RequesterArgument> tcpArguments = message.getArguments();
		FlowRequest flowRequest = null;
		String fault = "";
		int port = 0;

		try {
			SpaceServices spaceServices = new SpaceServices(projectKey);
			flowRequest = spaceServices.createNewMessage(FlowRequest.class);
			// The port is unboxed from the argument's data. A missing argument or data that is not
			// an Integer throws an exception none of the catch blocks handle, so it propagates to
			// the caller.
			port = (Integer) tcpArguments.get("magic_xpi_tcp_port").getData();

			// The space id joins the key and port with the literal "!@!"; for example, key "P1"
			// and port 5000 give "P1!@!5000".
			tcpData = getTcpMetaData(projectKey, port);
			if (tcpData == null) { // no TCP metadata for this project and port

				fault = "TCP Request: Trying to call unexisting project = '" + projectKey + "'";
				Logger.logMessage(LogLevel.LEVEL_WARN, module, "convertExternalRequest " + fault);
				returnFaultToSpace(projectKey, message, fault);
				return null;
			}
			int bpId = tcpData.getBpId();
			int flowId = tcpData.getFlowId();
			flowData = getFlowData(projectKey, bpId, flowId);
			// This suffix is shared by the three flow-related fault messages below.
			String parameters = ", projectKey = " + projectKey + ",flowID = " + flowId;
			if (flowData == null) {

				fault = "TCP Request: Try to call not existing flow" + parameters;
				Logger.logMessage(LogLevel.LEVEL_WARN, module, fault);
				returnFaultToSpace(projectKey, message, fault);
				return null;
			}

			// The active check runs before the enabled check, so a flow that fails both reports
			// only "inactive".
			if (!flowData.getIsActive()) {

				fault = "TCP Request: Try to call inactive flow" + parameters;
				Logger.logMessage(LogLevel.LEVEL_WARN, module, fault);
				returnFaultToSpace(projectKey, message, fault);
				return null;
			}

			if (!flowData.getIsEnable()) {

				fault = "TCP Request:Try to call disabled flow" + parameters;
				Logger.logMessage(LogLevel.LEVEL_WARN, module, fault);
				returnFaultToSpace(projectKey, message, fault);
				return null;
			}

			// The processing mode travels as a local-scope ("L") alpha ("A") variable whose value
			// is copied from the TCP metadata.
			processingMode.setName("magicxpi_Param_processMode");
			processingMode.setScope("L");
			processingMode.setType("A");
			processingMode.setValAlpha(tcpData.getProcessingMode());
			variableList.add(processingMode);
			// fill in the variables
			String inMessageParamName = Utils.extractVariableName(
					((ExternalTriggerArgument) tcpData.getTcpArguments().get(0)).getDeploymentExpression());
			// The name and scope both come from the deployment expression of the first TCP
			// argument, which must exist or the get throws.
			inMessage.setName(inMessageParamName);
			inMessage.setScope(Utils.extractVariableScope(
					((ExternalTriggerArgument) tcpData.getTcpArguments().get(0)).getDeploymentExpression()));
			// The raw payload must be a byte array under "magicxpi_Param_4"; other data types
			// throw a ClassCastException that is not caught here.
			byte[] data = (byte[]) tcpArguments.get("magicxpi_Param_4").getData();
			// The blob kind is detected from the payload bytes and mapped to the enum. Every
			// branch stores the bytes unchanged and differs only in the recorded blob type, and
			// any unmatched kind is recorded as BINARY.
			String blobType = Utils.getBlobDataType(data);
			Variable.BlobDataType blobDataTypeObj = Variable.BlobDataType.calcBlobDataType(blobType);
			switch (blobDataTypeObj) {
			case ANSI:
				inMessage.setType("A");
				inMessage.setType("B");
				inMessage.setBlobDataType(Variable.BlobDataType.ANSI);
				inMessage.setValBinary(data);
				break;
			case BINARY:
				inMessage.setType("B");
				inMessage.setBlobDataType(Variable.BlobDataType.BINARY);
				inMessage.setValBinary(data);
				break;
			case UNICODE:
				inMessage.setType("B");
				inMessage.setBlobDataType(Variable.BlobDataType.UNICODE);
				inMessage.setValBinary(data);
				break;
			case UTF8:
				inMessage.setType("B");
				inMessage.setBlobDataType(Variable.BlobDataType.UTF8);
				inMessage.setValBinary(data);
				break;
			default:
				inMessage.setType("B");
				inMessage.setBlobDataType(Variable.BlobDataType.BINARY);
				inMessage.setValBinary(data);

			}
			variableList.add(inMessage);
			// The request is initialised with the flow's bp and flow ids and the two variables
			// built above: processing mode first, then the payload.
			flowRequest.initMessage(bpId, flowId, 0, null, variableList, 1, 15, 0, false, "", 0L);
			Integer invokeComponentType = -63;
			flowRequest.setInvokeComponentType(invokeComponentType);
			flowRequest.setTriggerId((long) tcpData.getTriggerId().intValue());
			// Only in processing mode "S" does the request carry a response expression, taken from
			// the second TCP argument, which must then exist.
			if (tcpData.getProcessingMode().equals("S")) {
				flowRequest.setResponse(
						((ExternalTriggerArgument) tcpData.getTcpArguments().get(1)).getDeploymentExpression());
			}
			flowRequest.setContextId(message.getContextId());
			flowRequest.setTriggerTypeId(TriggerData.TRIGGER_TYPE_ID.TCP.getTriggerType());
			flowRequest.setResponseType('A');
			flowRequest.setTriggerId((long) tcpData.getTriggerId().intValue());
			// The deadline is the current time plus the request's timeout in seconds; for example,
			// 30 gives a time 30 seconds from now, with Calendar carrying minute and hour
			// rollover.
			Calendar calTemp = Calendar.getInstance();
			calTemp.setTime(new Date());
			calTemp.add(java.util.Calendar.SECOND, message.getRequestTimeoutSec());
			flowRequest.setMessageTimeout(calTemp.getTime());

		} catch (ApplicationException e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "ConvertTcpRequest", e, 0);
			returnFaultToSpace(projectKey, message, e.getMessage());
			return null;
		} catch (InstantiationException e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "ConvertTcpRequest", e, 0);
			returnFaultToSpace(projectKey, message, e.getMessage());
			return null;
		} catch (IllegalAccessException e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "ConvertTcpRequest", e, 0);
			returnFaultToSpace(projectKey, message, e.getMessage());
			return null;
		}

		// This runs only after the request is complete, because the lookup reads the project, bp,
		// flow and trigger ids from it. A failed lookup leaves the instance id null.
		Long instance = getInstance(flowRequest);
		flowRequest.setTriggerInstanceId(instance);
		countInstance(flowRequest);

		return flowRequest;
	}

	/**
	 * Increments the instance counter of the TCP trigger entry that matches the request's project,
	 * bp, flow, trigger and instance ids, and stamps its last-write and alive times with the
	 * current time. The time and state fields are nulled so that GigaSpaces template matching
	 * treats them as wildcards. Failures are only logged, so the conversion still returns its
	 * request.
	 */
	private void countInstance(FlowRequest flowRequest) {
		try {
			TriggerData t = new TriggerData();
			t.setProjectKey(flowRequest.getProjectKey());
			t.setBpId(flowRequest.getBpId().longValue());
			t.setFlowId(flowRequest.getFlowId().longValue());
			t.setTriggerTypeId(TriggerData.TRIGGER_TYPE_ID.TCP.getTriggerType());
			t.setTriggerId(flowRequest.getTriggerId());
			t.setTriggerInstanceId(flowRequest.getTriggerInstanceId());
			t.setCreatedTimestamp(null);
			t.setLastIsAlive(null);
			t.setTriggerState(null);
			t.setLastWriteMessage(null);

			gigaSpaceAsClient.change(t, new ChangeSet().increment("instanceCounter", 1L).set("lastWriteMessage", new Date())
					.set("lastIsAlive", new Date()));

		} catch (Exception e) {
			String logMessage = "CONVERT_FAILED. Converting TCP to FlowRequest failed. countInstance failed.";
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, logMessage, e, 0);
		}
	}

	/**
	 * Reads one trigger entry matching the request's project, bp, flow and trigger ids with
	 * trigger type 158, and returns its instance id. When no entry matches, the dereference
	 * throws, which is caught and logged, and null is returned.
	 */
	private Long getInstance(FlowRequest flowRequest) {
		try {
			TriggerData t = new TriggerData();
			t.setProjectKey(flowRequest.getProjectKey());
			t.setBpId(flowRequest.getBpId().longValue());
			t.setFlowId(flowRequest.getFlowId().longValue());
			t.setTriggerTypeId(158);
			t.setTriggerId(flowRequest.getTriggerId());
			t.setCreatedTimestamp(null);
			t.setLastIsAlive(null);
			t.setTriggerState(null);
			t.setLastWriteMessage(null);

			TriggerData tIns = gigaSpaceAsClient.read(t);
			return tIns.getTriggerInstanceId();

		} catch (Exception e) {
			String logMessage = "CONVERT_FAILED. Converting TCP to FlowRequest failed. countInstance failed.";
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, logMessage, e, 0);
		}
		return null;
	}

	/**
	 * The project/port key of the TCP metadata is looked up by direct id rather than by template.
	 */
	private TcpData getTcpMetaData(String projectKey, int port) {
		return gigaSpaceAsClient.readById(TcpData.class,
				String.format("%s!@!%s", projectKey, port));
	}

	/**
	 * The fault carries the request's context id, so the response can be matched to the request it
	 * answers.
	 */
	private void returnFaultToSpace(String projectKey, ExternalRequest externalRequest, String fault) {
		ExternalResponse externalResponse = new ExternalResponse();
		externalResponse.setProjectKey(projectKey);
		externalResponse.setContextId(externalRequest.getContextId());
		externalResponse.setFault(fault);
		gigaSpaceAsClient.write(externalResponse);
	}

	/**
	 * A new SpaceServices is created for each call and returns only the committed version of the
	 * flow data.
	 */
	private FlowData getFlowData(String projectKey, Integer bpId, Integer flowId) {
		SpaceServices spaceServices = new SpaceServices(projectKey);
		return spaceServices.getFlowDataCommited(bpId, flowId);
	}
}
