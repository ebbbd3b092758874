/*
 * Checks Log360Dao against the real ADSProductDetails, ADSProducts and ADSLogForwardConfig tables.
 * It covers storing, reading and replacing the single integration row, the errors for a missing
 * product ID or host, and how the forwarder's config ID and its access and debug log flags are
 * looked up. Each test empties its tables through TestDb first, because the dao is a shared
 * singleton over one database and rows left by another test would change the results.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.nms.util.NmsUtil;

import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import testsupport.TestDb;

class Log360DaoTest {

	private final Log360Dao dao = Log360Dao.getInstance();

	/**
	 * Builds the upper-case input keys the dao takes. PRODUCT_ID is left out for null so a test
	 * can reach the path that needs it. No password key is set, which is why the password that is
	 * read back is an empty string.
	 */
	private static Properties details(String productId, String host) {
		Properties p = new Properties();
		if (productId != null) {
			p.setProperty("PRODUCT_ID", productId);
		}
		p.setProperty("PROTOCOL", "https");
		p.setProperty("HOST", host);
		p.setProperty("PORT", "8400");
		p.setProperty("USERNAME", "admin");
		return p;
	}

	@Test
	void storesLogAnalyzerDetails() throws Exception {
		TestDb.clear("ADSProductDetails");
		assertTrue(dao.getLog360Details().isEmpty());
		dao.addLog360Details(details("5", "127.0.0.1"));
		Properties read = dao.getLog360Details();
		// Reads come back under camel-case keys, not under the upper-case keys used for input.
		assertEquals("127.0.0.1", read.get("host"));
		assertEquals("5", read.get("productId"));
		assertEquals("admin", read.get("userName"));
		assertEquals("", read.get("password"));

		dao.updateLog360Details(details("5", "localhost"));
		assertEquals("localhost", dao.getLog360Details().get("host"));
		dao.updateLog360Details(details("6", "127.0.0.2"));
		// An update under a new product ID replaces the one row instead of adding a second, so the
		// count stays 1.
		assertEquals(1, TestDb.query("SELECT * FROM ADSProductDetails").size());
		assertEquals("6", dao.getLog360Details().get("productId"));
		assertEquals("127.0.0.2", dao.getLog360Details().get("host"));
	}

	@Test
	void updateAndReadRules() throws Exception {
		TestDb.clear("ADSProductDetails");
		// no details yet: update adds, which needs a PRODUCT_ID
		Exception e = assertThrows(Exception.class, () -> dao.updateLog360Details(details(null, "h")));
		// The message is the localized text for that key, so the expected value is looked up the
		// same way instead of being hard-coded.
		assertEquals(NmsUtil.GetString("webclient.log360.dbupdatedetailsfailed"), e.getMessage());
		// details under the other product name are read too, and updated in place without a PRODUCT_ID
		TestDb.exec("INSERT INTO ADSProductDetails VALUES (9, 'CalvoDex Log360', 'http', 'h1', '80', NULL, NULL)");
		assertEquals("h1", dao.getLog360Details().get("host"));
		dao.updateLog360Details(details(null, "h2"));
		assertEquals("h2", dao.getLog360Details().get("host"));
		assertEquals("9", dao.getLog360Details().get("productId"));
		// a row without a host fails the read
		TestDb.exec("UPDATE ADSProductDetails SET HOST = NULL");
		e = assertThrows(Exception.class, () -> dao.getLog360Details());
		assertEquals("Unable to read the log analyzer integration details from the database.", e.getMessage());
	}

	@Test
	void readsProductAndForwarderSettings() throws Exception {
		TestDb.clear("ADSProducts", "ADSLogForwardConfig", "ADSLogForwardConfigParams");
		// With all three tables empty, the config ID is null and both flags default to the string
		// "false", not to a boolean.
		assertNull(dao.getConfigID());
		JSONObject values = dao.getAccessAndDebugLogValues();
		assertEquals("false", values.get("ACCESS_LOGS"));
		assertEquals("false", values.get("DEBUG_LOGS"));

		TestDb.exec("INSERT INTO ADSProducts VALUES (3, 'ELA'), (4, 'L360')");
		TestDb.exec("INSERT INTO ADSLogForwardConfig VALUES (20, 'Other'), (21, 'ELAForward')");
		// Config 20 has a CATEGORIES row but is not the forwarder, and config 21 has only a PORT
		// row, so neither of them may set ACCESS_LOGS.
		TestDb.exec("INSERT INTO ADSLogForwardConfigParams VALUES (20, 'CATEGORIES', '{\"ACCESS_LOGS\":\"other\"}'),"
				+ " (21, 'PORT', '{\"ACCESS_LOGS\":\"port\"}')");
		assertEquals(Long.valueOf(4), dao.getProductIDForLog360("L360"));
		assertNull(dao.getProductIDForLog360("NONE"));
		// The ID of the ELAForward row is returned, not 20.
		assertEquals(Long.valueOf(21), dao.getConfigID());
		// only the forwarder's CATEGORIES parameter counts
		assertEquals("false", dao.getAccessAndDebugLogValues().get("ACCESS_LOGS"));
		TestDb.exec("INSERT INTO ADSLogForwardConfigParams VALUES (21, 'CATEGORIES', '{\"ACCESS_LOGS\":\"true\",\"DEBUG_LOGS\":\"false\"}')");
		values = dao.getAccessAndDebugLogValues();
		assertEquals("true", values.get("ACCESS_LOGS"));
		assertEquals("false", values.get("DEBUG_LOGS"));
	}
}
