/*
 * Describes one alert as a GigaSpaces entry: its scope (alertLevel, an AlertType of project or
 * data grid), its kind (alertType, an AlertKey), a typeId, a severity, a message and a creation
 * time. The id serves as both space id and routing property, so alerts are spread across
 * partitions by id rather than by project key.
 */
package com.torrazo.xpi.server.data.helpers;

import com.gigaspaces.annotation.pojo.SpaceClass;
import com.gigaspaces.annotation.pojo.SpaceId;
import com.gigaspaces.annotation.pojo.SpaceRouting;

import java.util.Date;

@SpaceClass
public class Alert {
	public enum AlertType {
		PROJECT, DATA_GRID
	}

	public enum AlertKey {
		UNSPECIFIED, LICENSE_ZERO, SERVER_NOT_RUNNING, TRIGGER_FAILED_INIT, TRIGGER_NOT_RUNNNG, ENGINE_IN_ALTERNATE_HOST, PRIMARY_BACKUP_SAME_LOCATION, SLA_PROBLEM
	}

	public enum Severity {
		HIGH, MEDIUM, LOW
	}

	private String projectKey;
	private Integer id;
	/**
	 * alertLevel holds an AlertType value and alertType an AlertKey value; the getters and setters
	 * keep these pairings.
	 */
	private AlertType alertLevel;
	private AlertKey alertType;
	private Integer typeId;
	private Severity severity;
	private String message;
	/**
	 * Set by the caller; nothing in this class stamps it.
	 */
	private Date createdTimestamp;

	public Alert() {

	}

	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * Routing by id rather than projectKey means one project's alerts can land in different
	 * partitions.
	 */
	@SpaceRouting
	@SpaceId
	public Integer getId() {
		return id;
	}

	public void setAlertLevel(AlertType alertLevel) {
		this.alertLevel = alertLevel;
	}

	public AlertType getAlertLevel() {
		return alertLevel;
	}

	public void setAlertType(AlertKey alertType) {
		this.alertType = alertType;
	}

	public AlertKey getAlertType() {
		return alertType;
	}

	public void setTypeId(Integer typeId) {
		this.typeId = typeId;
	}

	public Integer getTypeId() {
		return typeId;
	}

	public void setSeverity(Severity severity) {
		this.severity = severity;
	}

	public Severity getSeverity() {
		return severity;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	public String getProjectKey() {
		return projectKey;
	}

	public void setCreatedTimestamp(Date createdTimestamp) {
		this.createdTimestamp = createdTimestamp;
	}

	public Date getCreatedTimestamp() {
		return createdTimestamp;
	}

}
