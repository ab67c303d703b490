/*
 * Declares reading, writing and deleting two kinds of message: flow invocation requests and server
 * commands.
 */
package com.torrazo.xpi.server.spacebridge.interfaces;

import com.torrazo.xpi.server.messages.FlowRequest;
import com.torrazo.xpi.server.messages.serverCommands.ServerCommand;

public interface IMessegingServices {
	FlowRequest readInvokeFlowRequestMessage();
	void writeInvokeFlowRequestMessage(FlowRequest invokeFlowRequestMessage);
	ServerCommand readCommand();
	void writeCommandMessage(ServerCommand command);	
	/**
	 * Deletion takes the message's long id, not the message object.
	 */
	void DeleteInvokeFlowRequestMessage(long invokeFlowRequestMessageId);
	void DeleteCommand(long commandMessageId);
}
