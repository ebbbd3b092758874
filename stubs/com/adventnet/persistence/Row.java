/*
 * Stand-in for the persistence framework's row: column values of one table row. Column names
 * match without regard to case and getColumns() gives them upper-cased. A blob column takes an
 * InputStream, and get and getBlob give a fresh stream over its bytes.
 */
package com.adventnet.persistence;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Row {

    private final String tableName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void set(String columnName, Object value) {
        if (value instanceof InputStream) {
            try {
                value = ((InputStream) value).readAllBytes();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        values.put(columnName.toUpperCase(), value);
    }

    public Object get(String columnName) {
        Object value = values.get(columnName.toUpperCase());
        return value instanceof byte[] ? new ByteArrayInputStream((byte[]) value) : value;
    }

    public InputStream getBlob(String columnName) {
        return (InputStream) get(columnName);
    }

    public List<String> getColumns() {
        return new ArrayList<>(values.keySet());
    }

    /**
     * The stored value itself, blobs as bytes, for binding to SQL.
     */
    Object getValue(String columnName) {
        return values.get(columnName.toUpperCase());
    }
}
