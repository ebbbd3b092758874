/*
 * Stand-in for the persistence framework's metadata registry: table definitions are read from
 * the database's JDBC metadata each time they are asked for.
 */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

public class MetaDataUtil {

    /**
     * Table names match without regard to case. Returns null when no such table exists.
     */
    public static TableDefinition getTableDefinitionByName(String tableName) throws SQLException {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            TableDefinition definition = new TableDefinition(tableName);
            try (ResultSet rs = metaData.getColumns(null, null, tableName.toLowerCase(), null)) {
                while (rs.next()) {
                    String type = rs.getString("TYPE_NAME");
                    if ("varchar".equals(type) || "bpchar".equals(type)) {
                        type = type + "(" + rs.getInt("COLUMN_SIZE") + ")";
                    }
                    definition.addColumn(rs.getString("COLUMN_NAME"), type);
                }
            }
            if (definition.getColumnNames().isEmpty()) {
                return null;
            }
            try (ResultSet rs = metaData.getPrimaryKeys(null, null, tableName.toLowerCase())) {
                while (rs.next()) {
                    definition.getPrimaryKey().add(rs.getString("COLUMN_NAME").toUpperCase());
                }
            }
            return definition;
        }
    }
}
