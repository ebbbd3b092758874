/*
 * Stand-in for the persistence framework's data object implementation. Rows are held per table
 * (names match without regard to case) in the order they came; the rows added and those marked
 * for update wait there until DataAccess writes them.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WritableDataObject implements DataObject {

    private final Map<String, List<Row>> rows = new LinkedHashMap<>();
    final Set<Row> addedRows = new LinkedHashSet<>();
    final Set<Row> updatedRows = new LinkedHashSet<>();

    public boolean isEmpty() {
        return rows.values().stream().allMatch(List::isEmpty);
    }

    public void addRow(Row row) {
        hold(row);
        addedRows.add(row);
    }

    public void updateRow(Row row) {
        if (!rowsOf(row.getTableName()).contains(row)) {
            hold(row);
        }
        if (!addedRows.contains(row)) {
            updatedRows.add(row);
        }
    }

    public Row getRow(String tableName) {
        List<Row> tableRows = rowsOf(tableName);
        return tableRows.isEmpty() ? null : tableRows.get(0);
    }

    public Row getFirstRow(String tableName) {
        return getRow(tableName);
    }

    public Iterator<Row> getRows(String tableName) {
        return new ArrayList<>(rowsOf(tableName)).iterator();
    }

    public Iterator<Row> getRows(String tableName, Criteria criteria) {
        List<Row> matching = new ArrayList<>();
        for (Row row : rowsOf(tableName)) {
            if (criteria.matches(row)) {
                matching.add(row);
            }
        }
        return matching.iterator();
    }

    /**
     * Holds a row that a read gave, not to be written.
     */
    void hold(Row row) {
        rows.computeIfAbsent(row.getTableName().toUpperCase(), table -> new ArrayList<>()).add(row);
    }

    private List<Row> rowsOf(String tableName) {
        return rows.getOrDefault(tableName.toUpperCase(), List.of());
    }
}
