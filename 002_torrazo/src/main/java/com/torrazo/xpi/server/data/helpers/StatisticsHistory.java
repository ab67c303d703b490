/*
 * Holds one snapshot of a project's message counters: arrived, pending and processed. The counters
 * are plain ints that start at 0 and are stored as given, with no relation checked between them.
 */
package com.torrazo.xpi.server.data.helpers;

public class StatisticsHistory {

	private String projectKey;
	private int processedMessages;
	private int arrivedMessages;
	private int pendingMessages;
	
	public StatisticsHistory() {
		
	}

	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	public String getProjectKey() {
		return projectKey;
	}

	public void setProcessedMessages(int processedMessages) {
		this.processedMessages = processedMessages;
	}

	public int getProcessedMessages() {
		return processedMessages;
	}

	public void setArrivedMessages(int arrivedMessages) {
		this.arrivedMessages = arrivedMessages;
	}
	
	public int getArrivedMessages() {
		return arrivedMessages;
	}
	
	public void setPendingMessages(int pendingMessages) {
		this.pendingMessages = pendingMessages;
	}
	
	public int getPendingMessages() {
		return this.pendingMessages;
	}

	/**
	 * Prints arrived, pending and processed in that order, which differs from the field order.
	 */
	@Override
	public String toString(){
		return "project = " + this.projectKey + ", arrivedMessages = " + this.arrivedMessages +",pendingMessages = " + this.pendingMessages + 
				",processedMessages = " + this.processedMessages;
	}
}
