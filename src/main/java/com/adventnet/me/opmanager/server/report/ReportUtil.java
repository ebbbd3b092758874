/*
 * Classifies a SQL string as more than read-only. It first blanks out literals, quoted names and
 * comments, then looks for a second statement or a write keyword in what remains.
 */
package com.adventnet.me.opmanager.server.report;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ReportUtil {

	/**
	 * Words that start a statement which writes data, changes the schema or the rights, or runs
	 * code. SELECT INTO creates a table, so INTO is one of them.
	 */
	private static final Set<String> WRITE_WORDS = new HashSet<>(Arrays.asList(
			"INSERT", "UPDATE", "DELETE", "MERGE", "INTO", "CREATE", "ALTER", "DROP", "TRUNCATE",
			"RENAME", "GRANT", "REVOKE", "EXEC", "EXECUTE", "CALL", "COPY", "DO", "LOCK", "VACUUM"));

	/**
	 * True when the query does more than read: a write, DDL or call word outside string literals,
	 * quoted names and comments, or a second statement after a ';'. Example: "SELECT NAME FROM
	 * ManagedObject WHERE NAME = 'x;drop'" passes, "SELECT 1; SELECT 2" does not.
	 */
	public static boolean checkForSQLInjectionExceptReadOnly(String query) {
		String code = stripLiteralsAndComments(query);
		// Only text after the first ';' is checked, and it must be blank. "SELECT 1;" passes, and
		// "SELECT 1; --x" also passes because the comment has already been blanked.
		int semicolon = code.indexOf(';');
		if (semicolon >= 0 && !code.substring(semicolon + 1).trim().isEmpty()) {
			return true;
		}
		// The query is split into whole identifier tokens, so "LAST_UPDATE" is one token and does
		// not match UPDATE, while "update" in any case does.
		for (String word : code.toUpperCase().split("[^A-Z0-9_$]+")) {
			if (WRITE_WORDS.contains(word)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The query with each '...' literal, "..." name and comment replaced by a space.
	 */
	private static String stripLiteralsAndComments(String query) {
		StringBuilder code = new StringBuilder();
		int i = 0;
		while (i < query.length()) {
			char c = query.charAt(i);
			int end;
			// The same rule covers both quote kinds; a doubled quote such as 'it''s' stays inside
			// one literal.
			if (c == '\'' || c == '"') {
				// A doubled quote inside the literal continues it.
				end = i + 1;
				while (end < query.length()) {
					if (query.charAt(end) == c) {
						if (end + 1 < query.length() && query.charAt(end + 1) == c) {
							end += 2;
							continue;
						}
						break;
					}
					end++;
				}
				// Steps past the closing quote. With no closing quote, end runs past the string's
				// length and the outer loop stops.
				end++;
			} else if (query.startsWith("--", i)) {
				// The newline itself is not skipped; the next pass copies it as code.
				end = query.indexOf('\n', i);
				end = end < 0 ? query.length() : end;
			} else if (query.startsWith("/*", i)) {
				end = query.indexOf("*/", i + 2);
				end = end < 0 ? query.length() : end + 2;
			} else {
				code.append(c);
				i++;
				continue;
			}
			// Writing a space rather than nothing keeps the tokens apart, so "SELECT'a'FROM"
			// becomes "SELECT FROM" and is not read as one word.
			code.append(' ');
			i = end;
		}
		return code.toString();
	}
}
