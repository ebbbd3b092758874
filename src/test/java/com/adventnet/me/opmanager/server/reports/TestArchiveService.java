/*
 * Subclass of TempArchiveQueryService whose query builders return small SQL over the tables they
 * are handed. createQuery records a copy of each batch's table list in batches, and
 * createQueryForIF95th records each offset string in offsets, so a test can check them afterwards.
 * Flags set before the service runs choose the output: the CP shape, an outer aggregation, a fixed
 * or null query, no filter query, or a user join. The builders are synchronized and the record
 * lists are copy-on-write, so concurrent calls don't lose entries.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.me.opmanager.server.util.TopoDBUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A report over the rpt_s* test tables (MOID, VAL, NOTE): each batch is a UNION ALL over its
 * tables, binding a STRING then a LONG per table, limited to the filter table's MOIDs.
 */
class TestArchiveService extends TempArchiveQueryService {

    /**
     * Each entry is a copy of the table list one createQuery call received, kept in call order.
     */
    final List<List<String>> batches = new CopyOnWriteArrayList<>();
    final List<String> offsets = new CopyOnWriteArrayList<>();
    /**
     * When false, getFilterQuery returns null instead of a filter query.
     */
    boolean useFilter = true;
    /**
     * When true, and cp is false, buildAggregationQuery wraps the union in a SUM per MOID.
     */
    boolean aggregate;
    /**
     * Switches the per-table select to the CP column shape and routes merge and aggregation to the
     * CP builders.
     */
    boolean cp;
    /**
     * With returnNull set and fixedQuery unset, createQuery returns null after recording the
     * batch.
     */
    boolean returnNull;
    String fixedQuery;
    /**
     * A non-zero value adds the user join to the filter query.
     */
    long userId;

    /**
     * The dynamic tables keep the order they are passed in, and the report type is fixed to
     * "Availability".
     */
    TestArchiveService(long requestId, ReportParams params, String archiveTable, String... tables) {
        super(new QueryMetaData());
        queryMetaData.setRequestId(requestId);
        queryMetaData.setReportParams(params);
        queryMetaData.setRepType("Availability");
        queryMetaData.setDynamicTablesList(List.of(tables));
        tempArchiveTable = archiveTable;
    }

    @Override
    protected synchronized String createQuery(int batchIndex, List<String> tables, List<Integer> types, List<Object> values) {
        // Copied so that later changes to the caller's list don't alter what was recorded.
        batches.add(new ArrayList<>(tables));
        // The batch is recorded before this return, so batches counts the call even when no SQL is
        // built.
        if (returnNull || fixedQuery != null) {
            return fixedQuery;
        }
        StringBuilder query = new StringBuilder();
        for (String table : tables) {
            if (query.length() > 0) {
                query.append(" UNION ALL ");
            }
            query.append(cp ? "SELECT S.MOID, 'cpu' AS PERFGROUPNAME, S.VAL AS VIOLATEDCOUNT, 1 AS POLLEDCOUNT" : "SELECT S.MOID, S.VAL");
            query.append(" FROM ").append(table).append(" S WHERE S.NOTE <> ? AND S.VAL >= ?");
            // skipFilterTableCreation and filterTable are inherited; the MOID restriction is added
            // only when the filter table is being created.
            if (!skipFilterTableCreation) {
                query.append(" AND S.MOID IN (SELECT MOID FROM ").append(filterTable).append(")");
            }
            // Two bindings per table, in placeholder order: STRING "skip" for NOTE, then LONG 0
            // for VAL. Two tables give four bindings: STRING, LONG, STRING, LONG.
            types.add(TopoDBUtil.STRING);
            values.add("skip");
            types.add(TopoDBUtil.LONG);
            values.add(0L);
        }
        // isCTEQuery is inherited; when set, the whole union becomes the body of a WITH clause.
        return isCTEQuery ? "WITH B AS (" + query + ") SELECT MOID, VAL FROM B" : query.toString();
    }

    @Override
    protected synchronized String createQueryTimeStampReport(int batchIndex, List<String> tables, List<Integer> types, List<Object> values) {
        return createQuery(batchIndex, tables, types, values);
    }

    @Override
    protected synchronized String createQueryCPReports(int batchIndex, List<String> tables, List<Integer> types, List<Object> values) {
        return createQuery(batchIndex, tables, types, values);
    }

    @Override
    protected synchronized Map createQueryForIF95th(int batchIndex, List<String> tables, List<Integer> types, List<Object> values) {
        // Pages of 1000: batchIndex 1 gives "OFFSET 0 LIMIT 1000" and batchIndex 3 gives "OFFSET
        // 2000 LIMIT 1000".
        String offset = "OFFSET " + (batchIndex - 1) * 1000 + " LIMIT 1000";
        offsets.add(offset);
        // Only the first table is used. The query carries a #OFFSET_LIMIT# marker, and the offset
        // text is returned separately under "offsetLimit".
        return Map.of("query", "SELECT S.MOID, PERCENTILE_DISC(0.95) WITHIN GROUP (ORDER BY S.VAL) FROM " + tables.get(0)
                        + " S WHERE S.MOID IN (SELECT MOID FROM ManagedObject ORDER BY MOID #OFFSET_LIMIT#) GROUP BY S.MOID",
                "offsetLimit", offset, "overPartition", List.of());
    }

    @Override
    protected StringBuffer getMergeSelectQuery() {
        return cp ? getMergeSelectQueryForCPReports() : super.getMergeSelectQuery();
    }

    @Override
    protected String buildAggregationQuery(String union, List<Integer> types, List<Object> values) {
        if (cp) {
            return buildCPReportAggregationQuery(union, types, values);
        }
        if (!aggregate) {
            return union;
        }
        // The HAVING bound is the last placeholder, so its LONG is appended after all of the
        // union's bindings.
        types.add(TopoDBUtil.LONG);
        values.add(0L);
        return "SELECT MOID, SUM(VAL) FROM (" + union + ") AS U GROUP BY MOID HAVING SUM(VAL) > ?";
    }

    @Override
    protected StringBuffer getFilterQuery(List<Integer> types, List<Object> values) {
        if (!useFilter) {
            return null;
        }
        // Report-param joins come first, then the user join, then the criteria, so values are
        // bound in that order.
        StringBuffer query = new StringBuffer("SELECT ManagedObject.MOID FROM ManagedObject");
        getFilterQueryJoinFromReportParams(query, types, values);
        if (userId != 0) {
            query.append(" ").append(getUserIDJoin(userId, values, types));
        }
        getFilterQueryCriteriaFromReportParams(query, types, values);
        return query;
    }
}
