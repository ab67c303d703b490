/*
 * Counts finished flow requests for statistics. A polling container repeatedly fetches FlowRequest
 * entries that are DONE and whose lastUpdated is older than a cutoff. Each one is logged and,
 * unless its invoke type is excluded, checked against a RUNNING project before a served-messages
 * value is drawn. Both queries are built once in init with one fixed parameter each, and the other
 * parameter is reset per template call or per message, so init must run first.
 */
package com.torrazo.xpi.server.pu.clean;

import com.gigaspaces.client.ReadModifiers;
import com.j_spaces.core.client.SQLQuery;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.common.Utils;
import com.torrazo.xpi.server.data.GlobalSettings;
import com.torrazo.xpi.server.data.SpaceObjectType;
import com.torrazo.xpi.server.data.project.ProjectData;
import com.torrazo.xpi.server.data.project.ProjectState;
import com.torrazo.xpi.server.messages.FlowRequest;
import com.torrazo.xpi.server.messages.InvokeComponentType;
import com.torrazo.xpi.server.messages.MessageStatus;
import com.torrazo.xpi.server.spacebridge.spaceservices.SpaceServices;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.openspaces.core.GigaSpace;
import org.openspaces.events.DynamicEventTemplate;
import org.openspaces.events.EventDriven;
import org.openspaces.events.adapter.SpaceDataEvent;
import org.openspaces.events.polling.Polling;

/**
 * The Class DoneMessageCleaner - service for cleaning of the messages which are done. Needed for counting the finished messages for statistics.<br/>
 * Only those project which are running will be counted.<br/>
 * Messages are picked up by the {@link #findDoneMessages()} dynamic template<br/>
 * 
 * 
 * 
 */
@EventDriven
@Polling(gigaSpace = "gigaSpace", receiveTimeout = 1000)
public class DoneMessageCleaner {

	@Resource
	private GigaSpace gigaSpace;
	private LogModules module = LogModules.SPACE_PU_CLEANUP;

	/**
	 * Parameter 1 is fixed to DONE in init; parameter 2, the lastUpdated cutoff, is replaced on
	 * every dynamic template call.
	 */
	private SQLQuery<FlowRequest> query;
	/**
	 * Parameter 2 is fixed to RUNNING; parameter 1 is set to each message's project key just
	 * before the read.
	 */
	private SQLQuery<ProjectData> projectQuery;

	/**
	 * Injected list of invoke types whose messages are skipped before the project lookup; with an
	 * empty list every type is counted.
	 */
	@Resource
	private ArrayList<InvokeComponentType> notCountingInvokeTypes;
	private static final String MESSAGE_TEMPLATE = "DoneMessageCleaner(count finished messages) - %s.";
	private static final String PARAMTERS_TEMPLATE = "Parameters:Project:[%s],MessageID:[%d],Flow:[%d],BP:[%d],InvokeComponentType:[%s]";
	private static final String SERVED_MESSAGES = "SERVED_MESSAGES:[%s]";

	@PostConstruct
	public void init() {
		query = new SQLQuery<FlowRequest>(FlowRequest.class, "messageStatus = ? and lastUpdated < ?");
		query.setParameter(1, MessageStatus.DONE);

		projectQuery = new SQLQuery<ProjectData>(ProjectData.class, "projectKey = ? and projectState = ?");
		projectQuery.setParameter(2, ProjectState.RUNNING);
		Logger.logMessage(LogLevel.LEVEL_INFO, module, "***** DoneMessageCleaner ***** initialized");
	}

	/**
	 * Dynamic template - query for messages which changed to MessageStatus.DONE before the configured cleaning delay
	 * 
	 * @return the query for done messages
	 */
	@DynamicEventTemplate
	public SQLQuery<FlowRequest> findDoneMessages() {
		Logger.logMessage(LogLevel.LEVEL_TRACE, module, getClass().getSimpleName() + " dynamic template invoked");

		GlobalSettings settings = (GlobalSettings) gigaSpace.read(new GlobalSettings());
		// GlobalSettings is looked up with an empty template. Without it the cutoff is simply now,
		// so any DONE message last updated before this call matches. Otherwise the cutoff comes
		// from Utils.getDateCalculated with the delay negated, so a delay of 30 is passed as -30
		// seconds.
		if (settings == null) {
			// if settings are not present, then timeout is ignored
			query.setParameter(2, new Date());
		} else {
			// dynamic template - query for messages which changed long time ago to MessageStatus.DONE
			Date afterTimeout = Utils.getDateCalculated(Calendar.SECOND, -settings.getCleaningDoneMessagesDelaySec());
			query.setParameter(2, afterTimeout);
		}
		return query;
	}

	@SpaceDataEvent
	public FlowRequest processDoneMessages(final FlowRequest message) {
		countFinishedMessages(message);
		return null;
	}

	private void countFinishedMessages(final FlowRequest message) {
		String parametes = String.format(PARAMTERS_TEMPLATE, message.getProjectKey(), message.getMessageId(), message.getFlowId(), message.getBpId(),
				InvokeComponentType.invokeComponentTypeOf(message.getInvokeComponentType()));

		// The combined string still holds the single %s from MESSAGE_TEMPLATE, which is filled
		// below with stage text such as "started".
		String messageFormat = MESSAGE_TEMPLATE + parametes;

		Logger.logMessage(LogLevel.LEVEL_TRACE, module, String.format(messageFormat, "started"));

		// Excluded messages return here before any project read, so they never reach the
		// served-messages step.
		if (notCountingInvokeTypes.contains(FlowRequest.getTypeComponentType(message))) {
			return;
		}

		try {
			projectQuery.setParameter(1, message.getProjectKey());
			// Timeout 0 makes the read return at once; a null result covers both a missing project
			// and one that is not RUNNING.
			ProjectData data = (ProjectData) gigaSpace.read(projectQuery, 0, ReadModifiers.READ_COMMITTED);
			if (data != null) {
				SpaceServices spaceServices = new SpaceServices(message.getProjectKey());
				// The value returned for SERVED_MESSAGES is only logged here.
				long msgServed = spaceServices.getNextId(SpaceObjectType.SERVED_MESSAGES);
				Logger.logMessage(LogLevel.LEVEL_TRACE, module, String.format(messageFormat, String.format(SERVED_MESSAGES, +msgServed)));
			} else {
				Logger.logMessage(LogLevel.LEVEL_DEBUG, module, String.format(messageFormat,
						"Cannot increment served messages since project does not exists projectKey : " + message.getProjectKey()));
			}

		} catch (Exception e) {
			// Any failure is logged and swallowed, so the handler still returns normally.
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, String.format(messageFormat, "unexpected exception occured during processing"), e, 0);
		}
	}

}
