/*
 * Application exception on top of AndroidException that keeps its own copy of the message
 * alongside an integer error code, both of which can be changed after construction. errorCode
 * stays 0 unless the two-argument constructor or setErrorCode sets it.
 */
package com.minonia.sm.utility;

import android.util.AndroidException;

/**
 * Exception for application specific errors, with an optional error code.
 * 
 */
public class SmartMobilityException extends AndroidException {
	private static final long serialVersionUID = 1L;
	private String errorMessage;
	private int errorCode;

	public SmartMobilityException(String errorMessage) {
		super(errorMessage);
		this.errorMessage = errorMessage;
	}

	/**
	 * The stored message comes from the wrapped exception's getMessage, so it is null when that
	 * exception has no message.
	 */
	public SmartMobilityException(Exception e) {
		super(e);
		this.errorMessage = e.getMessage();
	}

	public SmartMobilityException(String errorMessage, int errorCode) {
		super(errorMessage);
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int statusCode) {
		this.errorCode = statusCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

}
