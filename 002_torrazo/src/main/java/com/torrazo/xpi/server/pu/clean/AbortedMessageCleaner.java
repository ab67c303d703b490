/*
 * Polls the space for FlowRequest entries whose status is ABORTED and passes each one to a handler
 * that logs it at trace level. The template method supplies the match and the container receives
 * each matching entry. Because the handler returns null, nothing is written back.
 */
package com.torrazo.xpi.server.pu.clean;

import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.messages.FlowRequest;
import com.torrazo.xpi.server.messages.MessageStatus;

import org.openspaces.core.space.mode.PostPrimary;
import org.openspaces.events.EventDriven;
import org.openspaces.events.EventTemplate;
import org.openspaces.events.adapter.SpaceDataEvent;
import org.openspaces.events.polling.Polling;

/**
 * The Class AbortedMessageCleaner - service for cleaning of the messages which are aborted.
 * 
 * 
 */
@EventDriven
@Polling(gigaSpace = "gigaSpace")
public class AbortedMessageCleaner
{
	private static final LogModules module = LogModules.SPACE_PU_CLEANUP;

	@PostPrimary
	public void init()
	{
		Logger.logMessage(LogLevel.LEVEL_INFO, module, "Service initialized - CleanAbortedMessages");
	}

	@EventTemplate
	public FlowRequest findDoneMessages()
	{
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "Template created");
		final FlowRequest flow = new FlowRequest();

		flow.initNulls();
		
		// A space template matches on its non-null fields, so the status set here is the field
		// that selects entries.
		flow.setMessageStatus(MessageStatus.ABORTED);
		return flow;
	}

	@SpaceDataEvent
	public FlowRequest processDoneMessages(final FlowRequest message)
	{
		Logger.logMessage(LogLevel.LEVEL_TRACE, module, "processDoneMessages - " + message);

		return null;
	}
}
