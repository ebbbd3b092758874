/*
 * Immutable holder of one inventory filter: the constructor sets every field once, and the getters
 * return them unchanged.
 */
package com.calvodex.opmanager.server.advancedreports.ondemandreports;

/**
 * One inventory filter of a report: a column, an operator and its values.
 */
public class OnDemandReportFilterObject {

	private final String tableName;
	private final String columnName;
	/**
	 * Kept as unparsed JSON text; the constructor does not check it.
	 */
	private final String columnValue;
	private final String operator;
	/**
	 * Decides whether equals and not equals write numbers or quoted text; see
	 * AdvancedReportsUtil.NUMERIC_TYPES. A null type is treated as text.
	 */
	private final String columnType;

	/**
	 * @param columnValue the values as JSON array text, such as ["web","db"]
	 * @param operator one of the operators AdvancedReportsUtil.formCriteria supports
	 * @param columnType the column's SQL type, such as "BIGINT" or "VARCHAR"
	 */
	public OnDemandReportFilterObject(String tableName, String columnName, String columnValue, String operator, String columnType) {
		this.tableName = tableName;
		this.columnName = columnName;
		this.columnValue = columnValue;
		this.operator = operator;
		this.columnType = columnType;
	}

	public String getTableName() {
		return tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getColumnValue() {
		return columnValue;
	}

	public String getOperator() {
		return operator;
	}

	public String getColumnType() {
		return columnType;
	}
}
