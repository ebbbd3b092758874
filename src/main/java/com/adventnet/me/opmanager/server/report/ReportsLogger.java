/*
 * Thin wrapper that sends reports-module messages to a java.util.logging logger under a given
 * name.
 */
package com.adventnet.me.opmanager.server.report;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger of the reports module, over java.util.logging.
 */
public class ReportsLogger {

	private final Logger logger;

	public ReportsLogger(String name) {
		// Logger.getLogger returns the same logger for the same name, so wrappers built with one
		// name share its level and handlers.
		logger = Logger.getLogger(name);
	}

	public void info(String message) {
		logger.info(message);
	}

	public void fine(String message) {
		logger.fine(message);
	}

	public void warning(String message) {
		logger.warning(message);
	}

	/**
	 * Logs the exception with its stack trace at WARNING.
	 */
	public void throwing(Throwable throwable) {
		logger.log(Level.WARNING, throwable.toString(), throwable);
	}
}
