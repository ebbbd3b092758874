/*
 * Database helpers for on-demand reports, reached through one shared instance.
 * isMaxRowsPerTableExceeded counts rows against TempArchiveQueryService.maxRowsPerTable,
 * createNewTempArchiveTable makes an empty table with the same columns as an existing one, and
 * generateSQLViewForGroupMos stores a request's managed objects in one relation that all requests
 * share, keyed by request id. Each method takes its own connection from RelationalAPI and closes
 * it on return. A SQLException is logged and turned into false or null instead of being thrown.
 */
package com.calvodex.opmanager.server.advancedreports.ondemandreports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.me.opmanager.server.reports.TempArchiveQueryService;
import com.adventnet.nms.util.NmsUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tables of on-demand reports: archive table size and copies, and the managed objects of a
 * central group per request.
 */
public class OnDemandReportUtil {

	private static final Logger LOGGER = Logger.getLogger(OnDemandReportUtil.class.getName());

	private static final OnDemandReportUtil INSTANCE = new OnDemandReportUtil();

	/** Relation holding the managed objects of central groups, keyed by request. */
	private static final String GROUP_MOS_TABLE = "OnDemandGroupMos";

	/**
	 * Keeps generated table names distinct within this JVM even when two copies are made in the
	 * same millisecond; one counter serves every source table.
	 */
	private static final AtomicLong TABLE_SEQ = new AtomicLong(0);

	public static OnDemandReportUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * True when the table holds more than TempArchiveQueryService.maxRowsPerTable rows: the
	 * request's rows when the table has a REQUESTID column, all rows otherwise. False when the
	 * table cannot be read.
	 */
	public boolean isMaxRowsPerTableExceeded(String table, long requestId) {
		try {
			// The metadata decides whether the count can be narrowed to one request. A table with
			// no definition counts as not exceeded and is never queried.
			TableDefinition definition = MetaDataUtil.getTableDefinitionByName(table);
			if (definition == null) {
				return false;
			}
			boolean perRequest = definition.getColumnNames().contains("REQUESTID");
			try (Connection connection = RelationalAPI.getInstance().getConnection();
				 PreparedStatement ps = connection.prepareStatement("SELECT COUNT(*) FROM " + table + (perRequest ? " WHERE REQUESTID = ?" : ""))) {
				if (perRequest) {
					ps.setLong(1, requestId);
				}
				try (ResultSet rs = ps.executeQuery()) {
					// COUNT(*) always returns exactly one row, so the result of next() needs no
					// check.
					rs.next();
					// The comparison is strict: with maxRowsPerTable 2, three rows for request 113
					// give true, while exactly two rows in a table without REQUESTID give false.
					return rs.getLong(1) > TempArchiveQueryService.maxRowsPerTable;
				}
			}
		} catch (SQLException e) {
			LOGGER.log(Level.WARNING, "OnDemandReportUtil: cannot count the rows of " + table, e);
			return false;
		}
	}

	/**
	 * Creates an empty table with the columns of the given one, named after it with a time and a
	 * sequence number, and returns that name; null when it cannot be created.
	 */
	public String createNewTempArchiveTable(String table) {
		// Names take the form <table>_<millis>_<sequence>. Because the suffix is appended to the
		// given name, a long source name makes a long result.
		String newTable = table + "_" + System.currentTimeMillis() + "_" + TABLE_SEQ.incrementAndGet();
		try (Connection connection = RelationalAPI.getInstance().getConnection();
			 Statement statement = connection.createStatement()) {
			// The LIKE clause copies column names and types but no rows, so the new table starts
			// empty.
			statement.executeUpdate("CREATE TABLE " + newTable + " (LIKE " + table + ")");
			return newTable;
		} catch (SQLException e) {
			LOGGER.log(Level.WARNING, "OnDemandReportUtil: cannot create a table like " + table, e);
			return null;
		}
	}

	/**
	 * This server's probe id, from the server parameter PROBE_ID; "0" when it is not a probe.
	 */
	public String getProbeID() {
		String probeId = NmsUtil.getParameter("PROBE_ID");
		return probeId == null ? "0" : probeId;
	}

	/**
	 * Replaces the request's rows in OnDemandGroupMos with the given managed objects and returns
	 * that relation's name, to be joined on its MOID and REQUESTID; null when the rows cannot be
	 * written.
	 *
	 * @param viewType the kind of view asked for; the one relation serves every kind
	 */
	public String generateSQLViewForGroupMos(long requestId, List<Long> mos, int viewType) {
		try (Connection connection = RelationalAPI.getInstance().getConnection()) {
			// With auto-commit off, the delete and the inserts become visible together, so a
			// reader never sees the request with no rows part-way through.
			connection.setAutoCommit(false);
			try (PreparedStatement delete = connection.prepareStatement("DELETE FROM " + GROUP_MOS_TABLE + " WHERE REQUESTID = ?");
				 PreparedStatement insert = connection.prepareStatement("INSERT INTO " + GROUP_MOS_TABLE + " (REQUESTID, MOID) VALUES (?, ?)")) {
				delete.setLong(1, requestId);
				delete.executeUpdate();
				// An empty list still deletes the request's earlier rows and commits, leaving the
				// request with none.
				for (Long mo : mos) {
					insert.setLong(1, requestId);
					insert.setLong(2, mo);
					insert.addBatch();
				}
				// Sends all inserts in one batch instead of one round trip per row.
				insert.executeBatch();
				connection.commit();
				// viewType has no effect on the result: every successful call returns this same
				// relation name.
				return GROUP_MOS_TABLE;
			} catch (SQLException e) {
				// The rollback also undoes the delete, so a failed write leaves the request's
				// earlier rows in place. The exception is rethrown so the outer handler logs it
				// and returns null.
				connection.rollback();
				throw e;
			}
		} catch (SQLException e) {
			LOGGER.log(Level.WARNING, "OnDemandReportUtil: cannot write the group MOs of request " + requestId, e);
			return null;
		}
	}
}
