/*
 * Stand-in for the persistence framework's data object: the rows of one or more tables that a
 * read gave, plus the rows added or marked for update since, which DataAccess.add and
 * DataAccess.update write.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;

public interface DataObject {

    boolean isEmpty();

    void addRow(Row row);

    void updateRow(Row row);

    /**
     * The table's first row, or null when it has none.
     */
    Row getRow(String tableName);

    Row getFirstRow(String tableName);

    Iterator<Row> getRows(String tableName);

    /**
     * The table's held rows that the criteria matches, comparing values as text.
     */
    Iterator<Row> getRows(String tableName, Criteria criteria);
}
