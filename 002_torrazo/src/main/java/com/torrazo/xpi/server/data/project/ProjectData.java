/*
 * Space entry for one project, identified by its key. It holds the lifecycle state, the creating
 * server's id, a debug flag, a grace time for flow timeouts, a reserved license thread count, a
 * retry-stop counter, a check date stored as a Long and a build version string.
 */
package com.torrazo.xpi.server.data.project;

import com.gigaspaces.annotation.pojo.SpaceClass;
import com.gigaspaces.annotation.pojo.SpaceId;
import com.torrazo.xpi.server.data.project.metadata.ProjectMetadata;

/**
 * Class which manage the project state
 * 
 */
@SpaceClass
public class ProjectData extends BaseData {

	private static final long serialVersionUID = 1L;

	private String uniqueId;
	private Integer creatorServerId;
	private boolean isDebugMode;
	/**
	 * Every constructor leaves the state at UNINITIALIZED; only setProjectState changes it, and
	 * nothing here checks which transitions are allowed.
	 */
	private ProjectState projectState = ProjectState.UNINITIALIZED;
	
	private Integer reservedLicenseThreads;
	private Integer flowTimeoutGraceTimeSec;
	/**
	 * Unlike the other boxed fields, the counter and the check date start at zero rather than
	 * null.
	 */
	private Integer retryStopCounter = 0;
	private Long checkDate = 0l;
	private String ibpBuildVersion;

	public ProjectData() {
	}

	/**
	 * The implicit BaseData constructor stamps the current time, and the name becomes both the
	 * space id and the project key.
	 */
	public ProjectData(String projectName) {
		this.uniqueId = projectName;
		this.projectState = ProjectState.UNINITIALIZED;
		this.projectKey = projectName;
	}	
	
	/**
	 * Copies key and creation time from the metadata through BaseData, then reuses the same key as
	 * the space id.
	 */
	public ProjectData(ProjectMetadata projectMetaData) {		
		super(projectMetaData);				
		this.uniqueId = projectKey;
		this.projectState = ProjectState.UNINITIALIZED;
		this.creatorServerId = projectMetaData.getServerId();
		setFlowTimeoutGraceTimeSec(projectMetaData.getFlowTimeoutGraceTimeSec());
		this.setIbpBuildVersion(projectMetaData.getIbpBuildVersion());
	}

	/**
	 * The getter name differs from the field it returns, creatorServerId, which only the metadata
	 * constructor sets.
	 */
	public Integer getServerId() {
		return creatorServerId;
	}

	public void setProjectState(ProjectState projectState) {
		this.projectState = projectState;
	}

	public ProjectState getProjectState() {
		return projectState;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	@SpaceId
	public String getUniqueId() {
		return uniqueId;
	}

	public void setDebugMode(boolean isDebugMode) {
		this.isDebugMode = isDebugMode;
	}

	public boolean isDebugMode() {
		return isDebugMode;
	}

	public void setReservedLicenseThreads(Integer reservedLicenseThreads) {
		this.reservedLicenseThreads = reservedLicenseThreads;
	}

	public Integer getReservedLicenseThreads() {
		return reservedLicenseThreads;
	}

	public void setFlowTimeoutGraceTimeSec(Integer flowTimeoutGraceTimeSec) {
		this.flowTimeoutGraceTimeSec = flowTimeoutGraceTimeSec;
	}

	public Integer getFlowTimeoutGraceTimeSec() {
		return flowTimeoutGraceTimeSec;
	}

	public void setRetryStopCounter(Integer retryStopCounter) {
		this.retryStopCounter = retryStopCounter;
	}

	public Integer getRetryStopCounter() {
		return retryStopCounter;
	}

	public void setCheckDate(Long checkDate) {
		this.checkDate = checkDate;
	}

	public Long getCheckDate() {
		return checkDate;
	}
	
	public void setIbpBuildVersion(String minIbpBuildNo) {
		this.ibpBuildVersion = minIbpBuildNo;
	}
	
	public String getIbpBuildVersion() {
		return ibpBuildVersion;
	}

}
