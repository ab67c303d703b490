/*
 * Carries cluster-wide delay, retry, cleanup, rebalance and history-clean settings as a space
 * object. The object is filled through its setters and written into the space by writeToSpace when
 * OpenSpaces calls that method after the instance becomes primary. The string constants are keys
 * and bracketed tokens kept beside the fields; nothing in this class reads them. isUnlimited lets
 * callers compare any of the Integer settings with -1. Every setting is boxed and stays null until
 * set, so a caller that unboxes an unset value gets a NullPointerException.
 */
package com.torrazo.xpi.server.data;

import com.gigaspaces.annotation.pojo.SpaceClass;
import com.gigaspaces.annotation.pojo.SpaceId;
import com.gigaspaces.annotation.pojo.SpaceRouting;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;

import java.io.Serializable;

import javax.annotation.Resource;

import org.openspaces.core.GigaSpace;
import org.openspaces.core.space.mode.PostPrimary;

/**
 * Global settings, this settings can be set by external process ,like MagicXpi
 * config file
 */
@SpaceClass
public class GlobalSettings implements Serializable {

	/**
	 * isUnlimited compares with this sentinel through equals, so any Integer holding -1 matches,
	 * not only this instance.
	 */
	public static final Integer UNLIMITED_VALUE = -1;
	private static final long serialVersionUID = -4190126188753355178L;
	public static final String UNIT_KEY = "DelayUnit";
	public static final String UNIT_TYPE = "DelayType";
	public static final String RETRIES = "Retries";
	/**
	 * The key text names the same property as the magicXPIconfigFileName field;
	 * MAGIC_PROCESS_PARAMS does the same for magicXPIconfigProcessParameters.
	 */
	public static final String MAGIC_PROCESS_NAME = "magicXPIconfigFile.name";
	public static final String MAGIC_PROCESS_PARAMS = "magicXPIconfigProcess.parameters";
	public static final String MAGIC_PROCESS_PARAM_DIR = "[PROJECTS_DIR]";
	public static final String MAGIC_PROCESS_PARAM_PROJECT = "[PROJECT_NAME]";
	public static final String MAGIC_PROCESS_PARAM_SERVER_ID = "[SERVER_ID]";
	public static final String MAGIC_PROCESS_PARAM_SPACE = "[SPACE]";
	public static final String MAGIC_PROCESS_PARAM_GROUP = "[GROUP]";
	public static final String MAGIC_PROCESS_PARAM_LOCATORS = "[LOCATORS]";
	public static final String MAGIC_PROCESS_PARAM_PROJECTS = "[PROJECTS]";

	/**
	 * This is the identity and routing key of the space object, and it is null until setUniqueID
	 * is called.
	 */
	private Integer uniqueID;
	/**
	 * Delay and retry values come in pairs, one pair per server state: start requested, start in
	 * progress, initializing and running. None of the setters checks ranges, so negative or zero
	 * values are stored as given.
	 */
	private Integer startRequestedDelaySec;
	private Integer startRequestedRetries;
	private Integer startInProgressDelaySec;
	private Integer startInProgressRetries;
	private Integer serverInitializingDelaySec;
	private Integer serverInitializingRetries;
	private Integer serverRunningDelaySec;
	private Integer serverRunningRetries;
	private String magicXPIconfigFileName;
	private String magicXPIconfigProcessParameters;
	private Integer maxRetryOnFailure;
	private Integer cleaningDoneMessagesDelaySec;
	private Integer maxRetryStartServerCycle;
	private Integer returnToPrimaryServerCheckInterval;
	private Boolean rebalance_partitions;
	private Integer rebalance_interval;
    private Integer historyCleanMaxPercentFromHeap;
    private Integer historyCleanHours;
	

	/**
	 * The container injects this by name. In an instance built without injection it stays null,
	 * and writeToSpace would then throw on the write call.
	 */
	@Resource(name = "gigaSpace_AsClient")
	private GigaSpace gigaSpace;

	/**
	 * Returns false for null and for every value other than -1.
	 */
	public static boolean isUnlimited(Integer value) {
		return GlobalSettings.UNLIMITED_VALUE.equals(value);
	}

	/**
	 * The same value serves as space id and as routing key, so it alone chooses the partition the
	 * object is written to.
	 */
	@SpaceRouting
	@SpaceId
	public Integer getUniqueID() {
		return uniqueID;
	}

	public void setUniqueID(Integer uniqueID) {
		this.uniqueID = uniqueID;
	}

	public Integer getStartRequestedDelaySec() {
		return startRequestedDelaySec;
	}

	public void setStartRequestedDelaySec(Integer startRequestedDelaySec) {
		this.startRequestedDelaySec = startRequestedDelaySec;
	}

	public Integer getStartRequestedRetries() {
		return startRequestedRetries;
	}

	public void setStartRequestedRetries(Integer startRequestedRetries) {
		this.startRequestedRetries = startRequestedRetries;
	}

	public Integer getStartInProgressDelaySec() {
		return startInProgressDelaySec;
	}

	public void setStartInProgressDelaySec(Integer startInProgressDelaySec) {
		this.startInProgressDelaySec = startInProgressDelaySec;
	}

	public Integer getStartInProgressRetries() {
		return startInProgressRetries;
	}

	public void setStartInProgressRetries(Integer startInProgressRetries) {
		this.startInProgressRetries = startInProgressRetries;
	}

	public Integer getServerInitializingDelaySec() {
		return serverInitializingDelaySec;
	}

	public void setServerInitializingDelaySec(Integer serverInitializingDelaySec) {
		this.serverInitializingDelaySec = serverInitializingDelaySec;
	}

	public Integer getServerInitializingRetries() {
		return serverInitializingRetries;
	}

	public void setServerInitializingRetries(Integer serverInitializingRetries) {
		this.serverInitializingRetries = serverInitializingRetries;
	}

	public Integer getServerRunningDelaySec() {
		return serverRunningDelaySec;
	}

	public void setServerRunningDelaySec(Integer serverRunningDelaySec) {
		this.serverRunningDelaySec = serverRunningDelaySec;
	}

	public Integer getServerRunningRetries() {
		return serverRunningRetries;
	}

	public void setServerRunningRetries(Integer serverRunningRetries) {
		this.serverRunningRetries = serverRunningRetries;
	}

	public String getMagicXPIconfigFileName() {
		return magicXPIconfigFileName;
	}

	public void setMagicXPIconfigFileName(String magicXPIconfigFileName) {
		this.magicXPIconfigFileName = magicXPIconfigFileName;
	}

	public String getMagicXPIconfigProcessParameters() {
		return magicXPIconfigProcessParameters;
	}

	public void setMagicXPIconfigProcessParameters(
			String magicXPIconfigProcessParameters) {
		this.magicXPIconfigProcessParameters = magicXPIconfigProcessParameters;
	}

	public Integer getMaxRetryOnFailure() {
		return maxRetryOnFailure;
	}

	public void setMaxRetryOnFailure(Integer maxRetryOnFailure) {
		this.maxRetryOnFailure = maxRetryOnFailure;
	}

	public void setCleaningDoneMessagesDelaySec(
			Integer cleaningDoneMessagesDelaySec) {
		this.cleaningDoneMessagesDelaySec = cleaningDoneMessagesDelaySec;
	}

	public Integer getCleaningDoneMessagesDelaySec() {
		return cleaningDoneMessagesDelaySec;
	}

	/**
	 * OpenSpaces invokes a PostPrimary method once the enclosing space instance becomes primary.
	 * The log line follows the write, so it appears only if the write returned without an
	 * exception.
	 */
	@PostPrimary
	public void writeToSpace() {
		gigaSpace.write(this);
		Logger.logMessage(LogLevel.LEVEL_INFO, LogModules.SPACE_PU,
				"GlobalSettings sent to space");
	}

	public void setMaxRetryStartServerCycle(Integer maxRetryStartServerCycle) {
		this.maxRetryStartServerCycle = maxRetryStartServerCycle;
	}

	public Integer getMaxRetryStartServerCycle() {
		return maxRetryStartServerCycle;
	}

	public void setReturnToPrimaryServerCheckInterval(
			Integer returnToPrimaryServerCheckInterval) {
		this.returnToPrimaryServerCheckInterval = returnToPrimaryServerCheckInterval;
	}

	public Integer getReturnToPrimaryServerCheckInterval() {
		return returnToPrimaryServerCheckInterval;
	}

	/**
	 * Under JavaBeans rules the underscore names give properties named rebalance_interval and
	 * rebalance_partitions. Configuration that sets them must use that exact spelling.
	 */
	public void setRebalance_interval(Integer rebalance_interval) {
		this.rebalance_interval = rebalance_interval;
	}

	public Integer getRebalance_interval() {
		return rebalance_interval;
	}

	/**
	 * This is a boxed Boolean, so an unset value reads as null rather than false.
	 */
	public void setRebalance_partitions(Boolean rebalance_partitions) {
		this.rebalance_partitions = rebalance_partitions;
	}

	public Boolean getRebalance_partitions() {
		return rebalance_partitions;
	}

    /**
     * Any Integer is stored as given; nothing here limits the percentage to 0 through 100.
     */
    public void setHistoryCleanMaxPercentFromHeap(Integer historyCleanMaxPercentFromHeap) {
        this.historyCleanMaxPercentFromHeap = historyCleanMaxPercentFromHeap;
        
    }
    public Integer getHistoryCleanMaxPercentFromHeap() {
        return this.historyCleanMaxPercentFromHeap;
        
    }

    /**
     * Like the other settings, this stays null until set, and no unit conversion is applied.
     */
    public void setHistoryCleanHours(Integer historyCleanHours) {
        this.historyCleanHours = historyCleanHours;
        
    }
    public Integer getHistoryCleanHours() {
        return this.historyCleanHours;
        
    }
}
