/*
 * Stand-in for the persistence framework's table definition, read from JDBC metadata by
 * MetaDataUtil: the columns in order (upper-cased), their SQL types and the primary key.
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableDefinition {

    private final String tableName;
    private final Map<String, String> sqlTypes = new LinkedHashMap<>();
    private final List<String> primaryKey = new ArrayList<>();

    public TableDefinition(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void addColumn(String columnName, String sqlType) {
        sqlTypes.put(columnName.toUpperCase(), sqlType);
    }

    public List<String> getColumnNames() {
        return new ArrayList<>(sqlTypes.keySet());
    }

    /**
     * The column's type as PostgreSQL names it, with its length where it has one, such as
     * "varchar(250)" or "int8".
     */
    public String getSQLType(String columnName) {
        return sqlTypes.get(columnName.toUpperCase());
    }

    public List<String> getPrimaryKey() {
        return primaryKey;
    }
}
