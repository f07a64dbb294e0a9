/*
 * Holds only the reply's status text, null until setStatus runs.
 */
package com.telrevel.newwell.droid.shared.dao.suunto;

/**
 * The server's answer to sent moves; status is "OK" on success.
 */
public class NWMoveRepliesDTO {

	private String status;

	public NWMoveRepliesDTO() {
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
