/*
 * Integration tests for the TPIDao singleton against the shared TestDb database. Each test clears
 * the tables it touches, writes rows through the DAO or raw SQL, and reads them back through the
 * DAO. The tests cover integration settings and their props, the configuration status built from
 * tables and system properties, layer-2 device and relationship mappings, backup of queued tasks,
 * OAuth mapping and device details. withProducts sets three system properties around a single call
 * and restores them afterwards.
 */
package com.adventnet.me.opmanager.service.tpiservice.dao;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.me.opmanager.service.tpiservice.constants.Integration;
import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIProps;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.me.opmanager.service.tpiservice.model.webhook.Webhook;
import com.adventnet.me.opmanager.service.tpiservice.queue.TPIQueueConstants;
import com.adventnet.me.opmanager.service.tpiservice.queue.TPIRequestQueueTask;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import testsupport.TestDb;

class TPIDaoTest {

	/**
	 * One DAO instance serves every test; all state lives in the database, which is why each test
	 * clears its tables first.
	 */
	private final TPIDao dao = TPIDao.getInstance();

	/**
	 * Every built settings object has status 1, consent true and update time 1000. The props are
	 * copied into a mutable ArrayList.
	 */
	private static TPISettings settings(String product, String url, TPIProps... props) {
		TPISettings s = new TPISettings(product);
		s.setServerURL(url);
		s.setStatus(1);
		s.setConsentStatus(true);
		s.setLastUpdatedTime(1000L);
		s.setTpiProps(new ArrayList<>(List.of(props)));
		return s;
	}

	@Test
	void configuresAnIntegration() throws Exception {
		TestDb.clear("TPISettings", "TPIProps");
		// Adding assigns an ID, and the stored prop carries that ID as its tpi_id.
		TPISettings added = dao.addTPIService(settings("SERVICENOW", "https://127.0.0.1/sn", new TPIProps(null, "assignee", "ops")));
		Long id = added.getId();
		assertNotNull(id);
		assertEquals(id, added.getTpiProps().get(0).getTpi_id());

		TPISettings read = dao.getTPISerivce("SERVICENOW");
		assertEquals(id, read.getId());
		assertEquals("https://127.0.0.1/sn", read.getServerURL());
		assertEquals(Integer.valueOf(1), read.getStatus());
		assertEquals(Boolean.TRUE, read.getConsentStatus());
		assertEquals("ops", read.getTpiProps().get(0).getValue());
		assertEquals(1, dao.getAllTPISerivces().size());
		assertEquals("assignee", dao.getAllTPIProps(id).get(0).getProperty());
		assertEquals("ops", dao.getTPIPropValue("SERVICENOW", "assignee").getValue());

		// Update replaces the whole prop list and keeps the ID: "assignee" disappears and "group"
		// is the only prop left.
		dao.updateTPIService(settings("SERVICENOW", "https://127.0.0.1/sn2", new TPIProps(null, "group", "noc")));
		read = dao.getTPISerivce("SERVICENOW");
		assertEquals(id, read.getId());
		assertEquals("https://127.0.0.1/sn2", read.getServerURL());
		assertEquals(1, read.getTpiProps().size());
		assertEquals("noc", read.getTpiProps().get(0).getValue());
		assertNull(dao.getTPIPropValue("SERVICENOW", "assignee"));

		dao.removeTPIService("SERVICENOW");
		assertNull(dao.getTPISerivce("SERVICENOW"));
		assertTrue(dao.getAllTPISerivces().isEmpty());

		// A null product name on add fails with code 6020 and the common_db_error message.
		TPIException e = assertThrows(TPIException.class, () -> dao.addTPIService(settings(null, "u")));
		assertEquals(6020, e.getCode());
		assertEquals(TPIConstants.TPI_ERROR_CODES.get("common_db_error"), e.getMessage());
	}

	@Test
	void addUpdateAndPropsRules() throws Exception {
		TestDb.clear("TPISettings", "TPIProps");
		Long id = dao.addTPIService(settings("JIRA", "a", new TPIProps(null, "p", "1"))).getId();
		// a prop name held by two products: each reads its own
		dao.addTPIService(settings("TPI_TOPDESK", "t", new TPIProps(null, "p", "2")));
		assertEquals("1", dao.getTPIPropValue("JIRA", "p").getValue());
		assertEquals("2", dao.getTPIPropValue("TPI_TOPDESK", "p").getValue());
		// an existing product is not written again and gets no ID
		TPISettings again = dao.addTPIService(settings("JIRA", "b"));
		assertNull(again.getId());
		// The repeated JIRA add left the table at two rows.
		assertEquals(2, TestDb.query("SELECT * FROM TPISettings").size());
		assertEquals("a", dao.getTPISerivce("JIRA").getServerURL());
		// an empty prop list deletes every stored prop
		dao.updateTPIService(settings("JIRA", "c"));
		assertTrue(dao.getAllTPIProps(id).isEmpty());
		assertNull(dao.getTPIPropValue("JIRA", "p"));
		// no product name: nothing written; no stored row: 6020
		assertNotNull(dao.updateTPIService(settings(null, "d")));
		assertEquals("c", dao.getTPISerivce("JIRA").getServerURL());
		// Updating a product with no stored row fails with code 6020.
		assertEquals(6020, assertThrows(TPIException.class, () -> dao.updateTPIService(settings("SLACK", "e"))).getCode());
	}

	@Test
	void configStatusOnEmptyDatabase() throws Exception {
		TestDb.clear("TPISettings", "ADSProductDetails", "LAMACredential");
		Properties status = dao.getTpiConfigStatus();
		// An empty database still yields all 30 product keys, each false.
		assertEquals(30, status.size());
		assertTrue(status.values().stream().allMatch(Boolean.FALSE::equals));
	}

	@Test
	void configStatusReportsConfiguredProducts() throws Exception {
		TestDb.clear("TPISettings", "ADSProductDetails", "LAMACredential");
		// 'SLACK' is reported true; the unknown 'OTHER' row adds no key, so the size stays 30.
		TestDb.exec("INSERT INTO TPISettings (PRODUCTNAME) VALUES ('SLACK'), ('slack'), ('OTHER')");
		TestDb.exec("INSERT INTO ADSProductDetails (PRODUCT_ID, INTEGRATED_PRODUCT_NAME) VALUES (1, 'calvodex eventlog analyzer')");
		TestDb.exec("INSERT INTO LAMACredential (STATUS) VALUES ('disabled'), ('Enabled')");
		// The three system properties turn APPLICATIONMANAGER, PMP and PAM360 true. The ADS row
		// turns LOG360 true, and one 'Enabled' credential turns LAMA true despite the 'disabled'
		// one.
		Properties status = withProducts("true", "pmp.127.0.0.1", "pam360", () -> dao.getTpiConfigStatus());
		for (String key : new String[] {"SLACK", "LOG360", "LAMA", "APPLICATIONMANAGER", "PMP", "PAM360"}) {
			assertEquals(true, status.get(key), key);
		}
		assertEquals(30, status.size());
		assertEquals(false, status.get("JIRA"));
	}

	@Test
	void configStatusRefusesLookalikes() throws Exception {
		TestDb.clear("TPISettings", "ADSProductDetails", "LAMACredential");
		TestDb.exec("INSERT INTO ADSProductDetails (PRODUCT_ID, INTEGRATED_PRODUCT_NAME) VALUES (1, 'CalvoDex Log360')");
		TestDb.exec("INSERT INTO LAMACredential (STATUS) VALUES ('disabled')");
		// another product name, a disabled credential, a blank server name, another access manager
		Properties status = withProducts(null, " ", "OtherVault", () -> dao.getTpiConfigStatus());
		assertTrue(status.values().stream().allMatch(Boolean.FALSE::equals));
	}

	/**
	 * Unlike Supplier, this lets the lambda throw checked exceptions.
	 */
	private interface Call<T> {
		T run() throws Exception;
	}

	/**
	 * A null value clears the property; any other value sets it. The previous values returned by
	 * set or clear are restored in finally, and keys that had none are cleared, so the properties
	 * don't carry into other tests even when the call throws.
	 */
	private static <T> T withProducts(String appManager, String pmpServer, String pamService, Call<T> call) throws Exception {
		String[] keys = {"appmanager.installed", "pmp.servername", "pam.servicename"};
		String[] values = {appManager, pmpServer, pamService};
		String[] old = new String[3];
		for (int i = 0; i < 3; i++) {
			old[i] = values[i] == null ? System.clearProperty(keys[i]) : System.setProperty(keys[i], values[i]);
		}
		try {
			return call.run();
		} finally {
			for (int i = 0; i < 3; i++) {
				if (old[i] == null) {
					System.clearProperty(keys[i]);
				} else {
					System.setProperty(keys[i], old[i]);
				}
			}
		}
	}

	@Test
	void mapsLayer2Devices() throws Exception {
		TestDb.clear("TPILayer2DeviceMapping");
		dao.addL2DeviceMapping(7, "ci-1", "sw1");
		dao.addL2DeviceMapping(7, "ci-2", "sw2");
		dao.addL2DeviceMapping(8, "ci-3", "sw1");
		// Sorted because the DAO's order isn't asserted. Only TPI 7's names appear, not TPI 8's.
		assertEquals(List.of("sw1", "sw2"), dao.getSyncedNonMODevicesForTPI(7).stream().sorted().toList());
		// Maps L2 name to CI ID for one TPI, while getCIIDVsL2Name maps CI ID to name across all
		// TPIs, so "sw1" is a value twice.
		assertEquals(Map.of("sw1", "ci-1", "sw2", "ci-2"), dao.getALLNonMODeviceCIID(7));
		assertEquals(Map.of("ci-1", "sw1", "ci-2", "sw2", "ci-3", "sw1"), dao.getCIIDVsL2Name());
		// Removes only TPI 7's sw1 row; the sw1 row under TPI 8 stays.
		dao.deleteNonMODeviceFromTable(7, "sw1");
		assertEquals(List.of("sw2"), dao.getSyncedNonMODevicesForTPI(7));
		assertEquals(List.of("sw1"), dao.getSyncedNonMODevicesForTPI(8));
	}

	@Test
	void mapsRelationshipTypesAndSyncsRelationships() throws Exception {
		TestDb.clear("OPMRelationshipTypes", "TPIRelationshipTypeMapping", "TPIRelationshipSync");
		TestDb.exec("INSERT INTO OPMRelationshipTypes (RELTYPE_ID, OPM_RELATIONSHIP_TYPE, TPIRELATIONSHIP_TYPE, PRODUCT_NAME)"
				+ " VALUES (11, 'Connects', 'Connected to', 'SERVICENOW'), (12, 'Hosts', 'Hosted on', 'SERVICENOW'), (13, 'Uses', 'Uses', 'JIRA')");
		// Only SERVICENOW's two rows come back, each keyed REL_ID, OPM_RELATIONSHIP_TYPE and
		// TPIRELATIONSHIP_TYPE.
		List<Map> types = dao.getAllOPMRelationshipTypes("SERVICENOW");
		assertEquals(2, types.size());
		assertTrue(types.contains(Map.of("REL_ID", 11L, "OPM_RELATIONSHIP_TYPE", "Connects", "TPIRELATIONSHIP_TYPE", "Connected to")));
		// Keyed by the TPI-side type name, with the REL_ID as value.
		assertEquals(Map.of("Connected to", 11L, "Hosted on", 12L), dao.getOPMRelationshipTypesForTPI("SERVICENOW"));

		dao.addTPIRelationshipTypeMapping(11, "sn-conn", "sn-conn-inv");
		dao.addTPIRelationshipTypeMapping(13, "j-uses", null);
		// only mapped types of the product, both directions
		assertEquals(Map.of("Connects", "sn-conn", "sn-conn", "Connects"), dao.getOPMRelationshipTypeNameForTPI("SERVICENOW"));
		// Both mapped IDs come back whatever their product.
		assertEquals(List.of(11L, 13L), dao.getAllTPIRelationshipTypeMapping().stream().sorted().toList());

		dao.addTPIRelationshipMapping(7, 101L, "sw1", "sw2", "sn-conn", 5000L, false, "OPM");
		dao.addTPIRelationshipMapping(7, 102L, "sw0", "sw1", "sn-conn", 6000L, true, "TPI");
		dao.addTPIRelationshipMapping(8, 103L, "sw1", "sw3", "sn-conn", 7000L, false, "OPM");
		// Filtering on TPI 7 and "OPM" leaves only 101: 102 is "TPI" and 103 belongs to TPI 8.
		List<Map> data = dao.getTPIRelationshipData(7L, "OPM");
		assertEquals(List.of(Map.of("relId", 101L, "parent_device", "sw1", "child_device", "sw2", "type", "sn-conn",
				"isInverse", false, "updatedTime", 5000L)), data);
		// The lookup follows parent-then-child order; the reversed pair gives -1.
		assertEquals(102L, dao.getRelationshipID(7L, "sw0", "sw1"));
		assertEquals(-1L, dao.getRelationshipID(7L, "sw1", "sw0"));
		// sw1 is the parent in 101 and the child in 102, and REL_ID comes back as a string.
		assertEquals(List.of("101", "102"), dao.getAllRelIDforDevice(7, "sw1").stream().map(m -> m.get("REL_ID")).sorted().toList());

		// Deletes by the string ID, leaving rows 102 and 103.
		dao.deleteSyncFromTable("101");
		assertEquals(-1L, dao.getRelationshipID(7L, "sw1", "sw2"));
		assertEquals(2, TestDb.query("SELECT * FROM TPIRelationshipSync").size());

		// the device's rows of that TPI go, as parent and as child; other devices and TPIs stay
		dao.addTPIRelationshipMapping(7, 104L, "sw1", "sw4", "sn-conn", 8000L, false, "OPM");
		dao.addTPIRelationshipMapping(7, 105L, "sw5", "sw6", "sn-conn", 9000L, false, "OPM");
		dao.deleteMODeviceFromTable(7, "sw1");
		// Deleting sw1 under TPI 7 removes 102 (sw1 as child) and 104 (sw1 as parent). 103 under
		// TPI 8 and the unrelated 105 stay.
		assertEquals(List.of(103L, 105L), TestDb.query("SELECT REL_ID FROM TPIRelationshipSync ORDER BY REL_ID").stream().map(r -> r.get("REL_ID")).toList());
	}

	/**
	 * Plain Java serialization, the byte form the backup map holds.
	 */
	private static byte[] serialize(Object o) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(o);
		}
		return bytes.toByteArray();
	}

	@Test
	void backsUpQueuedTasks() throws Exception {
		TestDb.clear("TPIQueue");
		// Backups are keyed by each integration's queue ID from integrationVsQID.
		String snQueue = TPIQueueConstants.integrationVsQID.get(Integration.SERVICENOW);
		String hookQueue = TPIQueueConstants.integrationVsQID.get(Integration.WEBHOOK);
		Map<String, byte[]> backup = new LinkedHashMap<>();
		backup.put(snQueue, serialize(new TPIRequestQueueTask(Integration.SERVICENOW, null)));
		backup.put(hookQueue, serialize(new TPIRequestQueueTask(Integration.WEBHOOK, new Webhook("http://127.0.0.1:9/hook"))));
		dao.backUpQueuedTasks(backup);

		// Reading the backups back gives deserialized objects keyed by queue ID.
		Map<String, Object> tasks = dao.retrieveBackedUpTasks();
		assertEquals(Integration.SERVICENOW, ((TPIRequestQueueTask) tasks.get(snQueue)).getIntegration());
		assertEquals("http://127.0.0.1:9/hook", ((TPIRequestQueueTask) tasks.get(hookQueue)).getWebhook().getUrl());

		// Only the SERVICENOW queue's backup goes; the webhook one remains.
		dao.removeBackedUpTaskForIntegration(Integration.SERVICENOW);
		assertEquals(List.of(hookQueue), dao.retrieveBackedUpTasks().keySet().stream().toList());

		// a class outside the whitelist is refused
		TestDb.clear("TPIQueue");
		dao.backUpQueuedTasks(Map.of(snQueue, serialize(new ArrayList<>(List.of("x")))));
		// The refused payload is left out of the result rather than raising an exception.
		assertTrue(dao.retrieveBackedUpTasks().isEmpty());
	}

	@Test
	void mapsOAuthToIntegration() throws Exception {
		TestDb.clear("TPIOAuthMapping");
		// With no mapping row, the lookup returns 0.
		assertEquals(0L, dao.getOAuthIDForTPI(7));
		dao.updateOAuthMapping(7, 40);
		assertEquals(40L, dao.getOAuthIDForTPI(7));
		// A second update replaces the OAuth ID instead of adding a row, as the single-row count
		// confirms.
		dao.updateOAuthMapping(7, 41);
		assertEquals(41L, dao.getOAuthIDForTPI(7));
		assertEquals(1, TestDb.query("SELECT * FROM TPIOAuthMapping").size());
	}

	@Test
	void readsDeviceDetailsByMOID() throws Exception {
		TestDb.clear("ManagedObject", "OpManagerObject", "CategoryDefinition", "ParentCategory");
		TestDb.exec("INSERT INTO CategoryDefinition VALUES (1, 'Switch'), (2, 'Router')");
		TestDb.exec("INSERT INTO ParentCategory VALUES (1)");
		TestDb.exec("INSERT INTO OpManagerObject (NAME, CATEGORY) VALUES ('sw1', 'Switch'), ('r1', 'Router'), ('x1', 'Unknown')");
		// Keys are MOIDs as strings, and a NULL DISPLAYNAME comes back as "". x1's category
		// 'Unknown' has no CategoryDefinition row, and 'lone' has no OpManagerObject row.
		TestDb.exec("INSERT INTO ManagedObject (MOID, NAME, DISPLAYNAME) VALUES (5, 'sw1', 'Core switch'), (6, 'r1', NULL), (7, 'x1', 'x'), (8, 'lone', 'y')");
		// objects without an opmanagerobject or a categorydefinition row are left out
		assertEquals(Map.of("5", Map.of("NAME", "sw1", "DISPLAYNAME", "Core switch", "CATEGORY", "Switch"),
				"6", Map.of("NAME", "r1", "DISPLAYNAME", "", "CATEGORY", "Router")), dao.getMOIDVsOPMDeviceDetails());
	}
}
