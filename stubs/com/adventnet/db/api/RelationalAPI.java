/*
 * Stand-in for the persistence framework's database access point. Every part of the server uses
 * the one database that these settings name (system properties); the defaults point at the
 * loopback PostgreSQL that scripts/db.sh starts. stringtype=unspecified lets a String value bind
 * to a numeric column.
 */
package com.adventnet.db.api;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class RelationalAPI {

    private static final RelationalAPI INSTANCE = new RelationalAPI();

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    /**
     * A new connection, which the caller closes.
     */
    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(
                System.getProperty("db.url", "jdbc:postgresql://127.0.0.1:54329/itomdb?stringtype=unspecified"),
                System.getProperty("db.user", "postgres"),
                System.getProperty("db.password", ""));
    }
}
