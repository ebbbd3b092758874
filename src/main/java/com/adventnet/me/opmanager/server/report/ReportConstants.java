/*
 * Holds two fixed batch limits, both 1000: one for devices and one for interfaces.
 */
package com.adventnet.me.opmanager.server.report;

public class ReportConstants {

	/** Managed objects one 95th percentile task queries. */
	public static final int maxDeviceToQueryFor95th = 1000;
	public static final int maxInterfaceToQueryFor95th = 1000;
}
