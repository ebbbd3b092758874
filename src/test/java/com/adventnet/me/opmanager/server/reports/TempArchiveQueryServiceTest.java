/*
 * Tests the temp-archive report pipeline against a real database through TestDb. Each test builds
 * a TestArchiveService from a request id, report parameters, an archive table and source tables,
 * then runs it. It checks the rows left in the archive table, the batches that were formed, and
 * that the request's temporary tables were dropped. Tables are created once for the class and
 * dropped at the end, rows are reseeded before each test, and the system properties and
 * maxRowsPerTable that tests change are reset after each one. The last test checks ReportUtil's
 * read-only query check directly.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.calvodex.opmanager.server.advancedreports.ondemandreports.OnDemandReportFilterObject;
import com.calvodex.opmanager.server.advancedreports.ondemandreports.OnDemandReportUtil;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import testsupport.TestDb;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class TempArchiveQueryServiceTest {

    /**
     * Written without spaces so that the same string serves as the DROP TABLE list and, split on
     * commas, as the names passed to clear().
     */
    static final String TABLES = "rpt_s1,rpt_s2,rpt_s3,rpt_s4,rpt_s5,rpt_arch,rpt_cp,rpt_pd";

    static void sql(String... statements) throws Exception {
        for (String statement : statements) {
            TestDb.exec(statement);
        }
    }

    /** The rows of a query as text. */
    static List<String> rows(String query, Object... params) throws Exception {
        return TestDb.query(query, params).stream().map(r -> r.values().toString()).collect(Collectors.toList());
    }

    @BeforeAll
    static void createTables() throws Exception {
        for (int i = 1; i <= 5; i++) {
            // IF NOT EXISTS lets the class run on a database where earlier runs left the tables
            // behind.
            sql("CREATE TABLE IF NOT EXISTS rpt_s" + i + " (MOID BIGINT, VAL BIGINT, NOTE VARCHAR(10))");
        }
        sql("CREATE TABLE IF NOT EXISTS rpt_arch (MOID BIGINT, VAL BIGINT)",
                "CREATE TABLE IF NOT EXISTS rpt_cp (BATCHID INT, REQUESTID BIGINT, PROBEID VARCHAR(10), MOID BIGINT,"
                        + " PERFGROUPNAME VARCHAR(20), VIOLATEDCOUNT BIGINT, POLLEDCOUNT BIGINT)",
                "CREATE TABLE IF NOT EXISTS rpt_pd (POLICYNAME VARCHAR(10), PERFGROUPID BIGINT, POLLNAME VARCHAR(10))");
    }

    @AfterAll
    static void dropTables() throws Exception {
        sql("DROP TABLE IF EXISTS " + TABLES);
    }

    /** Four devices: a (site 10, probe 1, Server), b (10, 2, Server), c (20, 1, Router), d (10, 3, Server). */
    @BeforeEach
    void seed() throws Exception {
        TestDb.clear(TABLES.split(","));
        TestDb.clear("ManagedObject", "OpManagerObject", "GroupTable", "BusinessViewDetails", "USERTOBUSINESSVIEWMAPPINGS",
                "AAALogin", "LOGICALGROUP", "LOGICALGROUPTODEVICE", "LOGICALGROUPTOINTERFACE", "OnDemandGroupMos");
        // The display names hold '_', '%' and a quote, so the inventory filter test can check that
        // each is matched literally. The quote is doubled inside this SQL literal.
        sql("INSERT INTO ManagedObject VALUES (1,'a','web_1',10,1), (2,'b','web%2',10,2), (3,'c','o''hara',20,1), (4,'d','db1',10,3)",
                "INSERT INTO OpManagerObject (NAME, CATEGORY) VALUES ('a','Server'), ('b','Server'), ('c','Router'), ('d','Server')",
                "INSERT INTO GroupTable VALUES ('bv1','a'), ('bv1','b'), ('bv1','d')",
                "INSERT INTO BusinessViewDetails VALUES (1,'bv1')",
                "INSERT INTO USERTOBUSINESSVIEWMAPPINGS VALUES (1,100)",
                "INSERT INTO AAALogin VALUES (100,5,'joe')",
                "INSERT INTO LOGICALGROUP VALUES (50)",
                "INSERT INTO LOGICALGROUPTODEVICE VALUES (50,1), (50,2), (50,4)",
                "INSERT INTO LOGICALGROUPTOINTERFACE VALUES (50,3)");
        // rpt_sN holds VAL 10^(N-1) for MOIDs 1 to 4, and a row the builders' NOTE <> 'skip' leaves out.
        for (int i = 1; i <= 5; i++) {
            // generate_series adds one row for each MOID from 1 to 4. For example, rpt_s3 gets VAL
            // 100 for each MOID, so summing rpt_s1 to rpt_s3 gives 1 + 10 + 100 = 111.
            sql("INSERT INTO rpt_s" + i + " SELECT g, " + (long) Math.pow(10, i - 1) + ", 'ok' FROM generate_series(1,4) g",
                    "INSERT INTO rpt_s" + i + " VALUES (1, 5000, 'skip')");
        }
    }

    @AfterEach
    void reset() {
        // Clears every property a test may have set, so values such as PROBE_ID do not leak into
        // later tests.
        for (String key : List.of("PROBE_SCOPED_USER_PROBE_IDS", "PROBE_ID", "PGSQL_CSTORE_ENABLED", "CSTORE_TABLES")) {
            System.clearProperty(key);
        }
        TempArchiveQueryService.maxRowsPerTable = 500000;
    }

    static ReportParams category(String category) {
        ReportParams params = new ReportParams();
        params.category = category;
        return params;
    }

    /** Waits up to 10 s for the request's temp and filter tables to be dropped; returns how many remain. */
    static int tablesLeft(long requestId) throws Exception {
        // ~ is a regular-expression match. For request 101 it finds names such as od_archive_101_
        // followed by anything, and od_filter_<digits>_101.
        String pattern = "^od_(archive_" + requestId + "_|filter_[0-9]+_" + requestId + "$)";
        int left = 0;
        // Polls up to 100 times, 100 ms apart. The loop ends as soon as no table matches, and
        // otherwise returns the count from the last try.
        for (int i = 0; i < 100; i++) {
            left = TestDb.query("SELECT 1 FROM information_schema.tables WHERE table_name ~ ?", pattern).size();
            if (left == 0) {
                break;
            }
            Thread.sleep(100);
        }
        return left;
    }

    @Test
    void plainReportBatchesTablesAndMergesThemWithOneAggregatedUnion() throws Exception {
        // rpt_s1 is listed twice so that the duplicate can be checked to run only once.
        TestArchiveService service = new TestArchiveService(101, category("Server"), "rpt_arch", "rpt_s1", "rpt_s2", "rpt_s1", "rpt_s3");
        service.aggregate = true;
        assertEquals("rpt_arch", service.startTempArchiveProcess());
        // Duplicates dropped, batches of 2; the filter leaves out the Router; sums span both temp tables.
        assertEquals(List.of("[rpt_s1, rpt_s2]", "[rpt_s3]"), service.batches.stream().map(Object::toString).sorted().collect(Collectors.toList()));
        // Each Server MOID's VAL is summed across the three tables as 1 + 10 + 100 = 111. The
        // 'skip' row of 5000 and the Router, MOID 3, are left out.
        assertEquals(List.of("[1, 111]", "[2, 111]", "[4, 111]"), rows("SELECT * FROM rpt_arch ORDER BY 1"));
        assertEquals(0, tablesLeft(101));
    }

    @Test
    void directInsertAndCteVariants() throws Exception {
        // No filter table and no temp tables: rows go straight in, without the merge's aggregation.
        TestArchiveService direct = new TestArchiveService(102, null, "rpt_arch", "rpt_s1", "rpt_s2");
        direct.skipFilterTableCreation = true;
        direct.isTempTableCreationRequired = false;
        direct.aggregate = true;
        assertEquals("rpt_arch", direct.startTempArchiveProcess());
        // All four devices, four kept rows from each of the two tables and not summed: 2 × 4 = 8
        // rows.
        assertEquals(8, rows("SELECT * FROM rpt_arch").size());

        TestDb.clear("rpt_arch");
        TestArchiveService cte = new TestArchiveService(103, category("Server"), "rpt_arch", "rpt_s2");
        cte.isCTEQuery = true;
        assertEquals("rpt_arch", cte.startTempArchiveProcess());
        // Only rpt_s2's VAL of 10, for the three Server devices.
        assertEquals(List.of("[1, 10]", "[2, 10]", "[4, 10]"), rows("SELECT * FROM rpt_arch ORDER BY 1"));
        assertEquals(0, tablesLeft(103));
    }

    @Test
    void timestampReportRunsOneTableABatchAndMergesEachTempTableOnItsOwn() throws Exception {
        TestArchiveService service = new TestArchiveService(104, category("Server"), "rpt_arch", "rpt_s1", "rpt_s2", "rpt_s3");
        service.queryMetaData.setTimeStampReport(true);
        service.aggregate = true;
        assertEquals("rpt_arch", service.startTempArchiveProcess());
        assertTrue(service.batches.stream().allMatch(b -> b.size() == 1));
        // Nine rows: three Server MOIDs times three tables, with each table's VAL kept on its own
        // rather than summed.
        assertEquals(List.of("[1, 1]", "[1, 10]", "[1, 100]", "[2, 1]", "[2, 10]", "[2, 100]", "[4, 1]", "[4, 10]", "[4, 100]"),
                rows("SELECT * FROM rpt_arch ORDER BY 1, 2"));
        assertEquals(0, tablesLeft(104));
    }

    @Test
    void cpReportSumsCountsAcrossBatchesWithTheProbeIdBound() throws Exception {
        System.setProperty("PROBE_ID", "7");
        ReportParams params = category("Server");
        params.archiverReportType = "CPReport";
        TestArchiveService service = new TestArchiveService(105, params, "rpt_cp", "rpt_s1", "rpt_s2", "rpt_s3");
        service.queryMetaData.setRepType("CPReport");
        service.cp = true;
        assertEquals("rpt_cp", service.startTempArchiveProcess());
        // Counts summed over the three tables give VIOLATEDCOUNT 1 + 10 + 100 = 111 and
        // POLLEDCOUNT 3. REQUESTID 105 comes from the service and PROBEID 7 from the PROBE_ID
        // property.
        assertEquals(List.of("[1, 105, 7, 1, cpu, 111, 3]", "[1, 105, 7, 2, cpu, 111, 3]", "[1, 105, 7, 4, cpu, 111, 3]"),
                rows("SELECT * FROM rpt_cp ORDER BY MOID"));
        assertEquals(0, tablesLeft(105));
    }

    @Test
    void percentileRunQueriesOneChunkOfManagedObjectsATask() throws Exception {
        TestDb.clear("rpt_s5");
        // Brings the managed objects to 2500, and gives each MOID in rpt_s5 twenty rows with VAL 1
        // to 20.
        sql("INSERT INTO ManagedObject (MOID) SELECT g FROM generate_series(5,2500) g",
                "INSERT INTO rpt_s5 SELECT g, v, 'ok' FROM generate_series(1,2500) g, generate_series(1,20) v");
        TestArchiveService service = new TestArchiveService(106, null, "rpt_arch", "rpt_s5");
        service.skipFilterTableCreation = true;
        assertEquals("rpt_arch", service.start95thTempArchiveProcess(2500, true));
        // 2500 objects in chunks of 1000 make three tasks, at offsets 0, 1000 and 2000.
        assertEquals(List.of("OFFSET 0 LIMIT 1000", "OFFSET 1000 LIMIT 1000", "OFFSET 2000 LIMIT 1000"),
                service.offsets.stream().sorted().collect(Collectors.toList()));
        // One row for each of the 2500 MOIDs. Every row holds 19, the 95th percentile of the
        // values 1 to 20, since 19 of the 20 values lie at or below it.
        assertEquals(List.of("[2500, 2500, 19, 19]"), rows("SELECT COUNT(*) AS C, COUNT(DISTINCT MOID) AS D, MIN(VAL), MAX(VAL) FROM rpt_arch"));
    }

    @Test
    void dumpInBatchesInsertsAllRowsOrNone() throws Exception {
        TestArchiveService service = new TestArchiveService(107, null, "rpt_arch");
        assertTrue(service.dumpIntoTempTableInBatches("(MOID, VAL) VALUES (?, ?)", List.of(List.of(1L, 5L), List.of(2L, 6L))));
        // "x" cannot be stored in the BIGINT MOID column, so the whole second call fails and its
        // first row, (3, 7), is not kept either.
        assertFalse(service.dumpIntoTempTableInBatches("(MOID, VAL) VALUES (?, ?)", List.of(List.of(3L, 7L), List.of("x", 8L))));
        assertEquals(List.of("[1, 5]", "[2, 6]"), rows("SELECT * FROM rpt_arch ORDER BY 1"));
    }

    @Test
    void errorPathsEndTheRun() throws Exception {
        // A filter query giving nothing stops the run before any batch.
        TestArchiveService noFilter = new TestArchiveService(108, null, "rpt_arch", "rpt_s1");
        noFilter.useFilter = false;
        assertNull(noFilter.startTempArchiveProcess());
        assertTrue(noFilter.batches.isEmpty());

        // A query that also writes is refused: neither statement runs.
        sql("INSERT INTO rpt_arch VALUES (9, 9)");
        TestArchiveService writer = new TestArchiveService(109, null, "rpt_arch", "rpt_s1");
        writer.skipFilterTableCreation = true;
        writer.isTempTableCreationRequired = false;
        writer.fixedQuery = "SELECT 1, 2; DELETE FROM rpt_arch";
        // The archive table name is still returned, but rpt_arch keeps only its earlier row, so
        // the DELETE never ran.
        assertEquals("rpt_arch", writer.startTempArchiveProcess());
        assertEquals(List.of("[9, 9]"), rows("SELECT * FROM rpt_arch"));

        // Column store whose filter table is created but takes no rows: the run stops, the table goes.
        sql("DROP SERVER IF EXISTS CSTORE_SERVER CASCADE", "DROP FOREIGN DATA WRAPPER IF EXISTS rpt_nowrite",
                "CREATE FOREIGN DATA WRAPPER rpt_nowrite", "CREATE SERVER CSTORE_SERVER FOREIGN DATA WRAPPER rpt_nowrite");
        System.setProperty("PGSQL_CSTORE_ENABLED", "true");
        TestArchiveService cstore = new TestArchiveService(111, null, "rpt_arch", "rpt_s1");
        try {
            assertNull(cstore.startTempArchiveProcess());
            assertTrue(cstore.batches.isEmpty());
            assertEquals(0, tablesLeft(111));
        } finally {
            // Runs even when an assertion fails, so that later tests do not find CSTORE_SERVER in
            // place.
            sql("DROP SERVER CSTORE_SERVER CASCADE", "DROP FOREIGN DATA WRAPPER rpt_nowrite");
        }
    }

    @Test
    void columnStoreTablesGetBatchesOfTheirOwn() throws Exception {
        System.setProperty("PGSQL_CSTORE_ENABLED", "true");
        // The upper-case name and the space after the comma check that table names are matched
        // regardless of case and padding.
        System.setProperty("CSTORE_TABLES", "RPT_S2, rpt_s4");
        TestArchiveService service = new TestArchiveService(110, null, "rpt_arch", "rpt_s1", "rpt_s2", "rpt_s3", "rpt_s4", "rpt_s5");
        service.skipFilterTableCreation = true;
        service.returnNull = true;
        assertEquals("rpt_arch", service.startTempArchiveProcess());
        // rpt_s2 and rpt_s4 share a batch of their own; the rest form batches of up to two, in the
        // order given.
        assertEquals(List.of("[rpt_s1, rpt_s3]", "[rpt_s2, rpt_s4]", "[rpt_s5]"), service.batches.stream().map(Object::toString).sorted().collect(Collectors.toList()));
    }

    /** The MOIDs the service's filter query selects, after checking its value types. */
    static List<String> filterMos(TestArchiveService service, Integer... types) throws Exception {
        // The filter query fills these lists with the bound values' type codes and values, in the
        // order of its placeholders.
        List<Integer> typeList = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        String query = service.getFilterQuery(typeList, values).toString();
        assertEquals(List.of(types), typeList, query);
        return rows(query + " ORDER BY 1", values.toArray());
    }

    @Test
    void filterJoinsAndCriteriaSelectTheRightDevices() throws Exception {
        // Joins present: every criterion continues with AND.
        System.setProperty("PROBE_SCOPED_USER_PROBE_IDS", "1, 3");
        ReportParams params = category("Server");
        params.bview = "bv1";
        params.customerId = 10L;
        params.probeId = "1, 2";
        params.isProbeScopedUser = true;
        params.addnlParams = Map.of("archiverPaginationCriteria", "ManagedObject.MOID <= ?",
                "archiverPaginationPSValues", List.of(4L), "archiverPaginationPSTypes", List.of(2));
        // Each criterion narrows the set. Server gives a, b and d; bv1 gives a, b and d; customer
        // 10 gives a, b and d; probes 1 and 2 give a and b; the user's probes 1 and 3 exclude b;
        // and MOID <= 4 keeps all of them. Only MOID 1 is left.
        assertEquals(List.of("[1]"), filterMos(new TestArchiveService(111, params, "rpt_arch"), 3, 3, 2, 2, 2, 2));

        // No join: the first criterion opens the WHERE.
        params = new ReportParams();
        params.customerId = 10L;
        params.probeId = "2,3";
        // Customer 10 gives MOIDs 1, 2 and 4, and probes 2 and 3 then keep 2 and 4.
        assertEquals(List.of("[2]", "[4]"), filterMos(new TestArchiveService(111, params, "rpt_arch"), 2, 2, 2));

        params = new ReportParams();
        params.logicalGroupId = 50;
        params.groupSubCategory = "Device";
        params.userName = "joe";
        // Group 50's devices are 1, 2 and 4, all of which joe sees through bv1.
        assertEquals(List.of("[1]", "[2]", "[4]"), filterMos(new TestArchiveService(111, params, "rpt_arch"), 2, 3));
        params.groupSubCategory = "Interface";
        params.userName = null;
        // With the Interface subcategory, the group's interface table gives MOID 3.
        assertEquals(List.of("[3]"), filterMos(new TestArchiveService(111, params, "rpt_arch"), 2));

        // Central group MOs replace the request's earlier ones and take the place of the logical group.
        OnDemandReportUtil.getInstance().generateSQLViewForGroupMos(111, List.of(1L, 2L, 4L), 1);
        params.groupSubCategory = "Device";
        TestArchiveService central = new TestArchiveService(111, params, "rpt_arch");
        central.queryMetaData.setCentralGroupMos(List.of(2L, 3L));
        central.userId = 5;
        // The stored 1, 2 and 4 give way to the central MOs 2 and 3. User 5 is joe's mapping, and
        // joe does not see c (MOID 3), so only 2 remains.
        assertEquals(List.of("[2]"), filterMos(central, 2));
    }

    @Test
    void businessViewAndUserFiltersTogetherKeepTheViewsDevicesTheUserSees() throws Exception {
        // joe sees bv1 (a, b, d); bv2 holds a and c
        sql("INSERT INTO GroupTable VALUES ('bv2','a'), ('bv2','c')", "INSERT INTO BusinessViewDetails VALUES (2,'bv2')");
        ReportParams params = new ReportParams();
        params.bview = "bv2";
        params.userName = "joe";
        assertEquals("rpt_arch", new TestArchiveService(115, params, "rpt_arch", "rpt_s1").startTempArchiveProcess());
        // bv2 holds a and c, and joe sees a, b and d, so only a (MOID 1) remains, with rpt_s1's
        // VAL of 1.
        assertEquals(List.of("[1, 1]"), rows("SELECT * FROM rpt_arch"));
        assertEquals(0, tablesLeft(115));
    }

    @Test
    void inventoryAndPerformanceCriteriaRun() throws Exception {
        TestArchiveService service = new TestArchiveService(112, null, "rpt_arch");
        QueryMetaData meta = service.queryMetaData;
        // The display names are web_1, web%2, o'hara and db1 for MOIDs 1 to 4. '%' and '_' match
        // literally, so contains "%" finds only web%2 and starts with "web_" finds only web_1. Not
        // contains "web" keeps 3 and 4, and ends with "1" finds web_1 and db1. "Not Equals" in
        // mixed case checks that the operator's case is ignored.
        String[][] cases = {{"equals", "[\"o'hara\"]", "[[3]]"}, {"Not Equals", "[\"o'hara\",\"db1\"]", "[[1], [2]]"},
                {"contains", "[\"%\"]", "[[2]]"}, {"not contains", "[\"web\"]", "[[3], [4]]"},
                {"starts with", "[\"web_\"]", "[[1]]"}, {"ends with", "[\"1\"]", "[[1], [4]]"}};
        for (String[] c : cases) {
            meta.setFiltersMap(Map.of("M", List.of(new OnDemandReportFilterObject("ManagedObject", "DISPLAYNAME", c[1], c[0], "VARCHAR"))));
            assertEquals(c[2], rows("SELECT MOID FROM ManagedObject WHERE " + service.getInventoryFilters(null, null) + " ORDER BY 1").toString(), c[0]);
        }
        // Filters are joined with OR; numeric columns take numbers only.
        meta.setFiltersMap(Map.of("M", List.of(new OnDemandReportFilterObject("ManagedObject", "MOID", "[\"2\", 4]", "equals", "BIGINT"),
                new OnDemandReportFilterObject("ManagedObject", "DISPLAYNAME", "[\"o'hara\"]", "equals", "VARCHAR"))));
        // MOID 2 or 4, or the name o'hara, gives [2], [3], [4]. The MOIDs are written unquoted
        // even though "2" arrives as a string.
        assertEquals("[[2], [3], [4]]", rows("SELECT MOID FROM ManagedObject WHERE " + service.getInventoryFilters(null, null) + " ORDER BY 1").toString());
        meta.setFiltersMap(Map.of("M", List.of(new OnDemandReportFilterObject("ManagedObject", "MOID", "[\"1 OR 1=1\"]", "equals", "BIGINT"))));
        // Text that is not a number fails to parse and throws before any SQL runs.
        assertThrows(NumberFormatException.class, () -> service.getInventoryFilters(null, null));

        // A and B are asked for by name and C by its group 7. D, whose only distinguishing value
        // is the poll name 'stat', is also selected, while E is not.
        sql("INSERT INTO rpt_pd VALUES ('A',1,'x'), ('B',1,'x'), ('C',7,'x'), ('D',2,'stat'), ('E',3,'y')");
        meta.setModuleId("1");
        meta.setPerfMonitorsList(List.of("A", "B"));
        meta.setPerfGroupList(List.of("7"));
        meta.setResponseMonitorsList(List.of("r"));
        List<Integer> types = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        String perf = service.getPerfCriteriaForAdvancedReportDataSource(values, types);
        // Two names and then one group id are bound, with these type codes in that order.
        assertEquals(List.of(3, 3, 2), types);
        assertEquals("[[A], [B], [C], [D]]", rows("SELECT POLICYNAME FROM rpt_pd PD WHERE " + perf + " ORDER BY 1", values.toArray()).toString());
        meta.setModuleId("5");
        // Module "5" gives no performance criterion, whereas module "1" does.
        assertNull(service.getPerfCriteriaForAdvancedReportDataSource(values, types));
    }

    @Test
    void archiveTableSizeAndCopy() throws Exception {
        sql("INSERT INTO rpt_cp (REQUESTID, MOID) VALUES (113, 1), (113, 2), (113, 3), (114, 1)", "INSERT INTO rpt_arch VALUES (1, 1), (2, 2)");
        TempArchiveQueryService.maxRowsPerTable = 2;
        // rpt_cp has a REQUESTID column, so only the request's rows are counted: 3 rows for
        // request 113 exceed 2, and 1 row for 114 does not.
        assertTrue(new TestArchiveService(113, null, "rpt_cp").isMaxRowsPerTableExceeded());
        assertFalse(new TestArchiveService(114, null, "rpt_cp").isMaxRowsPerTableExceeded());
        // rpt_arch has no REQUESTID, so all of its rows count: 2 is not more than 2, but after one
        // more insert, 3 is.
        assertFalse(new TestArchiveService(113, null, "rpt_arch").isMaxRowsPerTableExceeded());
        sql("INSERT INTO rpt_arch VALUES (3, 3)");
        assertTrue(new TestArchiveService(113, null, "rpt_arch").isMaxRowsPerTableExceeded());

        String copy = new TestArchiveService(113, null, "rpt_cp").createNewTempArchiveTable();
        try {
            String columns = "SELECT column_name, data_type FROM information_schema.columns WHERE table_name = lower(?) ORDER BY ordinal_position";
            // The copy has the same column names and types, in the same order, and no rows.
            // lower() is used because the generated name may carry upper case that the catalog
            // stores folded.
            assertEquals(rows(columns, "rpt_cp"), rows(columns, copy));
            assertEquals(List.of(), rows("SELECT * FROM " + copy));
        } finally {
            sql("DROP TABLE " + copy);
        }
    }

    @Test
    void injectionCheckPassesOnlyReads() {
        for (String q : List.of("SELECT NAME FROM ManagedObject WHERE NAME = 'x; drop table y' ;", "WITH a AS (SELECT 1 AS v) SELECT v FROM a",
                "SELECT PERCENTILE_DISC(0.95) WITHIN GROUP (ORDER BY VAL) FROM t #OFFSET_LIMIT#", "SELECT LASTUPDATEDTIME, \"delete\" FROM t -- drop")) {
            // These all read only: a semicolon inside a string or at the end, a CTE, the
            // #OFFSET_LIMIT# placeholder, a quoted "delete" identifier and a trailing comment.
            assertFalse(ReportUtil.checkForSQLInjectionExceptReadOnly(q), q);
        }
        for (String q : List.of("SELECT 1; SELECT 2", "update t SET a = 1", "WITH d AS (DELETE FROM t RETURNING *) SELECT * FROM d",
                "SELECT * INTO t2 FROM t", "SELECT 'a'';' ; DROP TABLE t", "SELECT 1 /* ; */ ; TRUNCATE t")) {
            // These are flagged: a second statement, UPDATE, a data-modifying CTE, SELECT INTO, a
            // doubled quote followed by DROP, and a semicolon hidden in a block comment before
            // TRUNCATE.
            assertTrue(ReportUtil.checkForSQLInjectionExceptReadOnly(q), q);
        }
    }
}
