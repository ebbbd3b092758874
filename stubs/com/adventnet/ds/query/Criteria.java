/*
 * Stand-in for the persistence framework's query criteria: column = value comparisons joined
 * with AND and OR. It renders as SQL with bound parameters, and it can test a held row, where
 * values are compared as text.
 */
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.List;

public class Criteria {

    private final Column column;
    private final Object value;
    private final Criteria left;
    private final Criteria right;
    private final String operator;

    /**
     * Only QueryConstants.EQUAL is known, so every comparison is an equality.
     */
    public Criteria(Column column, Object value, int comparator) {
        this(column, value, null, null, null);
    }

    private Criteria(Column column, Object value, Criteria left, String operator, Criteria right) {
        this.column = column;
        this.value = value;
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Criteria and(Criteria criteria) {
        return new Criteria(null, null, this, "AND", criteria);
    }

    public Criteria or(Criteria criteria) {
        return new Criteria(null, null, this, "OR", criteria);
    }

    /**
     * The table of the first column compared.
     */
    public String getTableName() {
        return column != null ? column.getTableName() : left.getTableName();
    }

    /**
     * Appends this criteria's values to params in placeholder order.
     */
    public String toSQL(List<Object> params) {
        if (column == null) {
            return "(" + left.toSQL(params) + " " + operator + " " + right.toSQL(params) + ")";
        }
        params.add(value);
        return column.getTableName() + "." + column.getColumnName() + " = ?";
    }

    public boolean matches(Row row) {
        if (column == null) {
            return "AND".equals(operator) ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
        }
        return String.valueOf(row.get(column.getColumnName())).equals(String.valueOf(value));
    }
}
