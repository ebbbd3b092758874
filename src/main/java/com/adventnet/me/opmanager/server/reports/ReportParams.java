/*
 * Gathers one report run's choices in public mutable fields, read and written directly with no
 * accessors.
 */
package com.adventnet.me.opmanager.server.reports;

import java.util.Map;

/**
 * The user's choices for one report run. A null field, or a zero logicalGroupId, means the choice
 * was not made.
 */
public class ReportParams {

	/** "CPReport" selects the CP report query builder. */
	public String archiverReportType;
	/** Business view name. */
	public String bview;
	/**
	 * A primitive with default 0, which is why zero stands for "not chosen" here.
	 */
	public long logicalGroupId;
	/** "Device" or "Interface": what the logical group holds. */
	public String groupSubCategory;
	public String category;
	public String userName;
	/** Site id. */
	public Long customerId;
	/** Comma-separated probe ids. */
	public String probeId;
	public boolean isProbeScopedUser;
	/** Extra settings, such as "archiverPaginationCriteria" with its values and types. */
	public Map addnlParams;
	/**
	 * Null unless the caller sets it.
	 */
	public String reportID;
}
