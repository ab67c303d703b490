/*
 * Turns a web-service ExternalRequest into a FlowRequest for the flow that the operation's
 * WebServiceData names. convertExternalRequest strips a leading IFS from the project key and reads
 * the WebServiceData by project and operation name. It then checks the committed FlowData through
 * validateFlowData and walks the metadata arguments: In arguments become Variables filled from the
 * message's body values, headers and attachments, while Out arguments record return variables, the
 * return header and return attachment names. Each failure writes an ExternalResponse carrying a
 * fault through gigaSpaceAsClient and returns null; on success countInstance bumps the trigger's
 * instance counter before the request is returned.
 */
package com.torrazo.xpi.server.pu.requests;

import com.gigaspaces.client.ChangeSet;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.common.Utils;
import com.torrazo.xpi.server.data.Variable;
import com.torrazo.xpi.server.data.project.FlowData;
import com.torrazo.xpi.server.data.project.TriggerData;
import com.torrazo.xpi.server.data.project.WebServiceData;
import com.torrazo.xpi.server.data.project.metadata.ExternalTriggerArgument;
import com.torrazo.xpi.server.messages.ExternalRequest;
import com.torrazo.xpi.server.messages.ExternalResponse;
import com.torrazo.xpi.server.messages.FlowRequest;
import com.torrazo.xpi.server.messages.RequesterArgument;
import com.torrazo.xpi.server.spacebridge.spaceservices.SpaceServices;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.openspaces.core.GigaSpace;
import org.openspaces.core.context.GigaSpaceContext;

/**
 * ConversionStrategy for web-service requests; gigaSpaceAsClient, set by the constructor, is the
 * space used for every read, write and change in this class.
 */
public class ConvertWebServiceRequest implements ConversionStrategy { 

	private static final LogModules MODULE = LogModules.SPACE_PU_EXTERNAL_REQUEST;
	private static final String UNIPAAS_PROJECT_PREFIX = "IFS";
	private static final String REQUEST_FORMAT = "%s. Arguments = %s";
	private static final String ERROR_FLOW_MESSAGE = "Try to call %s flow, project = [%s], flowID = %d";
	private static final String FLOW_DATA_QUERY = "Looking for FlowData for Project = [%s], BP = %d , flowID = %d";
	@GigaSpaceContext(name = "gigaSpace_AsClient")
	private GigaSpace gigaSpaceAsClient;
	

	public ConvertWebServiceRequest(GigaSpace gigaAsClient) {
		this.gigaSpaceAsClient = gigaAsClient;
		
	}

	@Override
	public FlowRequest convertExternalRequest(ExternalRequest message) throws Exception {
		String prefix = this.getClass().getSimpleName() + ".convertExternalRequest - ";
		String logMessage = String.format(REQUEST_FORMAT, message,  message.getArguments());
		Logger.logMessage(LogLevel.LEVEL_DEBUG, MODULE, prefix + logMessage);
		WebServiceData webServiceData = null;
		String projectKey = message.getProjectKey();
		
		// A key such as "IFSSales" becomes "Sales"; the stripped key is what the lookups,
		// Variables and fault responses below use.
		if (projectKey.startsWith(UNIPAAS_PROJECT_PREFIX)){
			projectKey = projectKey.substring(UNIPAAS_PROJECT_PREFIX.length());
		}
	
		FlowRequest flowRequest = null;
		try {
			// get WebServiceData
			webServiceData = getWebServiceMetaData(projectKey,message.getPrgName());
  			// No WebServiceData means no operation with this name is stored for the project, so
  			// the requester gets a fault and the caller gets null.
  			if (webServiceData == null) {
			     // in the case the xpiserver receive unexisting project
			     String faultMessage = "Try to call unexisting project = '" + projectKey + "'";
                 Logger.logMessage(LogLevel.LEVEL_WARN, MODULE, prefix + " " + faultMessage);
				 returnFaultToSpace(projectKey, message,faultMessage);
				 return null;
		    }
			Logger.logMessage(LogLevel.LEVEL_DEBUG, MODULE, prefix + "WebServiceData is valid");
			
			// validateFlowData writes its own fault response before returning false, so only the
			// null return is needed here.
			if(!validateFlowData(message, prefix, webServiceData, projectKey)){
				return null;
			}
			Logger.logMessage(LogLevel.LEVEL_DEBUG, MODULE, prefix + "FlowData is valid");
			
			Logger.logMessage(LogLevel.LEVEL_DEBUG, MODULE, prefix + "start to create FlowRequest");
			
			SpaceServices spaceServices = new SpaceServices(projectKey);
			flowRequest = spaceServices.createNewMessage(FlowRequest.class);
			// These collect the In variables passed to the flow, the Out variables to read back
			// and the names of attachments to return; the indexes below count body values and
			// attachments separately so each In argument takes the next message value of its own
			// kind.
			ArrayList<Variable> variableList = new ArrayList<Variable>();
			ArrayList<Variable> returnVariablesList = new ArrayList<Variable>();
			ArrayList<String> returnAttachmentsList = new ArrayList<String>();
			String header = "";
			String response = "";
			char responseType = '\0';
			int bodyInVariableIndex = 0;
			int bodyOutVariableIndex = 0;
			int attachmentInVariableIndex = 0;
			String variableName = "";
			String variableScope = "";
			Object data = null;
			// create the Variables and The Response
			ArrayList<ExternalTriggerArgument> arguments = webServiceData.getWebServiceArgument();
			
			for (ExternalTriggerArgument serviceArgument : arguments) {
				char argumentType = serviceArgument.getArgumentType();
				String argumentDirection = serviceArgument.getArgumentDirection();
				String deploymentExpression = serviceArgument.getDeploymentExpression();
				char argDataType  = serviceArgument.getArgumentDataType();

				
				// Arguments without a deployment expression are skipped in both directions, since
				// the variable name is extracted from that expression.
				if (argumentDirection.equalsIgnoreCase("In") && deploymentExpression != null) {
					variableName = Utils.extractVariableName(deploymentExpression);
					variableScope = getVariableScope(serviceArgument);
					Variable variable = new Variable(variableName , argDataType + "", projectKey ,variableScope);
					// Only the first message header is used; the UTF-16 XML declaration is
					// prepended and the variable is forced to alpha type whatever its declared
					// data type.
					if (argumentType == 'H' && message.getHeaders() != null) { // handle Header
						String utf16Header = "<?xml version=\"1.0\" encoding=\"UTF-16\"?>";
						data = utf16Header +  (String)message.getHeaders().get(0);
						variable.setType("A");
						variable = setVariableValue(variable, 'A', data);
					} else if (argumentType == 'B') { //regular arguments
							// Body values are looked up by position among body In arguments only:
							// with In arguments B, H, B the two body values come from
							// xpi_Sync_Variable_0 and xpi_Sync_Variable_1.
							data = ((RequesterArgument) message.getArguments().get("xpi_Sync_Variable_" + bodyInVariableIndex)).getData();
	 					    if(deploymentExpression != null) {
						Logger.logMessage(LogLevel.LEVEL_DEBUG, MODULE,  "Variable " + data);

						switch( argDataType){
						case 'A':
							variable = setVariableValue(variable, argDataType, data);
							break;
						case 'N':
							// The value goes through its string form, so Integer 42 becomes 42.0;
							// text that is not a number throws NumberFormatException, which the
							// outer catch turns into a fault response.
							Double valNumeric = Double.valueOf(String.valueOf(data)); 
							variable = setVariableValue(variable, argDataType, valNumeric);
							break;
						case 'B':
							variable = setVariableValue(variable, argDataType, data);
							break;
						case 'D':
							 DateFormat formatterunipaas = new SimpleDateFormat("yyyy-MM-dd");
								Date date = null;
								// The date arrives as an Integer or a Long; any other type fails
								// the cast and ends in the outer catch. The variable stores it as
								// yyyy-MM-dd text.
								if (data instanceof Integer){
									date = Utils.fromMagicDate((Integer)data);									
								}
								else {
									date = Utils.fromMagicDate((Long)data);

								}
								String valDate = formatterunipaas.format(date);
								variable = setVariableValue(variable, argDataType,valDate);
							break;
						case 'T':
							DateFormat unipaasTime = new SimpleDateFormat("HH:mm:ss");
							// A time value must be an Integer; it is stored as HH:mm:ss text.
							Date valTime = Utils.fromMagicTime((Integer)data);
							String stringTime = unipaasTime.format(valTime);
							variable = setVariableValue(variable,argDataType, stringTime);
						break;
						
						case 'L':
							variable = setVariableValue(variable, argDataType, data);
						break;
						}

						if (argumentType != 'H')
							bodyInVariableIndex += 1;
	 					    }

					} else if  (argumentType == 'A') {
						// Attachments are taken in order with their own index, independent of body
						// values, and stored as binary.
						data =  (byte[])  message.getAttachments().get(attachmentInVariableIndex);
						variable = setVariableValue(variable, 'B', data);
						attachmentInVariableIndex += 1;
					}
					variableList.add(variable);
					Logger.logMessage(LogLevel.LEVEL_DEBUG, MODULE, prefix +  "In Variable " + variable + " created and added to variables' list");
					
				} else if (argumentDirection.equalsIgnoreCase("Out") && deploymentExpression != null) {
					// Out attachments are kept only by their deployment expression and handed to
					// setReturnAttachmentsList.
					if (argumentType == 'A') {
						returnAttachmentsList.add(deploymentExpression);
						Logger.logMessage(LogLevel.LEVEL_DEBUG, MODULE, prefix +  deploymentExpression + " added to ReturnAttachmentsList");
						continue;
					} else  if (argumentType != 'R') {
						variableName = Utils.extractVariableName(deploymentExpression);
						// An Out variable is local scope when its expression contains GetParam,
						// global otherwise.
						if(deploymentExpression.contains("GetParam"))// check if it isGlobal or Local Variable
							variableScope="L";
						else
							variableScope="G";
						if(variableName != null) {
							Variable variable = new Variable(variableName, argDataType + "" , projectKey,variableScope);
							if (argumentType == 'B') {
								returnVariablesList.add(variable);
								Logger.logMessage(LogLevel.LEVEL_DEBUG, MODULE, prefix +  "OUT Variable " + variable + " created");
								continue;
							} else if (argumentType == 'H') {
								// Each Out header argument overwrites header, so only the last one
								// is kept.
								header = deploymentExpression;
								Logger.logMessage(LogLevel.LEVEL_DEBUG, MODULE, prefix +  "Header = " + header);
								continue;
							} else if (argumentType == 'R') {
								bodyOutVariableIndex += 1;
								Logger.logMessage(LogLevel.LEVEL_DEBUG, MODULE, prefix +  "bodyOutVariableIndex = " + bodyOutVariableIndex);
								continue;
							}
						}
					}
				}
			}
			
			//create the Response :
			ExternalTriggerArgument responseArgument = arguments.get(2);
			// The response expression and its data type come from the argument at index 2 of the
			// metadata list, whatever its direction; a list with fewer than three entries throws
			// IndexOutOfBoundsException, which the catch below handles.
			if (responseArgument != null) {
				response = responseArgument.getDeploymentExpression();
				
				responseType = responseArgument.getArgumentDataType();
				Logger.logMessage(LogLevel.LEVEL_TRACE, MODULE, "Response: " + response);			
			}

			// create the request
			flowRequest.initMessage(webServiceData.getBpId(), webServiceData.getFlowId(), 0, null, variableList, 1, 25, 0, false,"",0l);
			// The request is tagged with this invoke component type and trigger type 25, the same
			// trigger type countInstance uses to find the TriggerData.
			Integer invokeComponentType = -62;
			flowRequest.setInvokeComponentType(invokeComponentType);
			flowRequest.setTriggerId((long)webServiceData.getTriggerId());
			flowRequest.setContextId(message.getContextId());
			flowRequest.setReturnVariables(returnVariablesList);
			flowRequest.setReturnHeader(header);
			flowRequest.setResponse(response);
			flowRequest.setResponseType(responseType);
			flowRequest.setReturnAttachmentsList(returnAttachmentsList);
			flowRequest.setWebServiceFault(webServiceData.getFault());
			flowRequest.setTriggerTypeId(25);
			Logger.logMessage(LogLevel.LEVEL_DEBUG, MODULE, prefix +  "FlowRequest = \"" + flowRequest + "\" created");
            		// The timeout is an absolute time: a requestTimeoutSec of 30 gives a deadline
            		// 30 seconds after conversion.
            		Calendar calTemp = Calendar.getInstance(); 
            		calTemp.setTime((new Date()));	
            		calTemp.add(Calendar.SECOND, message.getRequestTimeoutSec());
            		flowRequest.setMessageTimeout(calTemp.getTime());
		} catch (Exception e) {
			// Any exception during conversion, including the casts and parse failures above,
			// writes a fault response and yields null, so no FlowRequest is written.
			Logger.logMessage(LogLevel.LEVEL_ERROR, MODULE, "Converting ExternalReqeust to FlowReqeust", e,0);
			returnDummyRes(message, e.getMessage());
			return null;
		}
        // Counting runs only after a successful conversion, outside the try.
        countInstance(flowRequest);
        return flowRequest;
	}
	
    /**
     * Matches the TriggerData by project, BP, flow, trigger ID and trigger type 25, with the null
     * fields left out of the match, then increments instanceCounter by one and stamps
     * lastWriteMessage and lastIsAlive with the current time. Failures are only logged, so the
     * FlowRequest is still returned.
     */
    private void countInstance(FlowRequest flowRequest) {
        //Update instance count 
        try {
            TriggerData t = new TriggerData();
            t.setProjectKey(flowRequest.getProjectKey());
            t.setBpId(flowRequest.getBpId().longValue());
            t.setFlowId(flowRequest.getFlowId().longValue());
            t.setTriggerTypeId(25);
            t.setTriggerId(flowRequest.getTriggerId());

            t.setCreatedTimestamp(null);
            t.setLastIsAlive(null);
            t.setTriggerState(null);
            t.setLastWriteMessage(null);
            gigaSpaceAsClient.change(t, new ChangeSet().increment("instanceCounter", 1L).set("lastWriteMessage", new Date()).set("lastIsAlive", new Date()));
        } 
        
       catch (Exception e) {
                String logMessage ="CONVERT_FAILED. Converting HTTPRequest to FlowRequest failed. countInstance failed.";
                Logger.logMessage(LogLevel.LEVEL_ERROR, MODULE, logMessage, e ,0);
             }
    }
    
	/**
	 * Unlike returnFaultToSpace, this uses the project key as received, including any IFS prefix,
	 * and puts a fixed message before the exception text.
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
	 * An In variable is local scope when its expression contains SetParam, global otherwise.
	 */
	private String getVariableScope(ExternalTriggerArgument serviceArgument) {
		String variableScope;
		if(serviceArgument.getDeploymentExpression().contains("SetParam"))// check if it is Global or Local Variable
			variableScope="L";
		else
			variableScope="G";
		return variableScope;
	}

	
	/**
	 * Checks in order that the committed FlowData exists, is active and is enabled; the first
	 * failing check writes a fault naming the problem and returns false.
	 */
	private boolean validateFlowData(ExternalRequest message, String prefix,
			WebServiceData webServiceData, String projectKey) {
		// get FlowData
		int bpId = webServiceData.getBpId();
		int flowId = webServiceData.getFlowId();
		Logger.logMessage(LogLevel.LEVEL_DEBUG, MODULE, String.format(prefix +  FLOW_DATA_QUERY, projectKey,bpId,flowId));
		SpaceServices spaceServices = new SpaceServices(projectKey);
		FlowData flowData = spaceServices.getFlowDataCommited(bpId, flowId);
		
		if(flowData == null) {
			String fault = prefix +  errorFlowMessage("not existing",projectKey, flowId);
			Logger.logMessage(LogLevel.LEVEL_WARN, MODULE, fault);
			returnFaultToSpace(projectKey, message, fault);
			return false;
		}
		
		if(flowData.getIsActive() == false) {
			String fault = prefix +  errorFlowMessage("inactive",projectKey, flowId);
			Logger.logMessage(LogLevel.LEVEL_WARN, MODULE, fault); 
			returnFaultToSpace(projectKey, message, fault);
			return false;
		}
		
		if(flowData.getIsEnable() == false){
			String fault = prefix +  errorFlowMessage("disabled",projectKey, flowId);
			Logger.logMessage(LogLevel.LEVEL_WARN, MODULE, fault);
			returnFaultToSpace(projectKey, message, fault);
			return false;
		}
		return true;
	}
	
	/**
	 * Reads by the unique ID built from project key and operation name, returning null when
	 * nothing is stored under that ID.
	 */
	private WebServiceData getWebServiceMetaData(String projectKey,String operationName ) {
		return (WebServiceData) gigaSpaceAsClient.readById(WebServiceData.class, WebServiceData.createUniqueID(projectKey,operationName));
	}
	
	
	/**
	 * Stores the value through the setter that matches the type letter and returns the same
	 * Variable. B accepts a String, encoded as UTF-8, or a byte array and throws on anything else;
	 * a letter outside A, N, B, D, T and L leaves the variable unchanged.
	 */
	private Variable setVariableValue(Variable variable,
			char argumentDataType, Object argumentData) throws Exception {
		if (argumentDataType == 'A'){ 
			variable.setValAlpha((String) argumentData);
		}else if  (argumentDataType == 'N') {
			variable.setValNumeric((Double) argumentData);
		}else if (argumentDataType == 'B') {
			if (argumentData instanceof String) {
				String strData = (String) argumentData;
				byte[] ptext = strData.getBytes("UTF-8");
				variable.setValBinary(ptext);
			} else if (argumentData instanceof byte[]) {
				variable.setValBinary((byte[]) argumentData);
			} else {
				throw new Exception("Unhandled Blob type");
			}
		} else if (argumentDataType == 'D') {
			variable.setValDate((String) argumentData);
		} else if (argumentDataType == 'T') {
			variable.setValTime((String) argumentData );
		}
		else if (argumentDataType == 'L'){ 
			boolean valLogic = (Boolean) argumentData;
			variable.setValLogic(valLogic);
		}
		return variable;
	}
	
	/**
	 * The fault response carries only the project key, the request's context ID and the fault
	 * text.
	 */
	private void returnFaultToSpace(String projectKey, ExternalRequest externalRequest , String fault) {
		ExternalResponse externalResponse = new ExternalResponse();
		externalResponse.setProjectKey(projectKey);
		externalResponse.setContextId(externalRequest.getContextId());
		externalResponse.setFault(fault);
		gigaSpaceAsClient.write(externalResponse);
	}

	/**
	 * For example, ("inactive", "Sales", 7) gives "Try to call inactive flow, project = [Sales],
	 * flowID = 7".
	 */
	private static String errorFlowMessage(String error , String project, Integer flowID){
		return String.format(ERROR_FLOW_MESSAGE, error, project , flowID);
	}

	

}
