/*
 * Drives the SD-WAN OAuth handler end to end against an OAuthControllerStub HTTP controller and
 * the test database. It covers login by auth code, token refresh and rotation, the background
 * refresh timer, restoring tokens from the in-memory cache or from the encrypted database row,
 * testing and updating credentials, and the per-host cache itself. HANDLER is a singleton whose
 * cache is keyed by host, so each test resets four tables before it runs and clears its hosts
 * afterwards. A master key and a credential file path are set as system properties for the whole
 * class: tokens are stored only while the key is set, and credentials are read from that file.
 */
package com.calvodex.opmanager.server.sdwan;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.itom.framework.credential.CredentialManager;
import com.calvodex.opmanager.server.restapi.RESTAPIInstanceBuilder;
import controller.oauth.OAuthControllerStub;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONException;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import testsupport.TestDb;

class SDWANOAuthHandlerTest {

    /**
     * HOST is both the key of the handler's cache and the address the controller is reached at.
     */
    static final String HOST = "127.0.0.1";
    /**
     * SDWAN_ID is the entity row and DEVICE a device row under it. A load through either of them
     * finds the same stored tokens.
     */
    static final long SDWAN_ID = 500L, DEVICE = 501L;
    static final SDWANOAuthHandler HANDLER = SDWANOAuthHandler.getInstance();
    /**
     * Started once for the class. Its tokens last 7200 s, as the first test's expiresIn shows.
     */
    static OAuthControllerStub controller;
    /**
     * A static TempDir is one directory for the whole class, so the credential file path set in
     * startController stays valid until stopController.
     */
    @TempDir static Path dir;

    @BeforeAll
    static void startController() throws Exception {
        // Both properties must be in place before any test runs, since encryption and credential
        // lookups read them on each call.
        System.setProperty(ITOMSecurityUtil.MASTER_KEY_PROPERTY, "test-master-key");
        System.setProperty(CredentialManager.FILE_PROPERTY, dir.resolve("credentials.properties").toString());
        controller = OAuthControllerStub.start("cid", "sec", "cust", 7200, 0);
    }

    @AfterAll
    static void stopController() {
        controller.stop();
        // Cleared so that later test classes in the same JVM do not inherit the key or the file
        // path.
        System.clearProperty(ITOMSecurityUtil.MASTER_KEY_PROPERTY);
        System.clearProperty(CredentialManager.FILE_PROPERTY);
    }

    @BeforeEach
    void rows() throws Exception {
        // The entity row carries the name sdwan-a, which the credential files map to a credential,
        // and HOST, which ties it to the cache key.
        TestDb.clear("CONTROLLEROAUTHPROVIDERDETAILS", "CONTROLLEROAUTHTOMOIDMAP", "SDWANEntity", "SDWANDevice");
        TestDb.exec("INSERT INTO SDWANEntity VALUES (?, 'sdwan-a', ?)", SDWAN_ID, HOST);
        TestDb.exec("INSERT INTO SDWANDevice VALUES (?, ?)", DEVICE, SDWAN_ID);
    }

    @AfterEach
    void clearCache() {
        for (String host : List.of(HOST, "cancelled-host", "cache-host")) {
            // Clearing also cancels the host's pending refresh, as the rotation test proves for
            // cancelled-host, so no timer from one test writes tokens into the next.
            HANDLER.clearAccessToken(host);
        }
    }

    static RESTAPIInstanceBuilder builder(OAuthControllerStub stub, String secret) {
        RESTAPIInstanceBuilder b = new RESTAPIInstanceBuilder(HOST, "" + stub.getPort(), "http", "ACSDWAN", Map.of("timeout", "10"));
        // OAuthTokenDetails is an inner class, so it needs the enclosing builder to be
        // constructed.
        b.oAuthTokenDetails = b.new OAuthTokenDetails();
        // deviceMoid is a Long here; load swaps in other types to test how the handler parses it.
        b.apiAddnlProps.putAll(Map.of("clientID", "cid", "clientSecret", secret, "customerID", "cust", "deviceMoid", DEVICE));
        return b;
    }

    static RESTAPIInstanceBuilder login(OAuthControllerStub stub) throws Exception {
        RESTAPIInstanceBuilder b = builder(stub, "sec");
        // Asserting success here makes every test that depends on a login fail at this point if
        // the controller refuses.
        assertEquals("success", HANDLER.generateAccessTokenUsingAuthCode(b, new HashMap<>()));
        return b;
    }

    static boolean load(RESTAPIInstanceBuilder b, Object moid) {
        b.apiAddnlProps.put("deviceMoid", moid);
        return HANDLER.loadOAuthDetails(b);
    }

    /** The stored row mapped to the SD-WAN ID, tokens decrypted; null without one. */
    static Map<String, Object> stored() throws Exception {
        List<Map<String, Object>> rows = TestDb.query("SELECT p.* FROM CONTROLLEROAUTHPROVIDERDETAILS p JOIN CONTROLLEROAUTHTOMOIDMAP m ON m.OAUTH_ID = p.OAUTH_ID WHERE m.MOID = ?", SDWAN_ID);
        if (rows.isEmpty()) return null;
        Map<String, Object> row = rows.get(0);
        ITOMSecurityUtil security = ITOMSecurityUtil.getInstance();
        String key = security.getModuleSpecificEARKey(SDWANOAuthHandler.OAUTH_TOKENS);
        for (String column : List.of("ACCESS_TOKEN", "REFRESH_TOKEN")) {
            String text = new String((byte[]) row.get(column), StandardCharsets.UTF_8);
            row.put(column + "_TEXT", text);
            row.put(column, security.decryptWithKey(key, text));
        }
        return row;
    }

    static long now() {
        // Epoch seconds, the unit of the stored EXPIRES_IN. That column holds an absolute refresh
        // time, not a duration.
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Polls every 200 ms until the condition holds or the time runs out. It returns quietly on a
     * timeout, so the caller's assertions do the failing.
     */
    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(200);
    }

    static void credentials(String text) throws Exception {
        // Overwrites the credential file each call, putting the running controller's port where
        // the text says PORT.
        Files.writeString(Path.of(System.getProperty(CredentialManager.FILE_PROPERTY)), text.replace("PORT", "" + controller.getPort()));
    }

    static Map<String, String> secrets(String refreshToken) {
        // Mutable so that a test can add credentialName.
        return new HashMap<>(Map.of("clientID", "cid", "clientSecret", "sec", "refreshToken", refreshToken));
    }

    @Test
    void authCodeLoginCachesTokensAndStoresThemEncrypted() throws Exception {
        // A refused login throws and leaves behind neither a cache entry nor a stored row.
        assertThrows(JSONException.class, () -> HANDLER.generateAccessTokenUsingAuthCode(builder(controller, "wrong"), new HashMap<>()));
        assertNull(HANDLER.getOAuthTokenDetails(HOST));
        assertNull(stored());

        long before = now();
        RESTAPIInstanceBuilder b = login(controller);
        String access = b.oAuthTokenDetails.accessToken, refresh = b.oAuthTokenDetails.refreshToken;
        assertNotNull(access);
        assertEquals(7200, b.oAuthTokenDetails.expiresIn);
        assertEquals(access, HANDLER.getAccessToken(HOST));
        assertEquals(refresh, HANDLER.getOAuthTokenDetails(HOST).get("refreshToken"));
        Map<String, Object> row = stored();
        assertEquals(access, row.get("ACCESS_TOKEN"));
        assertEquals(refresh, row.get("REFRESH_TOKEN"));
        assertNotEquals(access, row.get("ACCESS_TOKEN_TEXT"));
        assertNotEquals(refresh, row.get("REFRESH_TOKEN_TEXT"));
        assertEquals("cid", row.get("CLIENT_ID"));
        assertEquals(30, row.get("TIMEOUT"));
        long expires = (Long) row.get("EXPIRES_IN");
        // With a 7200 s lifetime the refresh is stored 60 s early, at login time + 7140. For a
        // login at epoch 1000 that gives 8140. The bounds from before and now() allow for the
        // seconds the login takes.
        assertTrue(expires >= before + 7140 && expires <= now() + 7140, "refresh 60 s before expiry");
    }

    @Test
    void refreshRotatesTokensAndTheTimerRefreshesWithTheRotatedOne() throws Exception {
        // The tokens live 60 s, so 60 − 60 would refresh at once. The handler waits no less than
        // 15 s, which keeps the timer's refresh inside the 25 s wait below.
        OAuthControllerStub shortLived = OAuthControllerStub.start("cid", "sec", "cust", 60, 0);
        try {
            RESTAPIInstanceBuilder cancelled = builder(shortLived, "sec");
            cancelled.host = "cancelled-host";
            // Without deviceMoid this login is tied to no database row. Its host is cleared right
            // away, so the refresh it scheduled must never happen.
            cancelled.apiAddnlProps.remove("deviceMoid");
            assertEquals("success", HANDLER.generateAccessTokenUsingAuthCode(cancelled, new HashMap<>()));
            HANDLER.clearAccessToken("cancelled-host");

            RESTAPIInstanceBuilder b = login(shortLived);
            String firstRefresh = b.oAuthTokenDetails.refreshToken;
            long before = now();
            // Refreshes with the builder's refresh token. The controller rotates it, so a new
            // refresh token comes back as well as a new access token.
            Map<String, Object> tokens = HANDLER.generateAccessToken(b);
            String access = (String) tokens.get("accessToken"), refresh = (String) tokens.get("refreshToken");
            assertNotEquals(firstRefresh, refresh);
            assertEquals(refresh, b.apiAddnlProps.get("refreshToken"));
            assertEquals(access, HANDLER.getAccessToken(HOST));
            assertEquals(refresh, stored().get("REFRESH_TOKEN"));
            long expires = (Long) stored().get("EXPIRES_IN");
            // Here the delay is 0 s and the 15 s floor applies: the stored time is now + 15.
            assertTrue(expires >= before + 15 && expires <= now() + 15, "never sooner than 15 s");

            // Waits up to 25 s for the scheduled refresh to replace the stored refresh token. Read
            // errors count as not yet done.
            waitFor(() -> {
                try {
                    return !refresh.equals(stored().get("REFRESH_TOKEN"));
                } catch (Exception e) {
                    return false;
                }
            }, 25000);
            Object timerRefresh = HANDLER.getOAuthTokenDetails(HOST).get("refreshToken");
            assertNotEquals(access, HANDLER.getAccessToken(HOST), "the timer refreshed");
            assertNotEquals(refresh, timerRefresh);
            assertEquals(timerRefresh, stored().get("REFRESH_TOKEN"));
            // By now the refresh scheduled for cancelled-host would have run, so its absence shows
            // the clear cancelled it.
            assertNull(HANDLER.getOAuthTokenDetails("cancelled-host"), "cleared host's refresh was cancelled");
        } finally {
            // Clearing HOST cancels its timer before the short-lived controller stops, so no
            // refresh fires against a closed port.
            HANDLER.clearAccessToken(HOST);
            shortLived.stop();
        }
    }

    @Test
    void loadRestoresTokensFromCacheAndFromDatabase() throws Exception {
        RESTAPIInstanceBuilder first = login(controller);
        String access = first.oAuthTokenDetails.accessToken, refresh = first.oAuthTokenDetails.refreshToken;
        // Secret x and null token details prove that the secret and tokens come from the cache or
        // the database, not from the builder.
        RESTAPIInstanceBuilder fromCache = builder(controller, "x");
        fromCache.oAuthTokenDetails = null;
        // The moid is given as the String "501" and still resolves.
        assertTrue(load(fromCache, "" + DEVICE));
        assertEquals(access, fromCache.oAuthTokenDetails.accessToken);
        assertEquals(refresh, fromCache.apiAddnlProps.get("refreshToken"));
        assertEquals("sec", fromCache.apiAddnlProps.get("clientSecret"));

        // With the cache empty, the next load must read and decrypt the stored row.
        HANDLER.clearAccessToken(HOST);
        RESTAPIInstanceBuilder fromDb = builder(controller, "x");
        assertTrue(load(fromDb, DEVICE));
        assertEquals(access, fromDb.oAuthTokenDetails.accessToken);
        assertEquals(refresh, fromDb.oAuthTokenDetails.refreshToken);
        assertEquals("sec", fromDb.apiAddnlProps.get("clientSecret"));
        // A load from the database also refills the cache.
        assertEquals(access, HANDLER.getAccessToken(HOST));

        assertFalse(load(builder(controller, "sec"), 999L));
        HANDLER.clearAccessToken(HOST);
        // Without the master key the stored row cannot be decrypted, so the load fails. The key is
        // restored in finally so later tests can still encrypt.
        System.clearProperty(ITOMSecurityUtil.MASTER_KEY_PROPERTY);
        try {
            assertFalse(load(builder(controller, "sec"), DEVICE));
        } finally {
            System.setProperty(ITOMSecurityUtil.MASTER_KEY_PROPERTY, "test-master-key");
        }
    }

    @Test
    void loadKeepsTheRefreshAtTheStoredTime() throws Exception {
        // Each entry is the absolute epoch second a refresh was scheduled for: the log record's
        // time plus the N seconds in its message.
        List<Long> targets = new CopyOnWriteArrayList<>();
        Handler scheduled = new Handler() {
            @Override
            public void publish(LogRecord r) {
                // matches() needs the whole message to fit the pattern, so other log lines are
                // ignored.
                Matcher m = Pattern.compile("Scheduled .* in (\\d+) seconds").matcher(r.getMessage());
                if (m.matches()) targets.add(r.getInstant().getEpochSecond() + Long.parseLong(m.group(1)));
            }
            @Override
            public void flush() {
            }
            @Override
            public void close() {
            }
        };
        // Listens on the java.util.logging logger named RESTAPI. The handler is removed in finally
        // so it does not outlive the test.
        Logger log = Logger.getLogger("RESTAPI");
        log.addHandler(scheduled);
        try {
            login(controller);
            long refreshAt = (Long) stored().get("EXPIRES_IN");
            assertTrue(load(builder(controller, "x"), DEVICE), "from the cache");
            HANDLER.clearAccessToken(HOST);
            assertTrue(load(builder(controller, "x"), DEVICE), "from the database");
            // the login's schedule stays through the cache load; the database load lands on the same time
            assertEquals(2, targets.size(), "" + targets);
            // A 1 s tolerance covers rounding between the log record's instant and the whole
            // seconds in its message.
            for (long target : targets) assertEquals(refreshAt, target, 1);
        } finally {
            log.removeHandler(scheduled);
        }
    }

    @Test
    void credentialsAreTestedAndUpdatedByDeviceAndByName() throws Exception {
        // The device line maps the entity name sdwan-a to cred-user. cred-key is reached only when
        // it is named.
        credentials("device.sdwan-a=cred-user\n"
                + "credential.cred-user.port=PORT\ncredential.cred-user.protocol=http\ncredential.cred-user.authType=RESTAPIUserAuth\n"
                + "credential.cred-user.userName=admin\ncredential.cred-user.password=pw\ncredential.cred-user.timeout=10\n"
                + "credential.cred-key.port=PORT\ncredential.cred-key.protocol=http\ncredential.cred-key.authType=RESTAPIkeyAuthorization\n"
                + "credential.cred-key.apiKey=k\ncredential.cred-key.apiValue=v\ncredential.cred-key.timeout=10\n");
        RESTAPIInstanceBuilder b = login(controller);

        // Updating through the device's credential refreshes with the new secrets, so the cached
        // and stored refresh tokens both rotate.
        assertTrue(HANDLER.updateCredentials(SDWAN_ID, secrets(b.oAuthTokenDetails.refreshToken)));
        String byDevice = (String) HANDLER.getOAuthTokenDetails(HOST).get("refreshToken");
        assertNotEquals(b.oAuthTokenDetails.refreshToken, byDevice);
        assertNotEquals(b.oAuthTokenDetails.accessToken, HANDLER.getAccessToken(HOST));
        assertEquals(byDevice, stored().get("REFRESH_TOKEN"));

        Map<String, String> named = secrets(byDevice);
        named.put("credentialName", "cred-key");
        assertTrue(HANDLER.updateCredentials(SDWAN_ID, named));
        String byName = (String) HANDLER.getOAuthTokenDetails(HOST).get("refreshToken");
        assertNotEquals(byDevice, byName);
        named.put("credentialName", "no-such");
        // A credential name missing from the file makes the update fail.
        assertFalse(HANDLER.updateCredentials(SDWAN_ID, named));

        // The test passes with the current refresh token and fails with an unknown one.
        assertTrue(HANDLER.testCredentials(SDWAN_ID, secrets(byName)));
        assertFalse(HANDLER.testCredentials(SDWAN_ID, secrets("wrong")));
    }

    @Test
    void cacheMergesReplacesAndClears() {
        assertNull(HANDLER.getAccessToken("cache-host"));
        // Setting an access token on an unknown host creates its entry. Later sets change that
        // same map, which held still points to.
        HANDLER.setAccessToken("cache-host", "a1");
        Map<String, Object> held = HANDLER.getOAuthTokenDetails("cache-host");
        HANDLER.setAccessToken("cache-host", "a2");
        assertEquals("a2", held.get("accessToken"), "changed in place");

        HANDLER.setOAuthTokenDetails("cache-host", Map.of("refreshToken", "r1"));
        HANDLER.setOAuthTokenDetails("cache-host", Map.of("accessToken", "a3"));
        // A null host or null details leave the cache as it is.
        HANDLER.setOAuthTokenDetails(null, Map.of("accessToken", "ignored"));
        HANDLER.setOAuthTokenDetails("cache-host", null);
        // Setting details merges the new keys over the old ones into a fresh map.
        assertEquals(Map.of("accessToken", "a3", "refreshToken", "r1"), HANDLER.getOAuthTokenDetails("cache-host"));
        assertEquals("a3", HANDLER.getAccessToken("cache-host"));
        assertEquals("a2", held.get("accessToken"), "the merge makes a new map");

        HANDLER.clearAccessToken("cache-host");
        assertNull(HANDLER.getOAuthTokenDetails("cache-host"));
    }

    @Test
    void loadTakesRefreshDelayFromCacheAndFallsBackToDatabase() throws Exception {
        Map<String, Object> cached = new HashMap<>(Map.of("accessToken", "a", "refreshToken", "r", "clientID", "cid", "clientSecret", "sec"));
        // Each case is a cache key, its value and the expected delay in seconds. A refresh time
        // 500 s ahead gives 500. One 100 s in the past gives the 15 s floor. A plain expiresIn of
        // 7200 is taken as it stands. A value that is not a number gives 0.
        Object[][] cases = {{"refreshAtEpochSeconds", now() + 500, 500}, {"refreshAtEpochSeconds", now() - 100, 15},
                {"expiresIn", 7200, 7200}, {"refreshAtEpochSeconds", "soon", 0}};
        for (Object[] c : cases) {
            HANDLER.clearAccessToken(HOST);
            Map<String, Object> details = new HashMap<>(cached);
            details.put((String) c[0], c[1]);
            HANDLER.setOAuthTokenDetails(HOST, details);
            RESTAPIInstanceBuilder b = builder(controller, "x");
            assertTrue(load(b, DEVICE));
            // 1 s of tolerance covers a second boundary between building the case and the load.
            assertEquals((int) c[2], b.oAuthTokenDetails.expiresIn, 1, "" + c[1]);
        }
        // The SD-WAN ID itself is also accepted as the moid, while a non-numeric moid and a null
        // builder both fail.
        assertTrue(load(builder(controller, "x"), SDWAN_ID), "the entity itself");
        assertFalse(load(builder(controller, "x"), "abc"));
        assertFalse(HANDLER.loadOAuthDetails(null));

        RESTAPIInstanceBuilder first = login(controller);
        HANDLER.clearAccessToken(HOST);
        // An entry holding only an access token is incomplete, so the load goes to the database
        // and replaces the stale token in the cache too.
        HANDLER.setAccessToken(HOST, "stale");
        RESTAPIInstanceBuilder b = builder(controller, "x");
        assertTrue(load(b, DEVICE), "an incomplete cache entry is read from the database");
        assertEquals(first.oAuthTokenDetails.accessToken, b.oAuthTokenDetails.accessToken);
        assertEquals(first.oAuthTokenDetails.accessToken, HANDLER.getAccessToken(HOST));
        // From the database, the delay is the stored refresh time minus now: 7140 s right after
        // login, down to 7130 s if ten seconds pass.
        assertTrue(b.oAuthTokenDetails.expiresIn > 7130 && b.oAuthTokenDetails.expiresIn <= 7140);
    }

    @Test
    void failedLoginsRefreshesAndCredentialLookupsGiveNothing() throws Exception {
        RESTAPIInstanceBuilder noCustomer = builder(controller, "sec");
        noCustomer.apiAddnlProps.remove("customerID");
        // A missing customer ID gives "failure" instead of an exception, while a wrong client ID
        // throws. Neither leaves a cache entry.
        assertEquals("failure", HANDLER.generateAccessTokenUsingAuthCode(noCustomer, new HashMap<>()));
        RESTAPIInstanceBuilder wrongClient = builder(controller, "sec");
        wrongClient.apiAddnlProps.put("clientID", "other");
        assertThrows(JSONException.class, () -> HANDLER.generateAccessTokenUsingAuthCode(wrongClient, new HashMap<>()));
        assertNull(HANDLER.getOAuthTokenDetails(HOST));

        RESTAPIInstanceBuilder b = login(controller);
        String usedRefresh = b.oAuthTokenDetails.refreshToken;
        // This refresh rotates the token, which makes usedRefresh stale.
        HANDLER.generateAccessToken(b);
        RESTAPIInstanceBuilder reused = builder(controller, "sec");
        reused.apiAddnlProps.put("refreshToken", usedRefresh);
        // Reusing the old refresh token gives an empty map and leaves the cached access token
        // alone.
        assertTrue(HANDLER.generateAccessToken(reused).isEmpty(), "a rotated refresh token is refused");
        assertEquals(b.oAuthTokenDetails.accessToken, HANDLER.getAccessToken(HOST));

        HANDLER.clearAccessToken(HOST);
        TestDb.clear("CONTROLLEROAUTHPROVIDERDETAILS", "CONTROLLEROAUTHTOMOIDMAP");
        // Without the master key the login still fills the cache, but no row is written. The key
        // is restored in finally.
        System.clearProperty(ITOMSecurityUtil.MASTER_KEY_PROPERTY);
        try {
            login(controller);
            assertNotNull(HANDLER.getAccessToken(HOST));
            assertNull(stored(), "nothing is stored without the key");
        } finally {
            System.setProperty(ITOMSecurityUtil.MASTER_KEY_PROPERTY, "test-master-key");
        }

        // Credential c has no timeout, user name or password, so testing it fails.
        credentials("device.sdwan-a=c\ncredential.c.port=PORT\ncredential.c.protocol=http\ncredential.c.authType=RESTAPIUserAuth\n");
        assertFalse(HANDLER.testCredentials(SDWAN_ID, secrets(b.oAuthTokenDetails.refreshToken)), "no timeout");
        // An SD-WAN ID with no entity row fails both calls.
        assertFalse(HANDLER.testCredentials(999L, secrets("r")));
        assertFalse(HANDLER.updateCredentials(999L, secrets("r")));
    }
}
