/*
 * Holds two int type codes for prepared-statement values.
 */
package com.adventnet.me.opmanager.server.util;

/**
 * Type codes of prepared-statement values.
 */
public class TopoDBUtil {

	public static final int LONG = 2;
	public static final int STRING = 3;
}
