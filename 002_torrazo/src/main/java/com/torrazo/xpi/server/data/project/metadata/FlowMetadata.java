/*
 * Describes one flow inside a BP: its ids and name, instance limit, enabled and active settings,
 * timeout and timeout policy, and a recovery policy with a cleanup BP and flow id. Steps are kept
 * in one list. Triggers go into a general list through addTrigger and into separate lists of
 * WebServiceMetadata, HttpMetadata, Sapr3Metadata, Hl7Metadata and TcpMetadata through their own
 * add methods. Nothing links the general list to the per-kind lists, so adding to one leaves the
 * others unchanged.
 */
package com.torrazo.xpi.server.data.project.metadata;

import com.torrazo.xpi.server.data.project.BaseData;

import java.util.ArrayList;

/**
 * Flow metadata class.
 */
public class FlowMetadata extends BaseData {
	private static final long serialVersionUID = 1L;
	/**
	 * bpId, flowID and propTimeout are boxed and have no setters, so they are null after the
	 * no-arg constructor and fixed once the full constructor runs.
	 */
	private Integer bpId;
	private Integer flowID;
	private String flowName;
	/**
	 * Defaults to 0, which is what the no-arg constructor leaves; the full constructor overwrites
	 * it.
	 */
	private Integer flowInstanceMaxLimit =0;	
	// Properties
	private boolean propEnabled;
	private boolean propActive;
	private Integer propTimeout;
	private String propTimeoutPolicy;
	/**
	 * Neither constructor assigns this, so it stays null until setFlowInstanceCounter is called.
	 */
	private Integer flowInstanceCounter; //Current number of flow instances	

	private String recoveryPolicy;
	private int cleanupRecoveryBpId;	
	private int cleanupRecoveryFlowId;

	// Steps of the flow, all triggers, and one list per trigger type
	private ArrayList<StepMetadata> stepList = new ArrayList<StepMetadata>();
	/**
	 * Every list starts empty, never null; if a setter replaces one with null, the matching add
	 * method throws NullPointerException.
	 */
	private ArrayList<TriggerMetadata> triggersList = new ArrayList<TriggerMetadata>();
	private ArrayList<WebServiceMetadata> webServiceTriggerList = new ArrayList<WebServiceMetadata>();
	private ArrayList<HttpMetadata> httpTriggerList = new ArrayList<HttpMetadata>();
	private ArrayList<Sapr3Metadata> sapr3TriggerList = new ArrayList<Sapr3Metadata>();
	private ArrayList<Hl7Metadata> hl7TriggerList =new ArrayList<Hl7Metadata>();
	private ArrayList<TcpMetadata> tcpTriggerList =new ArrayList<TcpMetadata>();		

	public void setStepList(ArrayList<StepMetadata> stepList) {
		this.stepList = stepList;
	}

	public ArrayList<StepMetadata> getStepList() {
		return stepList;
	}

	/**
	 * Returns the same field as getWebServiceTriggerList, so both names reach one list.
	 */
	public ArrayList<WebServiceMetadata> getWebServiceList() {		
		return webServiceTriggerList;
	}	

	public FlowMetadata() {
		super();
	}

	public void addStep(StepMetadata step) {
		stepList.add(step);
	}

	public void addTrigger(TriggerMetadata trigger) {
		triggersList.add(trigger);
	}	

	/**
	 * Constructor with params.
	 */
	public FlowMetadata(String projectKey, String Creator, int bpId, int flowID, String flowName,
			int flowInstanceMaxLimit, boolean propEnabled, boolean propActive, int propTimeout, 
			String timeoutPolicy, String cleanupPolicy, int cleanupBpId, int cleanupFlowId) {

		// BaseData takes creator first and project key second, the reverse of this constructor's
		// parameter order.
		super(Creator, projectKey);
		this.bpId = bpId;
		this.flowID = flowID;
		this.flowInstanceMaxLimit = flowInstanceMaxLimit;
		this.propEnabled = propEnabled;
		this.propActive = propActive;
		this.propTimeout = propTimeout;
		this.setPropTimeoutPolicy(timeoutPolicy);

		// The cleanupPolicy argument becomes recoveryPolicy, and cleanupBpId and cleanupFlowId
		// become the cleanup recovery ids, so the policy and its BP and flow target are always set
		// together here.
		this.recoveryPolicy = cleanupPolicy;
		this.cleanupRecoveryBpId=cleanupBpId;
		this.cleanupRecoveryFlowId=cleanupFlowId;
		this.flowName = flowName;
	}

	public Integer getBpId() {
		return bpId;
	}

	public Integer getFlowID() {
		return flowID;
	}

	/**
	 * @param flowInstanceCounter the flowInstanceCounter to set
	 */
	public void setFlowInstanceCounter(Integer flowInstanceCounter) {
		this.flowInstanceCounter = flowInstanceCounter;
	}

	/**
	 * @return the flowInstanceCounter
	 */
	public Integer getFlowInstanceCounter() {
		return flowInstanceCounter;
	}	

	/**
	 * Get maximum of concurrent flow instances.
	 * 
	 * @return maximum of concurrent flow instances
	 */
	public Integer getFlowInstanceMaxLimit() {
		// Returns 0 rather than null for an object built with the no-arg constructor, because of
		// the field default.
		return flowInstanceMaxLimit;
	}	

	public void setPropEnabled(boolean propEnabled) {
		this.propEnabled = propEnabled;
	}

	public boolean isPropEnabled() {
		return propEnabled;
	}

	public Integer getPropTimeout() {
		return propTimeout;
	}	

	public void setPropTimeoutPolicy(String propTimeoutPolicy) {
		this.propTimeoutPolicy = propTimeoutPolicy;
	}

	public String getPropTimeoutPolicy() {
		return this.propTimeoutPolicy;
	}

	public boolean isPropActive() {
		return propActive;
	}

	public void setPropActive(boolean propActive) {
		this.propActive = propActive;
	}	

	public void setWebServiceTriggerList(ArrayList<WebServiceMetadata> webServiceTriggerList) {
		this.webServiceTriggerList = webServiceTriggerList;
	}

	public ArrayList<WebServiceMetadata> getWebServiceTriggerList() {
		return webServiceTriggerList;
	}

	public void setHttpTriggerList(ArrayList<HttpMetadata> httpTriggerList) {
		this.httpTriggerList = httpTriggerList;
	}

	public ArrayList<HttpMetadata> getHttpTriggerList() {
		return httpTriggerList;
	}		

	/**
	 * Appends only to the web service list; triggersList is filled separately through addTrigger.
	 */
	public void addWebServiceTrigger(WebServiceMetadata webServiceTrigger) {
		this.webServiceTriggerList.add(webServiceTrigger);
	}

	public void addHttpTrigger(HttpMetadata httpTrigger) {
		this.httpTriggerList.add(httpTrigger);
	}

	public void addSapr3Trigger(Sapr3Metadata sapr3data) {
		this.sapr3TriggerList.add(sapr3data);
	}

	public void addHl7Trigger(Hl7Metadata hl7data) {
		this.hl7TriggerList.add(hl7data);
	}

	public void addTcpTrigger(TcpMetadata tcpMetadata) {
		this.tcpTriggerList.add(tcpMetadata);
	}	

	public void setRecoveryPolicy(String recoveryPolicy) {
		this.recoveryPolicy = recoveryPolicy;
	}

	public String getRecoveryPolicy() {
		return recoveryPolicy;
	}

	public void setCleanupRecoveryBpId(int cleanupRecoveryBpId) {
		this.cleanupRecoveryBpId = cleanupRecoveryBpId;
	}

	public int getCleanupRecoveryBpId() {
		return cleanupRecoveryBpId;
	}

	public void setCleanupRecoveryFlowId(int cleanupRecoveryFlowId) {
		this.cleanupRecoveryFlowId = cleanupRecoveryFlowId;
	}

	public int getCleanupRecoveryFlowId() {
		return cleanupRecoveryFlowId;
	}

	public void setFlowName(String flowName) {
		this.flowName = flowName;
	}

	public String getFlowName() {
		return flowName;
	}

	public void setSapr3TriggerList(ArrayList<Sapr3Metadata> sapr3TriggerList) {
		this.sapr3TriggerList = sapr3TriggerList;
	}

	public ArrayList<Sapr3Metadata> getSapr3TriggerList() {
		return sapr3TriggerList;
	}

	public void setHl7TriggerList(ArrayList<Hl7Metadata> hl7TriggerList) {
		this.hl7TriggerList = hl7TriggerList;
	}

	public ArrayList<Hl7Metadata> getHl7TriggerList() {
		return hl7TriggerList;
	}

	public void setTcpTriggerList(ArrayList<TcpMetadata> tcpTriggerList) {
		this.tcpTriggerList = tcpTriggerList;
	}

	public ArrayList<TcpMetadata> getTcpTriggerList() {
		return tcpTriggerList;
	}

	/**
	 * Replaces only the general trigger list; the per-kind lists keep their contents.
	 */
	public void setTriggersList(ArrayList<TriggerMetadata> triggersList) {
		this.triggersList = triggersList;
	}

	public ArrayList<TriggerMetadata> getTriggersList() {
		return triggersList;
	}	

}
