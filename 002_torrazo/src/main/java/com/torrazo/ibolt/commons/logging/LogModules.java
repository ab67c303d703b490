/*
 * Lists the logging modules, each carrying a fixed dotted name that description() returns through
 * the ILogModules contract. Callers such as ExternalServicesLogger and SpaceDiscoveryObject pass a
 * constant to Logger to tag a message with its module. The names nest by dots beneath broader
 * ones; for example, SPACESERVICES_LOCKING is magicxpi.spaceservices.locking, one level below
 * SPACESERVICES.
 */
package com.torrazo.ibolt.commons.logging;

public enum LogModules implements ILogModules
{
	/**
	 * These server modules sit under magicxpi.server, with one child name each for workers,
	 * triggers and commands.
	 */
	SERVER("magicxpi.server"),
	SERVER_WORKER("magicxpi.server.worker"),
	SERVER_TRIGGER("magicxpi.server.trigger"),
	SERVER_COMMAND("magicxpi.server.command"),
	ACTION_FLOWDATA("magicxpi.action.flowdata"),
	ACTION_DELAY("magicxpi.action.delay"),
	MAPPER("magicxpi.mapper"),
	/**
	 * Every space service module from here down to SPACESERVICES_EXTERNAL shares the
	 * magicxpi.spaceservices prefix.
	 */
	SPACESERVICES("magicxpi.spaceservices"),
	SPACESERVICES_DEBUGGER("magicxpi.spaceservices.debugger"),
	SPACESERVICES_PROJECT("magicxpi.spaceservices.project"),
	SPACESERVICES_COUNTER("magicxpi.spaceservices.counter"),
	SPACESERVICES_SPACE("magicxpi.spaceservices.space"),
	SPACESERVICES_SERVER("magicxpi.spaceservices.server"),
	SPACESERVICES_WORKER("magicxpi.spaceservices.worker"),
	SPACESERVICES_FLOW("magicxpi.spaceservices.flow"),
	SPACESERVICES_MESSAGE("magicxpi.spaceservices.message"),
	SPACESERVICES_LOCKING("magicxpi.spaceservices.locking"),
	SPACESERVICES_VARIABLE("magicxpi.spaceservices.variable"),
	SPACESERVICES_GLOBAL("magicxpi.spaceservices.global"),
	SPACESERVICES_LICENSE("magicxpi.spaceservices.license"),
	SPACESERVICES_EVENT("magicxpi.spaceservices.event"),
	SPACESERVICES_PSS("magicxpi.spaceservices.pss"),
	SPACESERVICES_CONVERSION("magicxpi.spaceservices.conversion"),
	SPACESERVICES_ACTIVITY("magicxpi.spaceservices.activity"),
	SPACESERVICES_EXTERNAL("magicxpi.spaceservices.external"),
	/**
	 * Processing-unit modules sit under magicxpi.pu and cover lifecycle phases such as startup,
	 * shutdown, cleanup, recovery and rebalance.
	 */
	SPACE_PU("magicxpi.pu"),
	SPACE_PU_STARTUP("magicxpi.pu.startup"),
	SPACE_PU_SHUTDOWN("magicxpi.pu.shutdown"),
	SPACE_PU_CLEANUP("magicxpi.pu.cleanup"),
	SPACE_PU_RECOVERY("magicxpi.pu.recovery"),
	SPACE_PU_REBALANCE("magicxpi.pu.rebalance"),
	SPACE_PU_HEALTH("magicxpi.pu.health"),
	SPACE_PU_EXTERNAL_REQUEST("magicxpi.pu.externalrequest"),
	ADMIN("magicxpi.admin"),
	EXTERNAL("magicxpi.external"),
	EXTERNAL_STARTUP("magicxpi.external.startup"),
	/**
	 * Of all the constants, only this name lacks the magicxpi prefix.
	 */
	RTVIEW_PROJECT("rtviewmonitor"),
	EXTERNAL_SHUTDOWN("magicxpi.external.shutdown"),
	/**
	 * The email and directory scan modules use the connector segment, while the remaining ones use
	 * the component segment, each split into step and trigger names where both exist.
	 */
	COMPONENT_EMAIL_STEP("magicxpi.connector.email.step"),
	COMPONENT_EMAIL_TRIGGER("magicxpi.connector.email.trigger"),
	COMPONENT_DIRSCAN_STEP("magicxpi.connector.dirscan.step"),
	COMPONENT_DIRSCAN_TRIGGER("magicxpi.connector.dirscan.trigger"),
	COMPONENT_SAPR3_STEP("magicxpi.component.sapr3.step"),
	COMPONENT_SAPR3_TRIGGER("magicxpi.component.sapr3.trigger"),
	COMPONENT_SFDC_STEP("magicxpi.component.sfdc.step"),
	COMPONENT_SFDC_TRIGGER("magicxpi.component.sfdc.trigger"),
	COMPONENT_WS_STEP("magicxpi.component.ws.step"),
	COMPONENT_WS_TRIGGER("magicxpi.component.ws.trigger"),
	COMPONENT_HTTP_STEP("magicxpi.component.http.step"),
	COMPONENT_HTTP_TRIGGER("magicxpi.component.http.trigger"),
	COMPONENT_GOOGLE_CALENDAR_STEP("magicxpi.component.googlecalendar.step"),
	/**
	 * Activity modules sit under magicxpi.activity and cover start and stop events for servers,
	 * workers, triggers and flows, plus flow completion, enabling and disabling.
	 */
	ACTIVITY_SERVER_STARTED("magicxpi.activity.flow.started"),
	ACTIVITY_SERVER_STOPPED("magicxpi.activity.flow.stopped"),
	ACTIVITY_WORKER_STARTED("magicxpi.activity.worker.started"),
	ACTIVITY_WORKER_STOPPED("magicxpi.activity.worker.stopped"),
	ACTIVITY_TRIGGER_STARTED("magicxpi.activity.trigger.started"),
	ACTIVITY_TRIGGER_STOPPED("magicxpi.activity.trigger.stopped"),
	ACTIVITY_FLOW_STARTED("magicxpi.activity.flow.started"),
	ACTIVITY_FLOW_COMPLETED("magicxpi.activity.flow.completed"),
	ACTIVITY_FLOW_ENABLED("magicxpi.activity.flow.enabled"),
	ACTIVITY_FLOW_DISABLED("magicxpi.activity.flow.disabled"),
	MONITOR("magicxpi.monitor"),
	DEBUGGER("magicxpi.debugger"),
	REQUESTER("magicxpi.external.requester"),
	GENERAL("magicxpi.general");

	/**
	 * Set once in the constructor and final, so a constant's description never changes at runtime.
	 */
	private final String stringValue;

	private LogModules(String matchStringValue)
	{
		stringValue = matchStringValue;
	}

	/**
	 * Returns exactly the string given in the constant's declaration.
	 */
	public String description()
	{
		return stringValue;
	}
}
