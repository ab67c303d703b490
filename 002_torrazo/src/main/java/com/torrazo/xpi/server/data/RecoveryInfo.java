/*
 * Holds a worker and message pair with a status string, kept in the info list of RecoveryData.
 * setStatus accepts any string; STATUS_IN_PROCESS and STATUS_DONE are the two values named here.
 */
package com.torrazo.xpi.server.data;

import com.gigaspaces.annotation.pojo.SpaceClass;

import java.io.Serializable;

@SpaceClass
public class RecoveryInfo implements Serializable{
	public static final String STATUS_IN_PROCESS = "IN_PROCESS";
	public static final String STATUS_DONE = "DONE";

	private Integer workerId;
	private Long messageId;
	private String status;

	public void setWorkerId(Integer worker_id) {
		this.workerId = worker_id;
	}

	public Integer getWorkerId() {
		return this.workerId;
	}

	public void setMessageId(Long message_id) {
		this.messageId = message_id;
	}

	public Long getMessageId() {
		return this.messageId;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return this.status;
	}
}
