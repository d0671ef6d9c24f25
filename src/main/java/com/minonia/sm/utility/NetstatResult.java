/*
 * Holds the columns of one netstat line as plain strings, set and read through accessors. Nothing
 * is parsed or checked here, and each field stays null until its setter runs.
 */
package com.minonia.sm.utility;

/**
 * One line of netstat output, split into its columns.
 */
public class NetstatResult {
	private String prototype;
	private String Send_Q;
	private String Recv_Q;
	private String localAddress;
	private String foreignAddress;
	private String state;

	public String getPrototype() {
		return prototype;
	}

	public void setPrototype(String prototype) {
		this.prototype = prototype;
	}

	public String getSend_Q() {
		return Send_Q;
	}

	/**
	 * The parameter differs from the field only in case, so the plain assignment reaches the
	 * field.
	 */
	public void setSend_Q(String send_Q) {
		Send_Q = send_Q;
	}

	public String getRecv_Q() {
		return Recv_Q;
	}

	public void setRecv_Q(String recv_Q) {
		Recv_Q = recv_Q;
	}

	public String getLocalAddress() {
		return localAddress;
	}

	public void setLocalAddress(String localAddress) {
		this.localAddress = localAddress;
	}

	public void setForeignAddress(String foreignAddress) {
		this.foreignAddress = foreignAddress;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
}
