/*
 * Checked exception that pairs the user-facing message with an error code.
 */
package com.adventnet.me.opmanager.service.tpiservice.exception;

/**
 * A failed integration operation, with the message shown to the user and its error code.
 */
public class TPIException extends Exception {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable after compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Boxed, so a code may be null.
	 */
	private final Integer code;

	public TPIException(String message, Integer code) {
		super(message);
		this.code = code;
	}

	public Integer getCode() {
		return code;
	}
}
