/*
 * Turns an inventory filter's operator and JSON values into SQL text. getModifiedColumnValueArray
 * turns raw values into LIKE patterns, and formCriteria appends one parenthesised criterion that
 * joins one comparison per value. A caller using a LIKE operator must pass the values through the
 * first method before the second, because formCriteria quotes the values as given and adds the
 * ESCAPE clause that the patterns rely on. Both methods lower-case the operator first, so "Not
 * Equals" and "not equals" behave alike.
 */
package com.calvodex.opmanager.server.advancedreports;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

/**
 * Inventory filter criteria of advanced reports. The operators are "equals", "not equals",
 * "contains", "not contains", "starts with" and "ends with", in any case.
 */
public class AdvancedReportsUtil {

	/**
	 * Column types, matched after upper-casing, whose values formCriteria writes as bare numbers
	 * for equals and not equals; any other type, or a null type, is quoted as text.
	 */
	private static final Set<String> NUMERIC_TYPES = new HashSet<>(Arrays.asList(
			"BIGINT", "INTEGER", "INT", "SMALLINT", "TINYINT", "LONG", "DOUBLE", "FLOAT", "REAL", "DECIMAL", "NUMERIC"));

	/**
	 * The values as LIKE patterns for the operator, with '\', '%' and '_' in them escaped by '\'.
	 * Example: "50%" gives "%50\%%" for contains, "50\%%" for starts with and "%50\%" for ends
	 * with.
	 */
	public static JSONArray getModifiedColumnValueArray(JSONArray values, String op) {
		String operator = op.toLowerCase();
		JSONArray patterns = new JSONArray();
		for (int i = 0; i < values.length(); i++) {
			// The backslash is escaped first so that the backslashes added for '%' and '_' are not
			// doubled again: "a_b" becomes "a\_b".
			String value = values.get(i).toString().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
			// endsWith matches both "contains" and "not contains", so both get a wildcard on each
			// side; equals, not equals or an unknown operator leave the value escaped but with no
			// wildcards.
			if (operator.endsWith("contains")) {
				value = "%" + value + "%";
			} else if (operator.equals("starts with")) {
				value = value + "%";
			} else if (operator.equals("ends with")) {
				value = "%" + value;
			}
			patterns.put(value);
		}
		return patterns;
	}

	/**
	 * Appends the criterion, in parentheses, that the column meets the operator for any of the
	 * values ("not" operators: for none of them). Values of a numeric column type are written as
	 * parsed numbers for equals and not equals; every other value is a quoted literal with its
	 * single quotes doubled. The LIKE operators expect patterns from getModifiedColumnValueArray.
	 * Example: equals, ["a","b"] on NAME gives "(NAME = 'a' OR NAME = 'b')".
	 *
	 * @param ignoreCase compare text values without regard to case
	 * @throws IllegalArgumentException for any other operator
	 * @throws NumberFormatException for a numeric column value that is not a number
	 */
	public static void formCriteria(String op, StringBuffer buffer, JSONArray values, String column, String columnType, boolean ignoreCase) {
		String operator = op.toLowerCase();
		String comparison;
		switch (operator) {
			case "equals":
				comparison = " = ";
				break;
			case "not equals":
				comparison = " <> ";
				break;
			case "contains":
			case "starts with":
			case "ends with":
				comparison = " LIKE ";
				break;
			case "not contains":
				comparison = " NOT LIKE ";
				break;
			default:
				throw new IllegalArgumentException("Unsupported filter operator: " + op);
		}
		boolean like = comparison.contains("LIKE");
		// LIKE comparisons are always textual, so numeric writing applies only to = and <>.
		boolean numeric = !like && columnType != null && NUMERIC_TYPES.contains(columnType.toUpperCase());
		// The column is wrapped in LOWER only for text, and the value is lower-cased in Java to
		// match it.
		boolean lower = ignoreCase && !numeric;
		// With an empty values array, only "()" is appended.
		buffer.append("(");
		for (int i = 0; i < values.length(); i++) {
			if (i > 0) {
				// Negated operators join with AND, so the column must differ from every value: not
				// equals with ["a","b"] on NAME gives "(NAME <> 'a' AND NAME <> 'b')".
				buffer.append(operator.startsWith("not ") ? " AND " : " OR ");
			}
			String value = values.get(i).toString();
			buffer.append(lower ? "LOWER(" + column + ")" : column).append(comparison);
			if (numeric) {
				// BigDecimal accepts only a number and throws NumberFormatException for anything
				// else, such as "1 OR 1=1". toPlainString avoids exponent form, so "1E3" is
				// written as 1000.
				buffer.append(new BigDecimal(value.trim()).toPlainString());
			} else {
				// Doubling the quotes keeps a value such as o'hara inside one literal, as
				// 'o''hara'.
				buffer.append("'").append((lower ? value.toLowerCase() : value).replace("'", "''")).append("'");
			}
			if (like) {
				// Names '\' as the escape character that getModifiedColumnValueArray put before
				// '\', '%' and '_'.
				buffer.append(" ESCAPE '\\'");
			}
		}
		buffer.append(")");
	}
}
