/*
 * Collects one report request's rows into the destination table named by tempArchiveTable, by
 * splitting the work into SQL batches that run on shared static thread pools. A run can first
 * build a deduplicated filter table from getFilterQuery. Each batch task then asks a subclass hook
 * for its SELECT, writes the result into its own uniquely named table (or straight into the
 * destination), and counts down the instance latch. The caller waits on that latch, merges the
 * batch tables, and hands every temp and filter table to a single-thread cleanup pool. The join
 * and criteria helpers append SQL text and, in step, its prepared-statement values and types to
 * two parallel lists that setPreparedStatementParameters binds by position. Fields such as latch,
 * filterTable and batchSize change during a run, so an instance carries one run at a time.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.me.itom.framework.concurrent.ITOMThreadPoolExecutor;
import com.adventnet.me.opmanager.operations.dbutil.ITOMDBParamUtil;
import com.adventnet.me.opmanager.server.cstore.CstoreUtil;
import com.adventnet.me.opmanager.server.report.ReportConstants;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.report.ReportsLogger;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.server.util.UserScopeUtil;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.server.advancedreports.AdvReportsConstants;
import com.calvodex.opmanager.server.advancedreports.AdvancedReportsUtil;
import com.calvodex.opmanager.server.advancedreports.ondemandreports.OnDemandReportFilterObject;
import com.calvodex.opmanager.server.advancedreports.ondemandreports.OnDemandReportUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;

/**
 * Base class for portal-side temp archive query orchestration.
 * This class fans out per-table(or per-batch) temp-archive tasks,
 * collects completion via CountDownLatch, merges temp outputs into the
 * final requestid/history table, and finally cleans up temp tables.
 *
 * Timestamp reports are merged per temp table: sequentially on MSSQL and
 * through the parallel merge executor otherwise. Other reports are merged
 * with a single UNION ALL insert.
 */
public abstract class TempArchiveQueryService {

	/**
	 * Default number of tables per batch task; the static block may replace it from
	 * REPORTS_TEMP_ARCHIVE_BATCH_SIZE before any instance copies it into batchSize.
	 */
	private static int defaultBatchSize = 2;
	/**
	 * Per-instance copy, so startTempArchiveProcess can force it to 1 on this instance without
	 * changing the static default seen by other instances.
	 */
	protected int batchSize = defaultBatchSize;
	/**
	 * Public static row cap for a temp archive table, overridable through
	 * MAX_ROWS_TEMP_ARCHIVE_TABLE when the class loads; one value is shared by every instance.
	 */
	public static int maxRowsPerTable = 500000;
    /**
     * Destination for the request's rows. While it is null or empty, dumpIntoTempTable,
     * dumpIntoTempTableInBatches and mergeTempTablesToMainTable log a warning and write nothing.
     */
    protected String tempArchiveTable = "";
    /**
     * Name of the table built by createAndInsertDataInFilterTable. It is set to null when that
     * build fails, which makes both start methods return null, and dropAllTempTables queues it for
     * dropping at the end of a run.
     */
    protected String filterTable = "";
    /**
     * When true, the start methods neither build a filter table nor check filterTable before
     * dispatching batches.
     */
    protected boolean skipFilterTableCreation = false;
    /**
     * True makes each batch write into its own new table that is merged later; false makes batches
     * insert straight into tempArchiveTable and adds nothing to the merge list.
     * start95thTempArchiveProcess sets it to false and leaves it that way on the instance.
     */
    protected boolean isTempTableCreationRequired = true;

    /**
     * Set for archive queries that begin with WITH definitions, so dumpIntoTempTable keeps the CTE
     * part outside the derived table when it wraps the query in SELECT INTO.
     */
    protected boolean isCTEQuery = false;

	/**
	 * Per-request inputs: request id, table list, report type flags, filters and report
	 * parameters, read by every step of a run.
	 */
	protected QueryMetaData queryMetaData;

	private ReportsLogger logger = new ReportsLogger(TempArchiveQueryService.class.getName());

	/**
	 * Pool shared by every instance for batch dump tasks. Its size comes from
	 * REPORTS_BATCH_THREAD_POOL_SIZE (default 8) and its queue holds at most 500 waiting tasks.
	 */
	private static ThreadPoolExecutor executor = null;

	/**
	 * Pool used only by mergeTimestampTablesParallel. Its size comes from
	 * REPORTS_MERGE_THREAD_POOL_SIZE (default 4) and its queue holds 100 tasks.
	 */
	private static ThreadPoolExecutor mergeExecutor = null;

	/**
	 * One worker thread, so table drops from all requests run one after another and the requesting
	 * thread never waits for them.
	 */
	private static ThreadPoolExecutor cleanUpExecutor = null;

	/**
	 * Process-wide counter appended to batch table names; together with the request id and the
	 * timestamp it keeps names distinct when several batches start in the same millisecond.
	 */
	private static final AtomicLong TEMP_TABLE_SEQ = new AtomicLong(0);

	protected ArrayList columnsToSkip;
	
	/**
	 * Replaced at the start of each run with one count per dispatched task, and awaited by the
	 * start method. Each task must count it down once: fewer leaves the caller blocked, more lets
	 * it continue before all batches end.
	 */
	CountDownLatch latch = null;

	/**
	 * Only logs and stores the metadata. The filter table, the destination and the batch queries
	 * are all resolved later, during a start call.
	 */
	public TempArchiveQueryService(QueryMetaData queryMetaData) {
		logger.info("TempArchiveQueryService:Initializing TempArchiveQueryService for RequestId: " + queryMetaData.getRequestId());
		this.queryMetaData = queryMetaData;
	}

	static {
		// Runs once when the class loads, before any instance exists. A setting that is missing
		// keeps its default; a value that is not an integer prints a stack trace and also keeps
		// the default.
		String reportsTempArchiveBatchSize = NmsUtil.getParameter("REPORTS_TEMP_ARCHIVE_BATCH_SIZE");
		String maxRowsTempArchiveTable = NmsUtil.getParameter("MAX_ROWS_TEMP_ARCHIVE_TABLE");

		if (reportsTempArchiveBatchSize != null) {
			try {
				defaultBatchSize = Integer.parseInt(reportsTempArchiveBatchSize);
			}
			catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		if (maxRowsTempArchiveTable != null) {
			try {
				maxRowsPerTable = Integer.parseInt(maxRowsTempArchiveTable);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Fallback pool sizes, used when REPORTS_BATCH_THREAD_POOL_SIZE or
		// REPORTS_MERGE_THREAD_POOL_SIZE is absent or unparsable.
		int batchThreadPoolSize = 8;
		int mergeThreadPoolSize = 4;

		String batchThreadParam = NmsUtil.getParameter("REPORTS_BATCH_THREAD_POOL_SIZE");
		if (batchThreadParam != null) {
			try {
				batchThreadPoolSize = Integer.parseInt(batchThreadParam);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		String mergeThreadParam = NmsUtil.getParameter("REPORTS_MERGE_THREAD_POOL_SIZE");
		if (mergeThreadParam != null) {
			try {
				mergeThreadPoolSize = Integer.parseInt(mergeThreadParam);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The three pools are created once here and shared by every instance in the process; the
		// LinkedBlockingQueue capacities bound how many tasks can wait in each.
		executor = new ITOMThreadPoolExecutor("REPORTS_TEMP_ARCHIVE_QUEUE", batchThreadPoolSize, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(500));

		mergeExecutor = new ITOMThreadPoolExecutor("REPORTS_TEMP_MERGE_QUEUE", mergeThreadPoolSize, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(100));

		cleanUpExecutor = new ITOMThreadPoolExecutor("REPORTS_CLEANUP_ARCHIVE_QUEUE", 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(500));
	}

	/**
	 * Delegates the row-count check to OnDemandReportUtil, passing the destination table and the
	 * request id.
	 */
	protected boolean isMaxRowsPerTableExceeded() {
		return OnDemandReportUtil.getInstance().isMaxRowsPerTableExceeded(tempArchiveTable, queryMetaData.getRequestId());
	}

	/**
	 * Synchronized on the instance, so concurrent batch tasks asking for a new table name are
	 * served one at a time. The returned name is not stored in tempArchiveTable here.
	 */
	protected synchronized String createNewTempArchiveTable() {
		return OnDemandReportUtil.getInstance().createNewTempArchiveTable(tempArchiveTable);
	}

	/**
	 * Logs current concurrency state of all three ThreadPoolExecutors at INFO.
	 */
	private void logExecutorStats(String phase, long requestId) {
		// Reads live pool counters without any lock, so the logged numbers are a snapshot that
		// other requests may already have changed.
		logger.info("TempArchiveQueryService [" + phase + "] RequestId=" + requestId
				+ " | BatchPool: active=" + executor.getActiveCount()
				+ ", queued=" + executor.getQueue().size()
				+ ", poolSize=" + executor.getPoolSize()
				+ ", completedTotal=" + executor.getCompletedTaskCount()
				+ " | MergePool: active=" + mergeExecutor.getActiveCount()
				+ ", queued=" + mergeExecutor.getQueue().size()
				+ " | CleanupPool: active=" + cleanUpExecutor.getActiveCount()
				+ ", queued=" + cleanUpExecutor.getQueue().size());
	}

	/**
	 * Starts the temp archive process by fanning out table batches in parallel
	 * and waiting until all batches complete, then merges the temp tables.
	 *
	 * Timestamp reports that are not aggregated on monitor, or are aggregated
	 * on groups, use a batch size of 1 so each table is executed in its own task.
	 * When row and cstore tables are mixed, batches never span both kinds.
	 *
	 * @return the temp archive table name, or null on failure
	 */
	public String startTempArchiveProcess() {
		// Wall-clock start of the run, used only for the total-time log line at the end.
		long startTime = System.currentTimeMillis();
		logger.fine("************************ TempArchiveQueryService: Stating Temp Archive Process for Requestid: " + this.queryMetaData.getRequestId() + " ************************");
		logExecutorStats("TempArchiveQueryService:startTempArchiveProcess-BEGIN", queryMetaData.getRequestId());

		// LinkedHashSet drops repeated table names while keeping first-seen order, so a table
		// listed twice is queried once: [A, B, A] becomes [A, B].
		List<String> dynamicTablesList = new ArrayList<>(new LinkedHashSet(queryMetaData.getDynamicTablesList()));
		// batch needs to be 1 in case of archiving happening at group/instance/interface level., but filtr at device level
		if (queryMetaData.isTimeStampReport() && (!queryMetaData.isAggregateOnMonitor() || queryMetaData.isAggregateOnGroups())) {
			// The forced value is stored in the instance field, so it also applies to any later
			// run on this instance.
			batchSize = 1;
		}
		
		// Stays -1 when no split is made; otherwise it is the index of the first cstore table
		// after the row tables are moved to the front.
		int groupBoundary = -1;
		// The split only matters when a batch can hold more than one table and a column-store mode
		// is active.
		if (batchSize > 1 && CstoreUtil.isPGCstoreOrMSSQLColumnStoreEnabled()) {
			List<String> rowTables = new ArrayList<>();
			List<String> cstoreTables = new ArrayList<>();
			for (String table : dynamicTablesList) {
				if (CstoreUtil.isCachedCstoreTable(table)) {
					cstoreTables.add(table);
				} else {
					rowTables.add(table);
				}
			}
			// Reordering happens only when both kinds are present. A list that is all row tables
			// or all cstore tables keeps its order, and groupBoundary stays -1.
			if (!(rowTables.isEmpty() || cstoreTables.isEmpty())) {
				dynamicTablesList.clear();
				dynamicTablesList.addAll(rowTables);
				dynamicTablesList.addAll(cstoreTables);
				groupBoundary = rowTables.size();
				logger.info("TempArchiveQueryService: Separated tables - Row tables: " + rowTables.size() + ", Cstore tables: " + cstoreTables.size());
			}
		}
		logger.info("Total Tables Size: " + dynamicTablesList.size());
		logger.info("Table lists: " + dynamicTablesList);
		logger.info("Batch size: " + batchSize);
		
		int startIndex = 0;
		// Id of the requesting thread, captured so that each task's log lines can be tied back to
		// this run.
		final long threadId = Thread.currentThread().getId();
		
		int tablesSize = dynamicTablesList.size();
		int taskSize;
		int batchIndex = 1;
		
		// The two groups are counted apart because a batch never crosses the boundary. With 3 row
		// and 3 cstore tables and batchSize 2, this gives ceil(3/2)+ceil(3/2)=4 tasks, while
		// ceil(6/2) would give only 3 and leave the latch waiting for a task that is never
		// submitted.
		if (groupBoundary > 0) {
			// Calculate taskSize separately for row and cstore groups to prevent batches from spanning the boundary
			int rowTaskSize = (groupBoundary + batchSize - 1) / batchSize; // Ceiling division
			int cstoreTaskSize = (tablesSize - groupBoundary + batchSize - 1) / batchSize; // Ceiling division
			taskSize = rowTaskSize + cstoreTaskSize;
		} else {
			// Ceiling division done by hand: 7 tables with batchSize 2 give 3 full batches plus 1
			// for the remainder, so 4 tasks. With no tables taskSize is 0, the latch opens at once
			// and the loop submits nothing.
			taskSize = tablesSize / batchSize;
			int remainder = tablesSize % batchSize;
			if (remainder != 0) {
				taskSize = taskSize + 1;
			}
		}
		
		// The count must equal the number of loop iterations below. If it is higher, await blocks;
		// if it is lower, await returns before every task has finished.
		latch = new CountDownLatch(taskSize);
		// Copy-on-write because batch tasks add names concurrently, and the cleanup thread later
		// iterates over this same list and clears it.
		final List<String> temptablelist = new CopyOnWriteArrayList();
		
		// The filter table is built once, before any batch is dispatched. A failed build leaves
		// filterTable null or empty and the run returns null. That return comes before the try
		// below, so no cleanup is queued for it.
		if (!skipFilterTableCreation) {
			createAndInsertDataInFilterTable();
			if (filterTable == null || filterTable.isEmpty()) {
				logger.warning("TempArchiveQueryService: filterTable is null/empty after createAndInsertDataInFilterTable for requestid " + queryMetaData.getRequestId() + ". Aborting archive process.");
				return null;
			}
		}
		
		// Splits the ordered list into consecutive slices. For 3 row and 4 cstore tables with
		// batchSize 2, the slices are [0,2), [2,3), [3,5) and [5,7).
		while (startIndex < tablesSize) {
			// New lists for each batch, because that batch's query builder fills them and they are
			// bound only to that batch's statement.
			final List<Integer> preparedStatementTypes = new ArrayList<Integer>();
			final List<Object> preparedStatementValues = new ArrayList<Object>();
			
			int endIndex = Math.min(startIndex + batchSize, tablesSize);
			// With groupBoundary 3 and batchSize 2, the slice starting at 2 would end at 4 and mix
			// row and cstore tables, so it is cut to [2,3) and the next slice starts at 3.
			if (groupBoundary > 0 && startIndex < groupBoundary && endIndex > groupBoundary) {
				endIndex = groupBoundary; // Cap batch at group boundary
			}
			// subList returns a view backed by dynamicTablesList. The list is not modified after
			// this loop, so the views stay valid while the tasks read them.
			final List<String> eachBatch = dynamicTablesList.subList(startIndex, endIndex); // taking part of the list of the original list
			startIndex = endIndex; // moves the index to next batch
			// Copied into a final local for the anonymous Runnable; batch numbers start at 1 and
			// go up by one per task.
			final int finalBatchIndex = batchIndex;

			executor.submit(new Runnable() {
				public void run()  {
					try {
						logger.info("TempArchiveQueryService: Processing batch index " + finalBatchIndex + " for RequestId: " + queryMetaData.getRequestId() + " and parent Thread id: " + threadId);
						String archiveQuery = null;
						ReportParams reportParams = queryMetaData.getReportParams();
						// Timestamp reports take precedence over CPReport; every other report uses
						// createQuery. All three builders return null in this class and are meant
						// to be overridden.
						if(queryMetaData.isTimeStampReport() == true) {
							archiveQuery = createQueryTimeStampReport(finalBatchIndex, eachBatch, preparedStatementTypes, preparedStatementValues);
						} else if(reportParams!=null && reportParams.archiverReportType!=null && reportParams.archiverReportType.equalsIgnoreCase("CPReport")) {
							archiveQuery = createQueryCPReports(finalBatchIndex, eachBatch, preparedStatementTypes, preparedStatementValues);
						} else {
							archiveQuery = createQuery(finalBatchIndex, eachBatch, preparedStatementTypes, preparedStatementValues);
						}
						// A null query never reaches dumpIntoTempTable, whose finally would count
						// the latch down, so the count-down has to happen here.
						if(archiveQuery == null) {
							logger.warning("TempArchiveQueryService: Archive query is null for requestid " + queryMetaData.getRequestId() + " for batch index " + finalBatchIndex);
							latch.countDown();
							return;
						}

						dumpIntoTempTable(finalBatchIndex, temptablelist, archiveQuery, preparedStatementTypes, preparedStatementValues);
					} catch (Exception e) {
						logger.warning("Exception occurred in TempArchiveQueryService for requestid " + queryMetaData.getRequestId());
						logger.throwing(e);
						latch.countDown();
					}
				}
			});
			batchIndex++;
		}

		try {
			// Blocks the requesting thread, with no timeout, until every task has counted down.
			latch.await();
			logExecutorStats("TempArchiveQueryService:startTempArchiveProcess-AFTER_LATCH", queryMetaData.getRequestId());
			// When every batch failed or produced no query, the list is empty and the merge is
			// skipped; the destination name is returned in either case.
			if(!temptablelist.isEmpty()) {
				logger.info("TempArchiveQueryService: Temp tables lists to merge: " + temptablelist);
				mergeTempTablesToMainTable(temptablelist);
			}

			logger.info("************************ TempArchiveQueryService: OVERALL TIME TAKEN FOR TEMP ARCHIVE PROCESS COMPLETE: " + (System.currentTimeMillis() - startTime) + "ms" + " ************************");
			return this.tempArchiveTable;
		} catch (InterruptedException ie) {
			logger.warning("TempArchiveQueryService: Interrupted while waiting for batch completion for requestid " + queryMetaData.getRequestId());
			Thread.currentThread().interrupt();
			return null;
		} catch (Exception e) {
			logger.warning("Exception occurred startTempArchiveProcess for requestid " + queryMetaData.getRequestId());
			logger.throwing(e);
			return null;
		} finally {
			// Runs on every exit once the try has started, success included. The drops are only
			// queued, so the batch and filter tables can outlive this return for a short time.
			dropAllTempTables(temptablelist);
		}
	}

	public String start95thTempArchiveProcess(int totalMO, boolean isDevice) {
		long startTime = System.currentTimeMillis();
		logger.fine("************************ TempArchiveQueryService: Stating Temp Archive Process for Requestid: " + this.queryMetaData.getRequestId() + " ************************");
		logExecutorStats("TempArchiveQueryService:start95thTempArchiveProcess-BEGIN", queryMetaData.getRequestId());
		// Every task receives the same full, deduplicated table list; tasks differ only by batch
		// index, which the 95th query hook gets as its first argument.
		final List<String> dynamicTablesList = new ArrayList<>(new LinkedHashSet(queryMetaData.getDynamicTablesList()));
		logger.info("Table lists: " + dynamicTablesList);
		logger.info("Total Tables Size " + dynamicTablesList.size());
		logger.fine("Total MO Size " + totalMO);
		int startIndex = 0;
		int batchIndex = 1;
		int taskSize;
		// Tasks are counted from the number of monitored objects, not tables. If the per-batch
		// limit were 100, 250 objects would give 2 full batches plus 1 for the remaining 50, so 3
		// tasks.
		if(isDevice) {
			taskSize = (totalMO / ReportConstants.maxDeviceToQueryFor95th);
		} else {
			taskSize = (totalMO / ReportConstants.maxInterfaceToQueryFor95th);
		}
		int remainder = isDevice ? (totalMO % ReportConstants.maxDeviceToQueryFor95th) : totalMO % ReportConstants.maxInterfaceToQueryFor95th;
		if (remainder != 0) {
			taskSize += 1;
		}
		// Sized from the task count above; with totalMO 0 the latch starts at 0 and the loop below
		// submits nothing.
		latch = new CountDownLatch(taskSize);
		final List<String> temptablelist = new CopyOnWriteArrayList();
		if(!skipFilterTableCreation) {
			createAndInsertDataInFilterTable();
			if (filterTable == null || filterTable.isEmpty()) {
				logger.warning("TempArchiveQueryService: filterTable is null/empty after createAndInsertDataInFilterTable for requestid " + queryMetaData.getRequestId() + ". Aborting 95th archive process.");
				return null;
			}
		}
		// Batches of this process write straight into tempArchiveTable, so dumpIntoTempTable adds
		// no names to temptablelist and the merge below is skipped when the list stays empty.
		isTempTableCreationRequired = false;
		// Advances by the per-batch limit, so the loop runs ceil(totalMO / limit) times. With a
		// limit of 100 and 250 objects, startIndex goes 0, 100, 200, 300, which matches the latch
		// count.
		while (startIndex < totalMO) {
			if(isDevice) {
				startIndex = startIndex + ReportConstants.maxDeviceToQueryFor95th;
			} else {
				startIndex = startIndex + ReportConstants.maxInterfaceToQueryFor95th;
			}
			
			final int finalBatchIndex = batchIndex;

			executor.submit(new Runnable() {
				public void run()  {
					try {
						// Created inside the task, so each batch builds and binds its own
						// parameter values.
						List<Integer> preparedStatementTypes = new ArrayList<Integer>();
						List<Object> preparedStatementValues = new ArrayList<Object>();
						// The hook returns a map holding the query under "query", the MSSQL
						// partition texts under "overPartition" and the limit text under
						// "offsetLimit". This base version returns null, so the get call throws
						// and the catch below counts the latch down.
						Map queryMap = createQueryForIF95th(finalBatchIndex, dynamicTablesList, preparedStatementTypes, preparedStatementValues);
						dumpIntoTempTable(finalBatchIndex, temptablelist, (String) queryMap.get("query"), preparedStatementTypes, preparedStatementValues, (List) queryMap.get("overPartition"), (String) queryMap.get("offsetLimit"));
					} catch (Exception e) {
						logger.warning("Exception occurred in TempArchiveQueryService for requestid " + queryMetaData.getRequestId());
						logger.throwing(e);
						// Covers failures raised before dumpIntoTempTable, which does its own
						// count-down in its finally.
						latch.countDown();
					}
				}
			});
			batchIndex = batchIndex + 1;
		}

		try {
			// Same unbounded wait as in startTempArchiveProcess; each dispatched task releases one
			// count.
			latch.await();
			logExecutorStats("TempArchiveQueryService:start95thTempArchiveProcess-AFTER_LATCH", queryMetaData.getRequestId());
			if (!temptablelist.isEmpty()) {
				mergeTempTablesToMainTable(temptablelist);
			}

			logger.info("************************ TempArchiveQueryService: OVERALL TIME TAKEN FOR 95th TEMP ARCHIVE PROCESS COMPLETE: " + (System.currentTimeMillis() - startTime) + "ms" + " ************************");
			return this.tempArchiveTable;
		} catch (InterruptedException ie) {
			logger.warning("TempArchiveQueryService: Interrupted while waiting for 95th batch completion for requestid " + queryMetaData.getRequestId());
			Thread.currentThread().interrupt();
			return null;
		} catch (Exception e) {
			logger.warning("Exception occurred start95thTempArchiveProcess for requestid " + queryMetaData.getRequestId());
			logger.throwing(e);
			return null;
		} finally {
			dropAllTempTables(temptablelist);
		}
	}

	/**
	 * Default query builder used by report-specific subclasses.
	 *
	 * @param batchIndex current batch index used for batch-specific temp output binding
	 * @param batchTables tables included in the current batch
	 * @param outParamTypes receives prepared-statement parameter types
	 * @param outParamValues receives prepared-statement parameter values
	 * @return temp-archive SELECT SQL for the current batch
	 */
	protected synchronized String createQuery(int batchIndex, List<String> batchTables, List<Integer> outParamTypes, List<Object> outParamValues) {
		// Base version produces no query. The batch task treats null as nothing to dump and counts
		// the latch down without touching the database.
		return null;
	}

	/**
	 * Default set of columns skipped while storing aggregated/history rows.
	 *
	 * @return column names that should be excluded from storage
	 */
	protected List<String> getColumnsToSkip() {
		// The result is passed to CstoreUtil.createTable when a per-batch table is created in
		// column-store PostgreSQL mode.
		return null;
	}

	/**
	 * Default merge SELECT used when subclasses do not override an optimized
	 * temp-table merge projection.
	 *
	 * @return select clause used for temp-to-main merge queries.
	 */
	protected StringBuffer getMergeSelectQuery() {
		// The TEMP qualifier matches the "as temp" alias that every merge query appends after
		// FROM.
		return new StringBuffer("SELECT TEMP.* ");
	}

	/**
	 * Hook for subclasses that need an extra aggregation layer on top of the
	 * merged temp-result union before inserting into the individual table output.
	 *
	 * @param unionQuery merged union query built from temp tables
	 * @param preparedStatementTypes receives prepared-statement parameter types
	 * @param preparedStatementValues receives prepared-statement parameter values
	 * @return final aggregation SQL to execute.
	 */
	protected String buildAggregationQuery(String unionQuery, List<Integer> preparedStatementTypes,
			List<Object> preparedStatementValues) {
		// Passes the query through unchanged and adds no parameters. An override that wraps it, in
		// the way buildCPReportAggregationQuery adds a GROUP BY, must append a value and a type to
		// the given lists for each placeholder it introduces.
		return unionQuery;
	}

	protected StringBuffer getFilterQuery(List<Integer> preparedStatementTypes, List<Object> preparedStatementValues) {
		// With skipFilterTableCreation false, returning null leaves filterTable at its empty
		// default, and both start methods then return null.
		return null;
	}

	/**
	 * Builds a PreparedStatement-safe IN clause from a list of long values.
	 *
	 * <p>Example: {@code buildInClause(ids, values, types)} with ids = [1L,2L,3L]
	 * returns {@code "?,?,?"} and populates {@code values} with [1L,2L,3L]
	 * and {@code types} with three {@code TopoDBUtil.LONG} entries.
	 *
	 * @param values The list of long values to include
	 * @param preparedStatementValues List to append values to
	 * @param preparedStatementTypes List to append types to
	 * @return String with comma-separated placeholders, or empty string if values is null/empty
	 */
	protected String buildInClause(List<Long> values, List<Object> preparedStatementValues,
			List<Integer> preparedStatementTypes) {
		// Null and empty input both return "" and add no parameters, so a caller that wraps the
		// result in IN (...) gets an empty list.
		if (values == null || values.isEmpty()) {
			return "";
		}
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < values.size(); i++) {
			result.append("?");
			// The value and its type are appended in the same step, so both lists stay aligned by
			// index with the placeholders written so far.
			preparedStatementValues.add(values.get(i));
			preparedStatementTypes.add(TopoDBUtil.LONG);
			if (i < values.size() - 1) {
				result.append(",");
			}
		}
		return result.toString();
	}

	/**
	 * Builds a PreparedStatement-safe IN clause from a list of string values.
	 *
	 * <p>Example: {@code buildInClauseForStrings(names, values, types)}
	 * with names = ["eth0","eth1"] returns {@code "?,?"} and populates values
	 * accordingly with {@code TopoDBUtil.STRING} type codes.
	 *
	 * @param values The list of string values to include
	 * @param preparedStatementValues List to append values to
	 * @param preparedStatementTypes List to append types to
	 * @return String with comma-separated placeholders, or empty string if values is null/empty
	 */
	protected String buildInClauseForStrings(List<String> values, List<Object> preparedStatementValues,
			List<Integer> preparedStatementTypes) {
		// Same contract as buildInClause, except that each value is bound as a string.
		if (values == null || values.isEmpty()) {
			return "";
		}
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < values.size(); i++) {
			result.append("?");
			// The value and the STRING type go in together, keeping the two lists the same length.
			preparedStatementValues.add(values.get(i));
			preparedStatementTypes.add(TopoDBUtil.STRING);
			if (i < values.size() - 1) {
				result.append(",");
			}
		}
		return result.toString();
	}

	protected synchronized Map createQueryForIF95th(int batchIndex, List<String> batchTables, List<Integer> outParamTypes, List<Object> outParamValues) {
		// Base version returns null; start95thTempArchiveProcess then fails while reading the map
		// and counts the latch down in its catch.
		return null;
	}

	protected synchronized String createQueryTimeStampReport(int batchIndex, List<String> batchTables, List<Integer> outParamTypes, List<Object> outParamValues) {
		// Null here makes the timestamp batch task skip the dump and count the latch down itself.
		return null;
	}

	protected synchronized String createQueryCPReports(int batchIndex, List<String> batchTables, List<Integer> outParamTypes, List<Object> outParamValues) {
		// Null here makes the CPReport batch task skip the dump and count the latch down itself.
		return null;
	}

	protected synchronized String startTempArchiveProcessForecastReport() {
		return null;
	}

	public boolean dumpIntoTempTable(final int finalBatchIndex, final List<String> temptablelist, String archiveQuery, List<Integer> preparedStatementTypes, List<Object> preparedStatementValues) {
		// Overload for queries without percentile placeholders: no OVER-partition texts and no
		// offset limit.
		return this.dumpIntoTempTable(finalBatchIndex, temptablelist, archiveQuery, preparedStatementTypes, preparedStatementValues, null, null);
	}

	public boolean dumpIntoTempTable(final int finalBatchIndex, final List<String> temptablelist, String archiveQuery, List<Integer> preparedStatementTypes, List<Object> preparedStatementValues, List<String> overPartitionList, String offsetLimit) {
		// Rewrites the batch query into SELECT INTO or INSERT INTO, runs it in one transaction,
		// and reports success as the return value; whatever happens, the finally block releases
		// one latch count.
		try {
			// This refusal still counts the latch down, because the return passes through the
			// finally below.
			if (tempArchiveTable == null || tempArchiveTable.isEmpty()) {
				logger.warning("Temp Archive Table is empty or not defined. Dropping archive query to dump" + tempArchiveTable);
				return false;
			}
			logger.fine("Archive Query : " + archiveQuery);
			// For percentile queries, a copy with #OFFSET_LIMIT# blanked out is kept; that copy is
			// the text logged when the check rejects the query.
			String queryForSqlInjCheck = archiveQuery;
			if(queryForSqlInjCheck.contains("PERCENTILE_DISC"))
			{
				queryForSqlInjCheck = queryForSqlInjCheck.replaceAll("#OFFSET_LIMIT#"," ");
			}
			/* Checking for sql injection in archive query*/
			if(ReportUtil.checkForSQLInjectionExceptReadOnly(archiveQuery) && queryMetaData.getRepType() != null && !queryMetaData.getRepType().equalsIgnoreCase("CPReport")) {
				logger.warning("SQL Injection identified in the archive query during TempArchiving. Query : ");
				logger.warning(queryForSqlInjCheck);
				return false;
			}
			// #OFFSET_LIMIT# is filled in after the check on every database. On MSSQL each
			// ##OVERPARTITION## is then filled in turn from overPartitionList, first entry into
			// the first occurrence.
			if(archiveQuery.contains("PERCENTILE_DISC")) {
				archiveQuery = archiveQuery.replaceAll("#OFFSET_LIMIT#",offsetLimit);
				if(ITOMDBParamUtil.getInstance().isMSSQL()) {
					for(String overPartition : overPartitionList) {
						archiveQuery = archiveQuery.replaceFirst("##OVERPARTITION##", overPartition);//for order by column
					}
				}
			}
			long stTime = System.currentTimeMillis();
			// Defaults to the destination itself, which is where rows go when no per-batch table
			// is wanted.
			String newTempArchiveTable = tempArchiveTable;
			if (isTempTableCreationRequired) {
				// Atomic sequence combined with timestamp to guarantee unique table names
				// even when multiple batches are dispatched within the same millisecond.
				newTempArchiveTable = CstoreUtil.tempTablePrefixForOD + "Archive_" + queryMetaData.getRequestId() + "_" + System.currentTimeMillis() + "_" + TEMP_TABLE_SEQ.incrementAndGet();
				// Column-store PostgreSQL gets the INSERT form below, so the table is created
				// first with the destination's definition minus getColumnsToSkip; other databases
				// create it through SELECT INTO.
				if (CstoreUtil.isCstoreEnabledPgsql()) {
					TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tempArchiveTable);
					CstoreUtil.createTable("OpManager", tableDefinition, newTempArchiveTable, getColumnsToSkip());
					logger.info("TempArchiveQueryService: Time taken to create new temp table, TableName: " + newTempArchiveTable + " ,Time taken: " + (System.currentTimeMillis() - stTime) + "ms");
				}
				// Registered before the insert runs, so the run's cleanup also covers a table
				// whose insert fails afterwards.
				temptablelist.add(newTempArchiveTable);
			}
			logger.info("TempArchiveQueryService: Dumping Data into Temp Archive Table : " + newTempArchiveTable);
			StringBuffer insertQuery = new StringBuffer("");
			// Three shapes: SELECT INTO a new table, SELECT INTO with the CTE kept in front, and
			// INSERT INTO for a pre-created column-store table or for the destination itself.
			if (!CstoreUtil.isCstoreEnabledPgsql() && isTempTableCreationRequired) {
				if (isCTEQuery) {
					// The CTE part has to be split off before the SELECT INTO wrap is applied,
					// otherwise paren-counting fails because the outer SELECT INTO parens
					// are already in the string.
					String trimmedQuery = archiveQuery.trim();
					// Finds the end of the last CTE definition. For "WITH a AS (X), b AS (Y)
					// SELECT * FROM b", the first return to depth 0 is followed by ", b", so
					// scanning continues; the second is followed by "SELECT", so mainQueryStart is
					// set just after it.
					int depth = 0;
					int mainQueryStart = -1;
					for (int i = 0; i < trimmedQuery.length(); i++) {
						char c = trimmedQuery.charAt(i);
						if (c == '(') {
							depth++;
						} else if (c == ')') {
							depth--;
							if (depth == 0) {
								String remaining = trimmedQuery.substring(i + 1).trim();
								if (!remaining.startsWith(",")) {
									mainQueryStart = i + 1;
									break;
								}
							}
						}
					}
					// A result of -1 means no closing parenthesis at depth 0 was followed by
					// something other than a comma; in that case only the warning below is logged
					// and insertQuery stays empty.
					if (mainQueryStart > 0) {
						String ctePart = trimmedQuery.substring(0, mainQueryStart);
						String mainQuery = trimmedQuery.substring(mainQueryStart).trim();
						insertQuery.append(ctePart);
						// Produces "WITH a AS (X), b AS (Y) SELECT * INTO T FROM (SELECT * FROM b)
						// AS T", so the CTE stays at the front of the statement.
						insertQuery.append(" SELECT * INTO ").append(newTempArchiveTable).append(" FROM (");
						insertQuery.append(mainQuery);
						insertQuery.append(") AS ").append(newTempArchiveTable);
					} else {
						logger.warning("TempArchiveQueryService: CTE query paren parsing failed for requestid " +
								queryMetaData.getRequestId() + ". Unable to construct SELECT INTO for CTE query.");
					}
				} else {
					// The derived table reuses the new table's name as its alias.
					insertQuery.append("SELECT * INTO ").append(newTempArchiveTable).append(" FROM (");
					insertQuery.append(archiveQuery);
					insertQuery.append(") AS ").append(newTempArchiveTable);
				}
			} else {
				// No column list is given, so the SELECT's columns must match the target table's
				// column order.
				insertQuery.append("INSERT INTO ");
				insertQuery.append(newTempArchiveTable);
				insertQuery.append(" ");
				insertQuery.append(archiveQuery);
			}
			try (Connection connection = RelationalAPI.getInstance().getConnection()) {
				// The insert and its commit form one unit; the rollback below discards a partial
				// insert.
				connection.setAutoCommit(false);
				try {
					long sTime1 = System.currentTimeMillis();
					try (PreparedStatement ps = connection.prepareStatement(insertQuery.toString())) {
						setPreparedStatementParameters(ps, preparedStatementTypes, preparedStatementValues);
						// Prepared-statement toString output depends on the JDBC driver and may or
						// may not show the bound values.
						logger.info("TempArchiveQueryService: Archive Query FOR THREAD ID " + Thread.currentThread().getId() + " - " + ps.toString());
						ps.execute();
					}
					connection.commit();
					logger.info("TempArchiveQueryService: TIME TAKEN FOR THREAD ID for bulk insert " + Thread.currentThread().getId() + " - " + (System.currentTimeMillis() - sTime1) + "ms");
					return true;
				} catch (Exception e) {
					try {
						connection.rollback();
					} catch (SQLException ex) {
						logger.warning("TempArchiveQueryService: Exception during rollback");
						logger.throwing(ex);
					}
					// Rethrown to the outer catch, which logs the table and the query; the method
					// then returns false.
					throw e;
				} finally {
					try {
						// Autocommit is restored before try-with-resources closes the connection,
						// so nobody who reuses it is left in manual-commit mode.
						connection.setAutoCommit(true);
					} catch (SQLException ex) {
						logger.warning("TempArchiveQueryService: Exception resetting autoCommit");
						logger.throwing(ex);
					}
				}
			}
		} catch (Exception e) {
			logger.warning("Exception while dumping into temparchive table " + tempArchiveTable);
			logger.warning("Archive Query : " + archiveQuery);
			logger.throwing(e);

		} finally {
			// Every call counts down once, whether it returned true, returned false early or
			// failed; the task counts assume one dump per task.
			if(latch != null) {
				latch.countDown();
			}
		}
		// Reached only after an exception; each successful path has already returned true.
		return false;
	}

	/**
	 * Copies the rows of every batch table into the destination, either as one UNION ALL insert or
	 * table by table for timestamp reports.
	 */
	private void mergeTempTablesToMainTable(List<String> temptablelist) {
		if (tempArchiveTable == null || tempArchiveTable.isEmpty() ) {
			logger.warning("TempArchiveQueryService: Cannot merge temp tables: tempArchiveTable is null or empty");
			return;
		}
		if(temptablelist.isEmpty()) {
			logger.info("TempArchiveQueryService: No temp tables present to merge.");
			return;
		}

		// Timestamp reports are merged one table at a time instead of through a single UNION ALL.
		if(queryMetaData.isTimeStampReport()) {
			mergeTimestampTables(temptablelist);
			return;
		}

		try {
			StringBuffer unionQuery = new StringBuffer("");
			StringBuffer selectQueryBuffer = getMergeSelectQuery();
			boolean first = true;
			// For tables t1 and t2 this builds "SELECT TEMP.* FROM t1 as temp UNION ALL SELECT
			// TEMP.* FROM t2 as temp"; UNION ALL keeps duplicate rows.
			for(String tempTable : temptablelist) {
				if(!first) {
					unionQuery.append(" UNION ALL ");
				}
				first = false;
				unionQuery.append(selectQueryBuffer.toString());
				unionQuery.append(" FROM ").append(tempTable).append(" as temp ");
			}

			List<Integer> mergeParamTypes = new ArrayList<>();
			List<Object> mergeParamValues = new ArrayList<>();
			// Any parameters the hook adds are bound to the final INSERT below, in the order the
			// hook appended them.
			String aggregationQuery = buildAggregationQuery(unionQuery.toString(), mergeParamTypes, mergeParamValues);

			StringBuffer insertQuery = new StringBuffer("");
			insertQuery.append("INSERT INTO ");
			insertQuery.append(this.tempArchiveTable);
			insertQuery.append(" ");
			insertQuery.append(aggregationQuery);

			logger.info("TempArchiveQueryService: Merge query: " + insertQuery.toString());
			long sttime = System.currentTimeMillis();

			// No explicit transaction is used; the insert runs under the connection's current
			// commit mode.
			try (Connection connection = RelationalAPI.getInstance().getConnection();
			     PreparedStatement ps = connection.prepareStatement(insertQuery.toString())) {
				setPreparedStatementParameters(ps, mergeParamTypes, mergeParamValues);
				ps.execute();
			}
			logger.info("TempArchiveQueryService: TOTAL TIME TAKEN TO INSERT TEMP TABLES TO PARENT TABLE:: " + (System.currentTimeMillis() - sttime) + "ms");
		} catch (Exception e) {
			logger.warning("Exception while merging temp tables into main table");
			logger.throwing(e);
		}
	}

	private void mergeTimestampTables(List<String> temptablelist) {
		long startTime = System.currentTimeMillis();
		logger.info("TempArchiveQueryService: Starting timestamp merge for " + temptablelist.size() + " temp tables into " + tempArchiveTable);

		// MSSQL merges run one after another; other databases run them concurrently on the merge
		// pool.
		if(ITOMDBParamUtil.getInstance().isMSSQL()) {
			mergeTimestampTablesMSSQL(temptablelist);
		} else {
			mergeTimestampTablesParallel(temptablelist);
		}

		logger.info("TempArchiveQueryService: TOTAL TIME TAKEN FOR TIMESTAMP MERGE:: " + (System.currentTimeMillis() - startTime) + "ms");
	}

	private void mergeTimestampTablesMSSQL(List<String> temptablelist) {
		StringBuffer selectQueryBuffer = getMergeSelectQuery();
		int totalTables = temptablelist.size();
		int tableIndex = 0;
		// Each table gets its own connection and transaction. If the third of five tables fails,
		// it is rolled back and logged, and tables 1, 2, 4 and 5 stay inserted.
		for (String tempTable : temptablelist) {
			tableIndex++;
			try (Connection conn = RelationalAPI.getInstance().getConnection()) {
				conn.setAutoCommit(false);
				try {
					List<Integer> mergeParamTypes = new ArrayList<>();
					List<Object> mergeParamValues = new ArrayList<>();
					String singleTableSelect = selectQueryBuffer.toString() + " FROM " + tempTable + " as temp ";
					String aggregationQuery = buildAggregationQuery(singleTableSelect, mergeParamTypes, mergeParamValues);

					StringBuilder insertQuery = new StringBuilder("INSERT INTO ");
					// WITH (TABLOCK) takes a table lock on the destination for each insert; since
					// the loop is sequential, only one of these inserts holds the lock at a time.
					insertQuery.append(tempArchiveTable).append(" WITH (TABLOCK) ").append(aggregationQuery);

					logger.info("TempArchiveQueryService: MSSQL merge [" + tableIndex + "/" + totalTables + "] query for " + tempTable + " : " + insertQuery);
					long st = System.currentTimeMillis();

					try (PreparedStatement ps = conn.prepareStatement(insertQuery.toString())) {
						setPreparedStatementParameters(ps, mergeParamTypes, mergeParamValues);
						ps.execute();
					}
					conn.commit();
					logger.info("TempArchiveQueryService: MSSQL merge [" + tableIndex + "/" + totalTables + "] for " + tempTable + " took " + (System.currentTimeMillis() - st) + "ms");
				} catch (Exception e) {
					try {
						conn.rollback();
					} catch (SQLException ex) {
						logger.warning("TempArchiveQueryService: Exception during rollback");
						logger.throwing(ex);
					}
					// Rethrown to the per-table catch below, so the loop moves on to the next
					// table.
					throw e;
				} finally {
					try {
						conn.setAutoCommit(true);
					} catch (SQLException ex) {
						logger.warning("TempArchiveQueryService: Exception resetting autoCommit");
						logger.throwing(ex);
					}
				}
			} catch (Exception e) {
				logger.warning("Exception while merging temp table " + tempTable + " in MSSQL mode");
				logger.throwing(e);
			}
		}
	}

	private void mergeTimestampTablesParallel(List<String> temptablelist) {
		// Shared by all merge tasks, which only call toString on it and never modify it.
		StringBuffer selectQueryBuffer = getMergeSelectQuery();
		// One count per table; each task counts down in its finally, so failed merges also release
		// the wait.
		final CountDownLatch mergeLatch = new CountDownLatch(temptablelist.size());

		logger.info("TempArchiveQueryService: Starting parallel merge for " + temptablelist.size() + " temp tables into " + tempArchiveTable);
		for (final String tempTable : temptablelist) {
			// Each merge is an independent insert on its own connection, with no shared
			// transaction; a failure affects only that table.
			mergeExecutor.submit(() -> {
				try {
					List<Integer> mergeParamTypes = new ArrayList<>();
					List<Object> mergeParamValues = new ArrayList<>();
					String singleTableSelect = selectQueryBuffer.toString() + " FROM " + tempTable + " as temp ";
					String aggregationQuery = buildAggregationQuery(singleTableSelect, mergeParamTypes, mergeParamValues);

					StringBuilder insertQuery = new StringBuilder("INSERT INTO ");
					insertQuery.append(tempArchiveTable).append(" ").append(aggregationQuery);
					logger.info("TempArchiveQueryService: Parallel merge query for " + tempTable + " : " + insertQuery);

					long st = System.currentTimeMillis();
					try (Connection conn = RelationalAPI.getInstance().getConnection();
					     PreparedStatement ps = conn.prepareStatement(insertQuery.toString())) {
						setPreparedStatementParameters(ps, mergeParamTypes, mergeParamValues);
						ps.execute();
					}
					logger.info("TempArchiveQueryService: Parallel merge for " + tempTable + " took " + (System.currentTimeMillis() - st) + "ms, Thread: " + Thread.currentThread().getId());
				} catch (Exception e) {
					logger.warning("Exception while parallel merging temp table " + tempTable);
					logger.throwing(e);
				} finally {
					mergeLatch.countDown();
				}
			});
		}

		try {
			// Waits without a timeout. On interrupt it restores the flag and returns without
			// waiting for the remaining merges.
			mergeLatch.await();
		} catch (InterruptedException e) {
			logger.warning("Interrupted while waiting for parallel merge to complete");
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Binds parameters to a PreparedStatement in order, using the type codes
	 * 1 (int), 2 (long) and 3 (string); any other code is bound as a string.
	 *
	 * @param ps PreparedStatement to bind parameters to
	 * @param preparedStatementTypes parameter type codes
	 * @param preparedStatementValues parameter values
	 * @throws SQLException if any JDBC binding error occurs
	 */
	private void setPreparedStatementParameters(PreparedStatement ps, List<Integer> preparedStatementTypes, List<Object> preparedStatementValues) throws SQLException {
		// Nothing is bound unless both lists are non-empty. The loop is driven by the values list,
		// so the types list needs at least as many entries. Values pass through toString: a Long
		// 42 with code 1 is bound as setInt(42), while non-numeric text under code 1 or LONG
		// throws NumberFormatException.
		if (preparedStatementValues != null && !preparedStatementValues.isEmpty() && preparedStatementTypes != null && !preparedStatementTypes.isEmpty()) {
			for (int i = 1; i <= preparedStatementValues.size(); i++) {
				int type = preparedStatementTypes.get(i - 1);
				switch (type) {
					case 1:
						ps.setInt(i, Integer.parseInt(preparedStatementValues.get(i - 1).toString()));
						break;
					case TopoDBUtil.LONG:
						ps.setLong(i, Long.parseLong(preparedStatementValues.get(i - 1).toString()));
						break;
					case TopoDBUtil.STRING:
						ps.setString(i, preparedStatementValues.get(i - 1).toString());
						break;
					default:
						// String.valueOf turns a null value into the text "null" instead of
						// throwing.
						ps.setString(i, String.valueOf(preparedStatementValues.get(i - 1)));
						break;
				}
			}
		}
	}

	/**
	 * Two paths: SELECT INTO on databases other than column-store PostgreSQL, and a foreign table
	 * that is created and then filled on column-store PostgreSQL. Every failure sets filterTable
	 * to null, which the start methods read as abort.
	 */
	protected void createAndInsertDataInFilterTable() {
		List<Integer> preparedStatementTypes = new ArrayList<Integer>();
		List<Object> preparedStatementValues = new ArrayList<Object>();
		StringBuffer filterQuery = getFilterQuery(preparedStatementTypes, preparedStatementValues);

		if (null == filterQuery || filterQuery.length() == 0) {
			logger.info("TempArchiveQueryService: No filter query present for requestid " + queryMetaData.getRequestId());
			return;
		}

		// The name combines the temp prefix, "Filter_", the current millisecond and the request
		// id.
		filterTable = CstoreUtil.tempTablePrefixForOD + "Filter_" + System.currentTimeMillis() + "_" + queryMetaData.getRequestId();

		boolean isCstoreEnabledPgsql = CstoreUtil.isCstoreEnabledPgsql();
		long sttime = System.currentTimeMillis();

		if (!isCstoreEnabledPgsql) {
			// SELECT DISTINCT * deduplicates identical full rows while creating the filter table.
			String selectIntoQuery = "SELECT DISTINCT * INTO " + filterTable + " FROM (" + filterQuery + ") AS FILTERTABLE";
			logger.info("TempArchiveQueryService: Filter table SELECT INTO query: " + selectIntoQuery);

			try (Connection conn = RelationalAPI.getInstance().getConnection()) {
				// The SELECT INTO and its commit form one unit; a failure rolls the table creation
				// back along with the rows.
				conn.setAutoCommit(false);
				try {
					try (PreparedStatement ps = conn.prepareStatement(selectIntoQuery)) {
						setPreparedStatementParameters(ps, preparedStatementTypes, preparedStatementValues);
						ps.executeUpdate();
					}
					conn.commit();
				} catch (Exception ex) {
					try {
						conn.rollback();
					} catch (SQLException rbEx) {
						logger.warning("TempArchiveQueryService: Exception during rollback");
						logger.throwing(rbEx);
					}
					throw ex;
				} finally {
					// This setAutoCommit call is not wrapped, so an exception from it reaches the
					// outer catch and counts as a failed build.
					conn.setAutoCommit(true);
				}
			} catch (Exception e) {
				logger.warning("Exception while creating filter table via SELECT INTO: " + e);
				// Null tells the start methods to stop before dispatching any batch.
				filterTable = null;
				return;
			}

			// MSSQL: build a clustered columnstore index on the filter table.
			// Dropping the table in dropAllTempTables also drops the index.
			if (ITOMDBParamUtil.getInstance().isMSSQL()) {
				// Runs on a separate connection after the filter table is committed; a failure
				// here is only logged, and the table is used without the index.
				try (Connection idxConn = RelationalAPI.getInstance().getConnection();
					 Statement idxStmt = idxConn.createStatement()) {
					String idxSql = "CREATE CLUSTERED COLUMNSTORE INDEX " + filterTable + "_CCI ON " + filterTable;
					idxStmt.execute(idxSql);
					logger.info("TempArchiveQueryService: Created CCI on filter table " + filterTable + " in " +
							(System.currentTimeMillis() - sttime) + "ms");
				} catch (Exception idxEx) {
					logger.warning("TempArchiveQueryService: Failed to create CCI on filter table: " + idxEx.getMessage());
					logger.throwing(idxEx);
				}
			}

			logger.info("TempArchiveQueryService: Time taken for filter table SELECT INTO: " +
					(System.currentTimeMillis() - sttime) + "ms");
		} else {
			// Column-store PostgreSQL path: the column list for the foreign table is read from the
			// filter query's own result metadata.
			StringBuilder createQuery = new StringBuilder();
			createQuery.append("CREATE FOREIGN TABLE IF NOT EXISTS ").append(filterTable).append(" ( ");

			try (Connection conn = RelationalAPI.getInstance().getConnection();
				 PreparedStatement ps = conn.prepareStatement("SELECT * FROM (" + filterQuery + ") AS FILTERTABLE WHERE 1=0")) {
				setPreparedStatementParameters(ps, preparedStatementTypes, preparedStatementValues);
				logger.info("TempArchiveQueryService: Filter table ps query: " + ps.toString());
				try (ResultSet rs = ps.executeQuery()) {
					ResultSetMetaData rsmd = rs.getMetaData();
					int colCount = rsmd.getColumnCount();
					for (int i = 1; i <= colCount; i++) {
						// Names are upper-cased, and each type comes from getDataType, which maps
						// JDBC codes to DDL for the current database.
						createQuery.append(rsmd.getColumnName(i).toUpperCase());
						createQuery.append(" ");
						createQuery.append(getDataType(rsmd.getColumnType(i), rsmd.getPrecision(i), rsmd.getScale(i)));
						if (i < colCount) {
							createQuery.append(",");
						}
					}
				}
			} catch (Exception e) {
				logger.warning("Exception while getting metadata: " + e);
				filterTable = null;
				return;
			}

			logger.info("TempArchiveQueryService: Time taken to get metadata for filter table creation: " + (System.currentTimeMillis() - sttime) + "ms");

			createQuery.append(" )");
			// The foreign table is attached to the CSTORE_SERVER foreign server.
			createQuery.append(" SERVER CSTORE_SERVER");
			sttime = System.currentTimeMillis();
			logger.info("TempArchiveQueryService: Filter table create query: " + createQuery.toString());

			try (Connection conn = RelationalAPI.getInstance().getConnection();
				 Statement stmt = conn.createStatement()) {
				// The CREATE text is fully literal, so a plain Statement is used and no parameters
				// are bound.
				stmt.executeUpdate(createQuery.toString());
			} catch (Exception e) {
				logger.warning("Exception while creating filter table: " + e);
				filterTable = null;
				return;
			}

			logger.info("TempArchiveQueryService: Time taken to create filter table: " + (System.currentTimeMillis() - sttime) + "ms");

			sttime = System.currentTimeMillis();

			// DISTINCT * drops duplicate rows. The same parameter lists are bound again because
			// filterQuery's placeholders are unchanged.
			String insertQuery = "INSERT INTO " + filterTable + " SELECT DISTINCT * FROM (" + filterQuery + ") AS dedup_filter";
			logger.info("TempArchiveQueryService: Filter table insert query: " + insertQuery);

			try (Connection conn = RelationalAPI.getInstance().getConnection()) {
				conn.setAutoCommit(false);
				try {
					try (PreparedStatement ps = conn.prepareStatement(insertQuery)) {
						setPreparedStatementParameters(ps, preparedStatementTypes, preparedStatementValues);
						ps.executeUpdate();
					}
					conn.commit();
				} catch (Exception ex) {
					try {
						conn.rollback();
					} catch (SQLException rbEx) {
						logger.warning("TempArchiveQueryService: Exception during rollback");
						logger.throwing(rbEx);
					}
					throw ex;
				} finally {
					conn.setAutoCommit(true);
				}
			} catch (Exception e) {
				logger.warning("Exception while inserting data into filter table: " + e);
				// The created table is dropped here, as the run stops before its own cleanup.
				dropAllTempTables(new ArrayList<String>());
				// Nulled only after the drop is queued, because dropAllTempTables reads
				// filterTable at the moment it is called.
				filterTable = null;
				return;
			}

			logger.info("TempArchiveQueryService: Time taken to insert data into filter table: " + (System.currentTimeMillis() - sttime) + "ms");
		}
	}

	/**
	 * Turns a JDBC column type into DDL for the column-store foreign table: NUMERIC with precision
	 * 10 and scale 2 becomes NUMERIC(10,2), or DECIMAL(10,2) on MSSQL.
	 */
	private String getDataType(int columnType, long precision, long scale) {
		boolean isMSSQL = ITOMDBParamUtil.getInstance().isMSSQL();
		switch (columnType) {
			case Types.CHAR:                    // 1
				return "CHAR(" + precision + ")";
			case Types.NUMERIC:                 // 2
			case Types.DECIMAL:                 // 3
				return isMSSQL ? "DECIMAL(" + precision + "," + scale + ")" : "NUMERIC(" + precision + "," + scale + ")";
			case Types.INTEGER:                 // 4
				return "INTEGER";
			case Types.SMALLINT:                // 5
				return "SMALLINT";
			case Types.FLOAT:                   // 6
			case Types.DOUBLE:                  // 8
				return isMSSQL ? "FLOAT" : "DOUBLE PRECISION";
			case Types.REAL:                    // 7
				return "REAL";
			case Types.VARCHAR:                 // 12
				// Precision 255 gives VARCHAR(255); precision 0, or anything above 100000, falls
				// back to VARCHAR(MAX) on MSSQL or CITEXT elsewhere.
				if (precision > 0 && precision <= 100000) {
					return "VARCHAR(" + precision + ")";
				}
				return isMSSQL ? "VARCHAR(MAX)" : "CITEXT";
			case Types.BIT:                     // -7
			case Types.BOOLEAN:                 // 16
				return isMSSQL ? "BIT" : "BOOLEAN";
			case Types.TIMESTAMP:               // 93
				return isMSSQL ? "DATETIME" : "TIMESTAMP";
			case Types.BIGINT:                  // -5
				return "BIGINT";
			case Types.TINYINT:                 // -6
				return isMSSQL ? "TINYINT" : "SMALLINT";
			// Any type not listed falls back to the same unbounded text type used for wide VARCHAR
			// columns.
			default:
				return isMSSQL ? "VARCHAR(MAX)" : "CITEXT";
		}
	}

	private void dropAllTempTables(List<String> temptablelist) {
		// filterTable is added synchronously, before the task is queued; a null or empty entry is
		// skipped when the list is walked.
		temptablelist.add(this.filterTable);
		logger.info("TempArchiveQueryService: Temp table list to drop:: " + temptablelist);

		// Queued on the single cleanup thread and not awaited, so the caller returns at once and
		// drops from different requests run one after another.
		cleanUpExecutor.submit(new Runnable() {
			public void run() {
				long sttime = System.currentTimeMillis();
				for(String tempTable : temptablelist) {
					if (tempTable != null && !tempTable.isEmpty()) {
						try {
							// Each table is dropped on its own; a failure is logged and the loop
							// goes on to the next name.
							CstoreUtil.dropTable(tempTable);
						} catch (Exception e) {
							logger.warning("Exception while dropping temp table " + tempTable);
							logger.throwing(e);
						}
					}
				}
				// Empties the caller's list once every name has been tried.
				temptablelist.clear();
				logger.info("TempArchiveQueryService: All temp tables dropped successfully. Total time: " + (System.currentTimeMillis() - sttime) + "ms ");
			}
		});
	}

	/**
	 * Inserts many rows with one statement: each inner list holds one row's values in placeholder
	 * order, and all rows go into tempArchiveTable in a single transaction.
	 */
	protected boolean dumpIntoTempTableInBatches(String archiveQuery,List<List> preparedStatementData){
		try {
			if (tempArchiveTable == null || tempArchiveTable.isEmpty()) {
				logger.warning("Temp Archive Table is empty or not defined. Dropping archive query to dump" + tempArchiveTable);
				return false;
			}

			logger.fine("Dumping Data into batches in Temp Archive Table : " + tempArchiveTable);
			logger.fine("Archive Query: " + archiveQuery);
			StringBuffer insertQuery = new StringBuffer("");
			insertQuery.append("INSERT INTO ");
			insertQuery.append(this.tempArchiveTable);
			insertQuery.append(" ");
			insertQuery.append(archiveQuery);
			try (Connection connection = RelationalAPI.getInstance().getConnection()) {
				connection.setAutoCommit(false);
				try {
					long sTime1 = System.currentTimeMillis();
					try (PreparedStatement ps = connection.prepareStatement(insertQuery.toString())) {
						for(List row : preparedStatementData){
							for(int idx = 0;idx < row.size(); idx++){
								// setObject leaves the SQL type choice to the driver, unlike the
								// coded types used by setPreparedStatementParameters.
								ps.setObject(idx+1,row.get(idx));
							}
							ps.addBatch();
						}
						// One executeBatch for all rows; a failure rolls back the whole batch, not
						// just one row.
						ps.executeBatch();
					}
					connection.commit();
					logger.info("TIME TAKEN FOR THREAD ID for bulk insert " + Thread.currentThread().getId() + " - " + (System.currentTimeMillis() - sTime1));
					return true;
				} catch (Exception e) {
					try {
						connection.rollback();
					} catch (SQLException ex) {
						logger.warning("TempArchiveQueryService: Exception during rollback");
						logger.throwing(ex);
					}
					throw e;
				} finally {
					try {
						connection.setAutoCommit(true);
					} catch (SQLException ex) {
						logger.warning("TempArchiveQueryService: Exception resetting autoCommit");
						logger.throwing(ex);
					}
				}
			}
		} catch (Exception e) {
			logger.warning("Exception while dumping into temparchive table " + tempArchiveTable);
			logger.warning("Archive Query : " + archiveQuery);
			logger.throwing(e);
		} finally {
			// Counts the latch down exactly as dumpIntoTempTable does, so a task that uses this
			// method is released through it.
			if(latch != null) {
				latch.countDown();
			}
		}
		return false;
	}

	/**
	 * Wraps the union of batch tables: for MOID 7 and group CPU with VIOLATEDCOUNT 2 in one table
	 * and 3 in another, the output is one row with 5, BATCHID 1, the request id and the bound
	 * probe id.
	 */
	protected String buildCPReportAggregationQuery(String unionQuery, List<Integer> preparedStatementTypes,
			List<Object> preparedStatementValues) {
		StringBuilder query = new StringBuilder();
		query.append("SELECT 1 as BATCHID, ");
		// The request id is written into the SQL text, not bound; only the probe id adds a
		// parameter here.
		query.append(queryMetaData.getRequestId()).append(" as REQUESTID, ");
		query.append("? as PROBEID,");
		preparedStatementTypes.add(TopoDBUtil.STRING);
		preparedStatementValues.add(OnDemandReportUtil.getInstance().getProbeID());
		// The GROUP BY sums counts per MOID and PERFGROUPNAME across every batch table in the
		// union.
		query.append("MOID,PERFGROUPNAME, SUM(VIOLATEDCOUNT) AS VIOLATEDCOUNT, SUM(POLLEDCOUNT) AS POLLEDCOUNT  FROM ( ");
		query.append(unionQuery);
		query.append(") AS temp_union ");
		query.append("GROUP BY PERFGROUPNAME,MOID");
		return query.toString();
	}

	protected StringBuffer getMergeSelectQueryForCPReports() {
		// Selects the four columns that buildCPReportAggregationQuery groups and sums.
		StringBuffer mergeQuery = new StringBuffer("SELECT ");
		mergeQuery.append("TEMP.MOID,TEMP.PERFGROUPNAME,VIOLATEDCOUNT,POLLEDCOUNT ");
		return mergeQuery;
	}

	protected String getBusinessViewJoin(String bview,List<Object> preparedStatementValues,List<Integer> preparedStatementTypes){
		// Matches devices to a business view by group member name. Like the other join helpers, it
		// takes values before types, which is the reverse of the order used by getFilterQuery.
		StringBuffer bvCriteria = new StringBuffer();
		bvCriteria.append("INNER JOIN GroupTable as GT ON ManagedObject.NAME=GT.MEMBERNAME AND GT.NAME = ?");
		preparedStatementTypes.add(TopoDBUtil.STRING);
		preparedStatementValues.add(bview);
		return bvCriteria.toString();
	}

	protected String getCategoryJoin(String category,List<Object> preparedStatementValues,List<Integer> preparedStatementTypes){
		// Limits devices to one category, bound as a single string parameter.
		StringBuffer categoryCriteria = new StringBuffer("");
		categoryCriteria.append("INNER JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME AND OpManagerObject.CATEGORY=?");
		preparedStatementTypes.add(TopoDBUtil.STRING);
		preparedStatementValues.add(category);
		return categoryCriteria.toString();
	}

	protected String getDeviceGroupJoin(List<Long> logicalGroupIds,List<Object> preparedStatementValues,List<Integer> preparedStatementTypes){
		// Group ids are bound through buildInClause; an empty id list leaves the IN list empty.
		StringBuffer groupCriteria = new StringBuffer("");
		groupCriteria.append("INNER JOIN LOGICALGROUPTODEVICE ON LOGICALGROUPTODEVICE.MOID=ManagedObject.MOID INNER JOIN LOGICALGROUP ON LOGICALGROUPTODEVICE.GROUPID=LOGICALGROUP.GROUPID and LOGICALGROUP.GROUPID IN (");
		groupCriteria.append(buildInClause(logicalGroupIds,preparedStatementValues,preparedStatementTypes)).append(")");
		return groupCriteria.toString();
	}

	protected String getInterfaceGroupJoin(List<Long> logicalGroupIds,List<Object> preparedStatementValues,List<Integer> preparedStatementTypes){
		// Same as the device group join, but goes through the interface group mapping table.
		StringBuffer groupCriteria = new StringBuffer("");
		groupCriteria.append("INNER JOIN LOGICALGROUPTOINTERFACE ON LOGICALGROUPTOINTERFACE.MOID=ManagedObject.MOID INNER JOIN LOGICALGROUP ON LOGICALGROUPTOINTERFACE.GROUPID=LOGICALGROUP.GROUPID and LOGICALGROUP.GROUPID IN ( ");
		groupCriteria.append(buildInClause(logicalGroupIds,preparedStatementValues,preparedStatementTypes)).append(")");
		return groupCriteria.toString();
	}

	protected String getUserNameJoin(String userName,List<Object> preparedStatementValues,List<Integer> preparedStatementTypes){
		// Scopes devices to the business views mapped to a login, matched by login name. The chain
		// is ManagedObject, GroupTable, BusinessViewDetails, USERTOBUSINESSVIEWMAPPINGS, then
		// AAALogin.
		StringBuffer userCriteria = new StringBuffer("");
		userCriteria.append("INNER JOIN GroupTable as UGT ON ManagedObject.NAME=UGT.MEMBERNAME INNER JOIN BusinessViewDetails as bv ON UGT.NAME=bv.GROUPNAME INNER JOIN USERTOBUSINESSVIEWMAPPINGS on bv.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID INNER JOIN AAALogin on AAALogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID AND AAALogin.NAME=?");
		preparedStatementTypes.add(TopoDBUtil.STRING);
		preparedStatementValues.add(userName);
		return userCriteria.toString();
	}

	protected String getUserIDJoin(long userId,List<Object> preparedStatementValues,List<Integer> preparedStatementTypes){
		// Same join chain as getUserNameJoin, but matched on the login's user id, bound as a long.
		StringBuffer userCriteria = new StringBuffer("");
		userCriteria.append("INNER JOIN GroupTable as UGT ON ManagedObject.NAME=UGT.MEMBERNAME INNER JOIN BusinessViewDetails as bv ON UGT.NAME=bv.GROUPNAME INNER JOIN USERTOBUSINESSVIEWMAPPINGS on bv.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID INNER JOIN AAALogin on AAALogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID AND AAALogin.USER_ID=?");
		preparedStatementTypes.add(TopoDBUtil.LONG);
		preparedStatementValues.add(userId);
		return userCriteria.toString();
	}

	protected String getSiteCriteria(long customerId,List<Object> preparedStatementValues,List<Integer> preparedStatementTypes){
		// The customerId argument is bound as the SITEID value.
		StringBuffer siteCriteria = new StringBuffer("");
		siteCriteria.append(" ManagedObject.SITEID = ?");
		preparedStatementTypes.add(TopoDBUtil.LONG);
		preparedStatementValues.add(customerId);
		return siteCriteria.toString();
	}

	protected String getProbeCriteria(String probeId , List<Object> preparedStatementValues,List<Integer> preparedStatementTypes){
		StringBuffer probeCriteria = new StringBuffer("");
		// "3, 4" gives "ManagedObject.probeId IN ( ?,?)" with the longs 3 and 4; trim allows
		// spaces around ids, and a non-numeric id throws NumberFormatException.
		String[] probeIdArr = probeId.split(",");
		probeCriteria.append(" ManagedObject.probeId IN ( ");
		for(int i=0;i<probeIdArr.length;i++) {
			probeCriteria.append("?");
			if(i<probeIdArr.length-1) {
				probeCriteria.append(",");
			}
			preparedStatementTypes.add(TopoDBUtil.LONG);
			preparedStatementValues.add(Long.parseLong(probeIdArr[i].trim()));
		}
		probeCriteria.append(")");
		return probeCriteria.toString();
	}

	protected void getFilterQueryJoinFromReportParams(StringBuffer filterQuery,List<Integer> preparedStatementTypes,List<Object> preparedStatementValues) {
		// Appends joins to filterQuery. Its parameters are appended in the same order as the
		// joins, which must match the order of their placeholders in the final SQL.
		if(queryMetaData.getCentralGroupMos() != null && !queryMetaData.getCentralGroupMos().isEmpty()) {
			List<Long> moList = queryMetaData.getCentralGroupMos();
			// The view is generated for this request id; the request id is also written into the
			// ON clause as literal text.
			String groupMosView = OnDemandReportUtil.getInstance().generateSQLViewForGroupMos(queryMetaData.getRequestId(), moList, 1);
			filterQuery.append(" inner join ");
			filterQuery.append(groupMosView);
			filterQuery.append(" as GM on GM.MOID = ManagedObject.MOID AND GM.REQUESTID = ");
			filterQuery.append(queryMetaData.getRequestId());
		}

		ReportParams reportParams = queryMetaData.getReportParams();
		if(reportParams == null) {
			return;
		}
		// A business view takes precedence. The logical group join is used only when there is no
		// business view and no central group MO list.
		if(reportParams.bview != null) {
			filterQuery.append(" ");
			filterQuery.append(getBusinessViewJoin(reportParams.bview, preparedStatementValues, preparedStatementTypes));
			filterQuery.append(" ");
		}else if(reportParams.logicalGroupId != 0 && (queryMetaData.getCentralGroupMos() == null || queryMetaData.getCentralGroupMos().isEmpty())) {
			filterQuery.append(" ");
			// groupSubCategory is read without a null check, so it must be set whenever
			// logicalGroupId is nonzero; a value other than Device or Interface appends spaces
			// only.
			if(reportParams.groupSubCategory.equalsIgnoreCase("Device")) {
				filterQuery.append(getDeviceGroupJoin(Collections.singletonList(reportParams.logicalGroupId), preparedStatementValues, preparedStatementTypes));
			}else if(reportParams.groupSubCategory.equalsIgnoreCase("Interface")) {
				filterQuery.append(getInterfaceGroupJoin(Collections.singletonList(reportParams.logicalGroupId), preparedStatementValues, preparedStatementTypes));
			}
			filterQuery.append(" ");
		}
		// Category and user joins apply independently of the view and group choice above.
		if(reportParams.category != null) {
			filterQuery.append(" ");
			filterQuery.append(getCategoryJoin(reportParams.category ,preparedStatementValues,preparedStatementTypes));
			filterQuery.append(" ");
		}
		if(reportParams.userName != null) {
			filterQuery.append(" ");
			filterQuery.append(getUserNameJoin(reportParams.userName,preparedStatementValues,preparedStatementTypes));
			filterQuery.append(" ");
		}
	}

	protected void getFilterQueryCriteriaFromReportParams(StringBuffer filterQuery,List<Integer> preparedStatementTypes,List<Object> preparedStatementValues) {
		// Appends WHERE criteria after the joins; each criterion calls appendWhereOrAnd, so the
		// first one may open the WHERE clause.
		ReportParams reportParams = queryMetaData.getReportParams();
		if(reportParams == null) {
			return;
		}
		if(reportParams.customerId != null) {
			appendWhereOrAnd(filterQuery);
			filterQuery.append(getSiteCriteria(reportParams.customerId, preparedStatementValues, preparedStatementTypes));
			filterQuery.append(" ");
		}
		if(reportParams.probeId != null && !reportParams.probeId.isEmpty()) {
			appendWhereOrAnd(filterQuery);
			filterQuery.append(getProbeCriteria(reportParams.probeId, preparedStatementValues, preparedStatementTypes));
			filterQuery.append(" ");
		}
		/* Appending selected probe ids for probe scoped users */
		if(reportParams.isProbeScopedUser) {
			appendWhereOrAnd(filterQuery);
			// The probe scope text comes from UserScopeUtil and adds no bound parameters here.
			filterQuery.append(UserScopeUtil.getInstance().getProbeScopeFilter(UserScopeUtil.AND_CRITERIA));
			filterQuery.append(" ");
		}
		if(reportParams.addnlParams != null && reportParams.addnlParams.containsKey("archiverPaginationCriteria")) {
			appendWhereOrAnd(filterQuery);
			// The pagination criterion arrives as SQL text. Its values and types are added
			// whenever the values key is present, and both lists must line up with its
			// placeholders.
			filterQuery.append(reportParams.addnlParams.get("archiverPaginationCriteria").toString());
			filterQuery.append(" ");
			if(reportParams.addnlParams.containsKey("archiverPaginationPSValues")) {
				preparedStatementValues.addAll((List) reportParams.addnlParams.get("archiverPaginationPSValues"));
				preparedStatementTypes.addAll((List) reportParams.addnlParams.get("archiverPaginationPSTypes"));
			}
		}
	}

	/**
	 * Builds the performance monitor criteria used by advanced-report data
	 * source queries.
	 *
	 * @param preparedStatementValues receives bound parameter values
	 * @param preparedStatementTypes receives prepared-statement parameter types
	 * @return advanced-report performance filter SQL or null when not applicable.
	 */
	protected String getPerfCriteriaForAdvancedReportDataSource(List<Object> preparedStatementValues, List<Integer> preparedStatementTypes){
		// Returns null when the module id is absent, is 5 or above, or is not a number (the parse
		// failure is caught below).
		String moduleId = queryMetaData.getModuleId();
		if(moduleId == null){
			return null;
		}
		try{
			StringBuffer additionalCriteria = new StringBuffer("");
			Integer moduleID = Integer.parseInt(moduleId);
			if(moduleID >= 5) {
				return null;
			}
			if(queryMetaData.getPerfMonitorsList() != null && !queryMetaData.getPerfMonitorsList().isEmpty()) {
				// With monitors [a, b] and group ids ["7"], the result is "PD.POLICYNAME IN (?,?)
				// OR ( PD.PERFGROUPID IN (?))"; the last trailing comma is replaced by the closing
				// parenthesis.
				additionalCriteria.append("PD.POLICYNAME IN (");
				for(String eachPerfMonitor : queryMetaData.getPerfMonitorsList()) {
					additionalCriteria.append("?,");
					preparedStatementTypes.add(TopoDBUtil.STRING);
					preparedStatementValues.add(eachPerfMonitor);
				}
				additionalCriteria.replace(additionalCriteria.length() - 1, additionalCriteria.length(),")");
			}
			if(queryMetaData.getPerfGroupList() != null && !queryMetaData.getPerfGroupList().isEmpty()) {
				if(!additionalCriteria.toString().isEmpty()) {
					additionalCriteria.append(" OR");
				}
				additionalCriteria.append(" ( PD.PERFGROUPID IN (");
				for(String eachPerfGrpId : queryMetaData.getPerfGroupList()) {
					additionalCriteria.append("?,");
					preparedStatementTypes.add(TopoDBUtil.LONG);
					// Group ids arrive as strings but are bound as longs, so a non-numeric id
					// throws and ends in the catch below.
					preparedStatementValues.add(Long.parseLong(eachPerfGrpId));
				}
				additionalCriteria.replace(additionalCriteria.length() - 1, additionalCriteria.length(),")");
				additionalCriteria.append(")");
			}
			// The poll-name condition is added only for the device module, and it is literal text
			// with no parameter.
			if(queryMetaData.getResponseMonitorsList() != null && !queryMetaData.getResponseMonitorsList().isEmpty() && moduleId.equals(AdvReportsConstants.DEVICE_MODULE_ID+"")) {
				if(!additionalCriteria.toString().isEmpty()) {
					additionalCriteria.append(" OR");
				}
				additionalCriteria.append(" PD.POLLNAME='stat' ");
			}
			// An empty string means no criteria applied, which differs from the null returned for
			// an absent or unsupported module.
			return additionalCriteria.toString();
		} catch (Exception e) {
			// Any parameters appended before the failure stay in the caller's lists.
			logger.info(
					"Exception occurred while fetching additionalCriteria- advanced reports datasource for ReportId " +
							queryMetaData.getReportParams().reportID);
			logger.throwing(e);
		}
		return null;
	}

	/**
	 * Builds inventory-based filters supplied through advanced report/bulk
	 * generation metadata.
	 *
	 * @param preparedStatementTypes receives bound parameter types
	 * @param preparedStatementValues receives bound parameter values
	 * @return inventory filter SQL or an empty string.
	 */
	protected String getInventoryFilters(List<Integer> preparedStatementTypes, List<Object> preparedStatementValues){
		// Joins every inventory filter with OR, across all tables in the map, into one criteria
		// string.
		StringBuffer inventoryFilterQuery = new StringBuffer("");
		Map<String, List<OnDemandReportFilterObject>> inventoryFilters = queryMetaData.getFiltersMap();
		if(inventoryFilters == null || inventoryFilters.isEmpty()){
			return inventoryFilterQuery.toString();
		}
		boolean isFirstTime = true;
		for(String tableName : inventoryFilters.keySet()){
			List<OnDemandReportFilterObject> filters = inventoryFilters.get(tableName);
			for(OnDemandReportFilterObject eachFilter : filters){
				if(!isFirstTime) {
					inventoryFilterQuery.append(" OR ");
				}
				isFirstTime = false;
				// The column is qualified with the table name stored in the filter object, not
				// with the map key.
				String columnName = eachFilter.getTableName()+"."+eachFilter.getColumnName();
				// The stored value must be JSON array text; parse errors from JSONArray are not
				// caught in this method.
				JSONArray valueArray = new JSONArray(eachFilter.getColumnValue());
				// For operators whose text includes "contains" or "with", AdvancedReportsUtil
				// rewrites the values before the criterion is formed.
				if (eachFilter.getOperator().toLowerCase().contains("contains") || eachFilter.getOperator().toLowerCase().contains("with")) {
					valueArray = AdvancedReportsUtil.getModifiedColumnValueArray(valueArray,
							eachFilter.getOperator());
				}
				AdvancedReportsUtil.formCriteria(eachFilter.getOperator(),inventoryFilterQuery, valueArray, columnName, eachFilter.getColumnType(), false);
			}
		}
		return inventoryFilterQuery.toString();
	}

	/**
	 * Appends either WHERE or AND depending on whether the current SQL prefix
	 * already contains a WHERE/JOIN construct.
	 *
	 * @param queryBuffer query buffer receiving the operator
	 */
	protected void appendWhereOrAnd(StringBuffer queryBuffer) {
		// Checks the whole buffer, ignoring case: "SELECT MOID FROM ManagedObject" gets " WHERE ",
		// while a buffer already holding " join " or " where " gets " AND ".
		if(!queryBuffer.toString().toLowerCase().contains(" join ") && !queryBuffer.toString().toLowerCase().contains(" where ")) {
			queryBuffer.append(" WHERE ");
		} else {
			queryBuffer.append(" AND ");
		}
	}
}
