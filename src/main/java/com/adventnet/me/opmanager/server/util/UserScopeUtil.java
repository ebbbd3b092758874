/*
 * Builds a SQL IN filter from the probe ids in a server parameter. The list is read again on every
 * call, so a change to the parameter applies to the next call.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.NmsUtil;

/**
 * What a probe-scoped user may see: the probes named by the server parameter
 * PROBE_SCOPED_USER_PROBE_IDS (comma-separated ids).
 */
public class UserScopeUtil {

	/** The filter is joined to the query's other criteria with AND. */
	public static final int AND_CRITERIA = 1;

	private static final UserScopeUtil INSTANCE = new UserScopeUtil();

	public static UserScopeUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Criteria on ManagedObject's probe column with no leading operator, built from the ids parsed
	 * as numbers. Example: "1, 3" gives "ManagedObject.PROBEID IN (1,3)". With no ids set it gives
	 * "ManagedObject.PROBEID IN (NULL)", which matches nothing. A non-numeric id throws
	 * NumberFormatException.
	 */
	public String getProbeScopeFilter(int criteriaType) {
		StringBuilder filter = new StringBuilder("ManagedObject.PROBEID IN (");
		String probeIds = NmsUtil.getParameter("PROBE_SCOPED_USER_PROBE_IDS");
		// Covers both an unset and a blank parameter.
		if (probeIds == null || probeIds.trim().isEmpty()) {
			return filter.append("NULL)").toString();
		}
		// String.split drops trailing empty pieces, so "1,2," gives the same filter as "1,2",
		// while "1,,2" throws on its empty middle piece.
		String[] ids = probeIds.split(",");
		for (int i = 0; i < ids.length; i++) {
			if (i > 0) {
				filter.append(",");
			}
			// Each piece is trimmed and then parsed, so "1, 3" gives 1 and 3. Writing the parsed
			// long means only digits reach the SQL.
			filter.append(Long.parseLong(ids[i].trim()));
		}
		return filter.append(")").toString();
	}
}
