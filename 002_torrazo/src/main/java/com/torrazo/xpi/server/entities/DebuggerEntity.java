/*
 * Debugger-side facade for one project: the constructor binds the inherited spaceServices field to
 * the project key and keeps the space worker id, and most methods then forward to that service
 * with the stored key. Status methods return text of the form "code#|#detail". attachToProject
 * records the timeout and sets attacheToServer, and detachFromProject reuses that timeout and
 * clears the flag. When the system property showUI is set, the static block builds a Swing window,
 * and appendTextToLog and appendErrorToLog write to it; without the property those helpers return
 * at once.
 */
package com.torrazo.xpi.server.entities;

import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.common.ApplicationException;
import com.torrazo.xpi.server.common.Utils;
import com.torrazo.xpi.server.data.Lock;
import com.torrazo.xpi.server.data.Variable;
import com.torrazo.xpi.server.data.project.ProjectState;
import com.torrazo.xpi.server.data.server.Scheduler;
import com.torrazo.xpi.server.data.server.debugger.ExecutionStatus;
import com.torrazo.xpi.server.spacebridge.spaceservices.SpaceServices;

import java.awt.Font;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class DebuggerEntity extends ExternalAppEntity {

	
	/**
	 * Relative path, so it resolves against the process working directory; with "/" as separator
	 * it reads java/classes/log4j.xml.
	 */
	private static final String LOG4J_XML = "java" + File.separator + "classes" + File.separator + "log4j.xml";
	private String debuggingProjectKey;
	/**
	 * Set to true only by attachToProject when zero servers remain outside debug mode, and cleared
	 * only by detachFromProject when zero servers remain in debug mode.
	 */
	private boolean attacheToServer = false;
	/**
	 * Stored by attachToProject and reused by detachFromProject, so a detach with no earlier
	 * attach passes 0.
	 */
	private int timeOut = 0;
	/**
	 * Kept from the constructor and passed to createThreadData and getThreadIdData.
	 */
	private int workerId = 0;
	/**
	 * Static, so every instance appends to the same text area; it is created even when showUI is
	 * unset, but nothing writes to it then.
	 */
	private static JTextArea logArea = new JTextArea();
	private static JFrame frame;
	
	static {
		// Without the property, frame stays null and the constructor's visibility call is skipped.
		if (System.getProperty("showUI") != null) {
		JScrollPane pane = new JScrollPane(logArea);
		frame =	new JFrame("Debugger Log");
		frame.setContentPane(pane);
		frame.setSize(800, 500);
		frame.setFont(new Font("Arial", Font.PLAIN, 14));
		logArea.setFont(frame.getFont());
		// Passing null centres the window on the screen.
		frame.setLocationRelativeTo(null);
		}
	}
	
	public DebuggerEntity(String projectKey, int spaceWorkerId) {
		super(LogModules.DEBUGGER, "Debugger");
		
		if (frame != null)
			frame.setVisible(System.getProperty("showUI")!=null);
		// The logger is initialised only when this file exists; otherwise it is left as it was.
		File log4jxml = new File(LOG4J_XML);
		if (log4jxml.exists()) {
			String absolutePath = log4jxml.getAbsolutePath();
			appendTextToLog("Constructor", absolutePath + " file found in files system");
			Logger.initLogger(absolutePath, 1); 
			Logger.logMessage(LogLevel.LEVEL_INFO, module, "Logger initialized");
		}

		debuggingProjectKey = projectKey;
		// Every forwarding method below depends on this service object, and it is bound to the
		// project key given here.
		spaceServices = new SpaceServices(debuggingProjectKey);
		workerId = spaceWorkerId;
		String message = "created";
		appendTextToLog("Constructor", message);
		Logger.logMessage(LogLevel.LEVEL_INFO, module, message);
	}

	/**
	 * Returns "res#|#state": res is 1 only when the committed state is RUNNING and at least one
	 * server is running, so RUNNING with zero servers gives "0#|#RUNNING". The four listed
	 * non-running states give 0, any other state gives -1, and an exception gives "-2#|#Error".
	 */
	public String checkProjectIsRunning(String projectKey) {

		// The project key is formatted in now, and the remaining %s is filled with each log stage
		// ("started", the result, "finished").
		String messageFormat = "checkProjectIsRunning - %s."
				+ String.format("Project:[%s]", projectKey);
		Logger.logMessage(LogLevel.LEVEL_TRACE, module, String.format(messageFormat, "started")); 
		
		String result = ""; 
		try {
			ProjectState projectState = spaceServices.getProjectComittedState(projectKey);
			int res; 
			
			switch (projectState) {
			case RUNNING:
			{
				res = spaceServices.getServerRunningCount(projectKey) > 0 ? 1 : 0;
				break;
			}
			case SHUTDOWN_IN_PROGRESS: 
			case NOT_EXIST:
			case UNINITIALIZED:
			case INITIALIZED:
				res = 0;
				break;
			default:
				res = -1;
				break;
			}
			result =  String.format("%d#|#%s",res,projectState);
			}
			catch (Exception e) {
				result = String.format("%d#|#%s",-2,"Error");
				appendErrorToLog("checkProjectIsRunning",e);
				Logger.logMessage(LogLevel.LEVEL_ERROR, module, "unexpected error in checkProjectIsRunning",e,0);
				// On failure the UI log receives the result here and again after the catch block.
				appendTextToLog("checkProjectIsRunning","returned " + result);
			}
		appendTextToLog("checkProjectIsRunning"," for " + projectKey + ",returned " + result);
		Logger.logMessage(LogLevel.LEVEL_INFO, module, String.format(messageFormat, "Result:[" + result + "]"));
		Logger.logMessage(LogLevel.LEVEL_TRACE, module, String.format(messageFormat, "finished"));
		
		return result;
	}
	
	/**
	 * Returns "code#|#state": 1 while the project is still present (RUNNING or
	 * SHUTDOWN_IN_PROGRESS), 0 once it is NOT_EXIST, -1000 for any other state such as
	 * INITIALIZED, and "-2#|#Error" on an exception.
	 */
	public String checkProjectRemovedFromSpace(String projectKey) {
		
		String messageFormat = "checkProjectRemovedFromSpace - %s. "
				+ String.format("Project:[%s]", projectKey);
		Logger.logMessage(LogLevel.LEVEL_TRACE, module, String.format(messageFormat, "started")); 
	
		String result = ""; 
		try {
			ProjectState projectState = spaceServices.getProjectComittedState(projectKey);
			// Every switch branch overwrites this initial value.
			int code = -1;
			switch (projectState) {
			case RUNNING:
			case SHUTDOWN_IN_PROGRESS: 
				code = 1;
				break;
			case NOT_EXIST:
				code = 0;
				break;
			default:
				code = -1000;
				break;
			}
			result = String.format("%d#|#%s", code, projectState);
			
		} catch (Exception e) {
			result = String.format("%d#|#%s",-2,"Error");
			appendErrorToLog("checkProjectRemovedFromSpace",e);
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, String.format(messageFormat, "failed"), e, 0);
		}
		Logger.logMessage(LogLevel.LEVEL_INFO, module, String.format(messageFormat, "Result:[" + result + "]"));

		appendTextToLog("checkProjectRemovedFromSpace","for " + projectKey + " ,returned " + result);
		return result; 
	}

	/*
	 * attaches to the project's servers for debugging
	 * @param projectKey name of the project
	 * @param timeOutSec number of seconds to wait until the attach completes
	 * return "s#|#i" where s is 0 on success, -1 if an exception occurred,
	 * or -2 with i being the number of servers not in debug mode
	*/
	public String attachToProject(String projectKey,int timeOutSec) throws InterruptedException, ApplicationException, InstantiationException, IllegalAccessException {
		// Saved in the field so that detachFromProject later uses the same timeout.
		timeOut = timeOutSec;
		String formatMessage = "attachToProject - %s. "
				+ String.format("Project:[%s],Timeout:[%d seconds]",
						projectKey,timeOut);
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, String.format(formatMessage, "started")); 
		
		String result = "";
		// Sentinel that survives only if the service call throws; the switch maps it to
		// "-1#|#ExceptionOccured".
		Integer serversNotInDebugMode = 99999;
		try {
			serversNotInDebugMode = spaceServices.attachToProject(projectKey, timeOut);
		} catch (Exception e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, String.format(formatMessage, "failed"), e, -1);
		} finally{
			// Placed in finally so the result is built whether or not the call threw; the catch
			// above swallows the exception, so the method returns normally.
			switch(serversNotInDebugMode){
			case 0:
				attacheToServer = true;
				result = String.format("%d#|#%s", 0,"NoError");
				break;
			case 99999:
				result = String.format("%d#|#%s", -1,"ExceptionOccured");
				break;
			default:
				// For example, three servers still outside debug mode give "-2#|#3".
				result = String.format("%d#|#%s", -2,serversNotInDebugMode.toString());
				break;
			}
			Logger.logMessage(LogLevel.LEVEL_INFO, module, String.format(formatMessage, "Result:["+result+"]"));
			String message = "";
			LogLevel level;
			// The log level and UI text depend on the flag rather than on the result of this call
			// alone.
			if (attacheToServer){
				message = String.format(formatMessage, "finished successfully");
				level = LogLevel.LEVEL_DEBUG;
				appendTextToLog("","for project " + projectKey + " with timeout " + timeOut + " seconds successfully");
			}
			else{
				message = String.format(formatMessage, "failed.Reason:" + result);
				level = LogLevel.LEVEL_ERROR;
				appendTextToLog("attachToProject","for project " + projectKey + " with timeout " + timeOut + " seconds failed");
			}
			Logger.logMessage(level, module, message);
			
		}
		return result;
	}

	/*
	 * starts the project with the given configuration XML,
	 * returns -11 on any error
	 */
	public int startProject(String configXML)
	{
		try 
		{
			 appendTextToLog("startProject",configXML);
			 // The superclass result is returned as is; any exception, including one from logging
			 // the XML, becomes -11.
			 return super.startProject(configXML, true);
		} 
		
		catch(Exception e)
		{
			return -11;
		}
	}
	
	
	/*
	 * detaches from the project's servers after debugging
	 * 
	 * return "s#|#i" where s is 0 on success, -1 if an exception occurred,
	 * or -2 with i being the number of servers still in debug mode
	*/
	public String detachFromProject() throws Exception {
		
		// Works on the project key from the constructor and the timeout saved by the last
		// attachToProject, not on parameters.
		String formatMessage = "detachFromProject - %s. "
				+ String.format("Project:[%s],Timeout:[%d seconds]",
						debuggingProjectKey,timeOut);
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, String.format(formatMessage, "started")); 
		
		String result = "";
		Integer serversInDebugMode = 99999;
		try {
			serversInDebugMode = spaceServices.detachFromProject(debuggingProjectKey, timeOut);
		} catch (Exception e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, String.format(formatMessage, "failed"), e, -1);
		}finally{
		// Same mapping as attachToProject: 0 clears the attach flag, the sentinel becomes -1, and
		// any other count becomes "-2#|#count".
		switch(serversInDebugMode){
		case 0:
			attacheToServer = false;
			result = String.format("%d#|#%s", 0,"NoError");
			break;
		case 99999:
			result = String.format("%d#|#%s", -1,"ExceptionAccured");
			break;
		default:
			result = "-2#|#" + serversInDebugMode;
			result = String.format("%d#|#%s", -2,serversInDebugMode.toString());
			break;
		}
		String message = "";
		Logger.logMessage(LogLevel.LEVEL_INFO, module, String.format(formatMessage, "Result:["+result+"]")); 
		LogLevel level;
		if (attacheToServer) {
			message = "finished successfully";
			level = LogLevel.LEVEL_DEBUG;
			appendTextToLog("detachFromProject","for project " + debuggingProjectKey + " with timeout " + timeOut + " seconds successfully");
		}else{
			message = "failed.Reason:" + result;
			level = LogLevel.LEVEL_ERROR;
			appendTextToLog("detachFromProject","for project " + debuggingProjectKey + " with timeout " + timeOut + " seconds failed.Reason:" + result);
		}
		Logger.logMessage(level, module, String.format(formatMessage, message));
		
		}
		return result;	
	}

	public void setNextStep(int workerId ,int stepId){}

	public ArrayList<Variable> getGlobalVars()
	{
		return null;
	}
	
	public void setGlobalVar(ArrayList<Variable> vars)
	{
	}
	
	/**
	 * Logs the fetched variable through its string form and returns whatever the service gave
	 * back, with no check for a missing variable.
	 */
	public Variable sharedValGetVar(String name)
	{
		String messageFormat = "sharedValGetVar - %s."
				+ "Project:["+debuggingProjectKey+"]";
		String resultFormat = "%s:[%s]";
		
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, String.format(messageFormat, "started")); 
		
		appendTextToLog("sharedValGetVar","variable " + name );

		Variable variable= spaceServices.readVariableById(name);
		String result = String.format(resultFormat, name,variable);
		Logger.logMessage(LogLevel.LEVEL_INFO, module, String.format(messageFormat, result)); 
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, String.format(messageFormat, "finished")); 
		
		return variable;
	}
	public void sharedValSet(String type, String name, Object val)
	{
		// Type and name are trimmed before the write; the fixed "G" argument and a null blob type
		// are passed along with the value.
		spaceServices.sharedValSet(type.trim(), name.trim(), val, "G" , null);
		
	}

	public void sharedValSetBool(String type, String name, int valInt)
	{
		// Any nonzero value maps to true, so both 1 and -1 store true and only 0 stores false.
		Boolean b = valInt==0 ? false : true; 
		Object val = b;
		spaceServices.sharedValSet(type.trim(), name.trim(), val, "G" , null);
	
	}
	
	
	public void sharedValSetIntStr(String type, String name, String valIntStr)
	{
		// The text is parsed as a Double, so "42" is stored as 42.0; a non-numeric string throws
		// NumberFormatException to the caller.
		Object val =  Double.valueOf(valIntStr);
		spaceServices.sharedValSet(type.trim(), name.trim(), val, "G", null);
	
	}
	
	/**
	 * The blob data type is computed from the bytes themselves and then mapped to the enum; any
	 * failure is logged and not rethrown, so the caller cannot see it.
	 */
	public void sharedValSetB(String name, byte [] val)
	{
		try {
			Variable.BlobDataType blobDataTypeObj=null;
			String blobDataTypetmp =  Utils.getBlobDataType(  val);
			blobDataTypeObj=Variable.BlobDataType.calcBlobDataType(blobDataTypetmp);
			spaceServices.sharedValSet("B", name.trim(), val, "G", blobDataTypeObj);
		}
		catch(Exception e)
		{
			Logger.logMessage(LogLevel.LEVEL_ERROR, (String) null, "sharedValSetB, Project= " + e.getMessage(), null);
		}
	}
	
	public void removeVariable(String name)
	{
		String message = "removeVariable member project = " + debuggingProjectKey + ", variable = " + name;
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, message); 
		appendTextToLog("removeVariable","variable " + name );
		spaceServices.removeVariableById(name);
	}

	public void removeVariableStartingWith(String name) 
	{
		String message = "removeVariableStartingWith " + name + ", member project = " + debuggingProjectKey;
		Logger.logMessage(LogLevel.LEVEL_INFO, module, message); 
		appendTextToLog("removeVariableStartingWith","variable " + name + "");
		// Removes by name prefix, so every variable whose id starts with the given text is
		// affected.
		spaceServices.removeVariableStartingWith(name);
	}

	/**
	 * Builds the XML by string concatenation, one row element per scheduler; an empty array yields
	 * just the declaration and an empty schedulers element.
	 */
	public String getSchedulerList(String projectKey) {
		String ret = "";

		ret = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"no\" ?>";
		ret += "<schedulers>";
		Scheduler[] schedulers = spaceServices.getSchedulers();
		for (Scheduler scheduler: schedulers) {
			ret += "<row>";
			ret += "<serverId>" + scheduler.getServerId() + "</serverId>";
			ret += "<bpId>" + scheduler.getBpId() + "</bpId>";
			ret += "<flowId>" + scheduler.getFlowId() + "</flowId>";
			ret += "<schedulerId>" + scheduler.getSchedulerId() + "</schedulerId>";
			ret += "<isn>" + scheduler.getIsn() + "</isn>";
			ret += "<stepId>" + scheduler.getStepId() + "</stepId>";
			ret += "<type>" + scheduler.getType() + "</type>";
			ret += "<exec>" + scheduler.getExecDataTime() + "</exec>";
			ret += "</row>";
			}
		ret += "</schedulers>";

		return ret;

	}
	/**
	 * Same layout as getSchedulerList, one row per lock with the creation date in its toString
	 * form.
	 */
	public String getLocksList(String projectKey) {
		String ret = "";

		ret = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"no\" ?>";
		ret += "<locks>";
		Lock[] locks = spaceServices.getLocks(projectKey);
		for (Lock lock: locks) {
			ret += "<row>";
			ret += "<resourceName>" + lock.getName() + "</resourceName>";
			ret += "<fsId>" + lock.getFsidCreated() + "</fsId>";
			ret += "<createDateTime>" + lock.getCreateDate().toString() + "</createDateTime>";
			ret += "</row>";
			}
		ret += "</locks>";

		return ret;
	}

	public int writeBreakPointOrSuspend(int bpId, int flowId, int stepId, int type, int tableId, String expressionDev , String expressionDep) {
		return spaceServices.addOrUpdateBreakPointOrSuspend(debuggingProjectKey, bpId, flowId, stepId, type, tableId, expressionDev, expressionDep);
	}

	public int setFlowSuspend(long bpId, long flowId, boolean isEnable) throws ApplicationException {
		// Maps the service's boolean to 0 for true and -1 for false.
		if(spaceServices.updateFlowEnableStatus(bpId,flowId,isEnable))
			return 0;
		return -1;
	}

	public int deleteBreakPointOrSuspend(int bpId, int flowId, int stepId, int type, int tableId) {
		return spaceServices.deleteBreakPointOrSuspend(debuggingProjectKey, bpId, flowId, stepId, type, tableId);
	}

	public String checkBreakPointOrSuspend(int bpId, int flowId, int stepId, int type, int tableId) {
		return spaceServices.checkBreakPointOrSuspend(debuggingProjectKey, bpId, flowId, stepId, type, tableId);
	}
	
	public String getBreakPointsAndSuspends() {
		return spaceServices.getBreakPointsAndSuspends(debuggingProjectKey);
	}

	/**
	 * A nonzero service code is returned unchanged. On 0, the result comes from the running mode
	 * variable: a numeric value of 0 gives 1, and any other value gives 0.
	 */
	public int setContinueStatePerThread(int threadId){
		
		int rc = spaceServices.setContinueStatePerThread(debuggingProjectKey,threadId);
		if(rc == 0)
		{
			// on success the result is derived from the project's running mode variable
			Variable runningMode = spaceServices.readVariableById("IBRunningProj.");
			rc = ((runningMode.getValNumeric().intValue() == 0) ? 1 : 0);
		}
		
		return rc;
	}
	
	public int checkThreadMode(int threadId,int ModeCheck)
	{
		return spaceServices.checkThreadMode(debuggingProjectKey,threadId,ModeCheck);
	}
	
	public int setNextStep(int threadId,int nextStepId,boolean setValueTo)
	{
		return spaceServices.setNextStep(debuggingProjectKey, threadId, nextStepId, setValueTo);
	}
	
	public int setStopModeState4AllThreads()
	{
		return spaceServices.setStopModeState4AllThreads(debuggingProjectKey);
	}
	
	public int setRunModeState4AllThreads(){
		return spaceServices.setRunModeState4AllThreads(debuggingProjectKey);
	}
	
	public ExecutionStatus getThreadData(int threadId,String internalProcessThread)
	{
		return spaceServices.getThreadData(debuggingProjectKey , threadId,internalProcessThread);
	}
	
	public int updateThreadParent(int threadId , int newParentId)
	{
		return spaceServices.updateThreadParent(debuggingProjectKey , threadId , newParentId);
	}
	
	// update a threadData
	public int setThreadData(ExecutionStatus threadData)
	{
		return spaceServices.setThreadData(threadData);
	}
	
	// delete a threadData
	public int deleteThreadData(int threadId)
	{
		return spaceServices.deleteThreadData(debuggingProjectKey , threadId);
	}
	
	public int checkThreadExists(int threadId,String internalProcessThread)
	{
		return spaceServices.checkThreadExists(debuggingProjectKey , threadId,internalProcessThread);
	}
	
	public int updateThreadData(int threadId,int newStepId , String newStepName){
		return spaceServices.updateThreadData(debuggingProjectKey , threadId,newStepId,newStepName);
	}
	
	// create a threadData
	public int createThreadData(int threadId,int bpId,int flowId,int stepId,int parentThreadId,int executionReason ,String internalProcessId,int flowSeq,String newStepName)
	{	
		// The worker id from the constructor is appended to the caller's arguments.
		return spaceServices.createThreadData(debuggingProjectKey, threadId,bpId,flowId,stepId,parentThreadId,executionReason,internalProcessId,flowSeq,newStepName,workerId);
	}
	
	// return the threads XML of the project, logging it indented
	public String getProjectThreads()
	{
		// The caller always gets the raw service XML; the indenting transform below serves only
		// the debug log, so a transform failure is logged and the raw XML is still returned.
		String projectThreadsXML = "";
		try
		{
			 projectThreadsXML =  spaceServices.getProjectThreads(debuggingProjectKey);
			
			
			 Source xmlInput = new StreamSource(new StringReader(projectThreadsXML));
		      StringWriter stringWriter = new StringWriter();
		      StreamResult xmlOutput = new StreamResult(stringWriter);
		      TransformerFactory transformerFactory = TransformerFactory.newInstance();
		      // Empty values allow no protocol for external DTDs or stylesheets during the
		      // transform.
		      transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		      transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
		      Transformer transformer = transformerFactory.newTransformer();
		      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		      transformer.transform(xmlInput, xmlOutput);
		      Logger.logMessage(LogLevel.LEVEL_DEBUG, module, xmlOutput.getWriter().toString());
		}
		
		catch(Exception e) 
		{
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "error on getProjectThreads", e, 0);
		}
		 return projectThreadsXML;
	}
	
	public ExecutionStatus getFirstBreakPointThreadData()
	{
		return spaceServices.getFirstBreakPointThreadData(debuggingProjectKey);
	}
	
	/**
	 * Returns "" when no thread is stopped at a breakpoint; otherwise it returns the thread id as
	 * text.
	 */
	public String getFirstBreakPointThreadDataId() {
		ExecutionStatus threadData = spaceServices.getFirstBreakPointThreadData(debuggingProjectKey);
		if(threadData == null)
			return "";
		
		return threadData.getThreadId().toString();
	}
	
	//return the first threadData
	public ExecutionStatus getFirstThreadData()
	{
		return spaceServices.getFirstThreadData(debuggingProjectKey);
	}
	
	public ExecutionStatus getParentThreadData(String internalProcessThread,int threadId,int sortKeyIndex)
	{
		return spaceServices.getParentThreadData(debuggingProjectKey,internalProcessThread,threadId,sortKeyIndex);
	}
	
	public String getThreadIdData()
	{
		return spaceServices.getThreadIdData(workerId);
	}
	
	public int getWorkingNoOfThreads()
	{
		return (spaceServices.getWorkingNoOfThreads(debuggingProjectKey));
	}
	
	// deletes all thread data of the project
	public void clearThreadsList(){
		spaceServices.deleteThreadData(debuggingProjectKey,-1);
	}
	
	public boolean isAttacheToServer(){
		return attacheToServer;
	}
	
	public int stopProject(int timeout) {
		appendTextToLog("stopProject","project " + debuggingProjectKey + ", timeout " + timeout + " seconds");
		return super.stopProject(debuggingProjectKey, timeout);
	}
	
	/**
	 * The property is read on every call, so setting or clearing showUI at run time changes
	 * whether text is appended.
	 */
	private static void appendTextToLog(String method, String text) {
		if (System.getProperty("showUI")==null)
			return;

		logArea.append(method + " - " + text + "\n");
	}	
	/**
	 * The full stack trace is printed into a string buffer and then appended as one entry.
	 */
	private static void appendErrorToLog(String method, Exception e) {
		if (System.getProperty("showUI")==null)
			return;
		
		java.io.StringWriter stringWriter = new java.io.StringWriter();
		java.io.PrintWriter printWriter = new java.io.PrintWriter(stringWriter);
		e.printStackTrace(printWriter);
		String message = stringWriter.toString();
		logArea.append("Error " + method + " : " + message + "\n");
		
		stringWriter = null;
	}

	/**
	 * The forwarded return code is discarded: this gives 0 unless an exception is thrown, and 1 if
	 * one is.
	 */
	public int updateThreadParentInSpace(int threadId, int newParentThreadId) {
		try {
			this.updateThreadParent(threadId, newParentThreadId);
			return 0;
		} catch(Exception e){
			return 1;
		}
	}
	

	/**
	 * Read-modify-write: fetches the thread record with "-1" as the internal process thread, sets
	 * the breakpoint value and writes it back; any exception, including a null record, returns 1.
	 */
	public int setBreakpointIndicationPerThread(int threadId, int value) {
		try {
			ExecutionStatus threadData = spaceServices.getThreadData(debuggingProjectKey, threadId, "-1");
			threadData.mySetBreakpoint(value);
			spaceServices.setThreadData(threadData);
			return 0;
		} catch(Exception e){
			return 1;
		}
	}

	/**
	 * Returns "" both when no record exists and when the lookup throws.
	 */
	public String getThreadNextExecutionStepName(int threadId) {
		try {
			ExecutionStatus threadData = spaceServices.getThreadData(debuggingProjectKey, threadId, "-1");
			if(threadData == null)
				return "";
			String StepName = threadData.getTreeViewEntryName();
			return StepName;
		} catch(Exception e){
			return "";
		}
	}
	
	/**
	 * An exception yields 0, the same value as a project with no threads.
	 */
	public int getProjectNoOfThreads() {
		int ProjectNoOfThreads;
		try {
			ProjectNoOfThreads = spaceServices.getProjectNoOfThreads(debuggingProjectKey);
			
		} catch(Exception e){
			ProjectNoOfThreads =0;
		}
		return ProjectNoOfThreads;
	}

	/**
	 * Despite its name, the local variable holds the service's return code; an exception turns it
	 * into 0.
	 */
	public int  setCompleteContextPerThread(int threadId){

		int ProjectNoOfThreads;
		try {
			ProjectNoOfThreads = spaceServices.setCompleteContextPerThread(debuggingProjectKey, threadId);
			
		} catch(Exception e){
			ProjectNoOfThreads =0;
		}
	return ProjectNoOfThreads;		
		
	}

	/**
	 * Returns the code from setThreadDetails, or 0 if it throws.
	 */
	public int setThreadStepData(int threadId, int stepId, String stepName) {
		int ProjectNoOfThreads;
		try {
			ProjectNoOfThreads = spaceServices.setThreadDetails(debuggingProjectKey, threadId, stepId, stepName);
			
		} catch(Exception e){
			ProjectNoOfThreads =0;
		}
		return ProjectNoOfThreads;
	}
	
}
