/*
 * Holds a report request's parameters as plain mutable fields that start empty and are filled by
 * the caller through setters. Nothing checks that fields agree with each other or that any were
 * set.
 */
package com.adventnet.me.opmanager.server.reports;

import com.calvodex.opmanager.server.advancedreports.ondemandreports.OnDemandReportFilterObject;

import java.util.List;
import java.util.Map;

/**
 * What a report request asks the temp archive process for: its id, the source tables, the kind of
 * report and its filters. The caller fills it through the setters.
 */
public class QueryMetaData {

	/**
	 * Zero until setRequestId is called.
	 */
	private long requestId;
	/**
	 * Each list setter stores the caller's reference as given, so later changes to that list are
	 * seen through the getter.
	 */
	private List<String> dynamicTablesList;
	private boolean timeStampReport;
	/**
	 * Two independent flags; nothing here stops both from being true at once.
	 */
	private boolean aggregateOnMonitor;
	private boolean aggregateOnGroups;
	private ReportParams reportParams;
	private String repType;
	/**
	 * Holds ids as Long, unlike the String lists below.
	 */
	private List<Long> centralGroupMos;
	private String moduleId;
	private List<String> perfMonitorsList;
	private List<String> perfGroupList;
	private List<String> responseMonitorsList;
	/**
	 * Maps a key to its filter objects. Null until set; an empty map and null are different
	 * states.
	 */
	private Map<String, List<OnDemandReportFilterObject>> filtersMap;

	public long getRequestId() {
		return requestId;
	}

	public void setRequestId(long requestId) {
		this.requestId = requestId;
	}

	public List<String> getDynamicTablesList() {
		return dynamicTablesList;
	}

	public void setDynamicTablesList(List<String> dynamicTablesList) {
		this.dynamicTablesList = dynamicTablesList;
	}

	public boolean isTimeStampReport() {
		return timeStampReport;
	}

	public void setTimeStampReport(boolean timeStampReport) {
		this.timeStampReport = timeStampReport;
	}

	public boolean isAggregateOnMonitor() {
		return aggregateOnMonitor;
	}

	public void setAggregateOnMonitor(boolean aggregateOnMonitor) {
		this.aggregateOnMonitor = aggregateOnMonitor;
	}

	public boolean isAggregateOnGroups() {
		return aggregateOnGroups;
	}

	public void setAggregateOnGroups(boolean aggregateOnGroups) {
		this.aggregateOnGroups = aggregateOnGroups;
	}

	public ReportParams getReportParams() {
		return reportParams;
	}

	public void setReportParams(ReportParams reportParams) {
		this.reportParams = reportParams;
	}

	public String getRepType() {
		return repType;
	}

	public void setRepType(String repType) {
		this.repType = repType;
	}

	public List<Long> getCentralGroupMos() {
		return centralGroupMos;
	}

	public void setCentralGroupMos(List<Long> centralGroupMos) {
		this.centralGroupMos = centralGroupMos;
	}

	public String getModuleId() {
		return moduleId;
	}

	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}

	public List<String> getPerfMonitorsList() {
		return perfMonitorsList;
	}

	public void setPerfMonitorsList(List<String> perfMonitorsList) {
		this.perfMonitorsList = perfMonitorsList;
	}

	public List<String> getPerfGroupList() {
		return perfGroupList;
	}

	public void setPerfGroupList(List<String> perfGroupList) {
		this.perfGroupList = perfGroupList;
	}

	public List<String> getResponseMonitorsList() {
		return responseMonitorsList;
	}

	public void setResponseMonitorsList(List<String> responseMonitorsList) {
		this.responseMonitorsList = responseMonitorsList;
	}

	public Map<String, List<OnDemandReportFilterObject>> getFiltersMap() {
		return filtersMap;
	}

	public void setFiltersMap(Map<String, List<OnDemandReportFilterObject>> filtersMap) {
		this.filtersMap = filtersMap;
	}
}
