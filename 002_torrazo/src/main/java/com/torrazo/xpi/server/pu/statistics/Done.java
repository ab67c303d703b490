/*
 * Listens for updates to FlowRequest entries in the space whose status is DONE, and records a done
 * date for each one through SpaceServices. The notify container built from the class annotations
 * asks findReadyForUseMessages for its matching template, then passes each matching entry to
 * processDoneMessages.
 */
package com.torrazo.xpi.server.pu.statistics;

import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.messages.FlowRequest;
import com.torrazo.xpi.server.messages.MessageStatus;
import com.torrazo.xpi.server.spacebridge.spaceservices.SpaceServices;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.openspaces.core.GigaSpace;
import org.openspaces.core.context.GigaSpaceContext;
import org.openspaces.events.EventDriven;
import org.openspaces.events.EventTemplate;
import org.openspaces.events.adapter.SpaceDataEvent;
import org.openspaces.events.notify.Notify;
import org.openspaces.events.notify.NotifyType;

@EventDriven
@Notify(gigaSpace = "gigaSpace")
@NotifyType(update = true)
public class Done {
	@Resource
	private GigaSpace gigaSpace;
	private LogModules module = LogModules.SPACE_PU_CLEANUP;

	@GigaSpaceContext(name = "gigaSpace_AsClient")
	private GigaSpace gigaSpaceAsClient;

	SpaceServices spaceServices;
	MessageStatus messageStatus = MessageStatus.DONE;

	@PostConstruct
	public void init() {
		Logger.logMessage(LogLevel.LEVEL_INFO, module, "***** Done messages event init ***** initialized");
	}

	/**
	 * Supplies the notify template. In GigaSpaces template matching, null properties act as
	 * wildcards, so the status set here is what selects entries.
	 */
	@EventTemplate
	public FlowRequest findReadyForUseMessages() {
		FlowRequest flowReq = new FlowRequest();
		flowReq.initNulls();
		flowReq.setMessageStatus(messageStatus);
		return flowReq;
	}

	@SpaceDataEvent
	public FlowRequest processDoneMessages(FlowRequest message) {
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "***** DONE messages get statistics ..." + message.getMessageId());
		spaceServices = new SpaceServices();
		spaceServices.updateDoneDate(message.getMessageId());
		// Returning null means the listener writes nothing back to the space.
		return null;
	}
}
