/*
 * Decides from server parameters and the database type whether the column store is on, and creates
 * or drops its tables with plain JDBC statements. On PostgreSQL the tables are foreign tables on
 * CSTORE_SERVER, and dropTable picks its DROP form from the current PostgreSQL setting. Each
 * database call opens its own connection and closes it before returning.
 */
package com.adventnet.me.opmanager.server.cstore;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.me.opmanager.operations.dbutil.ITOMDBParamUtil;
import com.adventnet.nms.util.NmsUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.logging.Logger;

/**
 * Column store settings and tables. The column store is off unless a server parameter turns it
 * on: PGSQL_CSTORE_ENABLED on PostgreSQL, MSSQL_COLUMNSTORE_ENABLED on MSSQL. CSTORE_TABLES lists
 * the tables kept in the column store (comma-separated).
 */
public class CstoreUtil {

	private static final Logger LOGGER = Logger.getLogger(CstoreUtil.class.getName());

	/** Prefix of the temp tables of on-demand reports. */
	public static final String tempTablePrefixForOD = "OD_";

	public static boolean isCstoreEnabledPgsql() {
		// Boolean.parseBoolean gives false for null and for anything but "true" in any case. When
		// isMSSQL cannot reach the database it answers false, so here only the parameter decides.
		return Boolean.parseBoolean(NmsUtil.getParameter("PGSQL_CSTORE_ENABLED")) && !ITOMDBParamUtil.getInstance().isMSSQL();
	}

	public static boolean isPGCstoreOrMSSQLColumnStoreEnabled() {
		// Either branch is enough. The MSSQL branch needs both its own parameter and a database
		// that reads as Microsoft SQL Server.
		return isCstoreEnabledPgsql()
				|| (Boolean.parseBoolean(NmsUtil.getParameter("MSSQL_COLUMNSTORE_ENABLED")) && ITOMDBParamUtil.getInstance().isMSSQL());
	}

	/**
	 * True when CSTORE_TABLES names the table, in any case.
	 */
	public static boolean isCachedCstoreTable(String tableName) {
		String tables = NmsUtil.getParameter("CSTORE_TABLES");
		if (tables == null) {
			return false;
		}
		// Example: CSTORE_TABLES "IfStats, CpuData" and tableName "cpudata" give true. Empty
		// entries from ",," match nothing, and a null tableName is never equal.
		for (String table : tables.split(",")) {
			if (table.trim().equalsIgnoreCase(tableName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates a column store table named newTableName with the columns of the definition, less
	 * columnsToSkip (may be null).
	 */
	public static void createTable(String module, TableDefinition tableDefinition, String newTableName, List<String> columnsToSkip) throws SQLException {
		StringBuilder query = new StringBuilder("CREATE FOREIGN TABLE IF NOT EXISTS ").append(newTableName).append(" (");
		boolean first = true;
		for (String column : tableDefinition.getColumnNames()) {
			// Skipped names match in any case. With columns A, B, C and columnsToSkip ["b"], the
			// SQL is "CREATE FOREIGN TABLE IF NOT EXISTS T (A typeA, C typeC) SERVER
			// CSTORE_SERVER".
			if (columnsToSkip != null && columnsToSkip.stream().anyMatch(column::equalsIgnoreCase)) {
				continue;
			}
			// first keeps the separator out before the first kept column, whichever column that
			// is.
			if (!first) {
				query.append(", ");
			}
			first = false;
			query.append(column).append(" ").append(tableDefinition.getSQLType(column));
		}
		// The module name goes only into the log line; it does not shape the SQL.
		query.append(") SERVER CSTORE_SERVER");
		LOGGER.fine("CstoreUtil: creating table for module " + module + ": " + query);
		try (Connection connection = RelationalAPI.getInstance().getConnection();
			 Statement statement = connection.createStatement()) {
			statement.executeUpdate(query.toString());
		}
	}

	/**
	 * Drops the table if it exists: a foreign table while the PostgreSQL column store is on.
	 */
	public static void dropTable(String tableName) throws SQLException {
		// The form is chosen at call time from the current setting.
		String kind = isCstoreEnabledPgsql() ? "FOREIGN TABLE" : "TABLE";
		try (Connection connection = RelationalAPI.getInstance().getConnection();
			 Statement statement = connection.createStatement()) {
			statement.executeUpdate("DROP " + kind + " IF EXISTS " + tableName);
		}
	}
}
