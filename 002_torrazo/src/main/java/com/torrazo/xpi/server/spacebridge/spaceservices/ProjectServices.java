/*
 * Loads a project's definition into the shared space, tracks the project's lifecycle state and
 * debug mode, and removes its objects again. loadProject writes the ProjectData, then each
 * process, flow, step and trigger object derived from the metadata tree. startServers moves server
 * records to START_REQUESTED. shutdownProject moves them to STOP_REQUESTED, then sends stop
 * commands from a background thread once messages drain. cleanProject clears each object type by
 * project key. Every operation goes through the Space held in the space field, so setSpace must
 * run before any of them; ProjectData reads use a dirty, exclusive or committed read depending on
 * the caller.
 */
package com.torrazo.xpi.server.spacebridge.spaceservices;

import com.gigaspaces.client.CountModifiers;
import com.gigaspaces.client.ReadModifiers;
import com.gigaspaces.client.WriteModifiers;
import com.j_spaces.core.client.SQLQuery;
import com.torrazo.ibolt.commons.logging.ExternalServicesLogger;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.common.ApplicationException;
import com.torrazo.xpi.server.common.Utils;
import com.torrazo.xpi.server.data.Lock;
import com.torrazo.xpi.server.data.ProjectCounters;
import com.torrazo.xpi.server.data.Variable;
import com.torrazo.xpi.server.data.conversion.ConversionData;
import com.torrazo.xpi.server.data.conversion.ConversionRepository;
import com.torrazo.xpi.server.data.helpers.ActivityMessageData;
import com.torrazo.xpi.server.data.project.BpData;
import com.torrazo.xpi.server.data.project.FlowData;
import com.torrazo.xpi.server.data.project.Hl7Data;
import com.torrazo.xpi.server.data.project.HttpData;
import com.torrazo.xpi.server.data.project.ProjectData;
import com.torrazo.xpi.server.data.project.ProjectState;
import com.torrazo.xpi.server.data.project.Sapr3Data;
import com.torrazo.xpi.server.data.project.StepData;
import com.torrazo.xpi.server.data.project.TcpData;
import com.torrazo.xpi.server.data.project.TriggerData;
import com.torrazo.xpi.server.data.project.WebServiceData;
import com.torrazo.xpi.server.data.project.metadata.BpMetadata;
import com.torrazo.xpi.server.data.project.metadata.FlowMetadata;
import com.torrazo.xpi.server.data.project.metadata.Hl7Metadata;
import com.torrazo.xpi.server.data.project.metadata.HttpMetadata;
import com.torrazo.xpi.server.data.project.metadata.ProjectMetadata;
import com.torrazo.xpi.server.data.project.metadata.Sapr3Metadata;
import com.torrazo.xpi.server.data.project.metadata.StepMetadata;
import com.torrazo.xpi.server.data.project.metadata.TcpMetadata;
import com.torrazo.xpi.server.data.project.metadata.TriggerMetadata;
import com.torrazo.xpi.server.data.project.metadata.WebServiceMetadata;
import com.torrazo.xpi.server.data.server.Scheduler;
import com.torrazo.xpi.server.data.server.ServerData;
import com.torrazo.xpi.server.data.server.WorkerData;
import com.torrazo.xpi.server.data.server.debugger.ExecutionStatus;
import com.torrazo.xpi.server.messages.EventData;
import com.torrazo.xpi.server.messages.FlowReqHistory;
import com.torrazo.xpi.server.messages.FlowRequest;
import com.torrazo.xpi.server.messages.PSSData;
import com.torrazo.xpi.server.messages.StopFSIDCommand;
import com.torrazo.xpi.server.messages.TimeoutKillLimitationCommand;
import com.torrazo.xpi.server.messages.serverCommands.CmdReloadMsgType;
import com.torrazo.xpi.server.messages.serverCommands.CmdSrvStopServer;
import com.torrazo.xpi.server.messages.serverCommands.ServerCommand;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.openspaces.core.GigaSpace;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds a back-reference to SpaceServices, through which it reaches the server services, the
 * message services and the current project key.
 */
public final class ProjectServices {
    
    /**
     * Set once by the constructor; used for getProjectServers, createNewMessage, allMessagesDone
     * and getProjectKey.
     */
    SpaceServices spaceServices;
    
    /**
     * Log module for most messages here; startServers, ReloadMessagesTypes, the error paths of
     * SetProjectDebugMode and getProjectState, and cleanObjects log under other modules.
     */
    private static final LogModules MODULE = LogModules.SPACESERVICES_PROJECT;
    
    /**
     * Format strings for the log helpers below; each %d needs an integral value, and any other
     * argument type makes String.format throw at runtime. A step named Load in process 1, flow 2,
     * step 3 prints "Step Load{[BP:1],[flow:2],[step:3]}".
     */
    private static final String STEP_TO_STRING = "Step %s{[BP:%d],[flow:%d],[step:%d]}";
    private static final String WEB_SERIVCE_TO_STRING = "WebService %s{[BP:%d],[flow:%d],[trigger:%d]}";
    private static final String HTTP_TO_STRING = "HTTP %s{[BP:%d],[flow:%d],[service:%s]}";
    private static final String SAPR3_TO_STRING = "Sapr3 {[BP:%d],[flow:%d],[trigger:%d],[messageType:%s],[iDocType:%s],[extension:%s],[aleUpdate:%d]}";
    private static final String HL7_TO_STRING = "Hl7 {[BP:%d],[flow:%d],[trigger:%d],[processMode:%s],[acknowledgeType:%s],[port:%d]}";
    /**
     * The leading %s receives the port, so port 5000 with processing mode X reads "TCP
     * 5000{processingMode:X}".
     */
    private static final String TCP_TO_STRING = "TCP %s{processingMode:%s}";
    
    /**
     * States in which startServers still writes servers for a project already present in the
     * space; any other state returns ProjectInIllegalState. Arrays.asList gives a fixed-size list,
     * so add or remove on it throws.
     */
    public static final List<ProjectState> LEGAL_START_STATES = Arrays.asList(ProjectState.INITIALIZED, ProjectState.RUNNING);
    
    /**
     * Result codes of startServers: OK is 0 and each failure has its own negative code. Only
     * NoServers, ProjectInIllegalState and OK are returned in this class.
     */
    public enum StartProjectResult {

        NoServers(-1),
        ProjectDirectoryEmpty(-2),
        ProjectInIllegalState(-3),
        ProjectFileNotFound(-4),
        ProjectFileInvalid(-5),
        GeneralError(-6),
        SchemaFileInvalid(-7),
        ProjectNameEmpty(-8),
        ServerNameEmpty(-9),
        ProjectFileNotConvert(-10),
        OK(0);
        
        /**
         * Public and mutable. Each constant is one shared instance, so a description set by one
         * call stays on that constant for every later user until it is overwritten.
         */
        public int code;
        public String description;
        
        /**
         * Description starts empty, so toString prints only the name until a caller sets one.
         */
        private StartProjectResult(int code) {
            this.code = code;
            this.description = "";
        }
        
        @Override
        public String toString() {
            // Appends ":" and the description only when it is not blank. ProjectInIllegalState
            // with description "state:SHUTDOWN_IN_PROGRESS" prints
            // "ProjectInIllegalState:state:SHUTDOWN_IN_PROGRESS", while OK prints "OK".
            StringBuilder res = new StringBuilder(this.name());
            if (!Utils.isEmptyOrBlank(description)) {
                res.append(":").append(description);
            }
            return res.toString();
        }
    }
    
    /**
     * Space wrapper that every method reads and writes through. It is null until setSpace runs, so
     * calls made before that fail with a NullPointerException.
     */
    private Space space;
    
    /**
     * The background shutdown thread reads this field when it runs, not when it is created, so a
     * later setSpace also changes the space that thread uses.
     */
    void setSpace(Space currentSpace) {
        space = currentSpace;
    }
    
    /**
     * Only the back-reference is set here; the space must be supplied separately through setSpace.
     */
    public ProjectServices(SpaceServices spaceServices) {
        this.spaceServices = spaceServices;
    }
    
    /**
     * Fills STEP_TO_STRING from the step metadata; the process, flow and step ids go into %d
     * slots.
     */
    private static String stepToString(StepMetadata step) {
        return String.format(STEP_TO_STRING, step.getStepName(), step.getBpID(), step.getFlowID(), step.getStepID());
    }
    
    private static String webServiceToString(WebServiceData webService) {
        return String.format(WEB_SERIVCE_TO_STRING, webService.getOperationName(), webService.getBpId(), webService.getFlowId(), webService.getTriggerId());
    }
    
    private static String httpToString(HttpData data) {
        return String.format(HTTP_TO_STRING, data.getOperationName(), data.getBpId(), data.getFlowId(), data.getServiceName());
    }
    
    /**
     * Passes seven values in SAPR3_TO_STRING order; aleUpdate fills the last %d slot.
     */
    private static String sapr3ToString(Sapr3Data data) {
        return String.format(SAPR3_TO_STRING, data.getBpId(), data.getFlowId(), data.getTriggerId(), data.getMessageType(), data.getiDocType(), data.getExtension(), data.getAleUpdate());
    }
    
    private static String hl7ToString(Hl7Data data) {
        return String.format(HL7_TO_STRING, data.getBpId(), data.getFlowId(), data.getTriggerId(), data.getProcessMode(), data.getAcknowledgeType(), data.getPort());
    }
    
    private static String tcpToString(TcpData data) {
        return String.format(TCP_TO_STRING, data.getPort(), data.getProcessingMode());
    }
    
    /**
     * load Project into xpi space
     */
    @Transactional
    void loadProject(ProjectMetadata projectObj, boolean isDebugModeLoaded) {
        
        String message = "";
        final String projectKey = projectObj.getProjectKey();
        // Two-stage format: the project part is filled now, and the leading %s stays as a
        // placeholder for each stage text. For example, key P1 gives "loadProject -
        // started.Project:[P1],IsDebugModeLoaded:[false], IbpBuildVersion:[X]". The build version
        // is trimmed here, so a null version throws NullPointerException before anything is
        // written.
        final String messageFormat = "loadProject - %s." + String.format("Project:[%s],IsDebugModeLoaded:[%b], IbpBuildVersion:[%s]", projectKey, isDebugModeLoaded, projectObj.getIbpBuildVersion().trim());
        
        message = String.format(messageFormat, "started");
        Logger.logMessage(LogLevel.LEVEL_TRACE, MODULE, message);

        //prepare projectData object
        ProjectData project = new ProjectData(projectObj);
        
        // The debug flag and the trimmed build version are set before the write, so the stored
        // ProjectData already carries them.
        project.setDebugMode(isDebugModeLoaded);
        project.setIbpBuildVersion(projectObj.getIbpBuildVersion().trim());
        
        //write projectData  to space      
        space.write(project);
        
        message = String.format(messageFormat, "project data updated in space");
        Logger.logMessage(LogLevel.LEVEL_DEBUG, MODULE, message);
        
        // For each process the write order is: BpData; then, for each flow, the FlowData, its
        // steps, web services, HTTP, SAP R3, HL7 and TCP triggers and its raw TriggerMetadata; and
        // last a ProjectCounters.
        for (BpMetadata bpMetadata : projectObj.getBpList()) {
            space.write(new BpData(bpMetadata));
            
            // Trigger data objects get the ProjectData's key rather than a key taken from the
            // process metadata, so every process uses the same value.
            final String bpProjectKey = project.getProjectKey();

            //update flows  & steps in space
            for (FlowMetadata flowMetadata : bpMetadata.getFlowList()) {
                space.write(new FlowData(flowMetadata));
                
                for (StepMetadata stepMetadata : flowMetadata.getStepList()) {
                    space.write(new StepData(stepMetadata));
                    
                    // Each step, web service and typed trigger write is logged at INFO with its
                    // identifying fields, through the two-stage format.
                    message = String.format(messageFormat, stepToString(stepMetadata) + " sent to space");
                    Logger.logMessage(LogLevel.LEVEL_INFO, MODULE, message);
                }
                
                //update WebServices in space 
                for (WebServiceMetadata webServiceMetadata : flowMetadata.getWebServiceList()) {
                    final WebServiceData webService = new WebServiceData(webServiceMetadata, bpProjectKey);
                    space.write(webService);
                    
                    message = String.format(messageFormat, webServiceToString(webService) + " sent to space");
                    Logger.logMessage(LogLevel.LEVEL_INFO, MODULE, message);
                }

                //update of HttpTriggers in space 
                for (HttpMetadata httpMetadata : flowMetadata.getHttpTriggerList()) {
                    final HttpData httpData = new HttpData(httpMetadata, bpProjectKey);
                    space.write(httpData);
                    
                    message = String.format(messageFormat, httpToString(httpData) + " sent to space");
                    Logger.logMessage(LogLevel.LEVEL_INFO, MODULE, message);
                }

                //update of Sapr3Triggers in space
                for (Sapr3Metadata sapr3Metadata : flowMetadata.getSapr3TriggerList()) {
                    final Sapr3Data data = new Sapr3Data(sapr3Metadata, bpProjectKey);
                    space.write(data);
                    
                    message = String.format(messageFormat, sapr3ToString(data) + " sent to space");
                    Logger.logMessage(LogLevel.LEVEL_INFO, MODULE, message);
                }
                
                //update of Hl7Triggers in space
                for (Hl7Metadata hl7Metadata : flowMetadata.getHl7TriggerList()) {
                    final Hl7Data data = new Hl7Data(hl7Metadata, bpProjectKey);
                    space.write(data);
                    
                    message = String.format(messageFormat, hl7ToString(data) + " sent to space");
                    Logger.logMessage(LogLevel.LEVEL_INFO, MODULE, message);
                }
                
                //update of TcpTriggers in space
                for (TcpMetadata tcpMetadata : flowMetadata.getTcpTriggerList()) {
                    final TcpData data = new TcpData(tcpMetadata, bpProjectKey);
                    space.write(data);
                    
                    message = String.format(messageFormat, tcpToString(data) + " sent to space");
                    Logger.logMessage(LogLevel.LEVEL_INFO, MODULE, message);
                }
                
                // write triggers
                for (TriggerMetadata data : flowMetadata.getTriggersList()) {
                    // TriggerMetadata objects are written as they are, without conversion into a
                    // data class and without a log line.
                    space.write(data);
                }
                
            }

            //update of Process Counters in space
            final ProjectCounters counter = new ProjectCounters(bpProjectKey);
            // A new ProjectCounters keyed by the project is written once per process, so a project
            // with three processes issues three such writes.
            space.write(counter);
            
            message = String.format(messageFormat, "project counter sent to space");
            Logger.logMessage(LogLevel.LEVEL_DEBUG, MODULE, message);
        }
        
        message = String.format(messageFormat, "finished");
        Logger.logMessage(LogLevel.LEVEL_DEBUG, MODULE, message);
    }
    
    /**
     * check in space if project key exists
     * @return boolean TRUE if project exists in space, FALSE otherwise
     */
    Boolean isProjectExist(final String projectKey) throws Exception {
        boolean z;
        ProjectData projectData = null;
        try {
            // The assertion is checked only when assertions are enabled. Otherwise a null key is
            // concatenated into the criteria as the text null.
            assert(projectKey != null && projectKey != "") : "Unexpected projectKey. projectKey must be provided";
            
            String criteria = "projectKey='" + projectKey + "'";
            
            // Committed read: a null result means no ProjectData has this key. Any exception is
            // logged and then rethrown unchanged.
            projectData = space.readCommited(ProjectData.class, criteria);
            //if no ProjectData meets the search criteria, the project doesn't exist in space
            z = (projectData != null);
            
        } catch (Exception e) {
            Logger.logMessage(LogLevel.LEVEL_ERROR, MODULE, "cannot check if project exist in space. " + e);
            throw e;
        }
        
        return z;
    }

    /**
     * update project state
     * @param projectKey
     * @param projectState
     * @throws Exception 
     */
    @Transactional
    void updateProjectStatePU(String projectKey, ProjectState projectState)
            throws Exception {
        
        assert(projectKey != null && projectKey != "") : "Unexpected projectKey. projectKey must be provided";

        // Same two-stage format as loadProject; the leading %s takes the stage text.
        String messageFormat = "updateProjectStatePU - %s." + String.format("Project:[%s],NewState:[%s]", projectKey, projectState);
        String logmessage = "";
        
        logmessage = String.format(messageFormat,"started");
        Logger.logMessage(LogLevel.LEVEL_TRACE, MODULE, logmessage);

        //update project data
        ProjectData projectData = getProjectData(projectKey, false);
        // The exclusively read object is changed and written back. A missing project only logs a
        // warning, and the method returns normally with nothing written.
        if (projectData != null) {
            projectData.setProjectState(projectState);
            space.write(projectData);
            
            logmessage = String.format(messageFormat,"Project Data's state updated successfully in space");
            Logger.logMessage(LogLevel.LEVEL_DEBUG, MODULE, logmessage);
           
        } else {
            logmessage = String.format(messageFormat,"Project Data missing in space");
            Logger.logMessage(LogLevel.LEVEL_WARN, MODULE, logmessage);
        }
        logmessage = String.format(messageFormat,"finished");
        Logger.logMessage(LogLevel.LEVEL_TRACE, MODULE, logmessage);
    }

    /**
     * stop project - write stop request in space
     * @param projectKey
     * @param timeout 
     */
    void stopProject(String projectKey, int timeout) {
        
        assert(projectKey != null && projectKey != "") : "Unexpected projectKey. projectKey must be provided";
        

        //write stop request in space
        final CmdSrvStopServer cmdStopData = new CmdSrvStopServer(timeout, projectKey);
        // Writes the bare CmdSrvStopServer object, whereas shutdownProject wraps the same command
        // type in one ServerCommand per server.
        space.write(cmdStopData);
        
        // Key P1 and timeout 30 produce "stopProject - request sent to
        // space.Project:[P1],Timeout:[30 seconds]".
        final String parameters = String.format("%s],Timeout:[%d seconds]", projectKey, timeout);
        final String message = "stopProject - request sent to space."
                + "Project:[" + parameters;
        Logger.logMessage(LogLevel.LEVEL_INFO, MODULE, message);
    }
    
    /**
     * write servers data in xpi space.
     * @param servers
     * @param logs
     * @return StartProjectServerResult
     * @throws ApplicationException when reading the project data from space fails
     */
    StartProjectResult startServers(List<ServerData> servers, PrintStream logs) throws ApplicationException {

        LogModules module = LogModules.SPACESERVICES;
        String message = null;

        // Null and empty lists are handled alike: the error goes to the logger and to logs with
        // the prefix "projectservices.", and nothing is written. logs must be non-null here and
        // for every later message.
        if ((servers == null) || (servers.isEmpty())) {
            message = "startServers - no servers provided";
            Logger.logMessage(LogLevel.LEVEL_ERROR, module, message);
            logs.println("projectservices." + message);
            return StartProjectResult.NoServers;
        }

        LogLevel level = LogLevel.LEVEL_INFO;
        ProjectData projectData;

        // Servers are written one at a time with no rollback here. If a pass returns early or
        // throws, servers written in earlier passes stay in the space.
        for (ServerData serverData : servers) {

            // The project is looked up by the first server's key on every pass, whichever server
            // is being written.
            String projectName = servers.get(0).getProjectKey();
            
            try {
                // Dirty read; any failure from it becomes an ApplicationException, which ends the
                // loop.
                projectData = getProjectData(projectName, true);
            } catch (Exception e) {
                throw new ApplicationException(e);
            }

            // a project that already exists in space may only be started in a legal start state
            if (projectData != null) {
                ProjectState projectState = projectData.getProjectState();
                
                if (!LEGAL_START_STATES.contains(projectState)) {
                    message = "startServers - project exist in space in illegal state:" + projectState;
                    Logger.logMessage(LogLevel.LEVEL_ERROR, module, message);
                    
                    logs.println("projectservices." + message);
                    
                    StartProjectResult result = StartProjectResult.ProjectInIllegalState;
                    // The description is set on the shared constant, so the caller's toString
                    // shows the offending state.
                    result.description = "state:" + projectState;
                    return result;
                }
                
            }

            //write server data in space
            serverData.setStatus(ServerData.Status.START_REQUESTED);
            
            // One Date serves both timestamps, so the created and validate times are equal; the
            // retry count resets to 0 on each start.
            Date now = new Date();
            serverData.setCreatedTimestamp(now);
            serverData.setValidateStateTime(now);
            serverData.setRetryCount(0);
            space.write(serverData);
            
            message = serverData + " send to space";
            Logger.logMessage(level, module, message);
            
            logs.println("projectservices." + message);
        }

        return StartProjectResult.OK;
    }
    
    /**
     * initiate project shutdown from xpi space. Updates the state of the project and servers,
     * then sends stop commands to the servers in a background thread.
     */
    void shutdownProject(final String projectKey,
            final int timeoutSeconds)
            throws ApplicationException {

        // projectKey and timeoutSeconds are final because the background Runnable below captures
        // them.
        assert(projectKey != null && projectKey != "") : "Unexpected projectKey. projectKey must be provided";

        // Same two-stage format as loadProject. The timeout here also bounds how long the
        // background thread waits for messages.
        final String messageFormat = "shutdownProject - %s." + String.format("Project:[%s],Timeout:[%d seconds]", projectKey, timeoutSeconds);
        String message = "";
        
        message = String.format(messageFormat, "started");
        Logger.logMessage(LogLevel.LEVEL_TRACE, MODULE, message);
        
        // status stays null until the explicit transaction opens, which tells the catch block
        // whether there is anything to roll back.
        TransactionStatus status = null;
        ServerData[] projectServers = null;        

        //start 1st transaction
        ProjectState newState = ProjectState.SHUTDOWN_IN_PROGRESS;
        try {
            //update the project state
            updateProjectStatePU(projectKey, newState);
            message = String.format(messageFormat, "New Project State:[" + newState + "]");
            Logger.logMessage(LogLevel.LEVEL_DEBUG, MODULE, message);
            
            // prepare servers
            status = space.getNewTransaction();
            // getProjectServers takes no key. The same array is captured for the background
            // thread, so stop commands later go to exactly these servers.
            projectServers = spaceServices.getServerServices().getProjectServers();
            
            for (ServerData serverData : projectServers) {
                serverData.setRetryCount(0);
                serverData.setStopRequestedTime(new Date());
                // The offset passed is the timeout plus 5 seconds: timeout 30 gives 35, and -1
                // gives 4.
                Date validateStateTime = Utils.getDateCalculated(Calendar.SECOND, timeoutSeconds + 5);
                serverData.setValidateStateTime(validateStateTime);
                
                serverData.setStatus(ServerData.Status.STOP_REQUESTED);
                space.write(serverData);
                
                message = String.format("Status:[%s],ValidateDate:[%s] updated successfully in space for Server:[%d]", serverData.getStatus(), Utils.formatTime(serverData.getValidateStateTime()), serverData.getServerId());
                Logger.logMessage(LogLevel.LEVEL_DEBUG, MODULE, String.format(messageFormat, message));
            }
    
            message = String.format(messageFormat, "before commit 1st transaction");
            Logger.logMessage(LogLevel.LEVEL_DEBUG, MODULE, message);
            // The commit comes only after every server write; an exception from any write or from
            // the commit lands in the catch.
            space.commitTransaction(status);
            
            message = String.format(messageFormat, "after commit 1st transaction");
            Logger.logMessage(LogLevel.LEVEL_DEBUG, MODULE, message);
        } catch (Exception e) {
            message = String.format(messageFormat, "unexpected error");
            Logger.logMessage(LogLevel.LEVEL_ERROR, MODULE, message, e, 0);
            
            // Rollback is attempted only when a transaction was opened and not completed. A failed
            // rollback throws its own exception, so the original error is then only logged.
            if (status != null && !status.isCompleted()) {
                try {
                    space.rollbackTransaction(status);
                    message = String.format(messageFormat, "ROLLBACK 1st transaction successfull");
                    Logger.logMessage(LogLevel.LEVEL_DEBUG, MODULE, message);
                } catch (Exception e1) {
                    message = String.format(messageFormat, "ROLLBACK 1st transaction failed");
                    Logger.logMessage(LogLevel.LEVEL_ERROR, MODULE, message, e1, 0);
                    throw new ApplicationException(e1);
                }
            }
            // After a successful rollback, or when none was needed, the original error is rethrown
            // wrapped and no background thread starts.
            throw new ApplicationException(e);
        }

        // Effectively final copy so that the anonymous Runnable can read it.
        final ServerData[] servers = projectServers;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                
                // This local status shadows the outer one; the thread manages its own second
                // transaction.
                TransactionStatus status = null;
                int retryCount = 0;
                
                //start 2nd transaction
                try {
                    String message = String.format(messageFormat, "waiting for all trigger messages DONE");
                    Logger.logMessage(LogLevel.LEVEL_DEBUG, MODULE, message);
                    
                    // Wait for all trigger messages to be done (or until the timeout, -1 = no timeout)
                    while (retryCount < timeoutSeconds || timeoutSeconds == -1) {
                        if (spaceServices.getMessageServices().allMessagesDone()) {
                            break;
                        }
                        
                        Thread.sleep(1000);
                        
                        retryCount++;
                    }
                    
                    message = String.format(messageFormat, "finished waiting for all trigger messages DONE");
                    Logger.logMessage(LogLevel.LEVEL_INFO, MODULE, message);

                    //stop servers
                    int targetServerId = 0;
                    // One command payload instance is shared by every ServerCommand built below.
                    CmdSrvStopServer cmdStopData = new CmdSrvStopServer(2, projectKey);
                    List<Integer> serverIds = new ArrayList<Integer>();
                    List<ServerCommand> commands = new ArrayList<ServerCommand>();

                    for (ServerData serverData : servers) {
                        targetServerId = serverData.getServerId();
                        
                        // Each message comes from createNewMessage, is addressed to one server id
                        // and is tagged STOP_SERVER.
                        ServerCommand srvCommandStop = spaceServices.getMessageServices().createNewMessage(ServerCommand.class);
                        srvCommandStop.setTargetServerId(targetServerId);
                        srvCommandStop.setCommandType("STOP_SERVER");
                        srvCommandStop.setCommandData(cmdStopData);
                        commands.add(srvCommandStop);
                        serverIds.add(targetServerId);
                        
                        Logger.logMessage(LogLevel.LEVEL_DEBUG, MODULE, String.format(messageFormat, "Prepare message COMMAND_TYPE_STOP_SERVER, targetServerID:[" + targetServerId + "]"));
                    }
                    
                    status = space.getNewTransaction();
                    // All stop commands go out in one writeMultiple with UPDATE_OR_WRITE, inside
                    // the second transaction.
                    space.getGigaSpace().writeMultiple(commands.toArray(), WriteModifiers.UPDATE_OR_WRITE);
                    
                    message = String.format(messageFormat, "comand COMMAND_TYPE_STOP_SERVER sent to space.TargetServers:[" + serverIds + "]");
                    Logger.logMessage(LogLevel.LEVEL_INFO, MODULE, message);
                    
                    message = String.format(messageFormat, "before commit 2nd transaction");
                    Logger.logMessage(LogLevel.LEVEL_DEBUG, MODULE, message);
                    space.commitTransaction(status);
                    
                    message = String.format(messageFormat, "after commit 2nd transaction");
                    Logger.logMessage(LogLevel.LEVEL_DEBUG, MODULE, message);
                } catch (Exception e) {
                    String message = String.format(messageFormat, "unexpected error");
                    Logger.logMessage(LogLevel.LEVEL_ERROR, MODULE, message, e, 0);
                    
                    // Unlike in the first transaction, a failed rollback here is logged and
                    // swallowed.
                    if (status != null && !status.isCompleted()) {
                        try {
                            space.rollbackTransaction(status);
                            message = String.format(messageFormat, "ROLLBACK 2nd transaction successfull");
                            Logger.logMessage(LogLevel.LEVEL_DEBUG, MODULE, message);
                        } catch (Exception e1) {
                            message = String.format(messageFormat, "ROLLBACK 2nd transaction failed");
                            Logger.logMessage(LogLevel.LEVEL_ERROR, MODULE, message, e1, 0);
                        }
                    }
                }
            }
        };
        // shutdownProject returns as soon as this thread starts, before any stop command is
        // written.
        Thread shutdownThread = new Thread(runnable, "ShutdownProjectThread");
        shutdownThread.start();
    }

    /**
     * delete complete project data from space
     */
    void cleanProject(String projectKey, boolean includeProjectDataObj, Integer lineSize) {
        assert(projectKey != null && projectKey != "") : "Unexpected projectKey. projectKey must be provided";

        SQLQuery<?> q;
        // Shared condition bound to projectKey for every type except Lock, whose field is named
        // project.
        String query = "projectKey = ?";
        
        //ServerData
        q = new SQLQuery<ServerData>(ServerData.class, query, projectKey);
        String formatSuccess = "%s(s) cleaned";
        String formatFailed = "%s(s) failed to clean";
        
        // cleanObjects reports whether the remaining count reached zero. The result only picks the
        // log wording, and later types are cleared regardless.
        String format = cleanObjects(q) ? formatSuccess : formatFailed;
        // simpleName shortens the query's type name, so a full ServerData query name logs as
        // "ServerData(s) cleaned".
        String message = String.format(format, simpleName(q.getTypeName()));
        // The message is wrapped to lineSize by ExternalServicesLogger before it is logged.
        message = ExternalServicesLogger.wrapMessage(message, lineSize);
        Logger.logMessage(LogLevel.LEVEL_INFO, MODULE, message);

        //WorkerData
        q = new SQLQuery<WorkerData>(WorkerData.class, query, projectKey);
        format = cleanObjects(q) ? formatSuccess : formatFailed;
        message = String.format(format, simpleName(q.getTypeName()));
        message = ExternalServicesLogger.wrapMessage(message, lineSize);
        Logger.logMessage(LogLevel.LEVEL_INFO, MODULE, message);

        //Lock
        q = new SQLQuery<Lock>(Lock.class, "project = ?", projectKey);
        format = cleanObjects(q) ? formatSuccess : formatFailed;
        message = String.format(format, simpleName(q.getTypeName()));
        message = ExternalServicesLogger.wrapMessage(message, lineSize);
        Logger.logMessage(LogLevel.LEVEL_INFO, MODULE, message);

        //ProjectCounter
        q = new SQLQuery<ProjectCounters>(ProjectCounters.class, query, projectKey);
        format = cleanObjects(q) ? formatSuccess : formatFailed;
        message = String.format(format, simpleName(q.getTypeName()));
        message = ExternalServicesLogger.wrapMessage(message, lineSize);
        Logger.logMessage(LogLevel.LEVEL_INFO, MODULE, message);

        //variable
        q = new SQLQuery<Variable>(Variable.class, query, projectKey);
        format = cleanObjects(q) ? formatSuccess : formatFailed;
        message = String.format(format, simpleName(q.getTypeName()));
        message = ExternalServicesLogger.wrapMessage(message, lineSize);
        Logger.logMessage(LogLevel.LEVEL_INFO, MODULE, message);

        //ProjectData
        if (includeProjectDataObj) {
            q = new SQLQuery<ProjectData>(ProjectData.class, query, projectKey);
            format = cleanObjects(q) ? formatSuccess : formatFailed;
            message = String.format(format, simpleName(q.getTypeName()));
            message = ExternalServicesLogger.wrapMessage(message, lineSize);
            Logger.logMessage(LogLevel.LEVEL_INFO, MODULE, message);
        }
        
        //Process
        q = new SQLQuery<BpData>(BpData.class, query, projectKey);
        format = cleanObjects(q) ? formatSuccess : formatFailed;
        message = String.format(format, simpleName(q.getTypeName()));
        message = ExternalServicesLogger.wrapMessage(message, lineSize);
        Logger.logMessage(LogLevel.LEVEL_INFO, MODULE, message);

        //Flow
        q = new SQLQuery<FlowData>(FlowData.class, query, projectKey);
        format = cleanObjects(q) ? formatSuccess : formatFailed;
        message = String.format(format, simpleName(q.getTypeName()));
        message = ExternalServicesLogger.wrapMessage(message, lineSize);
        Logger.logMessage(LogLevel.LEVEL_INFO, MODULE, message);

        //Step
        q = new SQLQuery<StepData>(StepData.class, query, projectKey);
        format = cleanObjects(q) ? formatSuccess : formatFailed;
        message = String.format(format, simpleName(q.getTypeName()));
        message = ExternalServicesLogger.wrapMessage(message, lineSize);
        Logger.logMessage(LogLevel.LEVEL_INFO, MODULE, message);

        // TriggerData
        q = new SQLQuery<TriggerData>(TriggerData.class, query, projectKey);
        format = cleanObjects(q) ? formatSuccess : formatFailed;
        message = String.format(format, simpleName(q.getTypeName()));
        message = ExternalServicesLogger.wrapMessage(message, lineSize);
        Logger.logMessage(LogLevel.LEVEL_INFO, MODULE, message);

        // TriggerMetadata
        q = new SQLQuery<TriggerMetadata>(TriggerMetadata.class, query, projectKey);
        format = cleanObjects(q) ? formatSuccess : formatFailed;
        message = String.format(format, simpleName(q.getTypeName()));
        message = ExternalServicesLogger.wrapMessage(message, lineSize);
        Logger.logMessage(LogLevel.LEVEL_INFO, MODULE, message);

        //FlowRequest
        q = new SQLQuery<FlowRequest>(FlowRequest.class, query, projectKey);
        format = cleanObjects(q) ? formatSuccess : formatFailed;
        message = String.format(format, simpleName(q.getTypeName()));
        message = ExternalServicesLogger.wrapMessage(message, lineSize);
        Logger.logMessage(LogLevel.LEVEL_INFO, MODULE, message);
        
        //TimeoutKillLimitationCommand
        q = new SQLQuery<TimeoutKillLimitationCommand>(TimeoutKillLimitationCommand.class, query, projectKey);
        format = cleanObjects(q) ? formatSuccess : formatFailed;
        message = String.format(format, simpleName(q.getTypeName()));
        message = ExternalServicesLogger.wrapMessage(message, lineSize);
        Logger.logMessage(LogLevel.LEVEL_INFO, MODULE, message);

        //StopFSIDCommand
        q = new SQLQuery<StopFSIDCommand>(StopFSIDCommand.class, query, projectKey);
        format = cleanObjects(q) ? formatSuccess : formatFailed;
        message = String.format(format, simpleName(q.getTypeName()));
        message = ExternalServicesLogger.wrapMessage(message, lineSize);
        Logger.logMessage(LogLevel.LEVEL_INFO, MODULE, message);

        //ServerCommand
        q = new SQLQuery<ServerCommand>(ServerCommand.class, query, projectKey);
        format = cleanObjects(q) ? formatSuccess : formatFailed;
        message = String.format(format, simpleName(q.getTypeName()));
        message = ExternalServicesLogger.wrapMessage(message, lineSize);
        Logger.logMessage(LogLevel.LEVEL_INFO, MODULE, message);

        //Scheduler
        q = new SQLQuery<Scheduler>(Scheduler.class, query, projectKey);
        format = cleanObjects(q) ? formatSuccess : formatFailed;
        message = String.format(format, simpleName(q.getTypeName()));
        message = ExternalServicesLogger.wrapMessage(message, lineSize);
        Logger.logMessage(LogLevel.LEVEL_INFO, MODULE, message);

        //WebService
        q = new SQLQuery<WebServiceData>(WebServiceData.class, query, projectKey);
        format = cleanObjects(q) ? formatSuccess : formatFailed;
        message = String.format(format, simpleName(q.getTypeName()));
        message = ExternalServicesLogger.wrapMessage(message, lineSize);
        Logger.logMessage(LogLevel.LEVEL_INFO, MODULE, message);

        //HttpData
        q = new SQLQuery<HttpData>(HttpData.class, query, projectKey);
        format = cleanObjects(q) ? formatSuccess : formatFailed;
        message = String.format(format, simpleName(q.getTypeName()));
        message = ExternalServicesLogger.wrapMessage(message, lineSize);
        Logger.logMessage(LogLevel.LEVEL_INFO, MODULE, message);

        //Execution Status
        q = new SQLQuery<ExecutionStatus>(ExecutionStatus.class, query, projectKey);
        format = cleanObjects(q) ? formatSuccess : formatFailed;
        message = String.format(format, simpleName(q.getTypeName()));
        message = ExternalServicesLogger.wrapMessage(message, lineSize);
        Logger.logMessage(LogLevel.LEVEL_INFO, MODULE, message);

        //Sapr3Data
        q = new SQLQuery<Sapr3Data>(Sapr3Data.class, query, projectKey);
        format = cleanObjects(q) ? formatSuccess : formatFailed;
        message = String.format(format, simpleName(q.getTypeName()));
        message = ExternalServicesLogger.wrapMessage(message, lineSize);
        Logger.logMessage(LogLevel.LEVEL_INFO, MODULE, message);
        
        //Hl7Data
        q = new SQLQuery<Hl7Data>(Hl7Data.class, query, projectKey);
        format = cleanObjects(q) ? formatSuccess : formatFailed;
        message = String.format(format, simpleName(q.getTypeName()));
        message = ExternalServicesLogger.wrapMessage(message, lineSize);
        Logger.logMessage(LogLevel.LEVEL_INFO, MODULE, message);
        
        //TcpData
        q = new SQLQuery<TcpData>(TcpData.class, query, projectKey);
        format = cleanObjects(q) ? formatSuccess : formatFailed;
        message = String.format(format, simpleName(q.getTypeName()));
        message = ExternalServicesLogger.wrapMessage(message, lineSize);
        Logger.logMessage(LogLevel.LEVEL_INFO, MODULE, message);

        //EventData
        q = new SQLQuery<EventData>(EventData.class, query, projectKey);
        format = cleanObjects(q) ? formatSuccess : formatFailed;
        message = String.format(format, simpleName(q.getTypeName()));
        message = ExternalServicesLogger.wrapMessage(message, lineSize);
        Logger.logMessage(LogLevel.LEVEL_INFO, MODULE, message);

        //ActivityMessageData
        q = new SQLQuery<ActivityMessageData>(ActivityMessageData.class, query, projectKey);
        format = cleanObjects(q) ? formatSuccess : formatFailed;
        message = String.format(format, simpleName(q.getTypeName()));
        message = ExternalServicesLogger.wrapMessage(message, lineSize);
        Logger.logMessage(LogLevel.LEVEL_INFO, MODULE, message);

        //ConversionRepository
        q = new SQLQuery<ConversionRepository>(ConversionRepository.class, query, projectKey);
        format = cleanObjects(q) ? formatSuccess : formatFailed;
        message = String.format(format, simpleName(q.getTypeName()));
        message = ExternalServicesLogger.wrapMessage(message, lineSize);
        Logger.logMessage(LogLevel.LEVEL_INFO, MODULE, message);

        //ConversionData
        q = new SQLQuery<ConversionData>(ConversionData.class, query, projectKey);
        format = cleanObjects(q) ? formatSuccess : formatFailed;
        message = String.format(format, simpleName(q.getTypeName()));
        message = ExternalServicesLogger.wrapMessage(message, lineSize);
        Logger.logMessage(LogLevel.LEVEL_INFO, MODULE, message);

        //PSSData
        q = new SQLQuery<PSSData>(PSSData.class, query, projectKey);
        format = cleanObjects(q) ? formatSuccess : formatFailed;
        message = String.format(format, simpleName(q.getTypeName()));
        message = ExternalServicesLogger.wrapMessage(message, lineSize);
        Logger.logMessage(LogLevel.LEVEL_INFO, MODULE, message);

        //FlowReqHistory
        q = new SQLQuery<FlowReqHistory>(FlowReqHistory.class, query, projectKey);
        format = cleanObjects(q) ? formatSuccess : formatFailed;
        message = String.format(format, simpleName(q.getTypeName()));
        message = ExternalServicesLogger.wrapMessage(message, lineSize);
        Logger.logMessage(LogLevel.LEVEL_INFO, MODULE, message);
        
    }
    
    /**
     * get all projects from space
     */
    ProjectData[] getProjects() {

        ProjectData[] projectList;        
        // A blank condition applies no field filter, so every ProjectData in the space matches. It
        // is read committed, with Integer.MAX_VALUE as the count limit.
        SQLQuery<ProjectData> query = new SQLQuery<ProjectData>(ProjectData.class, " ");

        projectList = space.getGigaSpace().readMultiple(query,  Integer.MAX_VALUE, ReadModifiers.READ_COMMITTED);        

        return projectList;
    }
    
    /**
     * update message types
     * re-convert message types in conversion manager
     */
    void ReloadMessagesTypes(String projectKey)
            throws InterruptedException, ApplicationException, InstantiationException, IllegalAccessException {
        
        assert(projectKey != null && projectKey != "") : "Unexpected projectKey. projectKey must be provided";

        Logger.logMessage(LogLevel.LEVEL_DEBUG, LogModules.SPACESERVICES, "ReloadMessagesTypes: " + projectKey);
        
        // One transaction spans the command writes for all servers; it commits only after the last
        // write.
        TransactionStatus status = space.getNewTransaction();
        try {
            //send a CmdReloadMsgType command to every project server
            
            int targetServerId = 0;
            CmdReloadMsgType cmdStopData = new CmdReloadMsgType();
            
            // The server list comes from getProjectServers without a key; projectKey feeds only
            // the assertion and the log lines.
            ServerData[] servers = spaceServices.getServerServices().getProjectServers();
            for (ServerData serverData : servers) {
                targetServerId = serverData.getServerId();
                
                Logger.logMessage(LogLevel.LEVEL_DEBUG, LogModules.SPACESERVICES,
                        "ReloadMessagesTypes: " + projectKey + ". prepare message ReloadMessagesTypes, server:" + targetServerId);
                
                // Each server gets its own ServerCommand tagged RELOAD_MSG_TYPE, all sharing the
                // single CmdReloadMsgType payload.
                ServerCommand srvCommandStop = spaceServices.getMessageServices().createNewMessage(ServerCommand.class);
                srvCommandStop.setTargetServerId(targetServerId);
                srvCommandStop.setCommandType("RELOAD_MSG_TYPE");
                srvCommandStop.setCommandData(cmdStopData);
                space.write(srvCommandStop);
            }
            space.commitTransaction(status);
        } catch (Exception e) {
            // Failures are logged and rolled back, not rethrown, so the caller cannot tell a
            // failed reload from a successful one.
            Logger.logMessage(LogLevel.LEVEL_ERROR, LogModules.SPACESERVICES, "ReloadMessagesTypes, project: " + projectKey, e, 0);
            space.rollbackTransaction(status);
        }
    }
    
    /**
     * gets the Debug Mode of the project
     * @param projectKey
     * @return true if project is currently in Debug mode
     * @throws ApplicationException 
     */
    boolean getProjectDebugMode(final String projectKey)
            throws ApplicationException {

        assert(projectKey != null && projectKey != "") : "Unexpected projectKey. projectKey must be provided";

        ProjectData project;
        try {
            // Dirty read. A missing project raises ApplicationException, which the catch below
            // wraps a second time.
            project = getProjectData(projectKey, true);
            if (project == null) {
                throw new ApplicationException("Project requested was not found."
                        + "Project:[" + projectKey + "]");
            }
        } catch (Exception e) {
            throw new ApplicationException(e);
        }
        return project.isDebugMode();
    }
    
    /** 
     * gets the project IbpBuildVersion
     */
    String getProjectIbpBuildVersion(final String projectKey)
            throws ApplicationException {
        
        assert(projectKey != null && projectKey != "") : "Unexpected projectKey. projectKey must be provided";
        
        ProjectData project;
        try {
            // Dirty read, as in getProjectDebugMode, with the same double wrapping when the
            // project is missing.
            project = getProjectData(projectKey, true);
            if (project == null) {
                throw new ApplicationException("Project requested was not found."
                        + "Project:[" + projectKey + "]");
            }
        } catch (Exception e) {
            throw new ApplicationException(e);
        }

        return project.getIbpBuildVersion();
    }
    
    /**
     * update project debug mode. false = stop debug, true - start debug 
     */
    void SetProjectDebugMode(String projectKey, boolean isDebugMode) {
        
        assert(projectKey != null && projectKey != "") : "Unexpected projectKey. projectKey must be provided";
        
        // Text form of the mode, used only in log lines.
        String modeString = DebuggerServices.modeString(isDebugMode);
        
        String messageFormat = "SetProjectDebugMode - %s. " + String.format("Project:[%s],Mode:[%s]", projectKey, modeString);
        Logger.logMessage(LogLevel.LEVEL_TRACE, MODULE, String.format(messageFormat, "started"));
        
        // The read and the write run in one new transaction, which is committed only after the
        // write succeeds.
        TransactionStatus status = space.getNewTransaction();
        try {
            // Exclusive read. A missing project gives null, and the NullPointerException from
            // setDebugMode is caught, logged and rolled back, so the method returns without
            // signalling failure.
            ProjectData project = getProjectData(projectKey);
            project.setDebugMode(isDebugMode);
            space.write(project);
            
            space.commitTransaction(status);
            
            Logger.logMessage(LogLevel.LEVEL_INFO, MODULE, String.format(messageFormat, modeString + " Mode updated successfully"));
        } catch (Exception e) {
            Logger.logMessage(LogLevel.LEVEL_ERROR, LogModules.SPACESERVICES, String.format(messageFormat, "failed"), e, 0);
            space.rollbackTransaction(status);
        }
        
        Logger.logMessage(LogLevel.LEVEL_TRACE, MODULE, String.format(messageFormat, "finished"));
    }
    
    //get the project state from xpi space, NOT_EXIST if the project is not there
    private ProjectState getProjectState_(final String projectKey) throws ApplicationException {
        ProjectData projectData = null;
     
        try {
            // Exclusive read; an ApplicationException from it is wrapped once more.
            projectData = getProjectData(projectKey);
        } catch (ApplicationException e) { throw new ApplicationException(e); }
        
        if (projectData == null){
            return ProjectState.NOT_EXIST;
        }else{
            return projectData.getProjectState();
        }
    }
    
    /**
     * Exclusive read (isDirty false), with any failure turned into an ApplicationException.
     */
    ProjectData getProjectData(final String projectKey)
            throws ApplicationException {

        ProjectData res = null;
        try {
            res = getProjectData(projectKey, false);
        } catch (Exception e) {
            throw new ApplicationException(e);
        }
        return res;
    }
    
    /**
     * Committed read with no logging and no wrapping; returns null when the key is absent.
     */
    ProjectData readProjectDataCommited(String projectKey) {
        
       return space.readCommited(ProjectData.class, "projectKey='" + projectKey + "'");
    }
 
    /**
     * Passes isDirty true, so this reads through readDirty, not readCommited.
     */
    ProjectData getProjectDataComitted(final String projectKey)
            throws ApplicationException {

        ProjectData res = null;
        try {
            res = getProjectData(projectKey, true);
        } catch (Exception e) {
            throw new ApplicationException(e);
        }
        return res;
    }
    
    /**
     * Core lookup behind every ProjectData accessor except readProjectDataCommited. isDirty
     * selects readDirty, otherwise readExclusive; being a Boolean, a null value throws
     * NullPointerException when unboxed.
     */
    private ProjectData getProjectData(String projectKey, Boolean isDirty)
            throws Exception {
        
        String messageFormat = "getProjectData - %s." + String.format("Project:[%s],Dirty:[%b]", projectKey, isDirty);
        Logger.logMessage(LogLevel.LEVEL_TRACE, MODULE, String.format(messageFormat, "started"));
        
        String criteria = "projectKey='" + projectKey + "'";
        
        ProjectData projectData = null;

        projectData = (isDirty) ? space.readDirty(ProjectData.class, criteria) : space.readExclusive(ProjectData.class, criteria);
        
        // Logs the result, or null, together with the criteria text at debug level.
        String logMessage = String.format("Result:[%s],%s", projectData, Utils.criteria(criteria));
        Logger.logMessage(LogLevel.LEVEL_DEBUG, MODULE, String.format(messageFormat, logMessage));
        
        return projectData;
    }

    /**
     * clear objects from space
     * @param query
     */
    private <T> boolean cleanObjects(SQLQuery<T> query) {
        LogModules server = LogModules.SERVER;
        
        GigaSpace gigaSpace = space.getGigaSpace();

        // Clears first, then counts with READ_COMMITTED to see what remains.
        gigaSpace.clear(query);

        //try again to clean if the space stayed with data
        int retryCount = 0;
        int dataInSpace = gigaSpace.count(query, CountModifiers.READ_COMMITTED);

        // Retries up to 61 times, 50 ms apart (about 3 seconds), because the check passes while
        // retryCount runs from 0 to 60. An interrupt during the sleep is ignored and the loop
        // continues.
        while (dataInSpace > 0 && retryCount++ <= 60) {
            Logger.logMessage(LogLevel.LEVEL_WARN, server, "Trying again to clear objects from space, " + query.getTypeName()
                    + ", " + query + ",remains:" + dataInSpace);
            
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
            
            gigaSpace.clear(query);

            dataInSpace = gigaSpace.count(query, CountModifiers.READ_COMMITTED);
        }

        if (dataInSpace > 0) {
            Logger.logMessage(LogLevel.LEVEL_WARN, server, "Failed to clear objects from space, " + query.getTypeName() + ", " + query
                    + ",remains:" + dataInSpace);
        }
        
        // True only if the last count was zero.
        return dataInSpace == 0;
    }

    /**
     * get the state of project by project key/name from xpi space.
     * @return the project state, or "ERROR" on failure
     */
    String getProjectState(final String projectKey) throws ApplicationException {
 
        assert(projectKey != null && projectKey != "") : "Unexpected projectKey. projectKey must be provided";

        // The lookup runs in its own transaction. Any failure is logged and rolled back, and
        // "ERROR" is returned instead of a state name.
        TransactionStatus transactionStatus = space.getNewTransaction();
        String projectState = "ERROR"; 
        
        try {
            // NOT_EXIST when no ProjectData has the key, otherwise the name of the stored state.
            projectState = getProjectState_(projectKey).toString();
            space.commitTransaction(transactionStatus);
        } catch (Exception e) {
            Logger.logMessage(LogLevel.LEVEL_ERROR, LogModules.SPACESERVICES, "getProjectState, project: " + projectKey, e, 0);
            space.rollbackTransaction(transactionStatus);
        }
        
        return projectState;
    }

    ProjectState getProjectComittedState(String projectName) {

        // Committed read with no transaction; an absent project maps to NOT_EXIST.
        ProjectData projectData = readProjectDataCommited(projectName);
        if (projectData == null) {
            return ProjectState.NOT_EXIST;
        }
        
        return projectData.getProjectState();
    }

    ProjectState getProjectComittedState() throws ApplicationException {
        // Uses the project key held by SpaceServices.
        return getProjectComittedState(spaceServices.getProjectKey());
    }
    
    /**
     * Returns the trimmed text after the last dot, so "com.a.ServerData" gives "ServerData". A
     * null input or a name with no dot gives null.
     */
    private static String simpleName(String fullTypeName) {
        if (fullTypeName == null) {
            return null;
        }
        int lastDotIndex = fullTypeName.lastIndexOf('.');
        if (lastDotIndex < 0) { // name is simple name
            return null;
        }
        if (fullTypeName.length() == 1) { // name is '.' (with no preceding chars)
            return "";
        }
        
        return fullTypeName.substring(lastDotIndex + 1).trim();
    }

    public Sapr3Data[] getSapR3Data(String projectKey) {
        String criteria = "projectKey = '" + projectKey + "'";
        // The key is bound as a query parameter. Every matching Sapr3Data is read committed, with
        // Integer.MAX_VALUE as the count limit.
        SQLQuery<Sapr3Data> query = new SQLQuery<Sapr3Data> (Sapr3Data.class, "projectKey = ?", projectKey);
        
        Sapr3Data[] sapData = space.getGigaSpace().readMultiple(query,  Integer.MAX_VALUE, ReadModifiers.READ_COMMITTED);
        
        String message = String.format("Result:[%d workers].%s", sapData.length, Utils.criteria(criteria));

        return sapData;
    }        
}
