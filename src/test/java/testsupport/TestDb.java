/*
 * Runs plain SQL on the database that RelationalAPI connects to, so tests can empty tables, insert
 * fixture rows and read back what the code under test wrote. Every call opens and closes its own
 * connection.
 */
package testsupport;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Direct access to the test database, for setting up rows and checking what the code wrote.
 */
public final class TestDb {

    private TestDb() {
    }

    public static void clear(String... tables) throws SQLException {
        for (String table : tables) {
            // Each DELETE runs on its own connection, so the tables are emptied one by one in the
            // order given. A failure stops the loop, and the tables before it stay emptied.
            exec("DELETE FROM " + table);
        }
    }

    public static int exec(String sql, Object... params) throws SQLException {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = prepare(connection, sql, params)) {
            // Returns the count of rows changed. Try-with-resources closes the statement and then
            // the connection, even on failure.
            return ps.executeUpdate();
        }
    }

    /**
     * One map a row, keyed by upper-cased column name.
     */
    public static List<Map<String, Object>> query(String sql, Object... params) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = prepare(connection, sql, params);
             ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData metaData = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    // Keys use the column label, so aliases count, and they are upper-cased to
                    // match the tests' column names. If two columns share a label, the later one
                    // overwrites the earlier.
                    row.put(metaData.getColumnLabel(i).toUpperCase(), rs.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object... params) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            // JDBC parameters start at 1, and setObject leaves the choice of SQL type to the
            // driver.
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }
}
