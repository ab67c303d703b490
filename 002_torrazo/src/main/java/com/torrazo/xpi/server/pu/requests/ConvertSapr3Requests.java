/*
 * Turns an SAP R/3 external request taken from the space into a FlowRequest for the flow
 * registered for its message type, IDoc type, extension and gateway settings. The Sapr3Data entry
 * found by that composite key names the business process and flow. That flow's committed FlowData
 * must exist and be active and enabled; otherwise a fault ExternalResponse is written to the space
 * and null is returned. On success the IDoc payload, trigger info, ALE update flag, optional ALE
 * IDoc data and service name become flow variables. The matching TriggerData entry is then read
 * for its instance id and name, and its counter and timestamps are updated through the same client
 * proxy.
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
import com.torrazo.xpi.server.data.project.Sapr3Data;
import com.torrazo.xpi.server.data.project.TriggerData;
import com.torrazo.xpi.server.data.project.metadata.ExternalTriggerArgument;
import com.torrazo.xpi.server.messages.ExternalRequest;
import com.torrazo.xpi.server.messages.ExternalResponse;
import com.torrazo.xpi.server.messages.FlowRequest;
import com.torrazo.xpi.server.messages.RequesterArgument;
import com.torrazo.xpi.server.spacebridge.spaceservices.SpaceServices;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

import org.openspaces.core.GigaSpace;
import org.openspaces.core.context.GigaSpaceContext;

public class ConvertSapr3Requests implements ConversionStrategy {
	
	/**
	 * The proxy passed here serves every direct read, write and change on the space in this class,
	 * while FlowData lookup and FlowRequest creation go through SpaceServices.
	 */
	public ConvertSapr3Requests(GigaSpace gigaAsClient) {
		 this.gigaSpaceAsClient = gigaAsClient;
	}
	private static final LogModules module = LogModules.SPACE_PU_EXTERNAL_REQUEST;
	 
	/**
	 * Also carries the OpenSpaces GigaSpaceContext annotation naming gigaSpace_AsClient, so a
	 * container that processes it may set this field as well.
	 */
	@GigaSpaceContext(name="gigaSpace_AsClient")
	private GigaSpace gigaSpaceAsClient;
	@Override
	public FlowRequest convertExternalRequest(ExternalRequest message) throws Exception 
	{
		String projectKey = message.getProjectKey();
		
		LinkedHashMap<String, RequesterArgument> saprsArguments  = new LinkedHashMap<String, RequesterArgument>();
		saprsArguments = message.getArguments();
		String messageType="" ;
		String iDocType="" ;
		String  iDocExtension="";
		
		// Each argument is optional; a missing key leaves its value as the empty string, and these
		// three values open the metadata lookup key.
		RequesterArgument arg = saprsArguments.get("magicxpi_Param_2");
		if (arg!=null)
			messageType =arg.getData().toString();
		
		arg = saprsArguments.get("magicxpi_Param_3");
		if (arg!=null)
			iDocType=arg.getData().toString();
		
		arg = saprsArguments.get("magicxpi_Param_4");
		if (arg!=null)
			iDocExtension = arg.getData().toString();
		// Gateway host, service and program ID complete the seven-part key used to find the
		// Sapr3Data entry.
		String gwHost = "";
		if (saprsArguments.get("magicxpi_Param_9") !=null)
			gwHost = saprsArguments.get("magicxpi_Param_9").getData().toString();
		
		String gwService = "";
		if (saprsArguments.get("magicxpi_Param_10") !=null)
			gwService = saprsArguments.get("magicxpi_Param_10").getData().toString();
		
		String progID = "";
		if (saprsArguments.get("magicxpi_Param_11") !=null)
			progID =saprsArguments.get("magicxpi_Param_11").getData().toString();
		
		// The transaction id is not part of the lookup key; it only appears in the trigger info
		// text or XML.
		String tID = "";
		if (saprsArguments.get("magicxpi_Param_12") !=null)
			tID =saprsArguments.get("magicxpi_Param_12").getData().toString();
		
		// Parsed before the try block, so a non-numeric value throws NumberFormatException to the
		// caller instead of producing a fault response.
		int ifcDefinitionId = 0;
		if (saprsArguments.get("magicxpi_Param_13") !=null)
			ifcDefinitionId = Integer.parseInt(saprsArguments.get("magicxpi_Param_13").getData().toString());
		
		SpaceServices spaceServices ;
		
		Sapr3Data sapr3Data = null;
		
		FlowData flowData = null;
		try {
			// Key example: project P1, ORDERS, ORDERS05, extension X, host H, service S, program
			// id G gives "P1!@!ORDERS!@!ORDERS05!@!X!@!H!@!S!@!G".
			sapr3Data = getSapr3Metadata(projectKey, messageType, iDocType, iDocExtension,gwHost,gwService,progID );
			// With no registered flow, an activity message is written, a fault response is
			// written, and null tells the caller there is nothing to run. Example text for ORDERS,
			// ORDERS05 and no extension: "SAP R/3: There are no flows waiting for the processed
			// request ORDERS - ORDERS05".
			if (sapr3Data == null) {
				spaceServices = new SpaceServices(projectKey);
				String errMessage = "SAP R/3: There are no flows waiting for the processed request " + messageType + " - " + iDocType + 
						(iDocExtension != null && !iDocExtension.equals("") ? " - " + iDocExtension : "");
				spaceServices.writeActMessage(projectKey, 0, 0, 0L, 0, 15, 
						errMessage, null, 0, "", true);
				returnDummyRes(message, "no triggger defined.");
				return null;
			}
			int bpId =sapr3Data.getBpId();
			int flowId =sapr3Data.getFlowId();
			flowData = getFlowData(projectKey , bpId, flowId);
			String fault = "";
			String parameters = ", projectKey = " + projectKey + "," +
					"flowID = " +flowId; 
			// Missing, inactive and disabled flows are checked in that order; each writes its own
			// fault text with the project key and flow id, and stops conversion.
			if (flowData==null){
				fault = "Sap R/3 Request:Try to call not existing flow" + parameters;
				Logger.logMessage(LogLevel.LEVEL_WARN,module,fault);
				returnFaultToSpace(projectKey, message, fault);
				return null;
			}
			if (!flowData.getIsActive()){
				fault = "Sap R/3 Request:Try to call inactive flow" + parameters;
				Logger.logMessage(LogLevel.LEVEL_WARN,module,fault);
				returnFaultToSpace(projectKey, message,fault);
				return null;
			}
			if (!flowData.getIsEnable()){
				fault = "Sap R/3 Request:Try to call disabled flow" + parameters;
				Logger.logMessage(LogLevel.LEVEL_WARN,module,fault);
				returnFaultToSpace(projectKey, message,fault);
				return null;
			}

		} catch (Exception ex)
	      {
	        // Any exception from the lookups or from writing the activity message is logged and
	        // answered with a prefixed fault response.
	        Logger.logMessage(LogLevel.LEVEL_ERROR,module,"getSapr3Metadata", ex, 0);
	        returnDummyRes(message, ex.getMessage());
	        return null;
	      }

		FlowRequest flowRequest = null;
		spaceServices = new SpaceServices(projectKey);
		
		ArrayList<Variable> variableList = new ArrayList<Variable>();
		
		try {
			// Initiate message
			flowRequest = spaceServices.createNewMessage(FlowRequest.class);
			
			Variable iDocVariable = new Variable();
			Variable triggerInfo = new Variable();
			Variable aleUpdate = new Variable();
			Variable aleUpdateIdocData = new Variable();
			Variable serviceName = new Variable();
			
			// The first Sapr3 argument names the variable that receives the IDoc; a name
			// containing "G." or "B." gets scope G, any other gets L, so "G.Doc" is global and
			// "Doc" is local.
			String iDocParamName = Utils.extractVariableName(((ExternalTriggerArgument) sapr3Data.getSapr3Arguments().get(0)).getDeploymentExpression());
			iDocVariable.setName( iDocParamName); 
			if (!iDocParamName.contains("G.")  && !iDocParamName.contains("B.")) {
				iDocVariable.setScope("L"); 				
			}
			else {
				iDocVariable.setScope("G"); 				
			}
			
			iDocVariable.setType("B");
			// The IDoc text from argument 6 is stored as UTF-16LE bytes, so "AB" becomes the four
			// bytes 41 00 42 00.
			iDocVariable.setValBinary(message.getArguments().get("magicxpi_Param_6").getData().toString().getBytes("UTF-16LE"));
			variableList.add(iDocVariable);

			// The second Sapr3 argument names the alpha variable that receives the trigger info,
			// with the same scope rule as the IDoc variable.
			String infoparamName=Utils.extractVariableName(((ExternalTriggerArgument) sapr3Data.getSapr3Arguments().get(1)).getDeploymentExpression());
			triggerInfo.setName(infoparamName); 
			if (!infoparamName.contains("G.") && !infoparamName.contains("B.")) {
				triggerInfo.setScope("L"); 
			}
			else {
				triggerInfo.setScope("G"); 
			}
					
			triggerInfo.setType("A"); 
			// Result type 1 yields plain text from the stored metadata, e.g. "T1 - ORDERS -
			// ORDERS05 - X"; any other value yields the XML form.
			if (sapr3Data.getResultTypeCombo()==1) {
			triggerInfo.setValAlpha(tID + " - " + 
					sapr3Data.getMessageType() + " - " + sapr3Data.getiDocType() + " - " + sapr3Data.getExtension());
			}
			else  {
			triggerInfo.setValAlpha(prepareTriggerInfoXML(sapr3Data, tID, ifcDefinitionId).toString());
			}
			variableList.add(triggerInfo);

			// The ALE update flag is passed as a local numeric variable under a fixed name.
			aleUpdate.setName("magicxpi_Param_Aleupdate");
			aleUpdate.setScope("L");
			aleUpdate.setType("N");
			aleUpdate.setValNumeric(sapr3Data.getAleUpdate().doubleValue());
			variableList.add(aleUpdate);
			
			// The ALE IDoc data variable is added only when argument 7 is present with non-null
			// data.
			if (message.getArguments().containsKey("magicxpi_Param_7") &&  message.getArguments().get("magicxpi_Param_7").getData() != null){
				aleUpdateIdocData.setName("magicxpi_Param_Aleupdate_iDocData");
				aleUpdateIdocData.setScope("L");
				aleUpdateIdocData.setType("B");
				aleUpdateIdocData.setValBinary(
						message.getArguments().get("magicxpi_Param_7").getData().toString().getBytes("UTF-16LE"));
				variableList.add(aleUpdateIdocData);
			}
			
			serviceName.setName("magicxpi_Param_sap_service");
			serviceName.setScope("L");
			serviceName.setType("A");
			// Argument 8 is read without a presence check, unlike the optional arguments above.
			serviceName.setValAlpha(message.getArguments().get("magicxpi_Param_8").getData().toString());
			variableList.add(serviceName);
			
			// The variable list is handed over here; the trigger name variable is appended to the
			// same list afterwards.
			flowRequest.initMessage(sapr3Data.getBpId(), sapr3Data.getFlowId(), 0, null, variableList,
					2, 15, 
					0, false, "", 0L);
			
			Integer invokeComponentType = -64;
			flowRequest.setInvokeComponentType(invokeComponentType);
			
			flowRequest.setPrgName(message.getPrgName());
			flowRequest.setContextId(message.getContextId());
			// The trigger type here comes from argument 13, while getInstance and countInstance
			// always match on the SAPR3 trigger type.
			flowRequest.setTriggerTypeId(ifcDefinitionId);
			flowRequest.setTriggerId(sapr3Data.getTriggerId().longValue());
		} 
		catch (ApplicationException e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "ConvertSapr3Request", e, 0);
			returnDummyRes(message, e.getMessage());
			return null;
		} catch (InstantiationException e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "ConvertSapr3Request", e, 0);
			returnDummyRes(message, e.getMessage());
			return null;
		} catch (IllegalAccessException e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "ConvertSapr3Request", e, 0);
			returnDummyRes(message, e.getMessage());
			return null;
		}
		// Get instance Id
		TriggerData t = getInstance(flowRequest);
		// Without a TriggerData match, no instance id or trigger name is set, but countInstance
		// below still runs.
		if (t != null){
			Long instance = t.getTriggerInstanceId();
			Variable triggerName = new Variable();
			triggerName.setName("C.Sys.LastTriggerName");
			triggerName.setScope("L");
			triggerName.setType("A");
			triggerName.setValAlpha(t.getTriggerName());
			variableList.add(triggerName);
			flowRequest.setTriggerInstanceId(instance);
		}
			// count all instances the trigger was called
			countInstance(flowRequest);
		return flowRequest;
	}

	  /**
	   * Failures are logged and swallowed, so counting never stops the request from being
	   * returned.
	   */
	  private void countInstance(FlowRequest flowRequest) {
			try {
				TriggerData t = new TriggerData();

				t.setProjectKey(flowRequest.getProjectKey());
				t.setBpId((long)flowRequest.getBpId());
				t.setFlowId((long)flowRequest.getFlowId()); 
				t.setTriggerTypeId(TriggerData.TRIGGER_TYPE_ID.SAPR3.getTriggerType());
				t.setTriggerId(flowRequest.getTriggerId());// trigger ID
				t.setTriggerInstanceId(flowRequest.getTriggerInstanceId());
				t.setCreatedTimestamp(null);
				t.setLastIsAlive(null);
				t.setTriggerState(null); 
				t.setLastWriteMessage(null);
				// Null fields in the template match anything, so the change applies to entries
				// with this project, process, flow, SAPR3 type, trigger id and instance id. It
				// adds 1 to instanceCounter and stamps lastWriteMessage and lastIsAlive with the
				// current time.
				gigaSpaceAsClient.change(t, new ChangeSet().increment("instanceCounter", 1L).
						set("lastWriteMessage", new Date()).set("lastIsAlive", new Date()));

			} catch (Exception e) {
				String logMessage = "CONVERT_FAILED. Converting HTTPRequest to FlowRequest failed. countInstance failed.";
				Logger.logMessage(LogLevel.LEVEL_ERROR, module, logMessage, e, 0);
			}
		}
	  
	  /**
	   * Returns null when no entry matches or the read throws; the exception is only logged.
	   */
	  private TriggerData getInstance(FlowRequest flowRequest) {
		  TriggerData tIns = null;
			try {
				TriggerData t = new TriggerData();

				t.setProjectKey(flowRequest.getProjectKey());
				t.setBpId((long)flowRequest.getBpId());
				t.setFlowId((long)flowRequest.getFlowId()); 
				t.setTriggerTypeId(TriggerData.TRIGGER_TYPE_ID.SAPR3.getTriggerType());
				t.setTriggerId(flowRequest.getTriggerId());// trigger ID
				t.setCreatedTimestamp(null);
				t.setLastIsAlive(null);
				t.setTriggerState(null); 
				t.setLastWriteMessage(null);
				// The template leaves the instance id and timestamps unset, so an entry with any
				// instance id for this trigger can match.
				tIns = gigaSpaceAsClient.read(t);

			} catch (Exception e) {
				String logMessage = "CONVERT_FAILED. Converting TCP to FlowRequest failed. countInstance failed.";
				Logger.logMessage(LogLevel.LEVEL_ERROR, module, logMessage, e, 0);
			}
			return tIns;
		}
	  
		/**
		 * The fault text gets a fixed prefix before the error, so an error "x" is sent as "Error
		 * while try to convert webService request to flowRequest. x".
		 */
		private void returnDummyRes(ExternalRequest message, String error) {
			String contextId = message.getContextId();
			String projectKey = message.getProjectKey();
			ExternalResponse res = new ExternalResponse(contextId, projectKey);
			String fault = "Error while try to convert webService request to flowRequest. " + error;
			res.setFault(fault);
			gigaSpaceAsClient.write(res);
		}
		/**
		 * Example for SAPR3 type, tID T1, ORDERS, ORDERS05, extension X: the declaration, then
		 * <SAPR3>, <TID>T1</TID>, <MessageType>ORDERS</MessageType>,
		 * <IDocType>ORDERS05</IDocType>, <Extension>X</Extension> and </SAPR3>, joined by CRLF
		 * with none after the closing tag. Any other type uses SAPA1 as the root.
		 */
		private StringBuffer prepareTriggerInfoXML(Sapr3Data sapr3Data, String tID, int ifcDefinitionId ) {
			String endLine = "\r\n";
			String rootElement = "";
			if (ifcDefinitionId==TriggerData.TRIGGER_TYPE_ID.SAPR3.getTriggerType())
				rootElement="SAPR3";
			else
				rootElement="SAPA1";
			
			StringBuffer resultBuf = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-16\" standalone=\"no\" ?>"+ endLine);
			resultBuf.append("<" + rootElement+">" + endLine); 
			resultBuf.append("<TID>" + escapeXml(tID)+"</TID>" + endLine);
			resultBuf.append("<MessageType>" + escapeXml(sapr3Data.getMessageType())+"</MessageType>" + endLine);
			resultBuf.append("<IDocType>" + escapeXml(sapr3Data.getiDocType())+"</IDocType>" + endLine);
			resultBuf.append("<Extension>" + escapeXml(sapr3Data.getExtension())+"</Extension>" + endLine);
			resultBuf.append("</" + rootElement+">");
			return resultBuf;
		}

		// Escape XML special characters in element text; null is kept as "null"
		private static String escapeXml(Object value) {
			// Ampersands are replaced first so the entities added by later replacements are not
			// escaped again; "a<b&c" becomes "a&lt;b&amp;c".
			String text = String.valueOf(value);
			return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
					.replace("\"", "&quot;").replace("'", "&apos;");
		}
	  /**
		 * Get instance of Sapr3Data from the space
		 */
		private Sapr3Data getSapr3Metadata(String projectKey, String messagetype, String iDocType, String iDocExtension) {
			// Builds a four-part id joined by "!@!", e.g. "P1!@!ORDERS!@!ORDERS05!@!X".
			return gigaSpaceAsClient.readById(Sapr3Data.class, String.format("%s!@!%s!@!%s!@!%s", projectKey, messagetype, iDocType, iDocExtension));
		}

		/**
		 * Get instance of Sapr3Data from the space
		 */
		private Sapr3Data getSapr3Metadata(String projectKey, String messagetype, String iDocType, String iDocExtension,
				String gwHost,String gwService, String progID) {
			// Uses the seven-part id joined by "!@!", so a request whose gateway values differ
			// from the registration finds no entry.
			return gigaSpaceAsClient.readById(Sapr3Data.class, String.format("%s!@!%s!@!%s!@!%s!@!%s!@!%s!@!%s", 
					projectKey, messagetype, iDocType, iDocExtension, gwHost,gwService,progID ));
		}
		
		/**
		 * Unlike returnDummyRes, the fault text is written as given, without a prefix.
		 */
		private void returnFaultToSpace(String projectKey, ExternalRequest externalRequest, String fault) {
			// Write a fault response for the external request to the space
			ExternalResponse externalResponse = new ExternalResponse();
			externalResponse.setProjectKey(projectKey);
			externalResponse.setContextId(externalRequest.getContextId());
			externalResponse.setFault(fault);
			gigaSpaceAsClient.write(externalResponse);
		}
		
	
	/**
	 * A new SpaceServices is built for the project on each call, and only the committed flow data
	 * is returned.
	 */
	private FlowData getFlowData(String projectKey ,Integer bpId, Integer flowId)
	{
		
		
		SpaceServices spaceServices = new SpaceServices(projectKey);
		return spaceServices.getFlowDataCommited(bpId, flowId);

	}
}
