/*
 * Stand-in for the persistence framework's data access API over the database that
 * RelationalAPI names. Queries are built with bound parameters; table layouts and primary keys
 * come from the database's metadata (MetaDataUtil).
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataAccess {

    public static DataObject constructDataObject() {
        return new WritableDataObject();
    }

    /**
     * Reads the rows of every table that has a select column, joins included. A table's row
     * repeated by a join is held once, by its primary key (all its values when it has none).
     */
    public static DataObject get(SelectQuery query) throws DataAccessException {
        Map<String, List<String>> columnsByTable = new LinkedHashMap<>();
        Map<String, TableDefinition> definitions = new LinkedHashMap<>();
        List<String> selected = new ArrayList<>();
        for (Column column : query.getSelectColumns()) {
            TableDefinition definition;
            try {
                definition = definitions.computeIfAbsent(column.getTableName(), DataAccess::definition);
            } catch (RuntimeException e) {
                throw new DataAccessException("Unable to read table " + column.getTableName(), e);
            }
            List<String> names = "*".equals(column.getColumnName()) ? definition.getColumnNames() : List.of(column.getColumnName().toUpperCase());
            for (String name : names) {
                selected.add(column.getTableName() + "." + name);
            }
            columnsByTable.computeIfAbsent(column.getTableName(), table -> new ArrayList<>()).addAll(names);
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(String.join(", ", selected));
        sql.append(" FROM ").append(query.getTable().getTableName());
        for (Join join : query.getJoins()) {
            sql.append(join.toSQL());
        }
        List<Object> params = new ArrayList<>();
        if (query.getCriteria() != null) {
            sql.append(" WHERE ").append(query.getCriteria().toSQL(params));
        }
        WritableDataObject dataObject = new WritableDataObject();
        Map<String, Set<List<String>>> seen = new LinkedHashMap<>();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = prepare(connection, sql.toString(), params, false);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                int index = 1;
                for (Map.Entry<String, List<String>> entry : columnsByTable.entrySet()) {
                    Row row = new Row(entry.getKey());
                    for (String name : entry.getValue()) {
                        row.set(name, rs.getObject(index++));
                    }
                    List<String> pk = definitions.get(entry.getKey()).getPrimaryKey();
                    List<String> key = new ArrayList<>();
                    for (String name : pk.isEmpty() ? entry.getValue() : pk) {
                        Object value = row.getValue(name);
                        key.add(value instanceof byte[] ? new String((byte[]) value) : String.valueOf(value));
                    }
                    if (seen.computeIfAbsent(entry.getKey().toUpperCase(), table -> new HashSet<>()).add(key)) {
                        dataObject.hold(row);
                    }
                }
            }
        } catch (SQLException | RuntimeException e) {
            throw new DataAccessException("Unable to read: " + sql, e);
        }
        return dataObject;
    }

    /**
     * Inserts the rows added since the read and writes the generated keys back into them.
     */
    public static DataObject add(DataObject dataObject) throws DataAccessException {
        return write((WritableDataObject) dataObject, false);
    }

    /**
     * Inserts the rows added since the read, as add does, and updates the rows marked by
     * updateRow by their primary key. A row is written once.
     */
    public static DataObject update(DataObject dataObject) throws DataAccessException {
        return write((WritableDataObject) dataObject, true);
    }

    public static void delete(Criteria criteria) throws DataAccessException {
        delete(criteria.getTableName(), criteria);
    }

    public static void delete(DeleteQuery query) throws DataAccessException {
        delete(query.getTableName(), query.getCriteria());
    }

    private static void delete(String tableName, Criteria criteria) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        String sql = "DELETE FROM " + tableName + (criteria != null ? " WHERE " + criteria.toSQL(params) : "");
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = prepare(connection, sql, params, false)) {
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new DataAccessException("Unable to delete: " + sql, e);
        }
    }

    /**
     * All rows are written in one transaction: a failure writes none of them.
     */
    private static DataObject write(WritableDataObject dataObject, boolean withUpdates) throws DataAccessException {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            connection.setAutoCommit(false);
            try {
                for (Row row : dataObject.addedRows) {
                    insert(connection, row);
                }
                if (withUpdates) {
                    for (Row row : dataObject.updatedRows) {
                        update(connection, row);
                    }
                }
                connection.commit();
            } catch (SQLException | RuntimeException e) {
                connection.rollback();
                throw e;
            }
        } catch (SQLException | RuntimeException e) {
            throw new DataAccessException("Unable to write rows", e);
        }
        dataObject.addedRows.clear();
        if (withUpdates) {
            dataObject.updatedRows.clear();
        }
        return dataObject;
    }

    private static void insert(Connection connection, Row row) throws SQLException {
        List<String> columns = row.getColumns();
        List<Object> params = new ArrayList<>();
        StringBuilder values = new StringBuilder();
        for (String column : columns) {
            values.append(values.length() == 0 ? "?" : ", ?");
            params.add(row.getValue(column));
        }
        String sql = "INSERT INTO " + row.getTableName() + " (" + String.join(", ", columns) + ") VALUES (" + values + ")";
        try (PreparedStatement ps = prepare(connection, sql, params, true)) {
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) {
                    ResultSetMetaData metaData = keys.getMetaData();
                    for (int i = 1; i <= metaData.getColumnCount(); i++) {
                        row.set(metaData.getColumnName(i), keys.getObject(i));
                    }
                }
            }
        }
    }

    private static void update(Connection connection, Row row) throws SQLException {
        List<String> pk = definition(row.getTableName()).getPrimaryKey();
        if (pk.isEmpty()) {
            throw new SQLException("Table " + row.getTableName() + " has no primary key to update by");
        }
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("UPDATE ").append(row.getTableName()).append(" SET ");
        String separator = "";
        for (String column : row.getColumns()) {
            if (!pk.contains(column)) {
                sql.append(separator).append(column).append(" = ?");
                params.add(row.getValue(column));
                separator = ", ";
            }
        }
        separator = " WHERE ";
        for (String column : pk) {
            sql.append(separator).append(column).append(" = ?");
            params.add(row.getValue(column));
            separator = " AND ";
        }
        try (PreparedStatement ps = prepare(connection, sql.toString(), params, false)) {
            ps.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, List<Object> params, boolean returnKeys) throws SQLException {
        PreparedStatement ps = returnKeys ? connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : connection.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
        return ps;
    }

    private static TableDefinition definition(String tableName) {
        try {
            TableDefinition definition = MetaDataUtil.getTableDefinitionByName(tableName);
            if (definition == null) {
                throw new IllegalArgumentException("No such table: " + tableName);
            }
            return definition;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
