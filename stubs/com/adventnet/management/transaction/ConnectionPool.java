/*
 * Stand-in for the server's shared connection pool: statements are prepared on one shared
 * connection, opened again when it was closed. Callers close only the statement.
 */
package com.adventnet.management.transaction;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ConnectionPool {

    private static final ConnectionPool INSTANCE = new ConnectionPool();
    private Connection connection;

    public static ConnectionPool getInstance() {
        return INSTANCE;
    }

    public synchronized PreparedStatement getPreparedStatement(String query) throws SQLException {
        if (connection == null || connection.isClosed()) {
            connection = RelationalAPI.getInstance().getConnection();
        }
        return connection.prepareStatement(query);
    }
}
