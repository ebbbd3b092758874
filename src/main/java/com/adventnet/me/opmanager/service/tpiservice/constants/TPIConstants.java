/*
 * Holds fixed integration error texts and one shared debug logger, which is reached through
 * getDebugLogger.
 */
package com.adventnet.me.opmanager.service.tpiservice.constants;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TPIConstants {

	/**
	 * Map.of makes an immutable map, so adding a code at run time throws
	 * UnsupportedOperationException.
	 */
	public static final Map<String, String> TPI_ERROR_CODES = Map.of(
			"common_db_error", "Unable to save or read the integration details in the database.");

	/**
	 * The logger is named "com.adventnet.opmanager.tpidebug", so its level and handlers are set
	 * under that name.
	 */
	private static final DebugLogger DEBUG_LOGGER = new DebugLogger(Logger.getLogger("com.adventnet.opmanager.tpidebug"));

	public static DebugLogger getDebugLogger() {
		return DEBUG_LOGGER;
	}

	/**
	 * The integrations' debug log: debugLog writes at FINE, log at INFO.
	 */
	public static class DebugLogger {

		private final Logger logger;

		/**
		 * The constructor is package-private, so code outside this package uses the shared
		 * instance.
		 */
		DebugLogger(Logger logger) {
			this.logger = logger;
		}

		public void debugLog(String message) {
			logger.log(Level.FINE, message);
		}

		public void log(String message) {
			logger.log(Level.INFO, message);
		}
	}
}
