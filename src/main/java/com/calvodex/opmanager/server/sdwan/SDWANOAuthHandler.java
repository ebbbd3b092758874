/*
 * Keeps OAuth access and refresh tokens for SD-WAN controllers, per host, in an in-memory cache
 * and, encrypted, in the database, and refreshes them on a single daemon scheduler thread.
 * loadOAuthDetails fills a RESTAPIInstanceBuilder from the cache or the database and then
 * schedules a refresh. generateAccessTokenUsingAuthCode and generateAccessToken POST to the
 * controller's token endpoints, update the cache, reschedule, and persist through
 * handleSDWANOAuthDetails. Because each scheduled run calls generateAccessToken, which schedules
 * the next run, the refreshes repeat for as long as they succeed. Refresh times are stored as
 * absolute epoch seconds and turned back into remaining delays when loaded.
 */
package com.calvodex.opmanager.server.sdwan;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.itom.framework.credential.CredentialManager;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.server.restapi.RESTAPIInstanceBuilder;
import com.calvodex.opmanager.server.restapi.RESTAPILogger;
import com.calvodex.opmanager.server.restapi.RESTAPIObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Singleton; every caller shares the token cache, the scheduled-task maps and the one scheduler
 * thread held by INSTANCE.
 */
public class SDWANOAuthHandler {

    private static final SDWANOAuthHandler INSTANCE = new SDWANOAuthHandler();
    public static final String OAUTH_TOKENS = "OAUTH_TOKENS";
    /**
     * Subtracted from the provider's expires_in so the refresh runs before the token lapses; for
     * example, expires_in 7200 gives a refresh after 7140 seconds.
     */
    private static final long TOKEN_REFRESH_BUFFER_SECONDS = 60L;
    /**
     * Floor for any refresh delay; for example, expires_in 30 gives 30 - 60 = -30, which is raised
     * to 15 seconds.
     */
    private static final long MINIMUM_REFRESH_DELAY_SECONDS = 15L;
    /**
     * resolveRemainingRefreshDelaySeconds treats a stored value above now minus this window as an
     * absolute epoch time, and any smaller value as a relative delay.
     */
    private static final long EPOCH_SECONDS_SAFETY_WINDOW = 300L;
    /**
     * A new schedule within this many seconds of the pending one keeps the pending task instead of
     * replacing it.
     */
    private static final long SCHEDULE_REFRESH_TOLERANCE_SECONDS = 5L;
    /**
     * Per-host map holding the keys accessToken, refreshToken, expiresIn, refreshAtEpochSeconds,
     * clientID and clientSecret. The inner maps are plain HashMaps that are changed under this
     * object's lock.
     */
    private Map<String, Map<String,Object>> oAuthTokenDetails = new ConcurrentHashMap<>();
    /**
     * Pending regeneration task per host; it is read and replaced together with
     * scheduledTokenRefreshEpochSeconds.
     */
    private final Map<String, ScheduledFuture<?>> scheduledTokenRegenerationTasks = new ConcurrentHashMap<>();
    /**
     * Target epoch second of each host's pending task, used to decide whether a new schedule is
     * close enough to keep the old task.
     */
    private final Map<String, Long> scheduledTokenRefreshEpochSeconds = new ConcurrentHashMap<>();
    /**
     * A single thread, so regenerations for all hosts run one at a time; the thread is a daemon,
     * so it does not keep the JVM running.
     */
    private final ScheduledExecutorService tokenRegenerationScheduler = Executors.newScheduledThreadPool(1, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "SDWANOAuthTokenRegenerator");
            thread.setDaemon(true);
            return thread;
        }
    });

    private SDWANOAuthHandler() {}

    public static SDWANOAuthHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Returns null when the host has no cache entry.
     */
    public synchronized String getAccessToken(String hostName) {

        Map<String,Object> tokenDetails = oAuthTokenDetails.get(hostName);
        return tokenDetails != null ? (String) tokenDetails.get("accessToken") : null;
    }

    /**
     * Creates the host entry if it is absent, then writes into the existing inner map in place.
     */
    public synchronized void setAccessToken(String hostName, String token) {

        Map<String,Object> tokenDetails = oAuthTokenDetails.get(hostName);
        if (tokenDetails == null) {
            tokenDetails = new HashMap<>();
            oAuthTokenDetails.put(hostName, tokenDetails);
        }
        tokenDetails.put("accessToken", token);
    }

    /**
     * Drops the cached tokens and cancels the host's pending regeneration. cancel(false) does not
     * interrupt a regeneration that is already running.
     */
    public synchronized void clearAccessToken(String hostName) {

        oAuthTokenDetails.remove(hostName);
        ScheduledFuture<?> scheduledTask = scheduledTokenRegenerationTasks.remove(hostName);
        scheduledTokenRefreshEpochSeconds.remove(hostName);
        if(scheduledTask != null) {
            scheduledTask.cancel(false);
        }
    }

    /**
     * Copies the existing entry and then the new details into a fresh map that replaces the cached
     * one, so new keys win. For example, {accessToken:a, clientID:c} merged with {accessToken:b}
     * gives {accessToken:b, clientID:c}. A null host or null details leaves the cache unchanged.
     */
    public synchronized void setOAuthTokenDetails(String hostName, Map<String, Object> tokenDetails) {

        if(hostName == null || tokenDetails == null) return;
        Map<String, Object> mergedDetails = new HashMap<>();
        Map<String, Object> existingDetails = oAuthTokenDetails.get(hostName);
        if(existingDetails != null && !existingDetails.isEmpty()) {
            mergedDetails.putAll(existingDetails);
        }
        mergedDetails.putAll(tokenDetails);
        oAuthTokenDetails.put(hostName, mergedDetails);
    }

    /**
     * Unlike the other accessors this one is not synchronized, and it returns the cached map
     * itself rather than a copy.
     */
    public Map<String,Object> getOAuthTokenDetails(String hostName){

        return oAuthTokenDetails.get(hostName);
    }

    /**
     * Returns true from a cache hit only when the client ID, client secret, refresh token and
     * access token are all present. Otherwise it falls through to the database, whose values
     * overwrite anything copied from a partial cache entry. Any exception is logged and gives
     * false.
     */
    public boolean loadOAuthDetails(RESTAPIInstanceBuilder builder){
        try {
            if(builder == null) return false;

            // deviceMoid may be stored as any type; its string form is parsed, so a non-numeric
            // value throws and is caught below.
            Long deviceMoid = builder.apiAddnlProps.get("deviceMoid") != null ? Long.valueOf(String.valueOf(builder.apiAddnlProps.get("deviceMoid"))) : null;
            Long sdwanId = getSDWANId(deviceMoid);
            if(sdwanId == null){
                RESTAPILogger.critical("Unable to resolve SDWANID from moId for Aruba OAuth login. : moId :: " + deviceMoid);
                return false;
            }

            SDWANEntity sdwanEntity = SDWANUtil.getInstance().getSDWANEntity(sdwanId);
            // The cache key is the entity's out-of-band DNS name, falling back to builder.host
            // when no entity is found.
            String cacheKey = sdwanEntity != null ? sdwanEntity.getOutBandDNSName() : builder.host;

            Map<String,Object> tokenDetails = cacheKey != null ? getOAuthTokenDetails(cacheKey) : null;
            if(tokenDetails != null && !tokenDetails.isEmpty()) {
                if(builder.oAuthTokenDetails == null){
                    builder.oAuthTokenDetails = builder.new OAuthTokenDetails();
                }

                builder.oAuthTokenDetails.accessToken = tokenDetails.get("accessToken") != null ? String.valueOf(tokenDetails.get("accessToken")) : null;
                builder.oAuthTokenDetails.refreshToken = tokenDetails.get("refreshToken") != null ? String.valueOf(tokenDetails.get("refreshToken")) : null;
                // Here expiresIn holds the seconds remaining until the planned refresh, not the
                // provider's token lifetime.
                builder.oAuthTokenDetails.expiresIn = resolveRemainingRefreshDelaySeconds(tokenDetails);

                if(tokenDetails.get("clientID") != null){
                    builder.apiAddnlProps.put("clientID", tokenDetails.get("clientID"));
                }
                if(tokenDetails.get("clientSecret") != null){
                    builder.apiAddnlProps.put("clientSecret", tokenDetails.get("clientSecret"));
                }
                if (builder.oAuthTokenDetails.refreshToken != null) {
                    builder.apiAddnlProps.put("refreshToken", builder.oAuthTokenDetails.refreshToken);
                }

                if(builder.apiAddnlProps.get("clientID") != null
                        && builder.apiAddnlProps.get("clientSecret") != null
                        && builder.oAuthTokenDetails.refreshToken != null
                        && builder.oAuthTokenDetails.accessToken != null){
                    // The buffer is added back because scheduleTokenRegeneration subtracts it. For
                    // example, 600 seconds remaining becomes 660, and 660 - 60 = 600, so the
                    // refresh keeps its original time.
                    scheduleTokenRegeneration(builder, (int) (builder.oAuthTokenDetails.expiresIn + TOKEN_REFRESH_BUFFER_SECONDS));
                    return true;
                }
            }

            DataObject dObj = getOAuthDetailsFromDB(sdwanId);
            if(dObj == null || dObj.isEmpty()) {
                RESTAPILogger.critical("No SD-WAN OAuth details found for SDWANID :: " + sdwanId);
                return false;
            }

            // Only the first joined row is used, even if the device maps to several.
            Row authRow = dObj.getFirstRow("CONTROLLEROAUTHPROVIDERDETAILS");
            if(builder.oAuthTokenDetails == null){
                builder.oAuthTokenDetails = builder.new OAuthTokenDetails();
            }

            builder.apiAddnlProps.put("clientID", authRow.get("CLIENT_ID"));
            builder.apiAddnlProps.put("clientSecret", authRow.get("CLIENT_SECRET"));

            Map<String, Object> detailsFromDB = new HashMap<>();

            // Tokens are stored as blobs of encrypted text; they are read as UTF-8 and decrypted
            // with the module key for OAUTH_TOKENS.
            String refreshToken = inputStreamToString(authRow.getBlob("REFRESH_TOKEN"));
            String accessToken = inputStreamToString(authRow.getBlob("ACCESS_TOKEN"));
            String key =  ITOMSecurityUtil.getInstance().getModuleSpecificEARKey(OAUTH_TOKENS);
            if(key == null){
                throw new Exception("EAR key is null, unable to decrypt oAuth tokens");
            }
            accessToken = ITOMSecurityUtil.getInstance().decryptWithKey(key, accessToken);
            refreshToken = ITOMSecurityUtil.getInstance().decryptWithKey(key, refreshToken);
            detailsFromDB.put("accessToken", accessToken);
            detailsFromDB.put("refreshToken", refreshToken);
            // The EXPIRES_IN column holds the absolute epoch second of the planned refresh, which
            // handleSDWANOAuthDetails writes through getRefreshAtEpochSeconds.
            detailsFromDB.put("refreshAtEpochSeconds", authRow.get("EXPIRES_IN"));
            detailsFromDB.put("clientID", authRow.get("CLIENT_ID"));
            detailsFromDB.put("clientSecret", authRow.get("CLIENT_SECRET"));
            detailsFromDB.put("expiresIn", resolveRemainingRefreshDelaySeconds(detailsFromDB));
            
            if (cacheKey != null) {
                // Merging here means a later call with the same key can take the cache-hit path.
                setOAuthTokenDetails(cacheKey, detailsFromDB);
            }
            tokenDetails = detailsFromDB;

            builder.oAuthTokenDetails.accessToken = tokenDetails.get("accessToken") != null ? String.valueOf(tokenDetails.get("accessToken")) : null;
            builder.oAuthTokenDetails.refreshToken = tokenDetails.get("refreshToken") != null ? String.valueOf(tokenDetails.get("refreshToken")) : null;
            builder.oAuthTokenDetails.expiresIn = resolveRemainingRefreshDelaySeconds(tokenDetails);
            builder.apiAddnlProps.put("refreshToken", builder.oAuthTokenDetails.refreshToken);
            // The refresh is scheduled even when the decrypted access token is null; only the
            // return value reflects that case.
            scheduleTokenRegeneration(builder, (int) (builder.oAuthTokenDetails.expiresIn + TOKEN_REFRESH_BUFFER_SECONDS));

            return builder.oAuthTokenDetails.accessToken != null;
        } catch (Exception ex) {
            RESTAPILogger.error("Exception while loading SD-WAN OAuth details", ex);
            return false;
        }
    }

    /**
     * Inner-joins the provider details to the table that maps them to an MOID, filtered by the
     * SD-WAN ID. The result holds all columns of both tables, or is empty when no mapping exists.
     */
    public DataObject getOAuthDetailsFromDB(Long sdwanId) throws Exception{
        SelectQuery sq = new SelectQueryImpl(new Table("CONTROLLEROAUTHPROVIDERDETAILS"));
        sq.addSelectColumn(new Column("CONTROLLEROAUTHPROVIDERDETAILS", "*"));
        sq.addSelectColumn(new Column("CONTROLLEROAUTHTOMOIDMAP", "*"));
        sq.addJoin(new Join("CONTROLLEROAUTHPROVIDERDETAILS", "CONTROLLEROAUTHTOMOIDMAP", new String[]{"OAUTH_ID"}, new String[]{"OAUTH_ID"}, Join.INNER_JOIN));
        Criteria crit = new Criteria(new Column("CONTROLLEROAUTHTOMOIDMAP", "MOID"), sdwanId, QueryConstants.EQUAL);
        sq.setCriteria(crit);
        return DataAccess.get(sq);
    }

    /**
     * Runs the two-step flow: it first obtains an authorization code, then exchanges it for
     * tokens. builder.oAuthTokenDetails must already be non-null, since it is written without a
     * check. Returns "success" only when the exchange yields a non-empty token map.
     */
    public String generateAccessTokenUsingAuthCode(RESTAPIInstanceBuilder builder, Map<String,String> authParam) throws Exception{

        String responseMessage = "failure";
        // get auth code
        String authCode = getAuthCode(builder,authParam);

        // get access token using auth code
        if(authCode != null){
            Map<String,Object> tokenMap = getAccessTokenUsingAuthCode(builder,authParam, authCode);
            if(tokenMap != null && !tokenMap.isEmpty()){
                builder.oAuthTokenDetails.accessToken = (String) tokenMap.get("accessToken");
                builder.oAuthTokenDetails.refreshToken = (String) tokenMap.get("refreshToken");
                // The value is an Integer put by getAccessTokenUsingAuthCode; the cast unboxes it.
                builder.oAuthTokenDetails.expiresIn = tokenMap.get("expiresIn") != null ? (int) tokenMap.get("expiresIn") : 0;
                builder.apiAddnlProps.put("refreshToken", builder.oAuthTokenDetails.refreshToken);

                tokenMap.put("clientID", builder.apiAddnlProps.get("clientID"));
                tokenMap.put("clientSecret", builder.apiAddnlProps.get("clientSecret"));
                tokenMap.put("refreshAtEpochSeconds", calculateRefreshAtEpochSeconds(builder.oAuthTokenDetails.expiresIn));

                setAccessToken(builder.host, builder.oAuthTokenDetails.accessToken);
                setOAuthTokenDetails(builder.host, tokenMap);
                // Passes the raw lifetime, so the refresh runs after expiresIn minus 60 seconds,
                // but no sooner than 15 seconds.
                scheduleTokenRegeneration(builder, builder.oAuthTokenDetails.expiresIn);

                // Persisting comes after the cache update because handleSDWANOAuthDetails reads
                // the tokens back from the cache.
                persistOAuthDetails(builder, tokenMap);

                responseMessage = "success";
            }
        }

        return responseMessage;
    }

    /**
     * Returns null without any request unless both clientID and customerID are set. client_id,
     * response_type and scope go as request parameters and customer_id goes in the JSON body.
     * getString throws when auth_code is missing from the response.
     */
    public String getAuthCode(RESTAPIInstanceBuilder builder, Map<String,String> authParam) throws Exception {

        String authCode = null;
        String clientID = (String) builder.apiAddnlProps.get("clientID");
        String customerID = (String) builder.apiAddnlProps.get("customerID");

        if(clientID != null && customerID != null) {

            RESTAPIObject authCodeObj = new RESTAPIObject("authCode", "/oauth2/authorize/central/api", "POST");
            authCodeObj.url = builder.connectUrl + authCodeObj.url;
            authCodeObj.requestParams.put("client_id",clientID);
            authCodeObj.requestParams.put("response_type","code");
            authCodeObj.requestParams.put("scope","all");
            JSONObject requestBodyObj = new JSONObject();
            requestBodyObj.put("customer_id", customerID);
            authCodeObj.requestBody = requestBodyObj.toString();
            authCodeObj.requestHeaders.put("Content-Type", "application/json");

            String response = ApiExecutorQueue.getInstance().executePOST(authCodeObj, builder, null);
            RESTAPILogger.critical("HPEArubaSDWANRESTAPIDiscoveryConnector getAuthCode responseCode :: " + builder.responseCode);

            JSONObject responseObj = new JSONObject(response);
            authCode = responseObj.getString("auth_code");
        }

        return authCode;
    }

    /**
     * Returns an empty map, which the caller treats as failure, when clientID, customerID or
     * clientSecret is missing. The code is sent as a request parameter and the secret in the JSON
     * body.
     */
    public Map<String,Object> getAccessTokenUsingAuthCode(RESTAPIInstanceBuilder builder, Map<String,String> authParam , String authCode) throws Exception {

        Map<String,Object> tokenMap = new HashMap<>();
        String clientID = (String) builder.apiAddnlProps.get("clientID");
        String customerID = (String) builder.apiAddnlProps.get("customerID");
        String clientSecret = (String) builder.apiAddnlProps.get("clientSecret");

        if(clientID != null && customerID != null && clientSecret != null) {

            RESTAPIObject tokenObj = new RESTAPIObject("authCode", "/oauth2/token", "POST");
            tokenObj.url = builder.connectUrl + tokenObj.url;
            JSONObject requestBodyObj = new JSONObject();
            requestBodyObj.put("client_secret", clientSecret);
            tokenObj.requestParams.put("client_id",clientID);
            tokenObj.requestParams.put("grant_type","authorization_code");
            tokenObj.requestParams.put("code",authCode);
            tokenObj.requestBody = requestBodyObj.toString();
            tokenObj.requestHeaders.put("Content-Type", "application/json");

            String response = ApiExecutorQueue.getInstance().executePOST(tokenObj, builder, null);
            JSONObject responseObj = new JSONObject(response);

            String accessToken = responseObj.getString("access_token");
            String refreshToken = responseObj.getString("refresh_token");
            // getString and getInt throw on a missing field, so a partial response yields an
            // exception rather than a partial map.
            int expiresIn = responseObj.getInt("expires_in");
            RESTAPILogger.critical("HPEArubaSDWANRESTAPIDiscoveryConnector getAccessToken responseCode :: " + builder.responseCode);

            tokenMap.put("accessToken", accessToken);
            tokenMap.put("refreshToken", refreshToken);
            tokenMap.put("expiresIn",expiresIn);
        }

        return tokenMap;
    }

    /**
     * Refresh-token grant with every field in the JSON body. Failures are logged rather than
     * thrown, and a failed request or parse returns an empty map. On success it updates the
     * builder, the cache, the schedule and the database in that order.
     */
    public Map<String,Object> generateAccessToken(RESTAPIInstanceBuilder builder) throws Exception {

        Map<String,Object> tokenMap = new HashMap<>();
        try{
            RESTAPIObject tokenObj = new RESTAPIObject("authCode","/oauth2/token","POST");
            tokenObj.url = builder.connectUrl + tokenObj.url;
            JSONObject requestBodyObj = new JSONObject();
            requestBodyObj.put("client_secret", builder.apiAddnlProps.get("clientSecret"));
            requestBodyObj.put("client_id", builder.apiAddnlProps.get("clientID"));
            requestBodyObj.put("grant_type", "refresh_token");
            // The refresh token is read from apiAddnlProps, which this method updates below, so
            // each chained refresh uses the newest token.
            requestBodyObj.put("refresh_token", builder.apiAddnlProps.get("refreshToken"));
            tokenObj.requestHeaders.put("Content-Type", "application/json");
            tokenObj.requestBody = requestBodyObj.toString();

            String response = ApiExecutorQueue.getInstance().executePOST(tokenObj, builder, null);
            RESTAPILogger.critical("HPEArubaSDWANRESTAPIDiscoveryConnector getAccessToken responseCode :: " + builder.responseCode);

            JSONObject responseObj = new JSONObject(response);

            String accessToken = responseObj.getString("access_token");
            String refreshToken = responseObj.getString("refresh_token");
            int expiresIn = responseObj.getInt("expires_in");

            if(builder.oAuthTokenDetails == null){
                builder.oAuthTokenDetails = builder.new OAuthTokenDetails();
            }

            builder.oAuthTokenDetails.accessToken = accessToken;
            builder.oAuthTokenDetails.refreshToken = refreshToken;
            builder.oAuthTokenDetails.expiresIn = expiresIn;
            builder.apiAddnlProps.put("refreshToken", refreshToken);

            tokenMap.put("accessToken", accessToken);
            tokenMap.put("refreshToken", refreshToken);
            tokenMap.put("expiresIn",expiresIn);
            tokenMap.put("refreshAtEpochSeconds", calculateRefreshAtEpochSeconds(expiresIn));
            tokenMap.put("clientID", builder.apiAddnlProps.get("clientID"));
            tokenMap.put("clientSecret", builder.apiAddnlProps.get("clientSecret"));

            setAccessToken(builder.host, builder.oAuthTokenDetails.accessToken);
            setOAuthTokenDetails(builder.host, tokenMap);
            // Scheduling the next refresh from inside this method is what makes the scheduled task
            // repeat.
            scheduleTokenRegeneration(builder, expiresIn);

            persistOAuthDetails(builder, tokenMap);
        } catch (Exception ex) {
            RESTAPILogger.error("Exception while generating access token using refresh token", ex);
        }

        return tokenMap;
    }

    /**
     * Inserts or updates the provider row for the entity. The client fields come from
     * oAuthDetails, while the tokens come from the cache entry keyed by the entity's out-of-band
     * DNS name. When that entry is missing or empty it returns without writing anything.
     */
    public void handleSDWANOAuthDetails(SDWANEntity entity, Map<String, Object> oAuthDetails) {
        Row authRow = null;
        Row mappingRow = null;
        try {
            boolean isUpdate = false;
            // Get DataObject for oAuth Table
            DataObject dObj = getOAuthDetailsFromDB(entity.getSDWANID());

            if(dObj != null && !dObj.isEmpty()){
                // getRow returns the first provider row; a non-empty result means an existing row
                // is updated.
                authRow = dObj.getRow("CONTROLLEROAUTHPROVIDERDETAILS");
                isUpdate = true;
            }

            if(authRow == null){
                authRow = new Row("CONTROLLEROAUTHPROVIDERDETAILS"); // Row to store oAuth details
                // The mapping row is created only for an insert, because an existing provider row
                // is already mapped.
                mappingRow = new Row("CONTROLLEROAUTHTOMOIDMAP"); // Row to map oAuth details to MO-ID
                isUpdate   = false;
            }

            authRow.set("CLIENT_ID", oAuthDetails.get("clientID"));
            authRow.set("CLIENT_SECRET", oAuthDetails.get("clientSecret"));
            
            Map tokenDetails = getOAuthTokenDetails(entity.getOutBandDNSName());
            if(tokenDetails == null || tokenDetails.isEmpty()){
                return;
            }

            authRow.set("TIMEOUT", 30);

            String key =  ITOMSecurityUtil.getInstance().getModuleSpecificEARKey(OAUTH_TOKENS);
            if(key == null){
                throw new Exception("EAR key is null, unable to encrypt oAuth tokens");
            }

            String refreshToken = (String) tokenDetails.get("refreshToken");
            String accessToken = (String) tokenDetails.get("accessToken");
            accessToken = ITOMSecurityUtil.getInstance().encryptWithKey(key,accessToken);
            refreshToken = ITOMSecurityUtil.getInstance().encryptWithKey(key,refreshToken);
            // The encrypted text is stored as a UTF-8 byte stream; loadOAuthDetails reverses this
            // before decrypting.
            authRow.set("REFRESH_TOKEN", new ByteArrayInputStream(refreshToken.getBytes(StandardCharsets.UTF_8 )));
            authRow.set("ACCESS_TOKEN", new ByteArrayInputStream(accessToken.getBytes(StandardCharsets.UTF_8 )));
            // Stores an absolute epoch second, computing one from expiresIn when
            // refreshAtEpochSeconds is absent, or 0 when neither key is present.
            authRow.set("EXPIRES_IN", getRefreshAtEpochSeconds(tokenDetails));

            if (dObj == null) {
                dObj = new WritableDataObject();
            }
            if (isUpdate) {
                dObj.updateRow(authRow);
            } else {
                dObj.addRow(authRow);
            }
            // The auth row is written first because the mapping row takes OAUTH_ID from that row
            // as it stands in dObj after this update.
            DataAccess.update(dObj);

            if (!isUpdate) {
                Row row = dObj.getRow("CONTROLLEROAUTHPROVIDERDETAILS");
                mappingRow.set("MOID", entity.getSDWANID());
                mappingRow.set("OAUTH_ID", row.get("OAUTH_ID"));
                dObj.addRow(mappingRow);
                DataAccess.update(dObj);
            }

        }catch(Exception e){
            // Failures are only printed; the caller is not told that nothing was stored.
            e.printStackTrace();
        }
    }

    /**
     * Resolves the SD-WAN entity from deviceMoid and returns silently when there is no moid or no
     * entity, so tokens then stay only in the cache.
     */
    private void persistOAuthDetails(RESTAPIInstanceBuilder builder, Map<String, Object> tokenMap) {
        try {
            if(builder == null || tokenMap == null || tokenMap.isEmpty()){
                return;
            }

            Long deviceMoid = builder.apiAddnlProps.get("deviceMoid") != null ? Long.valueOf(String.valueOf(builder.apiAddnlProps.get("deviceMoid"))) : null;
            Long sdwanId = getSDWANId(deviceMoid);
            if(sdwanId == null){
                return;
            }

            SDWANEntity entity = SDWANUtil.getInstance().getSDWANEntity(sdwanId);
            if(entity != null){
                handleSDWANOAuthDetails(entity, tokenMap);
            }
        } catch (Exception ex) {
            RESTAPILogger.error("Exception while persisting SD-WAN OAuth details", ex);
        }
    }

    /**
     * Converts stored details into seconds left before the refresh, preferring
     * refreshAtEpochSeconds over expiresIn. With the current time as N: a stored value of 7140
     * lies far below N - 300, so it is a delay and returns 7140; N + 600 returns 600; N - 100 is
     * inside the window, giving -100, which returns 15. A missing, non-numeric or non-positive
     * value returns 0.
     */
    private int resolveRemainingRefreshDelaySeconds(Map<String, Object> tokenDetails) {
        if(tokenDetails == null || tokenDetails.isEmpty()){
            return 0;
        }

        long nowEpochSeconds = System.currentTimeMillis() / 1000L;
        Object refreshAtObj = tokenDetails.get("refreshAtEpochSeconds");
        if(!(refreshAtObj instanceof Number)){
            refreshAtObj = tokenDetails.get("expiresIn");
        }

        if(!(refreshAtObj instanceof Number)){
            return 0;
        }

        long storedValue = ((Number) refreshAtObj).longValue();
        if(storedValue <= 0){
            return 0;
        }

        // Values close to or beyond "now" are absolute epoch seconds; smaller ones are already relative delays
        long remainingSeconds = storedValue;
        if(storedValue > nowEpochSeconds - EPOCH_SECONDS_SAFETY_WINDOW){
            remainingSeconds = storedValue - nowEpochSeconds;
        }

        if(remainingSeconds <= 0){
            return (int) MINIMUM_REFRESH_DELAY_SECONDS;
        }

        // Capped so the cast to int cannot wrap around.
        return (int) Math.min(Integer.MAX_VALUE, remainingSeconds);
    }

    /**
     * For example, expiresIn 7200 gives now + 7140, and expiresIn 50 gives now + 15 because of the
     * floor.
     */
    private long calculateRefreshAtEpochSeconds(int expiresIn) {
        long refreshDelayInSeconds = Math.max(MINIMUM_REFRESH_DELAY_SECONDS, expiresIn - TOKEN_REFRESH_BUFFER_SECONDS);
        return (System.currentTimeMillis() / 1000L) + refreshDelayInSeconds;
    }

    private long getRefreshAtEpochSeconds(Map tokenDetails) {
        if(tokenDetails == null){
            return 0;
        }

        Object refreshAtObj = tokenDetails.get("refreshAtEpochSeconds");
        if(refreshAtObj instanceof Number){
            return ((Number) refreshAtObj).longValue();
        }

        Object expiresInObj = tokenDetails.get("expiresIn");
        if(expiresInObj instanceof Number){
            return calculateRefreshAtEpochSeconds(((Number) expiresInObj).intValue());
        }

        return 0;
    }

    /**
     * Skips scheduling when the host is blank or apiAddnlProps holds no refresh token, since the
     * task could not refresh without one. Otherwise it replaces any pending task whose target
     * differs by more than the tolerance.
     */
    private void scheduleTokenRegeneration(RESTAPIInstanceBuilder builder, int expiresIn) {
        if(builder == null || builder.host == null || builder.host.trim().isEmpty()){
            return;
        }

        Object refreshTokenObj = builder.apiAddnlProps != null ? builder.apiAddnlProps.get("refreshToken") : null;
        if(refreshTokenObj == null || String.valueOf(refreshTokenObj).trim().isEmpty()){
            RESTAPILogger.critical("Skipping OAuth token regeneration scheduling due to missing refreshToken for SD-WAN host :: " + builder.host);
            return;
        }

        // Same arithmetic as calculateRefreshAtEpochSeconds; for example, expiresIn 600 gives a
        // 540-second delay and a target of now + 540.
        long refreshDelayInSeconds = Math.max(MINIMUM_REFRESH_DELAY_SECONDS, expiresIn - TOKEN_REFRESH_BUFFER_SECONDS);
        long targetRefreshEpochSeconds = (System.currentTimeMillis() / 1000L) + refreshDelayInSeconds;

        ScheduledFuture<?> existingTask = scheduledTokenRegenerationTasks.get(builder.host);
        if(existingTask != null && !existingTask.isDone() && !existingTask.isCancelled()){
            Long existingRefreshEpochSeconds = scheduledTokenRefreshEpochSeconds.get(builder.host);
            // For example, a pending target of now + 600 and a new target of now + 603 differ by
            // 3, within 5, so the pending task stays.
            if(existingRefreshEpochSeconds != null && Math.abs(existingRefreshEpochSeconds - targetRefreshEpochSeconds) <= SCHEDULE_REFRESH_TOLERANCE_SECONDS){
                RESTAPILogger.debug("OAuth token regeneration schedule unchanged for SD-WAN host :: " + builder.host + " existingEpoch=" + existingRefreshEpochSeconds + " targetEpoch=" + targetRefreshEpochSeconds);
                return;
            }
            existingTask.cancel(false);
        }

        // The task keeps the builder itself, so it uses whatever clientID, clientSecret and
        // refreshToken that builder holds when the task runs.
        ScheduledFuture<?> scheduledTask = tokenRegenerationScheduler.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    RESTAPILogger.critical("Regenerating OAuth token for SD-WAN host :: " + builder.host);
                    Map<String, Object> refreshedTokenMap = generateAccessToken(builder);
                    if(refreshedTokenMap == null || refreshedTokenMap.isEmpty()){
                        RESTAPILogger.error("Failed to regenerate OAuth token for SD-WAN host :: " + builder.host, null);
                    }
                } catch (Exception ex) {
                    RESTAPILogger.error("Exception while regenerating OAuth token for SD-WAN host :: " + builder.host, ex);
                }
            }
        }, refreshDelayInSeconds, TimeUnit.SECONDS);

        // Both maps are updated after scheduling; clearAccessToken removes the entries for the
        // host from both.
        scheduledTokenRegenerationTasks.put(builder.host, scheduledTask);
        scheduledTokenRefreshEpochSeconds.put(builder.host, targetRefreshEpochSeconds);
        RESTAPILogger.critical("Scheduled OAuth token regeneration for SD-WAN host :: " + builder.host + " in " + refreshDelayInSeconds + " seconds");
    }

    /**
     * Accepts either the SD-WAN entity's own MOID, returned as is, or a device MOID, mapped to its
     * device's SDWANID. Returns null when the MOID is null, matches neither, or when the lookup
     * throws.
     */
    private Long getSDWANId(Long moId) {
        try {
            if(moId == null){
                return null;
            }

            if(SDWANUtil.getInstance().isSDWANEntity(moId)){
                return moId;
            }

            if(!SDWANUtil.getInstance().isSDWANDevice(moId)){
                return null;
            }

            SDWANDevice device = SDWANUtil.getInstance().getSDWANDevice(moId);
            if(device == null){
                return null;
            }
            return device.getSDWANID();
        } catch (Exception ex) {
            RESTAPILogger.error("Exception while resolving SDWANID from device details", ex);
            return null;
        }
    }

    /**
     * Joins the lines with the platform line separator and trims the ends. Read failures are
     * printed and yield an empty string.
     */
    private static String inputStreamToString(InputStream is) throws IOException {
        try(BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            
            while ((line = reader.readLine()) != null) {
                sb.append(line).append(System.lineSeparator());
            }
            
            return sb.toString().trim();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "";
    }

    /**
     * Validates the supplied client ID, secret and refresh token with a refresh-token grant. It
     * takes the port, protocol, model and auth parameters from the device's stored REST API
     * credentials. The result is true only for a 200 or 201 response code, and no token from the
     * response is cached or scheduled.
     */
    public boolean testCredentials(Long sdwanId, Map<String,String> credentials) {

        boolean isValid = false;
        try {
            SDWANEntity entity = SDWANUtil.getInstance().getSDWANEntity(sdwanId);
            Map<String, Object> credentialDetails = CredentialManager.getInstance().getRESTAPICredentialDetailsForDevice(entity.getSDWANName());

            if(credentialDetails == null || credentialDetails.isEmpty()){
                return false;
            }
            Integer port = (Integer) credentialDetails.get("port");
            String protocol = (String) credentialDetails.get("protocol");
            String authType = (String) credentialDetails.get("authType");
            // The model defaults to ACSDWAN when the stored credentials name none.
            String model = credentialDetails.get("model") != null ? (String)credentialDetails.get("model") : "ACSDWAN";
            Map<String, String> authParams = new HashMap<>();

            // The first spelling is matched ignoring case and the second exactly; any other auth
            // type is treated as user/password auth. Both key-auth spellings are normalized to
            // RESTAPIKeyAuth.
            if (authType.equalsIgnoreCase("RESTAPIKeyAuth")|| authType.equals("RESTAPIkeyAuthorization")) {
                String apiKey = (String) credentialDetails.get("apiKey");
                String apiValue = (String) credentialDetails.get("apiValue");
                authParams.put("apiKey", apiKey);
                authParams.put("apiValue", apiValue);
                authType = "RESTAPIKeyAuth";
            } else {
                String userName = (String) credentialDetails.get("userName");
                String password = (String) credentialDetails.get("password");
                authParams.put("userName", userName);
                authParams.put("password", password);
                authType = "RESTAPIUserAuth";

            }
            authParams.put("authType", authType);
            // A missing timeout entry throws, and the catch turns that into false.
            String timeout = credentialDetails.get("timeout").toString();
            authParams.put("timeout", timeout);

            RESTAPIInstanceBuilder builder = new RESTAPIInstanceBuilder(entity.getOutBandDNSName(), port + "", protocol, model, authParams);
            RESTAPIObject tokenObj = new RESTAPIObject("authCode","/oauth2/token","POST");
            tokenObj.url = builder.connectUrl + tokenObj.url;
            JSONObject requestBodyObj = new JSONObject();
            requestBodyObj.put("client_secret", credentials.get("clientSecret"));
            requestBodyObj.put("client_id",  credentials.get("clientID"));
            requestBodyObj.put("grant_type", "refresh_token");
            requestBodyObj.put("refresh_token",  credentials.get("refreshToken"));
            tokenObj.requestHeaders.put("Content-Type", "application/json");
            tokenObj.requestBody = requestBodyObj.toString();
            ApiExecutorQueue.getInstance().executePOST(tokenObj, builder, null);
            RESTAPILogger.critical("SDWANOAuthHandler testcredential responseCode :: " + builder.responseCode);
            if(builder.responseCode == 200 || builder.responseCode == 201){
                isValid = true;
            }

        } catch (Exception e) {
           e.printStackTrace();
        }

        return isValid;
    }

    /**
     * Prefers a named credential when credentialName is given, otherwise the device's own
     * credential. It then runs a refresh-token grant with the supplied client values, which
     * caches, schedules and persists the new tokens. Returns false only when the entity or the
     * credential details are missing; exceptions are printed and still return true.
     */
    public boolean updateCredentials(Long sdwanId, Map<String,String> credentials) {

        try {
            SDWANEntity entity = SDWANUtil.getInstance().getSDWANEntity(sdwanId);
            if (entity == null) {
                return false;
            }

            String credentialName = credentials.get("credentialName");
            Map<String, Object> credentialDetails = null;

            if (credentialName != null && !credentialName.trim().isEmpty()) {
                credentialDetails = CredentialManager.getInstance().getRESTAPICredentialDetails(credentialName);
            } else {
                credentialDetails = CredentialManager.getInstance().getRESTAPICredentialDetailsForDevice(entity.getSDWANName());
            }

            if(credentialDetails == null || credentialDetails.isEmpty()){
                return false;
            }
            Integer port = (Integer) credentialDetails.get("port");
            String protocol = (String) credentialDetails.get("protocol");
            String authType = (String) credentialDetails.get("authType");
            String model = credentialDetails.get("model") != null ? (String)credentialDetails.get("model") : "ACSDWAN";
            Map<String, String> authParams = new HashMap<>();

            if (authType.equalsIgnoreCase("RESTAPIKeyAuth")|| authType.equals("RESTAPIkeyAuthorization")) {
                String apiKey = (String) credentialDetails.get("apiKey");
                String apiValue = (String) credentialDetails.get("apiValue");
                authParams.put("apiKey", apiKey);
                authParams.put("apiValue", apiValue);
                authType = "RESTAPIKeyAuth";
            } else {
                String userName = (String) credentialDetails.get("userName");
                String password = (String) credentialDetails.get("password");
                authParams.put("userName", userName);
                authParams.put("password", password);
                authType = "RESTAPIUserAuth";

            }
            authParams.put("authType", authType);
            String timeout = credentialDetails.get("timeout").toString();
            authParams.put("timeout", timeout);

            RESTAPIInstanceBuilder builder = new RESTAPIInstanceBuilder(entity.getOutBandDNSName(), port + "", protocol, model, authParams);

            builder.apiAddnlProps.put("clientID",credentials.get("clientID"));
            builder.apiAddnlProps.put("clientSecret",credentials.get("clientSecret") );
            builder.apiAddnlProps.put("refreshToken",credentials.get("refreshToken"));
            // deviceMoid is set to the SD-WAN ID, which getSDWANId returns unchanged, so
            // persistOAuthDetails can find the entity.
            builder.apiAddnlProps.put("deviceMoid", sdwanId);
            generateAccessToken(builder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}
