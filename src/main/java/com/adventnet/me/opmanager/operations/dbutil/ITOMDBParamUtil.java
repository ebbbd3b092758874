/*
 * Answers whether the server database is Microsoft SQL Server by reading the product name from a
 * connection's metadata once and caching the answer in a shared volatile field. A failed read
 * leaves the cache empty, so a later call opens a new connection and tries again.
 */
package com.adventnet.me.opmanager.operations.dbutil;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Facts about the server's database, read from a connection's metadata.
 */
public class ITOMDBParamUtil {

	private static final Logger LOGGER = Logger.getLogger(ITOMDBParamUtil.class.getName());

	private static final ITOMDBParamUtil INSTANCE = new ITOMDBParamUtil();

	/** Null until read; the database does not change while the server runs. */
	private volatile Boolean mssql;

	public static ITOMDBParamUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * True when the database is Microsoft SQL Server. False, and read again next time, when no
	 * connection can be had.
	 */
	public boolean isMSSQL() {
		if (mssql == null) {
			// try-with-resources returns the connection as soon as the name has been read.
			try (Connection connection = RelationalAPI.getInstance().getConnection()) {
				// The match ignores case and looks for a substring, so any product name that
				// contains the phrase counts.
				mssql = connection.getMetaData().getDatabaseProductName().toLowerCase().contains("microsoft sql server");
			} catch (SQLException e) {
				LOGGER.log(Level.WARNING, "ITOMDBParamUtil: cannot read the database product name", e);
				// Nothing is cached on failure; a transient error does not fix the answer at
				// false.
				return false;
			}
		}
		return mssql;
	}
}
