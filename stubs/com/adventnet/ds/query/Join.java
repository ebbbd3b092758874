/*
 * Stand-in for the persistence framework's join of two tables on pairs of columns. Only the
 * inner join is used.
 */
package com.adventnet.ds.query;

public class Join {

    public static final int INNER_JOIN = 2;

    private final String baseTable;
    private final String referencedTable;
    private final String[] baseColumns;
    private final String[] referencedColumns;

    /**
     * joinType is ignored, so this stub always renders an INNER JOIN; the framework's Join also
     * honors LEFT_JOIN.
     */
    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
    }

    public String getReferencedTable() {
        return referencedTable;
    }

    public String toSQL() {
        StringBuilder sql = new StringBuilder(" INNER JOIN ").append(referencedTable).append(" ON ");
        for (int i = 0; i < baseColumns.length; i++) {
            if (i > 0) {
                sql.append(" AND ");
            }
            sql.append(baseTable).append('.').append(baseColumns[i]).append(" = ").append(referencedTable).append('.').append(referencedColumns[i]);
        }
        return sql.toString();
    }
}
