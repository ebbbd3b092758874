/*
 * Records integration usage as INFO lines in the "com.adventnet.opmanager.tpitrack" log through a
 * shared singleton.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Usage tracking of the integrations: each entry is written to the tracking log.
 */
public class TPIMETrackUtil {

	private static final Logger TRACKLOG = Logger.getLogger("com.adventnet.opmanager.tpitrack");
	private static final TPIMETrackUtil INSTANCE = new TPIMETrackUtil();

	public static TPIMETrackUtil getInstance() {
		return INSTANCE;
	}

	public void addMETrackEntry(String productName) {
		// Example: productName "SLACK" writes "TPI :: USAGE ENTRY FOR SLACK"; a null name writes
		// "null".
		TRACKLOG.log(Level.INFO, "TPI :: USAGE ENTRY FOR " + productName);
	}
}
