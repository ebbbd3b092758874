/*
 * Holds a single numeric constant shared by the advanced reports code.
 */
package com.calvodex.opmanager.server.advancedreports;

public class AdvReportsConstants {

	/** Module id of device reports. */
	public static final int DEVICE_MODULE_ID = 1;
}
