/*
 * Gives one project key a single entry point to the shared space by holding one instance of each
 * per-area service and forwarding most calls to it unchanged. The constructor builds every service
 * with a back-reference to this facade and then hands each one the current Space. initGS connects
 * that Space and hands it out again before initialising the counters. A few methods do their own
 * work: they parse and check the start file before sending servers, read a flow message inside a
 * transaction tied to a license checkout, load or switch a project inside a transaction, clean up
 * after a dead server, and find debugger thread ids in a worker's runtime tree. Each method that
 * opens a transaction also commits or rolls it back before returning.
 */
package com.torrazo.xpi.server.spacebridge.spaceservices;

import com.gigaspaces.client.CountModifiers;
import com.j_spaces.core.client.SQLQuery;
import com.torrazo.ibolt.commons.logging.ExternalServicesLogger;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.common.ApplicationException;
import com.torrazo.xpi.server.common.Utils;
import com.torrazo.xpi.server.data.GlobalSettings;
import com.torrazo.xpi.server.data.Lock;
import com.torrazo.xpi.server.data.LockType;
import com.torrazo.xpi.server.data.ProjectCounters;
import com.torrazo.xpi.server.data.SpaceObjectType;
import com.torrazo.xpi.server.data.Variable;
import com.torrazo.xpi.server.data.conversion.ConversionRepository;
import com.torrazo.xpi.server.data.helpers.ActivityMessageData;
import com.torrazo.xpi.server.data.helpers.Alert;
import com.torrazo.xpi.server.data.helpers.StatisticsHistory;
import com.torrazo.xpi.server.data.helpers.TriggerActivityMessages;
import com.torrazo.xpi.server.data.license.LicenseFeature;
import com.torrazo.xpi.server.data.project.BpData;
import com.torrazo.xpi.server.data.project.FlowData;
import com.torrazo.xpi.server.data.project.ProjectData;
import com.torrazo.xpi.server.data.project.ProjectState;
import com.torrazo.xpi.server.data.project.Sapr3Data;
import com.torrazo.xpi.server.data.project.TriggerData;
import com.torrazo.xpi.server.data.project.metadata.ProjectMetadata;
import com.torrazo.xpi.server.data.project.metadata.TriggerMetadata;
import com.torrazo.xpi.server.data.server.FlowSequenceData;
import com.torrazo.xpi.server.data.server.Scheduler;
import com.torrazo.xpi.server.data.server.ServerData;
import com.torrazo.xpi.server.data.server.StartupXml.Project;
import com.torrazo.xpi.server.data.server.WorkerData;
import com.torrazo.xpi.server.data.server.debugger.ExecutionStatus;
import com.torrazo.xpi.server.messages.EventData;
import com.torrazo.xpi.server.messages.ExternalResponse;
import com.torrazo.xpi.server.messages.FlowReqHistory;
import com.torrazo.xpi.server.messages.FlowRequest;
import com.torrazo.xpi.server.messages.MessageBase;
import com.torrazo.xpi.server.messages.MessageStatus;
import com.torrazo.xpi.server.messages.MgHttpResponse;
import com.torrazo.xpi.server.messages.PSSData;
import com.torrazo.xpi.server.messages.serverCommands.ServerCommand;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;

import org.openspaces.core.GigaSpace;
import org.springframework.dao.DataAccessException;
import org.springframework.transaction.TransactionStatus;
import org.xml.sax.SAXException;

public final class SpaceServices
{

	/**
	 * Public negative status codes, one distinct value from -1 to -4 each.
	 */
	public static final int		ERROR_SPACE						= -1;

	public static final int		ERROR_PROJECT_FILE_NOT_FOUND	= -2;

	public static final int		ERROR_PROJECT_FILE_INVALID		= -3;

	public static final int		ERROR_PROJECT_IN_SHUTDOWN		= -4;
	// Project ID
	private String				projectKey;
	/**
	 * Each service field below is assigned once in init and then receives the shared Space through
	 * setSpace.
	 */
	private CountersServices	countersServices;
	private MessageServices		messageServices;
	private StatisticsServices	statisticsServices;
	private ServerServices		serverServices;
	private TriggerServices		triggerServices;
	private ProjectServices		projectServices;
	private VariableServices	variableServices;
	private LockServices		lockServices;
	private FlowServices		flowServices;
	private BpServices			bpServices;
	private DebuggerServices	debuggerServices;
	private WorkerServices		workerServices;
	private ExternalRequestServices externalRequestServices;
    private DeployServices      deployServices;
    private GlobalServices		globalServices;
	private LicenseServices		licenseServices;
	private EventServices		eventServices;
	private ActivityServices	activityServices;
	private ConversionServices	conversionServices;
	private PSSServices			pssServices;
	private AlertsServices		alertsServices;
	/**
	 * Log module used for every message this facade writes through Logger with the module field.
	 */
	private LogModules			module									= LogModules.SPACESERVICES;
	/**
	 * Shared Space given to the services; cleanGS or a failed initGS sets it to null, and initGS
	 * may replace it.
	 */
	private Space				space;
	
	/**
	 * The Space is read before init so that setSpace, called at the end of init, can pass it to
	 * every service; it is whatever Space.getSpace() returns at that moment.
	 */
	public SpaceServices(String projectKey)
	{
		space = Space.getSpace();
		init(projectKey);
	}
	
	/**
	 * Builds a facade with an empty project key; every key-scoped service is created with that
	 * empty key.
	 */
	public SpaceServices()
	{
		this("");
	}
	
	/**
	 * Stores the key first, because most services are built with this.projectKey and would
	 * otherwise receive null. Debugger, deploy, external-request and project services get only
	 * this facade. GlobalServices gets the fixed server id 1 in place of a key. setSpace runs last
	 * so that every service exists before it is handed the Space.
	 */
	private void init(String projectKey)
	{
		this.projectKey = projectKey;
		Integer serverID = 1;
		this.bpServices = new BpServices(this.projectKey,this);		
		this.countersServices = new CountersServices(this.projectKey,this);
		this.debuggerServices = new DebuggerServices(this)  ;
		this.deployServices = new DeployServices(this);
		this.externalRequestServices = new ExternalRequestServices(this)	;
		this.flowServices = new FlowServices(this.projectKey,this);
		this.globalServices = new GlobalServices(serverID,this);
		this.licenseServices = new LicenseServices(this.projectKey,this)	;
		this.lockServices = new LockServices(this.projectKey,this);
		this.messageServices = new MessageServices(this.projectKey,this);
		this.statisticsServices = new StatisticsServices(this.projectKey,this);
		this.projectServices = new ProjectServices(this)	; 
		this.serverServices = new ServerServices(this.projectKey,this);
		this.triggerServices = new TriggerServices(this.projectKey,this);
		this.variableServices = new VariableServices(this.projectKey,this);
		this.workerServices = new WorkerServices(this.projectKey,this);
		this.eventServices = new EventServices(this.projectKey,this);			
		this.activityServices = new ActivityServices(projectKey,this);
		this.conversionServices = new ConversionServices(projectKey,this);
		this.pssServices = new PSSServices(projectKey,this);
		this.alertsServices = new AlertsServices(projectKey,this);
		setSpace();		
	}

	/**
	 * Pushes the current space field to 20 of the 21 services; deployServices is the one that
	 * never receives it. initGS calls this again after a valid discovery, so the services follow a
	 * newly connected Space.
	 */
	private void setSpace()
	{
		this.bpServices.setSpace(space);
		this.countersServices.setSpace(space);
		this.debuggerServices.setSpace(space);
		this.externalRequestServices.setSpace(space);
		this.flowServices.setSpace(space);
		this.globalServices.setSpace(space);
		this.lockServices.setSpace(space);
		this.messageServices.setSpace(space);
		this.statisticsServices.setSpace(space);
		this.projectServices.setSpace(space);
		this.serverServices.setSpace(space);
		this.triggerServices.setSpace(space);
		this.variableServices.setSpace(space);
		this.workerServices.setSpace(space);
		this.licenseServices.setSpace(space);
		this.eventServices.setSpace(space);
		this.activityServices.setSpace(space);
		this.conversionServices.setSpace(space);	
		this.pssServices.setSpace(space);
		this.alertsServices.setSpace(space);
	}
	

	/**
	 * Uses the static Space.getSpace() rather than the space field, so it still acts after cleanGS
	 * has set the field to null.
	 */
	public void clearSpaceAllObjects()
	{
		Space.getSpace().clearSpaceAllObjects();
	}

	/**
	 * Returns the discovery result even when it is not valid; in that case the services are not
	 * handed the Space again and the counters are not initialised. The caller must check isValid
	 * itself.
	 */
	public com.torrazo.xpi.server.common.SpaceDiscoveryObject initGS(String spaceName, String lookupGroup , String lookupLocators) throws ApplicationException
	{
		com.torrazo.xpi.server.common.SpaceDiscoveryObject discovery = null;
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "initGS started");	
		// When no static Space exists, a new one is created. Otherwise, if this facade's field is
		// null (for example after cleanGS), the existing static Space is reused. If both exist,
		// the field is kept as it is.
		if (Space.getSpace() == null)
			space = new Space();	
		if(space == null)
			space = Space.getSpace();
		try
		{
			discovery = space.initGS(spaceName, lookupGroup, lookupLocators);
			if (discovery.isValid())
			{				
				// Services get the connected Space before initCounter runs, because the counters
				// service reads through the Space it holds.
				setSpace();
				this.countersServices.initCounter();
			}
		}
		catch (ApplicationException e)
		{
			// On failure the field is set to null and the exception is rethrown; setSpace is not
			// called here, so the services keep the Space they last received.
			space = null;
			Logger.logMessage(LogLevel.LEVEL_DEBUG, module,
					"initGS terminated");
			throw e;
		}
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "initGS finished");
		return discovery;
	}

	/**
	 * Calls cleanGigaSpace on this facade's Space and drops the reference. A second call does
	 * nothing because the field is already null. The services are not told about the change.
	 */
	public void cleanGS()
	{
		if (space != null)
		{
			space.cleanGigaSpace();
			space = null;
		}
	}

	/**
	 * Reads the start file into a list of projects and checks each project and its servers. It
	 * appends every server to parsedServersResult and returns OK, or returns the first failure as
	 * a StartProjectResult. Servers are appended one project at a time after that project passes,
	 * so a failure in the third project leaves the first two projects' servers in the list. Every
	 * error is written both to Logger and to logs with a "spaceservices." prefix.
	 */
	private ProjectServices.StartProjectResult loadProjectConfigFile(
			String configXML, List<ServerData> parsedServersResult, PrintStream logs)
			throws ApplicationException
	{
		String methodName = "loadProjectConfigFile - ";
		String fileNotExistMessage = "Project's config file could not be found. ConfigFile=[" + configXML + "]";
		// The existence check runs before any parsing, so a missing path returns
		// ProjectFileNotFound without initialising ProjectsCreator.
		if (!new File(configXML).exists())
		{
			String message = methodName + fileNotExistMessage;
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, message);
			logs.println("spaceservices." + message);
			return ProjectServices.StartProjectResult.ProjectFileNotFound;
		}
		XMLEventReader configFileReader = null;
		String message;
		// Passed to ProjectsCreator.init so that it is initialised without loading a validation
		// schema.
		boolean loadValidationSchema = false;

		ProjectsCreator projectsCreator = new ProjectsCreator();
		try
		{
			projectsCreator.init(loadValidationSchema);
			// An init failure is returned as it is, before the file is opened.
			if (projectsCreator.getResult() != ProjectServices.StartProjectResult.OK)
				return projectsCreator.getResult();
			configFileReader = Utils.convertConfigXMLFile(configXML);
			List<Project> serversList = projectsCreator
					.loadInputStrem(configFileReader);
			
			for (Project project: serversList)
			{
				// One blank project name stops the whole load; no server from a later project is
				// added.
				if (Utils.isEmptyOrBlank(project.getName()))
				{
					message = methodName
							+ "Project name is empty in start.xml.Project not started";
					Logger.logMessage(LogLevel.LEVEL_ERROR, module, message);
					logs.println("spaceservices." + message);
					return ProjectServices.StartProjectResult.ProjectNameEmpty;
				}
				message = methodName
						+ "Project scope's properties validated and loaded for project '"
						+ project.getName() + "'";
				Logger.logMessage(LogLevel.LEVEL_INFO, module, message);
				logs.println("spaceservices." + message);
				List<ServerData> servers = project.getServerDatas();
				for (ServerData serverData: servers)
				{
					// A blank server name rejects the whole start file, not just that server.
					if (Utils.isEmptyOrBlank(serverData.getServerName()))
					{
						message = methodName + "server name is empty.Project not started";
						Logger.logMessage(LogLevel.LEVEL_ERROR, module, message);
						logs.println("spaceservices." + message);
						return ProjectServices.StartProjectResult.ServerNameEmpty;
					}
					// A server with a blank projects directory inherits its project's directory.
					// Example: server "" with project "/data/p" becomes "/data/p". If both are
					// blank, the next check returns ProjectDirectoryEmpty.
					if (Utils.isEmptyOrBlank(serverData.getProjectsDirectory()))
						serverData.setProjectsDirectory(project.getProjectsDirectory());
					if (Utils.isEmptyOrBlank(serverData.getProjectsDirectory()))
					{
						message = methodName + "server provided without 'projects' directory, server = " + serverData.getServerName() + ".";
						Logger.logMessage(LogLevel.LEVEL_ERROR, module, message);
						logs.println("spaceservices." + message);
						return ProjectServices.StartProjectResult.ProjectDirectoryEmpty;
					}
				}
				// Reached only after every server of this project has passed its checks and had
				// its directory filled in.
				parsedServersResult.addAll(servers);
			}
			message = methodName + "all properties (project and server) are valid";
			Logger.logMessage(LogLevel.LEVEL_INFO, module, message);
			logs.println("spaceservices." + message);
			return ProjectServices.StartProjectResult.OK;
		}
		catch (SAXException e)
		{
			Logger.logMessage(LogLevel.LEVEL_ERROR, LogModules.SPACESERVICES,
					methodName + "unexpected error", e, 0);
			return ProjectServices.StartProjectResult.SchemaFileInvalid;
		}
		catch (JAXBException e)
		{
			Logger.logMessage(LogLevel.LEVEL_ERROR, LogModules.SPACESERVICES,
					methodName + "unexpected error", e, 0);
			// A JAXB error before ProjectsCreator finishes initialising is reported as
			// SchemaFileInvalid; after that it is reported as ProjectFileInvalid, meaning the
			// start file itself could not be read.
			return !projectsCreator.isInitialized() ? ProjectServices.StartProjectResult.SchemaFileInvalid
					: ProjectServices.StartProjectResult.ProjectFileInvalid;
		}
		catch (IOException e)
		{
			Logger.logMessage(LogLevel.LEVEL_ERROR, LogModules.SPACESERVICES,
					methodName + configXML + " file not found", e, 0);
			// An IOException is reported as ProjectFileNotFound, the same result as the existence
			// check gives.
			return ProjectServices.StartProjectResult.ProjectFileNotFound;
		}
		catch (XMLStreamException e)
		{
			Logger.logMessage(LogLevel.LEVEL_ERROR, LogModules.SPACESERVICES,
					methodName + "the conversion of " + configXML
							+ " didn't succeed", e, 0);
			// An XMLStreamException is reported as ProjectFileNotConvert, the conversion failure
			// case.
			return ProjectServices.StartProjectResult.ProjectFileNotConvert;
		}
		finally
		{
			// The reader is closed on every path once it has been created; a failure to close is
			// logged as a warning.
			if (configFileReader != null)
			{
				try
				{
					configFileReader.close();
				}
				catch (Exception e)
				{
					Logger.logMessage(LogLevel.LEVEL_WARN,
							LogModules.SPACESERVICES,
							methodName + "failed to close start.xml file after read", e, 0);
					return ProjectServices.StartProjectResult.OK;
				}
			}
		}
	}
	/**
	 * Looks up a server by id through serverServices.
	 */
	public ServerData getServer(Integer serverID)
	{
		return serverServices.getServer(serverID);
	}
	/**
	 * Takes a new SERVER id from the counters before starting this one server; progress output
	 * goes to System.out instead of a caller stream. Returns true only when projectServices
	 * reports OK. An id allocation failure propagates as ApplicationException.
	 */
	public boolean startNewServer(ServerData serverData) 
			throws ApplicationException
	{
		Long id = getNextId(SpaceObjectType.SERVER);
		serverData.setServerId(id.intValue());
		return (projectServices.startServers(Arrays.asList(serverData), System.out) == ProjectServices.StartProjectResult.OK);
	}
	/**
	 * Parses the start file, gives each server the debug flag and a fresh id, then starts them all
	 * with one projectServices call. It returns the first failing StartProjectResult, or
	 * GeneralError when an ApplicationException escapes.
	 */
	public ProjectServices.StartProjectResult startServers(String configXML, boolean loadInDebugMode, PrintStream logs)
	{
		// The format is built in two passes: the config values are filled in first, then
		// "startServers - %s." is put in front so that each later String.format fills only the
		// event word. Example: "start.xml" and true give "startServers -
		// started.ConfigXML:[start.xml],loadInDebugMode=[true]".
		String messageFormat = "ConfigXML:[%s],loadInDebugMode=[%b]";
		messageFormat = String.format(messageFormat, configXML, loadInDebugMode);
		messageFormat = "startServers - %s." + messageFormat; 
		String message = String.format(messageFormat, "started");
		Logger.logMessage(LogLevel.LEVEL_INFO, module, message);
		logs.println("spaceservices." + message);
		ArrayList<ServerData> servers = new ArrayList<ServerData>();
		ProjectServices.StartProjectResult result;
		try 
		{
			result = loadProjectConfigFile(configXML, servers, logs);
			if (result != ProjectServices.StartProjectResult.OK)
				return result;

			// Every server is given its id before any server is started, so ids are used up even
			// when projectServices.startServers later fails.
			for (ServerData serverData : servers)
			{
				serverData.setLoadInDebugMode(loadInDebugMode);
				Long id = getNextId(SpaceObjectType.SERVER);
				serverData.setServerId(id.intValue());
				message =String.format(messageFormat, "created " + serverData);
				Logger.logMessage(LogLevel.LEVEL_INFO, module, message);
				logs.println("spaceservices."+message);
			}
			// All parsed servers go to projectServices together; its result becomes this method's
			// result.
			result = projectServices.startServers(servers, logs);
			if (result == ProjectServices.StartProjectResult.OK)
			{
				message =String.format(messageFormat, "all servers were sent to space");
				Logger.logMessage(LogLevel.LEVEL_INFO, module, message);
				logs.println("spaceservices."+message);
			}
		} catch (ApplicationException e) 
		{
			// An ApplicationException from id allocation or from projectServices is turned into
			// GeneralError; the "finished" line is still written afterwards.
			result = ProjectServices.StartProjectResult.GeneralError;
			message = String.format(messageFormat, "unexpected exception");
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, message, e, 0);
			logs.println("spaceservices."+message);
		}
		message = String.format(messageFormat, "finished");
		Logger.logMessage(LogLevel.LEVEL_INFO, module, message);
		logs.println("spaceservices."+message);
		return result;
	}
	/**
	 * The arguments are passed in a different order from this signature: slaFile goes second,
	 * ahead of group and locators. Returns false when there is no deployServices.
	 */
	public boolean deploy(String deployJar, String group, String locators,
			String slaFile, Integer totalTimeout, ExternalServicesLogger logger,
			String rebalancePartitions, String rebalanceInterval
			) {
		if (deployServices != null)
			return deployServices.deploy(deployJar, slaFile, group, locators, totalTimeout, logger, rebalancePartitions, rebalanceInterval);
		else
			return false;
	}
	
	/**
	 * Does nothing when there is no deployServices.
	 */
	public void undeploy(String puName, String groupName, String locators) {
		if (deployServices != null) {
			deployServices.undeploy(puName, groupName, locators);
		}
	}
	/**
	 * initGS also calls initCounter after a valid discovery.
	 */
	public void initCounter()
	{
		this.countersServices.initCounter();
	}
	/**
	 * Hands out the next id for the given object type from the counters service.
	 */
	public Long getNextId(SpaceObjectType objectType) throws ApplicationException
	{
		return countersServices.getNextId(objectType);
	}
	public Long getNextId_(SpaceObjectType objectType) throws ApplicationException
	{
		return countersServices.getNextId_(objectType);
	}
	public ProjectCounters getProjectCounter()
	{
		return countersServices.getProjectCounter();
	}
	/**
	 * Session ids and unique counter values come from the same counters service, each under its
	 * own SpaceObjectType, and the Long result is unboxed to long.
	 */
	public long getSessionId() throws ApplicationException
	{
		return countersServices.getNextId(SpaceObjectType.SESSION);
	}
	public long getUniqueCounter() throws ApplicationException
	{
		return countersServices.getNextId(SpaceObjectType.UNIQUE_COUNTER);
	}
	/**
	 * Creation is delegated to messageServices; the reflection exceptions it declares pass through
	 * unchanged.
	 */
	public <T extends MessageBase> T createNewMessage(Class<T> messageClassType)  
			throws ApplicationException, InstantiationException, IllegalAccessException
	{
		return messageServices.createNewMessage(messageClassType);
	}
	public <T extends MessageBase> T createNewMessagePU(Class<T> messageClassType)  
			throws ApplicationException, InstantiationException, IllegalAccessException 
	{
		return messageServices.createNewMessagePU(messageClassType);
	}
	
	/**
	 * Opens a transaction first so that the message read is part of it. The transaction is
	 * committed only when a message was read and a license was checked out for the worker. In
	 * every other case it is rolled back, so that a message read under it goes back to the space.
	 * Example: a FIXED worker with no message waiting rolls back, sleeps 50 ms and returns null.
	 */
	public FlowRequest readDataMessageTransactional(WorkerData workerData) 
	{
		FlowRequest result = null;
		TransactionStatus status = space.getNewTransaction();
		//in case of fixed license sleep time will be less
		int sleepTime = ((workerData.getLicenseType() == WorkerData.LicenseType.FIXED) ? 50 : 175);
		long SLEEP_MILISEC = (workerData.getLicenseType() == WorkerData.LicenseType.FIXED) ? 800 : 1000;
		try
		{
			result = messageServices.readDataMessage(workerData.getWorkerId(), SLEEP_MILISEC);
			if (result == null) 
			{
				space.rollbackTransaction(status);
				Thread.sleep(sleepTime);
				return result;
			}
			// The license is checked out only after a message was found, so an empty poll never
			// holds a license.
			boolean hasLicense = licenseServices.checkOutLicense(workerData);			
			if (hasLicense)
			{
				space.commitTransaction(status);
			}
			else
			{
				// Without a license the rollback returns the message to the space for another
				// worker, and this worker backs off before the next poll.
				space.rollbackTransaction(status);
				//lets the worker sleep
				Thread.sleep(sleepTime);
				return null;
			}
		}
		catch (Exception e) 
		{
			// Any exception is logged and null is returned; an InterruptedException from either
			// sleep is caught here as well.
			Logger.logMessage(LogLevel.LEVEL_ERROR, module,
					"readDataMessageTransactional - unexpected exception ", e, 0);
			// in case that the commit failed the message could return to the space.
						
			if (!status.isCompleted())
				space.rollbackTransaction(status);			
			return null;
		}
		return result;
	}
	public void updateMessagePartial(FlowRequest message)
	{
		messageServices.updateMessagePartial(message);
	}
	public void updateMessageStatus(FlowRequest message, String status, int workerId)
	{
		messageServices.updateMessageStatus(message, status, workerId);
	}
	/**
	 * Looks up every flow request that shares the given root message id.
	 */
	public FlowRequest [] getMessagesByRootMessageId(long rootMessageId)
	{
		return messageServices.getMessagesByRootMessageId(rootMessageId);
	}
	public void writeDataMessage(FlowRequest message) throws IllegalArgumentException 
	{
		messageServices.writeDataMessage(message);
	}
	public void writeResponseMessage(ExternalResponse message) throws IllegalArgumentException 
	{
		messageServices.writeResponseMessage(message);
	}
	public void writeResponseMessage(MgHttpResponse message) throws IllegalArgumentException 
	{
		messageServices.writeResponseMessage(message);
	}
	
	/**
	 * Delegates to messageServices.getMessageById; getMessageByIdCommited below goes to its own
	 * messageServices method.
	 */
	public FlowRequest getMessageById(Long msgId)
			throws DataAccessException 
	{
		return messageServices.getMessageById(msgId);
	}
	
	public FlowRequest getMessageByIdCommited(Long msgId) 
			throws DataAccessException 
	{
		return messageServices.getMessageByIdCommited(msgId);
	}

	/**
	 * The answer comes entirely from messageServices.allMessagesDone.
	 */
	public boolean allMessagesDone() 
	{
		return messageServices.allMessagesDone();
	}
		
	/**
	 * Forwards all twelve arguments, in the same order, to
	 * messageServices.createFlowRequestMessage.
	 */
	public FlowRequest createFlowRequestMessage(Integer serverId, Integer bpId,
			Integer flowId, Integer stepId, byte[] blob,
			ArrayList<Variable> variableList, Integer syncMode,
			Integer invokeComponentType, Integer invokeTypeId,
			Boolean isFromRecovery, String executionCommands, long fsId) throws ApplicationException, InstantiationException, IllegalAccessException
	{
		return messageServices.createFlowRequestMessage(serverId, bpId,
				flowId, stepId, blob, variableList, syncMode,
				invokeComponentType, invokeTypeId,
				isFromRecovery, executionCommands, fsId);
	}
	
	/**
	 * Answers with messageServices.isMessageRunning, passing the caller's count modifier through.
	 */
	public boolean canContinueCresh(long msgId, CountModifiers countModifier)
	{
		return messageServices.isMessageRunning(msgId, countModifier);
	}    

	public boolean isMessageExist(long msgId)
	{
		return messageServices.isMessageExist(msgId);
	}
	    
	public FlowRequest [] getAllMessages()
	{
		return messageServices.getAllMessages();
	}

	/**
	 * Connects a server by id, name and process id through serverServices.
	 */
	public ServerData connect(int serverId, String serverName, int pId)  
			throws ApplicationException
	{		
		return serverServices.connect(serverId, serverName, pId);
	}
	/**
	 * Forwards to serverServices.updateServerState with the new status and reason.
	 */
	public void updateServerStatus(int serverId, ServerData.Status status, String reason)
	{
		serverServices.updateServerState(serverId, status, reason);
	}
	public void deleteServer(int serverId)
	{
		serverServices.deleteServer(serverId);		
	}
	/**
	 * Always passes false as the second argument to serverServices.cleanServerData.
	 */
	public void cleanServerData (Integer serverID) throws Exception
	{
		serverServices.cleanServerData(serverID, false);
	}
	/**
	 * getServers asks for the project's servers, while getAllServers asks for all servers,
	 * optionally filtered by a given key.
	 */
	public ServerData[] getServers()
	{
		return serverServices.getProjectServers();
	}
	public ServerData[] getAllServers()
	{
		return serverServices.getAllServers();
	}		
	public ServerData[] getAllServers(String projectKey)
	{
		return serverServices.getAllServers(projectKey);
	}
	public int getServerCount(String projectKey)
	{
		return serverServices.getServerCount(projectKey);
	}
	public int getServerRunningCount(String projectKey)
	{
		return serverServices.getServerRunningCount(projectKey);
	}
	public ServerCommand getServerCommand (int serverId) throws Exception
	{
		return serverServices.getServerCommand(serverId);
	}
	public void updateCommandStatus(long messageId, MessageStatus status)
	{
		serverServices.updateCommandStatus(messageId, status);
	}
	/**
	 * Both update methods pass on the restart count and process id and return serverServices'
	 * boolean result.
	 */
	public boolean updateServerLastUpdate(int serverId, int restartTimes, int processId) throws Exception
	{
		return serverServices.updateServerLastUpdate(serverId, restartTimes, processId);
	}
	public boolean updateServerAutoFlowExecuted(int serverId, int restartTimes, int processId) throws Exception
	{
		return serverServices.updateServerAutoFlowExecuted(serverId, restartTimes, processId);		
	}
	public ServerData getServerCommited(int serverId)
	{
		return serverServices.getServerDataCommited(serverId);
	}
	public void setServerDebugMode(int serverId, boolean isDebugMode) throws Exception
	{
		serverServices.setServerDebugMode(serverId, isDebugMode);
	}
	/**
	 * Cleans up after a server that died. It first writes an activity message of type 15 under
	 * this facade's key and marks the server not alive. It then marks each of its workers not
	 * alive and removes each of its triggers together with their lock objects. Last, it fails
	 * every command sent to that server that was still IN_PROCESS.
	 */
	public void updateServerNotAlive(int serverId)
	{
		String messageString = "Server " + serverId + " was terminated abnormally. Recovery has been executed.";
		writeActMessage(projectKey, 0, 0, 0L, 0, 15,messageString,null, 0, "", false);
		serverServices.updateServerNotAlive(serverId);
		WorkerData[] serverWorkers = getWorkers(serverId);
		// Each worker is changed locally and written back whole, so the space copy ends up with
		// isAlive false.
		for (WorkerData workerData : serverWorkers)
		{
			workerData.setIsAlive(false);
			space.write(workerData);
		}
		TriggerData[] triggers = getServerTriggers(serverId);
		GigaSpace gigaSpace = space.getGigaSpace();
		for (TriggerData triggerData : triggers)
		{
			// Trigger lock objects are cleared before the trigger itself is removed.
			clearTriggerLockObjects(triggerData.getTriggerInstanceId());
			// This string is used only for the log line; the query below binds the same three
			// values as parameters.
			String criteria = "triggerInstanceId="+triggerData.getTriggerInstanceId()
					+ " AND triggerId="+triggerData.getTriggerId()
					+ " AND projectKey='"+triggerData.getProjectKey()+"'";
			Logger.logMessage(LogLevel.LEVEL_INFO,LogModules.SERVER," Trying to clear trigger from Space, " + criteria);
			SQLQuery<TriggerData> query = new SQLQuery<TriggerData>(TriggerData.class,
					"triggerInstanceId=? AND triggerId=? AND projectKey=?",
					triggerData.getTriggerInstanceId(), triggerData.getTriggerId(), triggerData.getProjectKey());
			// Clears every TriggerData that matches this instance, trigger id and project key.
			gigaSpace.clear(query);
		}
		
		try
		{
			// A 100 ms pause before the command scan; an interruption is ignored and the method
			// goes on.
			Thread.sleep(100);
		}
		catch (InterruptedException e)
		{

		}
		
		// Selects the commands in this facade's project whose target is the dead server; they are
		// read, not taken.
		String criteria =	"projectKey=? And targetServerId=?";
		SQLQuery<ServerCommand> query = new SQLQuery<ServerCommand>(ServerCommand.class, criteria, projectKey, serverId);
		ServerCommand[] commands = gigaSpace.readMultiple(query);
		for (ServerCommand serverCommand : commands)
		{
			// Only IN_PROCESS commands are set to FAILED and written back; commands in any other
			// status are left as they are.
			if (serverCommand.getMessageStatus().equals(MessageStatus.IN_PROCESS))
			{
				serverCommand.setMessageStatus(MessageStatus.FAILED);			
				space.write(serverCommand);
			}
		}
	}
	public TriggerData[] getAllTriggers()
	{
		return triggerServices.getAllTriggers();
	}
	public TriggerMetadata[] getAllTriggersMD()
	{
		return triggerServices.getAllTriggersMD();
	}
	/**
	 * Returns triggerServices' answer for this exact project, business-process, flow and trigger
	 * combination.
	 */
	public boolean isTriggerDataRunning(String projectKey, int bpId, int flowId, int triggerId)
	{
		return triggerServices.isTriggerDataRunning(projectKey, bpId, flowId, triggerId);
	}
	public TriggerData[] getAllTriggers(String projectKey)
	{
		return triggerServices.getAllTriggers(projectKey);
	}
	public void registerWorker(WorkerData workerData)
	{
		workerServices.registerWorker(workerData);
	}
	/**
	 * Forwards to workerServices.recalculateWorkerLicenseType.
	 */
	public void initWorkerLicenseType(WorkerData workerData)
	{
		workerServices.recalculateWorkerLicenseType(workerData);
	}
	public void unregisterWroker(int workerId)
	{
		workerServices.unregisterWorker(workerId);
	}
	public WorkerData[] getProjectWorkers()
	{
		return workerServices.getProjectWorkers();
	}	
	/**
	 * Returns only the ids of the workers under a server; getWorkers returns the full WorkerData
	 * objects.
	 */
	public ArrayList<Integer> getWorkersIdx (int parentServerId)  
	{
		return workerServices.getWorkersIdx(parentServerId);
	}
	public WorkerData[] getWorkers(int parentServerId)
	{
		return workerServices.getWorkers(parentServerId);
	}
	public WorkerData[] getAllWorkers()
	{
		return workerServices.getAllWorkers();
	}
	public WorkerData getWorkerData(int workerId)
	{
		return workerServices.getWorkerData(workerId);
	}
	public WorkerData getWorkerDataCommited(int workerId)
	{
		return workerServices.getWorkerDataCommited(workerId);
	}
	public void setWorkerData(WorkerData workerData)
	{
		workerServices.setWorkerData(workerData);
	}
	
	/**
	 * Forwards the worker's save point (ids, step, fsid and blob) to workerServices.
	 */
	public void updateSavePoint(long workerId, long bpId, long flowId,int stepID, long fsid, byte[] blob)
	{
		workerServices.updateSavePoint(workerId, bpId, flowId, stepID, fsid, blob);		
	}
	
	public void updateParallelChield(long workerId, Long messageId, long fsid)
	{
		workerServices.updateParallelChield(workerId, messageId, fsid);
	}
	/**
	 * Forwards the suspend notice for an fsid, with its action and user error code, to
	 * workerServices.
	 */
	public void informServersSuspendFsid(Long fsId, long workerId, String action, int userErrorCode) 
			throws ApplicationException, InstantiationException, IllegalAccessException
	{
		workerServices.informServersSuspendFsid(fsId, workerId, action, userErrorCode);
	}
	/**
	 * Passes the whole runtime fsid list to workerServices, which returns its answer as a String.
	 */
	public String isSuspendFsId(ArrayList<Long> fullRuntimeFsIdList)
	{
		return workerServices.isSuspendFsId(fullRuntimeFsIdList);
	}
	public void updateTimeoutKillMsgDone(long msgId) throws ApplicationException
	{
		workerServices.updateTimeoutKillMsgDone(msgId);
	}
	
	public boolean updateTimeoutKillMsgUserMessageOccure(long msgId) throws ApplicationException
	{
		return workerServices.updateTimeoutKillMsgUserMessageOccure(msgId);
	}
	/**
	 * Returns the long id that workerServices gives the new timeout command; it carries both the
	 * time limit and the user time limit.
	 */
	public long addTimeoutKillLimitationCommand(WorkerData workerRelated, long stopFsId,
			long bpId, long flowId, Date timeLimitation,
			Date userTimeLimitation) throws ApplicationException, InstantiationException, IllegalAccessException
	{
		return workerServices.addTimeoutKillLimitationCommand(workerRelated, stopFsId, bpId, flowId, timeLimitation, userTimeLimitation);
	}
	public void removeTimeOutCmd(long cmdId)
	{
		workerServices.removeTimeOutCmd(cmdId);
	}
	
	public void workerAbort(WorkerData worker)
	{
		workerServices.workerAbort(worker);
	}
	public int getWorkersCount()
	{
		return workerServices.getWorkersCount();
	}
	
	/**
	 * This method and the three after it pass the worker and project key to the matching
	 * workerServices method.
	 */
	public void updateLastIsAlveWorker(Integer workerId, String projectKey)
	{
		workerServices.updateLastIsAlveWorker(workerId, projectKey);
	}
	
	public void updateWorkerStatus(Integer workerId, String projectKey, WorkerData.Status status)
	{
		workerServices.updateWorkerStatus(workerId, projectKey, status);
	}
	
	public void updateLastIsAlveServer(Integer serverId,Integer workerId, String projectKey)
	{
		workerServices.updateLastIsAlveServer(serverId, workerId, projectKey);
	}
	
	public void updateNotIsAlve(Integer serverId,Integer workerId, String projectKey)
	{
		workerServices.updateNotIsAlve(serverId, workerId, projectKey);
	}
	
	/**
	 * Returns the Long that triggerServices.registerTrigger returns for the new registration.
	 */
	public Long registerTrigger(int serverID, Long bpId, Long flowId,
			Long triggerId, String StepName, int bufferSize,
			int pollingInterval, int keepaliveInterval, Integer triggerTypeId, boolean isExternalTrigger) 
					throws ApplicationException
	{		
		return triggerServices.registerTrigger(serverID, bpId, flowId, triggerId, 
				StepName, bufferSize, pollingInterval, keepaliveInterval, triggerTypeId, isExternalTrigger);
	}
	public void unregisterTrigger(long triggerInstanceId)
	{
		triggerServices.unregisterTrigger(triggerInstanceId);
	}
	/**
	 * Buffer usage is looked up by business process, flow and trigger id.
	 */
	public int getBufferUsage(Long bpId, Long flowId, Long triggerId)
	{
		return triggerServices.getBufferUsage(bpId, flowId, triggerId);
	}
	public TriggerData getTriggerData(Long triggerId)
	{
		return triggerServices.getTriggerData(triggerId);
	}
	public void setTriggerData(TriggerData triggerData)
	{
		triggerServices.setTriggerData(triggerData);
	}
	public void updateLastCheckCanWork(Long triggerId)
	{
		triggerServices.updateLastCheckCanWork(triggerId);
	}
	public void updateLastMessageWritted(Long triggerId)
	{
		triggerServices.updateLastMessageWritted(triggerId);
	}
	public void deleteSchedulerTable(int serverId)
	{
		triggerServices.deleteSchedulerTable(serverId);
	}
	/**
	 * Forwards all eleven scheduler fields, in the same order, to triggerServices.InsertScheduler.
	 */
	public void InsertScheduler (int serverId, Integer isn, Integer type, 
				String execDataTime, Long bpId, Long flowId, Long schedulerId, 
				Long stepId, String versionKey, String execDateTimeOrg, String schedulerName)
	{
		triggerServices.InsertScheduler(serverId, isn, type, execDataTime, bpId, flowId, schedulerId, 
												stepId, versionKey, execDateTimeOrg, schedulerName);
	}
	public Scheduler[] getSchedulers()
	{
		return triggerServices.getSchedulers();
	}
	public TriggerData[]getServerTriggers(int serverId)
	{
		return triggerServices.getServerTriggers(serverId);
	}
	/**
	 * Loads the project inside one transaction, committing on success. On any failure it logs,
	 * rolls back and throws an ApplicationException that wraps the original exception. If the
	 * rollback fails too, the rollback's exception is wrapped instead. The log lines use this
	 * facade's projectKey, not a key taken from projectObj.
	 */
	public void loadProjectTransactional(ProjectMetadata projectObj, boolean isDebugModeLoaded) throws ApplicationException
	{
		final int LOAD_PROJECT_ISOLATION_LEVEL = 500;
		// The transaction is opened with the value 500 instead of the default used by the other
		// transactional methods.
		TransactionStatus status = space.getNewTransaction(LOAD_PROJECT_ISOLATION_LEVEL);
		final String format = "loadProjectTransactional - %s.[PROJECT:%s]";
		try
		{
			projectServices.loadProject(projectObj, isDebugModeLoaded);
			space.commitTransaction(status);
			Logger.logMessage(LogLevel.LEVEL_INFO, module,
					String.format(format, "loadProject LOADED", projectKey));
		}
		catch (Exception e)
		{
			Logger.logMessage(LogLevel.LEVEL_ERROR, module,
					String.format(format,"loadProject FAILED to load", projectKey), e, 0);
			try
			{
				space.rollbackTransaction(status);
				Logger.logMessage(LogLevel.LEVEL_INFO, module,
						String.format(format,"loadProject rollback SUCCESS", projectKey));
			}
			catch (Exception e1)
			{
				Logger.logMessage(LogLevel.LEVEL_ERROR, module,
						String.format(format,"loadProject rollback FAILED",projectKey), e, 0);
				throw new ApplicationException(e1);
			}
			throw new ApplicationException(e);
		}
	}
	public Boolean isProjectExist(String projectKey) throws Exception
	{
		return projectServices.isProjectExist(projectKey);
	}
	/**
	 * Switches the project state inside a transaction. Whether or not the rollback succeeds, the
	 * ApplicationException thrown on failure wraps the original exception.
	 */
	public void updateProjectStatePUTransactional(String projectKey, ProjectState projectState) throws ApplicationException
	{
		TransactionStatus status = null;
		final String PROJECT_RUNNING_FORMAT = "updateProjectStatePUTransactional - %s.[PROJECT:%s]";
		try
		{
			status = space.getNewTransaction();
			projectServices.updateProjectStatePU(projectKey, projectState);				 
			space.commitTransaction(status);	
			Logger.logMessage(LogLevel.LEVEL_INFO, module,
					String.format(PROJECT_RUNNING_FORMAT, "project RUNNING", projectKey));
		}
		catch (Exception e)
		{
			Logger.logMessage(LogLevel.LEVEL_ERROR, module,
					String.format(PROJECT_RUNNING_FORMAT, "FAILED to switch to RUNNING", projectKey), e, 0);
			try
			{
				space.rollbackTransaction(status);
				Logger.logMessage(LogLevel.LEVEL_INFO, module,
						String.format(PROJECT_RUNNING_FORMAT,"loadProject rollback SUCCESS", projectKey));
			}
			catch (Exception e1)
			{
				Logger.logMessage(LogLevel.LEVEL_ERROR, module,
						String.format(PROJECT_RUNNING_FORMAT,"loadProject rollback FAILED",projectKey), e, 0);
				throw new ApplicationException(e);
			}
			throw new ApplicationException(e);
		}		
	}
    /**
     * Sets the reserved license thread count only when it has never been set. Example: null
     * becomes 4 and is committed, while a second call with 6 rolls back and leaves 4. Exceptions
     * are swallowed after a rollback, so the caller cannot tell whether the value was written.
     */
    public void updateProjectnumberOfFixedLicense(String projectKey, int numberOfFixedLicense)
    {
    	TransactionStatus status = space.getNewTransaction();
		try
		{
			ProjectData project = getProjectData(projectKey);
			if (project.getReservedLicenseThreads() == null)
			{
				project.setReservedLicenseThreads(numberOfFixedLicense);
				space.write(project);
				space.commitTransaction(status);
			}
			else
				space.rollbackTransaction(status);
		}
		catch (Exception e)
		{
			space.rollbackTransaction(status);
		} 
    }
	/**
	 * Returns the state as a String from projectServices.getProjectState, unlike the ProjectState
	 * returned by getProjectComittedState.
	 */
	public String getProjectState(String projectKey) throws ApplicationException
	{
		return projectServices.getProjectState(projectKey);
	}
	public ProjectState getProjectComittedState(String projectName)
	{
	    return projectServices.getProjectComittedState(projectName);
	}
	/**
	 * Uses this facade's own project key.
	 */
	public ProjectState getProjectComittedState()
	{
		return getProjectComittedState(projectKey);
	}
	/*
	 * Returned values for this function:
	 * 0=OK,
	 * -1= Space error, 
	 * -2 = Project already in shutdown_in_progress 
	 */
	public int stopProject(String projectKey, int timeout)
	{
		// res stays 0 only when the stop was handed to projectServices. A NOT_EXIST state is
		// reported as -1, the same code as a thrown exception.
		int res = 0;
		try
		{
			ProjectState state = projectServices.getProjectComittedState(projectKey);
			if (state == ProjectState.NOT_EXIST)
			{
				res = -1;
			}
			else if (state == ProjectState.SHUTDOWN_IN_PROGRESS)
			{
				String message = "stopProject - %s.Project:[%s],Timeout:[%d] seconds";
				message = String.format(message, "project already in shutdown state", projectKey, timeout);
				Logger.logMessage(LogLevel.LEVEL_WARN, module, message);
				res = -2;
			}
			else
			{
				projectServices.stopProject(projectKey, timeout);
			}

		}
		catch (Exception e)
		{
			// Any exception from reading the state or stopping is logged with its message and
			// turned into -1.
			res = -1;
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, e.getMessage(), e, res);
		}
		return res;
	}
	/**
	 * The overloads without a key forward to serverServices without one; the overloads with a key
	 * pass the given key on.
	 */
	public ServerData startServer (Integer serverId, List<ServerData.Status> statuses)
	{
		return serverServices.startServer(serverId, statuses);
	}
	public ServerData startServer (String projectKey, Integer serverId, List<ServerData.Status> statuses)
	{
		return serverServices.startServer(projectKey, serverId, statuses);		
	}
	public boolean stopServer (Integer serverID, Integer timeout, List<ServerData.Status> statuses)
	{
		return serverServices.stopServer(serverID, timeout, statuses);
	}
	public boolean stopServer (String projectKey, Integer serverID, Integer timeout, List<ServerData.Status> statuses)
	{
		return serverServices.stopServer(projectKey, serverID, timeout, statuses);
	}
	public ServerData deleteServer (Integer serverID, List<ServerData.Status> stoppedStatuses)
	{
		return serverServices.deleteServer(serverID, stoppedStatuses);		
	}
	public ServerData deleteServer (String projectKey, Integer serverID, List<ServerData.Status> stoppedStatuses)
	{
		return serverServices.deleteServer(projectKey, serverID, stoppedStatuses);		
	}
	/**
	 * Forwards to projectServices.shutdownProject; it is separate from stopProject and returns no
	 * status code.
	 */
	public void shutdownProject(String projectKey, int timeoutSeconds) throws InterruptedException, ApplicationException, InstantiationException, IllegalAccessException
	{
		projectServices.shutdownProject(projectKey,timeoutSeconds);
	}
	/**
	 * includeProjectDataObj and lineSize are passed to projectServices.cleanProject unchanged.
	 */
	public void cleanProject(String projectKey, boolean includeProjectDataObj, Integer lineSize)
	{
		projectServices.cleanProject(projectKey, includeProjectDataObj, lineSize);
	}
	public ProjectData[] getProjects()
	{
		return projectServices.getProjects();
	}
	/**
	 * Returns every project's counters, not just this facade's project.
	 */
	public ProjectCounters[] getAllProjectsCounter()
	{
		return this.countersServices.getAllProjectCounter();
	}
	public ProjectData getProjectData(String projectKey) throws ApplicationException
	{
		return projectServices.getProjectData(projectKey);	
	}
	public ProjectData readProjectDataCommited(String projectKey) throws ApplicationException
	{
		return projectServices.readProjectDataCommited(projectKey);	
	}
	public ProjectData getProjectDataComitted(String projectKey) throws ApplicationException
	{
		return projectServices.getProjectDataComitted(projectKey);
	}
	public void reloadMessagesTypes(String projectKey) throws InterruptedException, ApplicationException, InstantiationException, IllegalAccessException
	{
		projectServices.ReloadMessagesTypes(projectKey);
	}
	public void setProjectDebugMode(String projectKey, boolean state)
	{
		projectServices.SetProjectDebugMode(projectKey, state);
	}
	public boolean getProjectDebugMode(String projectKey) throws ApplicationException
	{
		return projectServices.getProjectDebugMode(projectKey);
	}
	public String getProjectIbpBuildVersion(String projectKey) throws ApplicationException
	{
		return projectServices.getProjectIbpBuildVersion(projectKey);
	}
	/**
	 * flowDone and flowAbort pass true as the last argument; flowAbortTrans below is the same
	 * abort with false.
	 */
	public void flowDone(WorkerData workerData, long fsid, long bpId, long flowId) 
			throws ApplicationException
	{
		flowServices.flowDone(workerData, fsid, bpId, flowId, true);
	}
	
	public void flowAbort(WorkerData workerData, long fsid, long bpId, long flowId) 
			throws ApplicationException
	{
		flowServices.flowAbort(workerData, fsid, bpId, flowId, true);
	}
	
	public void flowAbortTrans(WorkerData workerData, long fsid, long bpId, long flowId) 
			throws ApplicationException
	{
		flowServices.flowAbort(workerData, fsid, bpId, flowId, false);
	}
	
	/**
	 * Returns the FlowSequenceData entries that flowServices reports for the range;
	 * clearCurrentFlow is passed through.
	 */
	public ArrayList <FlowSequenceData> flowRangeAbort(WorkerData workerData, long fsid, long bpId, long flowId, boolean clearCurrentFlow) throws Exception{
		return flowServices.flowRangeAbort(workerData, fsid, bpId, flowId,clearCurrentFlow);
	}
	public void reduceInstanceCounter(long bpId, long flowId) 
			throws ApplicationException
	{
		flowServices.reduceInstanceCounter(bpId, flowId);			
	}
	/**
	 * Delegates to flowServices.getFlowExclusive, which declares ApplicationException;
	 * getFlowDataCommited below calls its own flowServices method.
	 */
	public FlowData getFlowExclusive(long bpId, long flowId)
			throws ApplicationException
	{
		return flowServices.getFlowExclusive(bpId, flowId);		
	}
	public FlowData getFlowDataCommited(long bpId, long flowId)
	{
		return flowServices.getFlowDataCommited(bpId, flowId);		
	}
	public FlowData[] getFlowsDataCommited ()
	{
		return flowServices.getFlowsDataCommited();
	}
	public BpData[] getBpDataCommited ()
	{
		return bpServices.getBpDataCommited();
	}
	public Date getFlowTimeoutLimitation(long bpId, long flowId)
	{
		return flowServices.getFlowTimeoutLimitation(bpId, flowId);
	}
	public String getFlowTimeoutPolicy(long bpId, long flowId)
	{
		return flowServices.getFlowTimeoutPolicy(bpId, flowId);		
	}
	/**
	 * The overload without a key forwards to flowServices without one; the other passes the given
	 * project key.
	 */
	public Boolean updateFlowEnableStatus(long bpId, long flowId, boolean isEnable) throws ApplicationException
	{
		return flowServices.updateFlowEnableStatus(bpId, flowId, isEnable);	
	}
	public Boolean updateFlowEnableStatus(String projectKey, long bpId, long flowId, boolean isEnable) throws ApplicationException
	{
		return flowServices.updateFlowEnableStatus(projectKey, bpId, flowId, isEnable);	
	}
	public void updateFlowData(FlowData flowData)
	{
		flowServices.updateFlowData(flowData);
	}
	public boolean isFlowEnable(long bpId, long flowId)
	{
		return flowServices.isFlowEnable(bpId, flowId);
	}
	public boolean isFlowActive(long bpId, long flowId)
	{
		return flowServices.isFlowActive(bpId, flowId);		
	}
	/**
	 * Asks flowServices whether the flow can be invoked, inside a transaction. -23 is returned
	 * only when canInvokeFlow itself throws; if the commit fails after it returned, its value is
	 * still returned after the rollback. No exception reaches the caller, and a failed rollback is
	 * only logged.
	 */
	public int canInvokeFlowTransactional (long bpId, long flowId, long stepId, long invokeType) throws ApplicationException
	{
		TransactionStatus status = space.getNewTransaction();
		int res = -23;
		try
        {
			res = flowServices.canInvokeFlow(bpId, flowId, stepId, invokeType);
			space.commitTransaction(status);
        }
		catch (Exception e)
        {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, 
					"canInvokeFlowTransactional unexpected error " + 
					String.format("%d-%d-%d", bpId, flowId, stepId), e, 0);
			try
            {
				space.rollbackTransaction(status);
            }
            catch (Exception e2)
            {
            	Logger.logMessage(LogLevel.LEVEL_ERROR, module, 
    					"canInvokeFlowTransactional unexpected error - rollback", e2, 0);
            }
        }
		return res;
	}
	/**
	 * Builds a Variable through variableServices from the type, name, value, scope and blob type.
	 */
	public Variable buildVariableData(String type, String name, Object val,
			String scope, Variable.BlobDataType blobDataType)
	{
		return variableServices.buildVariableData(type, name, val, scope, blobDataType);
	}
	public void sharedValSet(String type, String name, final Object val, final String scope, final Variable.BlobDataType blobDataType)
	{
		variableServices.sharedValSet(type, name, val, scope, blobDataType);
	}

	public Object sharedValGet(final String name)
	{
		return variableServices.sharedValGet(name);
	}
	public Variable readVariableById(final String name)
	{
		return variableServices.readVariableById(name);
	}
	
	public void removeVariableById(final String name)
	{
		variableServices.removeVariableById(name);		
	}
	
	/**
	 * Removal by prefix, unlike removeVariableById, which removes the one variable with that exact
	 * id.
	 */
	public void removeVariableStartingWith(final String name)
	{
		variableServices.removeVariableStartingWith(name);
	}
	/**
	 * Returns lockServices' int result; the fsid and worker that create the lock are passed
	 * through with the lock type and persistence flag.
	 */
	public int Lock(String name, long fsidCreated, int workerCreated, LockType lockType, boolean isPersistence)
	{
		return lockServices.Lock(name, fsidCreated, workerCreated, lockType, isPersistence);
	}
	public int unLock(String name)
	{
		return lockServices.unLock(name);
	}
	/**
	 * Posts an event with user code, string and blob through eventServices; waitForEvent below
	 * reads events by the same name.
	 */
	public void postEvent(String eventName, Integer userCode, String userString, byte[] userBlob, int workerCreated)
	{
		eventServices.postEvent(eventName, userCode, userString, userBlob, workerCreated);
	}
	public EventData waitForEvent(String eventName)
	{
		return eventServices.waitForEvent(eventName);
	}
	/**
	 * updateServerNotAlive also uses this, with type 15 and zero ids.
	 */
	public void writeActMessage(String projectKey, Integer bpId, Integer flowId, Long fsid, 
			Integer stepId, Integer messageTypeId, String messageString, 
			byte[] userBlob, Integer userCode, String ext, Boolean isTrigger)
	{
		activityServices.writeActMessage(projectKey, bpId, flowId, fsid, stepId, messageTypeId,
				messageString, userBlob, userCode, ext, isTrigger);
	}
	public ActivityMessageData getActMessage()
	{
		return activityServices.getActMessage();
	}
	/**
	 * updateServerNotAlive calls this for each trigger instance of a dead server.
	 */
	public void clearTriggerLockObjects(long triggerInstanceId)
	{
		lockServices.clearTriggerLockObjects(triggerInstanceId);
	}
	public void clearFSIDLockObjects(long fsid)
	{
		lockServices.clearFSIDLockObjects(fsid);
	}
	public Lock getLockObject (String projectKey, String LockName)
	{
		return lockServices.getLockObject(projectKey, LockName);
	}
	
	public Lock [] getLocks(String projectKey)
	{
		return lockServices.getLocks(projectKey);
	}
	public void clearProjectWorkersLockObjects(String projectKey)
	{
		lockServices.clearProjectWorkersLockObjects(projectKey);
	}
	/**
	 * Clears one named lock within the given project and returns lockServices' int result.
	 */
	public int clearLock(String projectKey, String name)
	{
		return lockServices.clearLock(projectKey, name);
	}
	/**
	 * clearPSS removes one named PSS object; clearAllPSS removes all PSS objects of the project.
	 */
	public int clearPSS(String projectKey, String name)
	{
		return pssServices.clearPSS(projectKey, name);
	}
	public int clearAllPSS(String projectKey)
	{
		return pssServices.clearAllPSSObjects(projectKey);
	}
	/**
	 * The project and timeout in seconds go to debuggerServices, which returns an Integer result.
	 */
	public Integer attachToProject(String project,Integer timeoutInSeconds)throws Exception
	{
		return debuggerServices.attachToProject(project,timeoutInSeconds);
	}
	public Integer detachFromProject(String project,Integer timeoutInSeconds)throws Exception
	{
		return debuggerServices.detachFromProject(project,timeoutInSeconds);
	}

	/**
	 * Adds or updates a breakpoint or suspend at the given step, keyed by type and table id, with
	 * both expressions.
	 */
	public int addOrUpdateBreakPointOrSuspend(String projectKey,int bpId,int flowId,int stepId,int type,int tableId,String expressionDev,String expressionDep)
	{
		return debuggerServices.addOrUpdateBreakPointOrSuspend(projectKey,bpId,flowId,stepId,type,tableId,expressionDev,expressionDep);
	}
	public  int deleteBreakPointOrSuspend (String projectKey,int bpId,int flowId,int stepId,int type,int tableId)
	{
		return debuggerServices.deleteBreakPointOrSuspend(projectKey,bpId,flowId,stepId,type,tableId);
	}
	public String checkBreakPointOrSuspend (String projectKey,int bpId,int flowId,int stepId,int type,int tableId)
	{
		return debuggerServices.checkBreakPointOrSuspend(projectKey,bpId,flowId,stepId,type,tableId);		
	}
	public String getBreakPointsAndSuspends (String projectKey)
	{
		return debuggerServices.getBreakPointsAndSuspends(projectKey);
	}
	/**
	 * Puts one debugged thread in continue state through debuggerServices.
	 */
	public int setContinueStatePerThread (String debuggingProjectKey,int threadId)
	{
		return debuggerServices.setContinueStatePerThread(debuggingProjectKey, threadId);
	}
	public int checkThreadMode (String projectKey,int threadId,int ModeCheck)
	{
		return debuggerServices.checkThreadMode(projectKey, threadId, ModeCheck);
	}
	//suspend & nextStep = setValueTo
	public int setNextStep (String projectKey,int threadId,int nextStepId, boolean setValueTo)
	{
		return debuggerServices.setNextStep(projectKey, threadId, nextStepId, setValueTo);
	}
	/**
	 * The two all-thread methods switch every thread of the project to stop mode or to run mode.
	 */
	public int setStopModeState4AllThreads (String projectKey)
	{
		return debuggerServices.setStopModeState4AllThreads(projectKey);
	}
	public int setRunModeState4AllThreads (String projectKey)
	{
		return debuggerServices.setRunModeState4AllThreads(projectKey);
	}
	public ExecutionStatus getThreadData (String projectKey,int threadId,String internalProcessThread)
	{
		return debuggerServices.getThreadData(projectKey, threadId, internalProcessThread);
	}
	public int setThreadData (ExecutionStatus threadData)
	{
		return debuggerServices.setThreadData(threadData);
	}
	public int deleteThreadData (String projectKey,int threadId)
	{
		return debuggerServices.deleteThreadData(projectKey, threadId);
	}
	public int checkThreadExists (String projectKey,int threadId,String internalProcessThread)
	{
		return debuggerServices.checkThreadExists(projectKey, threadId, internalProcessThread);
	}
	public int updateThreadData (String projectKey,int threadId, int newStepId,String newStepName)
	{
		return debuggerServices.updateThreadData(projectKey, threadId, newStepId, newStepName);
	}
	public int updateThreadParent (String projectKey,int threadId,int newParentId)
	{
		return debuggerServices.updateThreadNewParent(projectKey, threadId, newParentId);
	}
	/**
	 * The threadId, parentThreadId and internalProcessId arguments are replaced by values from the
	 * worker. Thread id comes from the last runtime-tree entry, parent id from the entry before it
	 * (0 if there is none), and process id from the worker's current message id. Example: tree
	 * entries with threads 3 and 7 give thread 7 and parent 3. Returns -1 when the tree is empty.
	 */
	public int createThreadData(String projectKey ,int threadId,int bpId, int flowId,
			int stepId,int parentThreadId, int executionReason,
			String internalProcessId, int flowSeq,String newStepName,int workerId)
	{
		FlowSequenceData sequanceItem = getRutimeTreeItemData(workerId,1);
		if (sequanceItem == null)
			return -1;
		threadId = sequanceItem.getThreadId().intValue();
		// The worker is read again here; its current message id becomes the internal process id as
		// a decimal string.
		internalProcessId = getWorkerData(workerId).getCurrentMessageId().toString();
		sequanceItem = getRutimeTreeItemData(workerId,2);
		if (sequanceItem != null)
			 parentThreadId =  sequanceItem.getThreadId().intValue();
		else
			 parentThreadId =  0;
		int rc = debuggerServices.createThreadData(projectKey ,threadId,bpId, flowId, stepId ,parentThreadId, executionReason, internalProcessId, flowSeq,newStepName,workerId);
		// After creating the thread record, the parent threads are rebuilt from a fresh read of
		// the worker's whole runtime tree.
		debuggerServices.buildParentsThreads(projectKey,getRuntimeTree(workerId),workerId);
		return rc;
	}	
	public String getProjectThreads (String projectKey)
	{
		return debuggerServices.getProjectThreads(projectKey);
	}
	public ExecutionStatus getFirstBreakPointThreadData (String projectKey)
	{
		return debuggerServices.getFirstBreakPointThreadData(projectKey);
	}
	public ExecutionStatus getFirstThreadData (String projectKey)
	{
		return debuggerServices.getFirstThreadData(projectKey);
	}
	public ExecutionStatus getParentThreadData(String projectKey, String internalProcessThread,
			int threadId, int sortKeyIndex)
	{
		return debuggerServices.getParentThreadData(projectKey, internalProcessThread, threadId, sortKeyIndex);
	}

	//this function returns 2 thread ids separated by "#|#": current(1) first, parent(2) second
	public String getThreadIdData (int workerId)
	{
		// A missing entry gives 0. Example: tree entries with threads 3 and 7 give "7#|#3", and an
		// empty tree gives "0#|#0".
		FlowSequenceData sequanceItem = getRutimeTreeItemData(workerId,1);
		Long threadId = 0L;
		if (sequanceItem != null)
			 threadId =  sequanceItem.getThreadId();
		sequanceItem = getRutimeTreeItemData(workerId,2);
		Long parentThreadId = 0L;
		if (sequanceItem != null)
			 parentThreadId =  sequanceItem.getThreadId();
		return threadId+"#|#"+parentThreadId;
	}
	
	/**
	 * runtimeScope counts from the end of the tree: 1 is the last entry and 2 the one before it.
	 * Example: size 3 and scope 2 give index 1. Returns null when the tree is empty or shorter
	 * than the scope.
	 */
	private FlowSequenceData getRutimeTreeItemData (int workerId, int runtimeScope)
	{
		ArrayList<FlowSequenceData> runtimeTree = getRuntimeTree(workerId);
		int runtimeSize = runtimeTree.size();
		if (runtimeSize == 0)
		{
			 return null;
		}
		if (runtimeSize < runtimeScope)
			 return null;
		return runtimeTree.get(runtimeSize - runtimeScope);
	}
	/**
	 * The worker is fetched again on every call, so each lookup sees the tree as it is stored at
	 * that moment.
	 */
	private ArrayList<FlowSequenceData> getRuntimeTree (int workerId)
	{
		WorkerData worker = getWorkerData(workerId);
		return worker.getFullRuntimeTree();
	}
	/**
	 * Counts busy workers across the servers from getServers(); a worker counts when its current
	 * message id is not 0.
	 */
	public int getWorkingNoOfThreads(String projectKey) 
	{	
		int counter = 0;
		ServerData[] servers = getServers();
		for (ServerData serverData : servers)
		{
			WorkerData[] workersData = getWorkers(serverData.getServerId());
			for (WorkerData workerData : workersData)
			{
				if (workerData.getCurrentMessageId() != 0)
				{
					counter ++;
				}
			}
		}
		return counter;
	}
	 
	 public PSSData[]getProjectPssData(String projectKey)
	 {
		 return pssServices.getProjectPssData(projectKey);
	 }
	 public int getProjectNoOfThreads (String projectKey)
	 {
		 return debuggerServices.getProjectNoOfThreads(projectKey);
	 }
	 public int setCompleteContextPerThread (String projectKey,int threadId)
	 {
		 return debuggerServices.setCompleteContextPerThread(projectKey, threadId);
	 }
	 public int setThreadDetails (String projectKey, int threadId,int stepId,String stepName)
	 {
		 return debuggerServices.setThreadDetails(projectKey, threadId, stepId, stepName);
	 }
	 /**
	  * Hands the message to externalRequestServices and returns its int result.
	  */
	 public int writeMessage(Object message) 
	 {
			return externalRequestServices.writeMessage(message);
	 }
	 /**
	  * Waits up to timeoutInMilli for the response of the given context through
	  * externalRequestServices.
	  */
	 public ExternalResponse getResponseMessage(String contextId, int timeoutInMilli)
	 {
		 return externalRequestServices.getResponseMessage(contextId, timeoutInMilli);
	 }
	 public TriggerData[] getTriggers()
	 {
		 return serverServices.getProjectTriggers();
	 }
	 public TriggerData[] getTriggers(String projectKey)
	 {
		 return serverServices.getProjectTriggers(projectKey);
	 }
	 public int getServerWorkersCount(int parentServerId)
	 {
		 return workerServices.getServerWorkersCount(parentServerId);
	 }
	 public FlowRequest[] getFlowRequests()
	 {
		 return flowServices.getFlowRequests();
	 }
	 public int getPendingFlowRequests()
	 {
		 return flowServices.getPendingFlowReqCount();
	 }
	 public Scheduler[] getSchedulerData(int serverId)
	 {
		 return triggerServices.getSchedulerData(serverId);
	 }
	 public void removeOldSchedulerData(int serverId)
	 {
		 triggerServices.removeOldSchedulerData(serverId);
	 }
	 /**
	  * Returns the flow request's creation timestamp as text, using the timestamp's toString.
	  */
	 public String getFlowRequestStarted(Long messageId)
	 {
		 return flowServices.getFlowRequestStarted(messageId).getCreatedTimestamp().toString();
	 }
	 public int getTriggerServers()
	 {
		 return serverServices.getTriggerServers();
	 }
	 /**
	  * Returns the last-write time of the trigger that serverServices reports, as text.
	  */
	 public String getLastTriggerInvocation()
	 {
		 return serverServices.getLastTriggerInvocation().getLastWriteMessage().toString();
	 }
	 /**
	  * Returns an empty string when workerServices finds no worker; otherwise the last is-alive
	  * time as text.
	  */
	 public String getLastWorkerActivity()
	 {
		 WorkerData wrkData = workerServices.getLastWorkerActivity();
		 if (wrkData != null)
			 return wrkData.getWorkerLastIsAlive().toString();
		 return "";
	 }
	 /**
	  * false when there is no counters service; otherwise it asks whether the counter object
	  * exists.
	  */
	 public boolean isCounterExists()
	 {
		 return	(countersServices != null)? countersServices.isCounterObjExist() : false;
	 }
	 public GlobalSettings getGlobalSettings()
	 {
		 return globalServices.getGlobalSettings();
	 }
	 /**
	  * Wraps the given settings in an anonymous GlobalUpdater whose updateGlobal returns them;
	  * globalServices decides when that runs. GlobalUpdater is an inner class of GlobalServices,
	  * so it is created through globalServices.new, and settings is final so the anonymous class
	  * can capture it.
	  */
	 public void updateGlobalSettings(final GlobalSettings settings)
	 {
		 globalServices.updateGlobalSettings(globalServices.new GlobalUpdater()
		 {
		 	@Override
		 	public GlobalSettings updateGlobal()
		 	{
		 		return settings;
		 	}
		 });
	 }
	 /**
	  * Forwards the six license fields to licenseServices.initLicenseData.
	  */
	 public void loadLicenseData(String licenseFeature, String serialNumber, Integer licenseCount, String expDate, String vendorString, String checkSum)
	 {
		licenseServices.initLicenseData(licenseFeature, serialNumber, licenseCount, expDate, vendorString, checkSum);  
	 }
	 /**
	  * The overload with a key recalculates that project's license type; the one without a key
	  * calls the licenseServices method that takes none.
	  */
	 public void RecalculateLicenseType(String projectKey) throws ApplicationException, InstantiationException, IllegalAccessException
	 {
		 licenseServices.RecalculateLicenseType(projectKey);
	 }
	 
	 public void RecalculateLicenseType() throws ApplicationException, InstantiationException, IllegalAccessException
	 {
		 licenseServices.RecalculateLicenseType();
	 }
	 
	 //Methods for consuming all services
	 
	 public CountersServices getCountersServices()
	 {
		 // The getters below give callers the same service instances this facade forwards to, so
		 // changes made through them are seen here.
		 return countersServices;
	 }
	 public MessageServices getMessageServices()
	 {
		 return messageServices;
	 }
	 public ServerServices getServerServices()
	 {
		 return serverServices;
	 }
	 public TriggerServices getTriggerServices()
	 {
		 return triggerServices;
	 }
	 public ProjectServices getProjectServices()
	 {
		 return projectServices;
	 }
	 public VariableServices getVariableServices()
	 {
		 return variableServices;
	 }
	 public LockServices getLockServices()
	 {
		 return lockServices;
	 }
	 public FlowServices getFlowServices()
	 {
		 return flowServices;
	 }
	 public BpServices getBpServices()
	 {
		 return bpServices;
	 }
	 public DebuggerServices getDebuggerServices()
	 {
		 return debuggerServices;
	 }
	 public WorkerServices getWorkerServices()
	 {
		 return workerServices;
	 }
	 public ExternalRequestServices getExternalRequestServices()
	 {
		 return externalRequestServices;
	 }
	 public DeployServices getDeployServices()
	 {
		 return deployServices;
	 }
	 public GlobalServices getGlobalServices()
	 {
		 return globalServices;
	 }
	 public LicenseServices getLicenseServices()
	 {
		 return licenseServices;
	 }
	 /**
	  * Returns null after cleanGS or a failed initGS.
	  */
	 public Space getSpace()
	 {
		 return space;
	 }
	 public LicenseFeature[] getLicenseFeaturesCommited()
	 {
		 return licenseServices.getLicenseFeaturesCommited();
	 }
	 public int getTotalLicenseCount()
	 {
		 return licenseServices.getTotalLicenseCount();
	 }
	 /**
	  * Reloads the conversion table from the repository under the calculated file name;
	  * clearLocalConversionTable clears the local objects.
	  */
	 public void reloadConversionTable(ConversionRepository repository, String calculatedFileName)
	 {
		 conversionServices.reloadConversionTable(repository, calculatedFileName);
	 }
	 public void clearLocalConversionTable()
	 {
		 conversionServices.clearLocalObjects();
	 }
	 /**
	  * Sets the worker id that lockServices uses.
	  */
	 public void setLockWorkerId(int workerId)
	 {
		 lockServices.setLockWorkerId(workerId);
	 }
	 /**
	  * Looks up source in the named table through conversionServices and passes defaultValue and
	  * the case flag on.
	  */
	 public String convert(String tableName, String source, String defaultValue, Boolean isCaseSensitive)
	 {
		 return conversionServices.convert(tableName, source, defaultValue, isCaseSensitive);
	 }	 
	 public String getProjectKey()
	 {
		 return projectKey;
	 }
	 
	 /**
	  * The statistics methods below pass message ids and dates to statisticsServices unchanged.
	  */
	 public void writeFlowReqHistory(FlowRequest flowReq)
	 {
		 statisticsServices.writeFlowReqHistory(flowReq);
	 }
	 
	 public void updateInProgressDate(Long msgId)
	 {
		 statisticsServices.updateInProgressDate(msgId);
	 }
	 
	 public void updateDoneDate(Long msgId)
	 {
		 statisticsServices.updateDoneDate(msgId);
	 }
	 
	 /**
	  * The three long timestamps are passed to statisticsServices with the project key.
	  */
	 public void updateInProgresstookTime(String projectKey, long incomeDate, long inprogressDate, long endDate)
	 {
		 statisticsServices.updateInProgresstookTime(projectKey, incomeDate, inprogressDate, endDate);
	 }
	 
	 public void updateFailedDate(Long msgId)
	 {
		 statisticsServices.updateFailedDate(msgId);
	 }
	 
	 public FlowReqHistory[] getFlowReqHistory()
	 {
		 return statisticsServices.getFlowReqHistory();
	 }
	 
	 /**
	  * Returns the history entries that statisticsServices reports for the last sinceSec seconds.
	  */
	 public FlowReqHistory[] getFlowReqHistory(int sinceSec)
	 {
		 return statisticsServices.getFlowReqHistory(sinceSec);
	 }
	 
	 public Sapr3Data[] getSapR3Data(String projectKey)
	 {
		 return projectServices.getSapR3Data(projectKey);
	 }
	 /**
	  * Subscribes a flow to a PSS name once or for every publish, depending on isOnce.
	  */
	 public void PSSsubscribe(int bpId, int flowId, boolean isOnce, String pssName)
	 {
		 pssServices.subscribe(bpId, flowId, isOnce, pssName);
	 }
	 /**
	  * Publishes params under a PSS name, with the fsid, worker and server that produced it.
	  */
	 public void PSSpublish(String pssName, byte[] params, long fsidCreated, int workerCreated, int serverId)
	 {
		 pssServices.publish(pssName, params, fsidCreated, workerCreated, serverId);
	 }
	 public void PSSremove(Integer bpId, Integer flowId, String pssName)
	 {
		 pssServices.remove(bpId, flowId, pssName);
	 }
	 public Lock[] getWorkersLocks()
	 {
		 return lockServices.getWorkersLocks();
	 }
	 /**
	  * The String argument is passed to triggerServices.getSchedulers unchanged.
	  */
	 public Scheduler[] getSchedulers(String dummy)
	 {
		 return triggerServices.getSchedulers(dummy);
	 }
	 public PSSData[] getPssData()
	 {
		 return pssServices.getPssData();
	 }
	 /**
	  * The overloads with a key read committed data for that project; the ones without a key use
	  * the services' own scope.
	  */
	 public BpData[] getBpDataCommited(String projectKey)
	 {
		 return bpServices.getBpDataCommited(projectKey);
	 }
	 public FlowData[] getFlowsDataCommited(String projectKey)
	 {
		 return flowServices.getFlowsDataCommited(projectKey);
	 }
	 public Alert [] getAlerts()
	 {
		 return alertsServices.getAlerts();
	 }
	 
	 /**
	  * The from and to dates are passed through as long values.
	  */
	 public ArrayList<StatisticsHistory> getStatisticsMessages(long fromDate, long toDate)
	 {
		 return statisticsServices.getStatisticsMessages(fromDate, toDate);
	 }
	 
	 public ArrayList<TriggerActivityMessages> getTriggersActivityStatistics(String projectKey)
	 {
		 return statisticsServices.getTriggersActivityStatistics(projectKey);
	 }
	 
	 /**
	  * This overload adds a fromDate lower bound to the project's trigger activity statistics.
	  */
	 public ArrayList<TriggerActivityMessages> getTriggersActivityStatistics(String projectKey, long fromDate)
	 {
		 return statisticsServices.getTriggersActivityStatistics(projectKey, fromDate);
	 }
	 
	 /**
	  * Returns the count of flow request history entries that statisticsServices reports.
	  */
	 public int getFlowRequestHistoryCount()
	 {
		 return statisticsServices.getFlowRequestHistoryCount();
	 }
}
