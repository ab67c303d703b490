/*
 * Turns HTTP requests taken from the space into FlowRequest entries and writes them back through a
 * client proxy. processHttpReq reads the project key and program name from the request variables,
 * then picks one of two paths. When the program name is HTTP, the service operation finds an
 * HttpData trigger and its FlowData, and the trigger's declared arguments become typed variables.
 * Any other program name is handled as a program call with positional command-line arguments.
 * Failures before the write are answered with a 500 MgHttpResponse keyed by exchange id. After a
 * successful write, the matching TriggerData's instance counter is incremented.
 */
package com.torrazo.xpi.server.pu.requests;

import com.gigaspaces.client.ChangeSet;
import com.gigaspaces.client.ReadModifiers;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.common.ApplicationException;
import com.torrazo.xpi.server.common.Utils;
import com.torrazo.xpi.server.data.Variable;
import com.torrazo.xpi.server.data.project.FlowData;
import com.torrazo.xpi.server.data.project.HttpData;
import com.torrazo.xpi.server.data.project.TriggerData;
import com.torrazo.xpi.server.data.project.metadata.ExternalTriggerArgument;
import com.torrazo.xpi.server.messages.FlowRequest;
import com.torrazo.xpi.server.messages.MgHttpRequest;
import com.torrazo.xpi.server.messages.MgHttpResponse;
import com.torrazo.xpi.server.spacebridge.spaceservices.SpaceServices;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.openspaces.core.GigaSpace;
import org.openspaces.core.context.GigaSpaceContext;
import org.openspaces.events.EventDriven;
import org.openspaces.events.EventTemplate;
import org.openspaces.events.adapter.SpaceDataEvent;
import org.openspaces.events.polling.Polling;

/**
 * A polling event container that takes MgHttpRequest entries matching the template from the
 * "gigaSpace" proxy, waiting up to 50 ms per receive. It hands each one to processHttpReq. All
 * results are written through the separate client proxy, never returned to the container.
 */
@EventDriven
@Polling(receiveTimeout = 50, gigaSpace = "gigaSpace")
public class Http2IFR {

    /*
     * Fields
     */
    private static final LogModules module = LogModules.SPACE_PU_EXTERNAL_REQUEST;

    /**
     * The proxy used for every read, write and change this class makes, as distinct from the proxy
     * the polling container listens on.
     */
    @GigaSpaceContext(name = "gigaSpace_AsClient")
    private GigaSpace gigaSpaceAsClient;

    private static final Integer stepId = 0;
    private static final byte[] blob = null;
    private static final Integer syncMode = 1;
    /**
     * initMessage receives this value in both paths, but the program-call path overwrites it
     * afterwards with setInvokeComponentType.
     */
    private static final Integer invokeComponentType = 15;
    private static final Integer invocationCompId = 0;
    private static final Boolean isFromRecovery = false;
    private static final Long fsid = 0l;
    private static final String execCommands = "";
    /**
     * The trigger type id is written into each FlowRequest. It is also a template field when
     * TriggerData is read or changed, so both lookups only match HTTP triggers.
     */
    private static final Integer HTTP_TRIGGER_TYPE_ID = 110;

    /**
     * Used only for 'D' arguments in buildVar: the incoming text is parsed with this pattern, and
     * the result is re-formatted with UNIPAAS_DATE_FORMAT.
     */
    private static final DateFormat HTTP_DATE_FORMAT = new SimpleDateFormat("dd/mm/yyyy");
    private static final DateFormat UNIPAAS_DATE_FORMAT = new SimpleDateFormat("yyyy/mm/dd");
    /**
     * The 'L' argument values that count as true, compared after lower-casing. For example, "Yes"
     * becomes "yes" and gives true, while "2" or "no" give false.
     */
    private static final List<String> LOGIC_TRUE_VALUES = Arrays.asList("on", "yes", "true", "1");

    /**
     * Only logs that the container bean has started; no state is set up here.
     */
    @PostConstruct
    public void init() throws Exception {
        Logger.logMessage(LogLevel.LEVEL_INFO, module, "*****Http2IfrService***** initialized - " + "Http2IFR");
    }

    /**
     * The polling container takes space entries that match this template. Any property the
     * template leaves null matches every value.
     */
    @EventTemplate
    public MgHttpRequest findHttpMessages() {

        Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "PU event for HTTP2IFR was initialized.");

        MgHttpRequest httpReq = new MgHttpRequest();
        httpReq.initNulls();

        return httpReq;
    }

    /**
     * Always returns null, so nothing is written back by the container and the taken request stays
     * removed from the space. Results go out only through the explicit writes to
     * gigaSpaceAsClient.
     */
    @SpaceDataEvent
    public MgHttpRequest processHttpReq(MgHttpRequest message) {
        // Builds a two-stage pattern. The message text is filled in now, and a trailing " %s." is
        // left for each later status. So "Http2IFR.processHttpReq - <message>. %s." becomes, for
        // example, "... - <message>. RECEIVED_NEW HTTP Request from Space.".
        String messageFormat = String.format("Http2IFR.processHttpReq - %s.", message) + " %s.";
        String logMessage = String.format(messageFormat, "RECEIVED_NEW HTTP Request from Space.");
        Logger.logMessage(LogLevel.LEVEL_DEBUG, module, logMessage);

        String projectKey = getProjectKey(message);
        // Requests without a project key or program name are dropped with only an error log. No
        // 500 response is written for them, unlike the failures further down.
        if (Utils.isEmptyOrBlank(projectKey)) {
            logMessage = String.format(messageFormat, "The request does not contain a projectKey('appname' variable)." +
                    " Request removed from the Space.");
            Logger.logMessage(LogLevel.LEVEL_ERROR, module, logMessage);
            return null;// consume event from space
        }

        String prgname = getPrgName(message);// if prgname is not HTTP the request is handled as a program call
                                             // with command line arguments.
        if (Utils.isEmptyOrBlank(prgname)) {
            logMessage = String.format(messageFormat, "The request does not contain a 'prgname' variable." +
                    " Request removed from the Space.");
            Logger.logMessage(LogLevel.LEVEL_ERROR, module, logMessage);
            return null;// consume event from space
        }

        FlowRequest flowRequest = null;
        boolean successWritted = false;
        try {

            // The comparison upper-cases the name, so "http", "Http" and "HTTP" all take the
            // trigger path. Anything else is a program call.
            boolean isHTTPRegular = prgname.toUpperCase().equals("HTTP");
            if (isHTTPRegular) {
                String serviceOperation = getServiceOperation(message);
                if (Utils.isEmptyOrBlank(serviceOperation)) {
                    logMessage = String.format(messageFormat,
                            "The request does not contain a service operation name ('arguments' variable)." +
                                    " Request removed from the Space.");
                    Logger.logMessage(LogLevel.LEVEL_ERROR, module, logMessage);
                    return null;// consume event from space
                }

                flowRequest = createHTTPIFRMessage(message, projectKey, serviceOperation);
            }
            else {
                flowRequest = createPRGIFRMessage(message, projectKey, prgname);
            }

            // A null result in the HTTP path means createHTTPIFRMessage has already written a 500
            // response and logged why. Here it is only logged again as a failed conversion.
            if (flowRequest != null) {
                // getInstance returns null when no matching TriggerData exists or the read fails.
                // The request is still written, with a null trigger instance id in that case.
                Long instance = getInstance(projectKey, flowRequest); //triggerInstanceId from the matching TriggerData
                flowRequest.setTriggerInstanceId(instance);
                // successWritted is set right after the write. Any exception from that point on
                // (logging, toString) skips the 500 response, so the requester is never told both
                // that the flow was queued and that it failed.
                this.gigaSpaceAsClient.write(flowRequest);
                successWritted = true;

                logMessage =
                        String.format(messageFormat, "Event written to Space, messageId = " + flowRequest.getMessageId());
                Logger.logMessage(LogLevel.LEVEL_DEBUG, module, logMessage);

                String msg =
                        String.format(
                                "CONVERT_SUCCEEDED. HTTPRequest to FlowRequest convertion completed successfully. [HttpRequestExchangeId=%s] projectKey=[%s] flowId=[%d]. %s",
                                message.getExchangeId(), flowRequest.getProjectKey(),
                                flowRequest.getFlowId(),
                                flowRequest.toString());
                logMessage = String.format(messageFormat, msg);
                Logger.logMessage(LogLevel.LEVEL_DEBUG, module, logMessage);

                //Update TriggerData
                countInstance(projectKey, flowRequest);
            }
            else {
                logMessage =
                        String.format(messageFormat,
                                "CONVERT_FAILED. Could not convert HTTPRequest to FlowRequest.");
                Logger.logMessage(LogLevel.LEVEL_ERROR, module, logMessage);
            }
        } catch (Exception e) {
            logMessage =
                    String.format(messageFormat,
                            "CONVERT_FAILED. Converting HTTPRequest to FlowRequest failed. General error.");
            Logger.logMessage(LogLevel.LEVEL_ERROR, module, logMessage, e, 0);

            // Any exception before the write, including ones thrown by the converters or buildVar,
            // turns into a 500 response whose description is the log text plus the exception's
            // string form.
            if (!successWritted)
                responseDummyRes(message, logMessage + e);
        }
        return null;// consume event from space
    }

    /**
     *
     * @param projectKey
     * @param flowRequest
     */
    private void countInstance(String projectKey, FlowRequest flowRequest) {
        // Builds a TriggerData template from the request's project, bp id, flow id, HTTP trigger
        // type and trigger id. The change adds 1 to instanceCounter and stamps lastWriteMessage
        // and lastIsAlive with the current time on the matching entries. Failures, including a
        // null bp or flow id in the request, are only logged.
        try {
            TriggerData t = new TriggerData();
            t.setProjectKey(projectKey);
            t.setBpId(flowRequest.getBpId().longValue());
            t.setFlowId(flowRequest.getFlowId().longValue());
            t.setTriggerTypeId(HTTP_TRIGGER_TYPE_ID);//110
            t.setTriggerId(flowRequest.getTriggerId());
            // These four properties are set to null so the template does not narrow the match on
            // them, only on the identifying fields above.
            t.setCreatedTimestamp(null);
            t.setLastIsAlive(null);
            t.setTriggerState(null);
            t.setLastWriteMessage(null);
            gigaSpaceAsClient.change(t,
                    new ChangeSet().increment("instanceCounter", 1l).set("lastWriteMessage", new Date()).set("lastIsAlive", new Date()));

        } catch (Exception e) {
            String logMessage =
                    "CONVERT_FAILED. Converting HTTPRequest to FlowRequest failed. countInstance failed.";
            Logger.logMessage(LogLevel.LEVEL_ERROR, module, logMessage, e, 0);
        }
    }

    /**
     * Uses the same template as countInstance but reads instead of changing. If no entry matches,
     * read returns null and the dereference below throws, which the catch turns into a null
     * result.
     */
    private Long getInstance(String projectKey, FlowRequest flowRequest) {
        try {
            TriggerData t = new TriggerData();
            t.setProjectKey(projectKey);
            t.setBpId(flowRequest.getBpId().longValue());
            t.setFlowId(flowRequest.getFlowId().longValue());
            t.setTriggerTypeId(HTTP_TRIGGER_TYPE_ID);//110
            t.setTriggerId(flowRequest.getTriggerId());
            t.setCreatedTimestamp(null);
            t.setLastIsAlive(null);
            t.setTriggerState(null);
            t.setLastWriteMessage(null);
            TriggerData tret = (TriggerData) gigaSpaceAsClient.read(t);

            return tret.getTriggerInstanceId();
        } catch (Exception e) {
            String logMessage =
                    "CONVERT_FAILED. Converting HTTPRequest to FlowRequest failed. countInstance failed.";
            Logger.logMessage(LogLevel.LEVEL_ERROR, module, logMessage, e, 0);
            return null;
        }
    }

    /**
     *
     * @param httpMessage
     * @param projectKey
     * @param serviceOperation
     * @return
     * @throws Exception
     */
    private FlowRequest createHTTPIFRMessage(MgHttpRequest httpMessage, String projectKey,
            String serviceOperation) throws Exception {
        FlowRequest flowRequest = null;
        List<Variable> variableList = null;
        Integer bpId = 0;
        Integer flowId = 0;

        // The request's exchange id becomes the flow's context id, which ties the flow run back to
        // the HTTP exchange.
        String contextId = httpMessage.getExchangeId(); // set IFR.contextId to HTTPReq.exchangeId;
        Logger.logMessage(
                LogLevel.LEVEL_DEBUG,
                module,
                String.format(
                        "CONVERTING HTTPRequest to FlowRequest. projectKey=[%1s] exchangeId=[%2s]",
                        projectKey, contextId));

        SpaceServices spaceServices = new SpaceServices(projectKey);

        // The lookup key is the unique endpoint "projectKey@serviceOperation" together with the
        // project key. A null result covers both an unknown operation and a trigger that is not in
        // the space.
        HttpData httpData = getHttpData(spaceServices, projectKey, serviceOperation);
        if (httpData == null) {
            String logMessage =
                    "HTTP request failed. The requested service operation does not exist or the flow is inactive. ";
            Logger.logMessage(LogLevel.LEVEL_WARN, module, logMessage + "projectKey=["
                    + projectKey + "], serviceOperationName=[" + serviceOperation
                    + "], projectEndpoint=["
                    + getProjectUniqueEndpoint(projectKey, serviceOperation) + "], exchangeId=["
                    + httpMessage.getExchangeId()
                    + "]. Check first if the project is running and the related flow is active." +
                    " Also check the project's unique endpoints. One of the endpoints should match the given service operation.");
            responseDummyRes(httpMessage, logMessage);
            return null;
        }

        bpId = httpData.getBpId();
        flowId = httpData.getFlowId();
        // Raw HTTP variables come first, followed by IB_serviceOperationName, the trigger
        // arguments and the MG_POST_BODY entry from the second parse.
        variableList = parseHttpVars(httpMessage, projectKey);
        variableList.addAll(parseVariables(httpMessage, projectKey, httpData, serviceOperation));

        // get additional data from FlowData
        FlowData flowData = getFlowData(projectKey, bpId, flowId);

        if (flowData == null) {
            String logMessage =
                    "HTTP request failed. HTTP request is trying to call a flow that does not exist. ";
            Logger.logMessage(LogLevel.LEVEL_WARN, module, logMessage + "projectKey="
                    + projectKey + ", bpId=" + bpId + ", flowId=" + flowId + ", exchangeId="
                    + httpMessage.getExchangeId());
            responseDummyRes(httpMessage, logMessage);
            return null;
        }
        // Active is checked before enabled, so a flow that is both inactive and disabled is
        // reported as inactive.
        if (!flowData.getIsActive()) {
            String logMessage = "HTTP request is trying to call an inactive flow. ";
            Logger.logMessage(LogLevel.LEVEL_INFO, module, logMessage + "projectKey="
                    + projectKey + ", bpId=" + bpId + ", flowId=" + flowId + ", exchangeId="
                    + httpMessage.getExchangeId());
            responseDummyRes(httpMessage, logMessage);
            return null;
        }
        if (!flowData.getIsEnable()) {
            String logMessage = "HTTP request is trying to call a disabled flow. ";
            Logger.logMessage(LogLevel.LEVEL_INFO, module, logMessage + "projectKey="
                    + projectKey + ", bpId=" + bpId + ", flowId=" + flowId + ", exchangeId="
                    + httpMessage.getExchangeId());
            responseDummyRes(httpMessage, logMessage);
            return null;
        }

        // Create new FlowRequest
        try {
            flowRequest = spaceServices.createNewMessage(FlowRequest.class);

            flowRequest.initMessage(bpId, flowId, stepId, blob, variableList, syncMode,
                    invokeComponentType, invocationCompId, isFromRecovery, "", fsid);
            flowRequest.setContextId(contextId);
            // Only the trigger path carries a trigger id. countInstance and getInstance both use
            // it to find the TriggerData entry.
            flowRequest.setTriggerId(httpData.getTriggerId().longValue());
            flowRequest.setTriggerTypeId(HTTP_TRIGGER_TYPE_ID);
            // The message timeout is the current time plus the requester's timeout in seconds. For
            // example, a 30-second requester timeout at 10:00:00 expires the message at 10:00:30.
            Calendar calTemp = Calendar.getInstance();
            calTemp.setTime(new Date()); // get current date time with Calendar()
            calTemp.add(Calendar.SECOND, httpMessage.getRequesterTimeoutSec());
            flowRequest.setMessageTimeout(calTemp.getTime());

        } catch (ApplicationException e) {
            Logger.logMessage(LogLevel.LEVEL_ERROR, module,
                    "Converting HTTPRequest to FlowRequest failed.", e, 0);
            throw e;
        } catch (InstantiationException e) {
            Logger.logMessage(LogLevel.LEVEL_ERROR, module,
                    "Converting HTTPRequest to FlowRequest failed.", e, 0);
            throw e;
        } catch (IllegalAccessException e) {
            Logger.logMessage(LogLevel.LEVEL_ERROR, module,
                    "Converting HTTPRequest to FlowRequest failed.", e, 0);
            throw e;
        }

        return flowRequest;
    }

    /**
     *
     * @param httpMessage
     * @return
     */
    private String getProjectKey(MgHttpRequest httpMessage) {
        // Looks up "appname" in any letter case. A leading "IFS" (case-sensitive) is removed, so
        // "IFSorders" becomes "orders", while "ifsorders" is kept as is.
        String key = "appname";
        String projectKey = (String) getNonCaseSensitiveValue(httpMessage.getVariables(), key);

        if (projectKey != null && projectKey.startsWith("IFS")) {// strip the IFS prefix of the given appName
            projectKey = projectKey.substring("IFS".length());
        }
        return projectKey;
    }

    /**
     *
     * @param httpMessage
     * @return
     */
    private String getPrgName(MgHttpRequest httpMessage) {
        // Looks up "prgname" in any letter case; returns null when it is absent or there are no
        // variables.
        String key = "prgname";
        return (String) getNonCaseSensitiveValue(httpMessage.getVariables(), key);
    }

    /**
     *
     * @param httpMessage
     * @return
     * @throws ApplicationException
     */
    private String getServiceOperation(MgHttpRequest httpMessage) throws ApplicationException {
        // Takes the first comma-separated field of the "arguments" variable and drops a leading
        // "-A" or "-a". For example, "-Aorders,-N5" gives "orders". An absent variable gives "",
        // and "" or ",x" also give "", which the caller rejects as blank.
        String key = "arguments";
        String serviceOperation = "";
        String args = (String) getNonCaseSensitiveValue(httpMessage.getVariables(), key);
        if (args == null)
            return serviceOperation; // Utils.isEmptyOrBlank(serviceOperation) at the caller should be
                                     // triggered.
        // let the convention be HTTP command line parameters that are split by
        // ',' and serviceOperation (URL for the HTTP trigger) is the first
        // parameter.
        String[] argumentsValues = args.split(",");
        if (argumentsValues != null && argumentsValues.length > 0) {
            serviceOperation = argumentsValues[0];
            if (serviceOperation.toUpperCase().startsWith("-A")) {
                serviceOperation = serviceOperation.substring(2);
            }
        }
        return serviceOperation;
    }

    /**
     * Scans the keys linearly and returns the value of the first one equal to the key ignoring
     * case. If two keys differ only in case, iteration order decides which one wins. A null or
     * empty map gives null.
     */
    private Object getNonCaseSensitiveValue(Map<String, ?> variables, String key) {
        if (variables == null || variables.isEmpty())
            return null;

        Collection<String> keys = variables.keySet();
        for (String testKey : keys)
            if (testKey.equalsIgnoreCase(key)) {
                return variables.get(testKey);
            }
        return null;
    }

    /**
     * Parse and return the variables that were passed as parameters
     * Validate that all variables are valid and according to the contract
     */
    private List<Variable> parseHttpVars(MgHttpRequest httpMessage, String projectKey) {
        // Each HTTP variable becomes a local alpha variable named by its key, holding the value as
        // sent. The returned list is a new ArrayList, because both converters call addAll on it.
        List<Variable> variableList = new ArrayList<Variable>();
        Map<String, String> httpVariable = httpMessage.getHttpVariables();
        Set<Map.Entry<String, String>> mapValues = httpVariable.entrySet();
        for (Map.Entry<String, String> entry : mapValues) {
            Variable var = new Variable(entry.getKey(), "A", projectKey, "L");
            var.setValAlpha(entry.getValue());
            variableList.add(var);
        }
        return variableList;
    }

    /**
     * Parse and return the variables that were passed as parameters
     * Validate that all variables are valid and according to the contract
     */
    private List<Variable> parseVariables(MgHttpRequest httpMessage, String projectKey,
            HttpData httpData, String serviceOperationName) throws Exception {
        // Builds one variable per argument declared on the HttpData trigger, named by the
        // argument's deployment expression. An IB_serviceOperationName alpha variable is always
        // first, and the MG_POST_BODY entry is last.
        Map<String, String> httpReqVars = httpMessage.getVariables();
        Map<String, byte[]> httpReqBlobVars = httpMessage.getBlobVariables();
        List<Variable> variableList = new ArrayList<Variable>();
        List<ExternalTriggerArgument> args = httpData.getHttpArgument();
        Variable varService = new Variable("IB_serviceOperationName", "A", projectKey, "L");
        varService.setValAlpha(serviceOperationName);
        variableList.add(varService);

        // Parse all arguments
        for (ExternalTriggerArgument argument : args) {
            String argName = argument.getArgumentName();
            // The deployment expression is trimmed because it serves both as the variable name and
            // in the scope test below.
            String argDepExp = argument.getDeploymentExpression().trim();
            char argType = argument.getArgumentDataType();
            try {
                Object val = null;
                String varScope = "L";

                // Binary arguments are taken from the blob map first. When none is found there,
                // they fall back to the string variable of the same name, converted to bytes with
                // the platform's default charset. A warning is logged only when both are missing.
                // If the blob map itself is null, val stays null with no fallback.
                if (argType == 'B') {// 'B' as binary type
                    if (httpReqBlobVars != null) {
                        val = httpReqBlobVars.get(argName);
                        if (val == null) { // fallback: if no blob found, build binary from the string value
                            if (httpReqVars != null) {
                                String vals = httpReqVars.get(argName);
                                val = vals != null ? vals.getBytes() : null;
                            }

                            if (val == null) {
                                Logger.logMessage(LogLevel.LEVEL_WARN, module,
                                        "Argument could not be found in HTTP request variables. ArgumentName:[ "
                                                + argName + " ],ArgumentType:[ " + argType
                                                + " ], exchangeId="
                                                + httpMessage.getExchangeId());
                            }
                        }
                    }
                }
                else {
                    if (httpReqVars != null) {
                        val = httpReqVars.get(argName);
                        // A logic argument missing from the request is given "0", which buildVar
                        // turns into false because "0" is not in LOGIC_TRUE_VALUES. Other missing
                        // types are only logged at debug level and skipped.
                        if (val == null) { // a missing logic value is taken as false
                            if (argType == 'L') // Logic type
                                val = "0";
                            else {
                                Logger.logMessage(LogLevel.LEVEL_DEBUG, module,
                                        "Argument could not be found in HTTP request variables. ArgumentName:[ "
                                                + argName + " ],ArgumentType:[ " + argType
                                                + " ], exchangeId="
                                                + httpMessage.getExchangeId());
                            }
                        }
                    }
                }
                // Null and empty values produce no variable, so the flow sees such arguments as
                // absent rather than empty.
                if (val != null && !val.toString().isEmpty()) {
                    // The scope becomes global when the expression starts with "G" or its first
                    // "B." occurs at index 12; otherwise the variable stays local.
                    if (argDepExp.startsWith("G") || argDepExp.indexOf("B.") == 12) {
                        varScope = "G";
                    }
                    Variable var =
                            buildVar("" + argType, val, argDepExp, projectKey, varScope, httpMessage.getExchangeId());
                    variableList.add(var);
                }
            }
            catch (Exception e) {
                Logger.logMessage(LogLevel.LEVEL_ERROR, module, "Unhandled exception while parsing variable.", e, 0);
                // Rethrowing aborts the whole conversion on the first bad argument. For example, a
                // non-numeric 'N' value ends up as a 500 response from processHttpReq.
                throw e;
            }
        }

        // support for MG_POST_BODY
        variableList.add(this.getMG_POST_BODY(httpReqBlobVars, projectKey));

        return variableList;
    }

    /**
     * Wraps the blob named MG_POST_BODY as a local binary variable, marked BINARY without
     * inspecting its content. Returns null when there is no blob map or no such blob.
     */
    private Variable getMG_POST_BODY(Map<String, byte[]> httpReqBlobVars, String projectKey) {

        String MG_POST_BODY = "MG_POST_BODY";
        Object mgHttpVal = httpReqBlobVars != null ? httpReqBlobVars.get(MG_POST_BODY) : null;
        if (mgHttpVal != null) {
            String scope = "L";
            String type = "B";
            Variable var = new Variable(MG_POST_BODY, type, projectKey, scope);
            var.setBlobDataType(Variable.BlobDataType.BINARY);
            byte[] valBinary = (byte[]) mgHttpVal;
            var.setValBinary(valBinary);
            return var;
        }
        else {
            return null;
        }

    }

    /**
     * The read uses a zero timeout, so it returns at once with null when no committed HttpData
     * matches the endpoint and project key.
     */
    private HttpData getHttpData(SpaceServices spaceServices, String projectKey,
            String serviceOperationName) {
        HttpData httpDataTemplate = new HttpData();
        httpDataTemplate.initNulls();
        httpDataTemplate.setUniqueEndpoint(getProjectUniqueEndpoint(projectKey,
                serviceOperationName));
        // UniqueEndpoint has to be combined also from projectkey@whatever

        httpDataTemplate.setProjectKey(projectKey);

        // we need to read the trigger in order to get the flow Id and the project name
        HttpData httpData =
                gigaSpaceAsClient.read(httpDataTemplate, 0, ReadModifiers.READ_COMMITTED);
        return httpData;
    }

    /**
     * Joins project key and operation with "@". For example, "orders" and "getOrder" give
     * "orders@getOrder".
     */
    private String getProjectUniqueEndpoint(String projectKey, String serviceOperationName) {
        return projectKey + "@" + serviceOperationName;
    }

    /**
     *
     * @param projectKey
     * @param bpId
     * @param flowId
     */
    private FlowData getFlowData(String projectKey, Integer bpId, Integer flowId) {
        // Reads the committed FlowData for the bp and flow id through a new SpaceServices for the
        // project. Returns whatever that call returns, including null when the flow is not found.
        FlowData flowData;

        // get additional data from FlowData
        SpaceServices spaceServices = new SpaceServices(projectKey);
        flowData = spaceServices.getFlowDataCommited(bpId, flowId);

        return flowData;
    }

    /**
     *
     * @param reqMessage
     * @param reason
     */
    private void responseDummyRes(MgHttpRequest reqMessage, String reason) {
        // Answers the requester directly. The response carries the request's exchange id so it can
        // be matched to the waiting exchange, with status 500 and the given reason as its
        // description.
        MgHttpResponse resMessage = new MgHttpResponse();
        resMessage.setExchangeId(reqMessage.getExchangeId());
        resMessage.setStatusCode(500);
        resMessage.setStatusDescription(reason);
        this.gigaSpaceAsClient.write(resMessage);
    }

    /***
     *
     * @param httpMessage
     * @param projectKey
     * @param prgName
     * @return
     * @throws Exception
     */
    private FlowRequest createPRGIFRMessage(MgHttpRequest httpMessage, String projectKey, String prgName) throws Exception {
        FlowRequest flowRequest = null;
        List<Variable> variableList = null;
        Integer bpId = 0;
        Integer flowId = 0;

        String contextId = httpMessage.getExchangeId(); // set IFR.contextId to HTTPReq.exchangeId;
        Logger.logMessage(
                LogLevel.LEVEL_TRACE,
                module,
                String.format(
                        "CONVERTING HTTPRequest to FlowRequest. projectKey=[%1s] exchangeId=[%2s]",
                        projectKey, contextId));

        SpaceServices spaceServices = new SpaceServices(projectKey);

        // Create new FlowRequest
        try {
            variableList = parseHttpVars(httpMessage, projectKey);
            variableList.addAll(this.parseVariables(httpMessage, projectKey));

            flowRequest = spaceServices.createNewMessage(FlowRequest.class);

            flowRequest.initMessage(bpId, flowId, stepId, blob, variableList, syncMode,
                    invokeComponentType, invocationCompId, isFromRecovery, "", fsid);

            // This must follow initMessage, which sets the invoke component type from
            // invokeComponentType; this line overwrites that value for program calls.
            flowRequest.setInvokeComponentType(-61);
            flowRequest.setContextId(contextId);
            flowRequest.setPrgName(prgName);
            flowRequest.setTriggerTypeId(HTTP_TRIGGER_TYPE_ID);
            Calendar calTemp = Calendar.getInstance();
            calTemp.setTime(calTemp.getTime()); // get current date time with Calendar()
            calTemp.add(Calendar.SECOND, httpMessage.getRequesterTimeoutSec());
            flowRequest.setMessageTimeout(calTemp.getTime());

        } catch (Exception e) {
            Logger.logMessage(LogLevel.LEVEL_ERROR, module,
                    "Converting HTTPRequest to FlowRequest failed.", e, 0);
            throw e;
        }

        return flowRequest;
    }

    /***
     *
     * @param httpMessage
     * @param projectKey
     * @return
     * @throws Exception
     */
    private List<Variable> parseVariables(MgHttpRequest httpMessage, String projectKey)
            throws Exception {

        // Splits "arguments" on commas into variables named ib_http_tmp_1, ib_http_tmp_2 and so
        // on, in order, all with scope "P". A field starting with "-" takes its second character
        // as the type and the rest as the value; other fields are alpha. For example,
        // "-N5,hello,-Lyes" gives N "5", A "hello" and L "yes".
        String key = "arguments";
        String varScope;
        String arguments = (String) getNonCaseSensitiveValue(httpMessage.getVariables(), key);
        if (arguments != null) {
            // HTTP command line parameters are split by ','
            String[] argumentsValues = arguments.split(",");

            int argIdx = 0;//create argument index to generate knonim list of arguments.

            List<Variable> variableList = new ArrayList<Variable>();
            varScope = "P";
            for (String argument : argumentsValues) {
                argIdx += 1;
                String argName = "ib_http_tmp_" + argIdx;

                String argType = "A";
                Object argValue = "";
                // The "-" test is on the raw field with no trimming, so " -N5" is treated as the
                // alpha value " -N5".
                if (!argument.startsWith("-")) {
                    argValue = argument;
                }
                else {
                    // A lone "-" has no type letter and fails the whole request. A field like "-N"
                    // keeps the empty string as its value and goes on to buildVar.
                    if (argument.length() < 2) {
                        String exceptionMessage = "Parsing argument failed. Unexpected argument format. argument=["
                                + argument + "], exchangeId=[" + httpMessage.getExchangeId() + "]";
                        Logger.logMessage(LogLevel.LEVEL_ERROR, module, exceptionMessage);
                        throw new ParseException(exceptionMessage, 0);
                    }
                    argType = argument.substring(1, 2);
                    if (argument.length() > 2) {
                        argValue = argument.substring(2);
                    }
                }
                variableList.add(buildVar(argType, argValue, argName, projectKey, varScope, httpMessage.getExchangeId()));
            }

            return variableList;
        }

        // With no "arguments" variable, no positional variables are added; the empty list is only
        // read by the caller's addAll.
        return Collections.emptyList();
    }

    /**
     * Builds a variable of the given type from the given value.
     */
    private Variable buildVar(String argType, Object val, String argDepExp, String projectKey,
            String varScope, String requestExchangeId) throws Exception {
        // val is always non-null here, because both callers pass only non-null values, so toString
        // is never called on null.
        Logger.logMessage(LogLevel.LEVEL_TRACE, module, "BuildVar: type=[" + argType + "] val=["
                + val.toString() + "], argDepExp=[" + argDepExp + "] projectKey=["
                + projectKey + "] varScope=[" + varScope + "] exchangeId=["
                + requestExchangeId + "]");

        String blobDataTypeStr;
        Variable var = new Variable(argDepExp, argType, projectKey, varScope);
        char type = Utils.isEmptyOrBlank(argType) ? 'A' : argType.charAt(0);
        try {
            switch (type) {
                case 'A':
                    var.setValAlpha((String) val);
                    break;
                case 'B':
                    // String values are converted to bytes with the default charset, so a binary
                    // argument sent as text still becomes binary. The blob data type is then
                    // derived from the bytes' content by Utils.getBlobDataType.
                    if (val instanceof String)
                        val = ((String) val).getBytes();
                    var.setValBinary((byte[]) val);
                    blobDataTypeStr = null;
                    blobDataTypeStr = Utils.getBlobDataType((byte[]) val);
                    Variable.BlobDataType blobDataType = Variable.BlobDataType.calcBlobDataType(blobDataTypeStr);
                    var.setBlobDataType(blobDataType);
                    break;
                case 'D':
                    try {
                        // A date that cannot be parsed is stored as "0000/00/00" rather than
                        // failing the request.
                        var.setValDate(UNIPAAS_DATE_FORMAT.format(HTTP_DATE_FORMAT.parse((String) val)));
                    } catch (java.text.ParseException e) {
                        var.setValDate("0000/00/00");
                    }
                    break;
                case 'L':
                    var.setValLogic(LOGIC_TRUE_VALUES.contains(((String) val).toLowerCase()));
                    break;
                case 'N':
                    // Double.valueOf accepts values like "3.5" or "-2". A malformed or empty value
                    // throws NumberFormatException, which is logged below and aborts the
                    // conversion.
                    Double valNumeric = Double.valueOf((String) val);
                    var.setValNumeric(valNumeric);
                    break;
                case 'T':
                    var.setValTime((String) val);
                    break;
            }// switch(argType)
        } catch (Exception e) {
            Logger.logMessage(LogLevel.LEVEL_ERROR, module,
                    "Converting HTTPRequest to FlowRequest failed.", e, 0);
            throw e;
        }// catch (Exception e)
        return var;
    }

}
