/*
 * Mutable holder for one REST endpoint. The constructor derives the base URL and the timeout;
 * after that, callers read and write the public fields directly. For example, ApiExecutorQueue
 * writes each call's HTTP status into responseCode.
 */
package com.calvodex.opmanager.server.restapi;

import java.util.HashMap;
import java.util.Map;

/**
 * The connection to one REST API server: where it is, the last response code and the extra
 * properties (client credentials, tokens, device) that its callers keep with it.
 */
public class RESTAPIInstanceBuilder {

    private static final int DEFAULT_TIMEOUT_SECONDS = 30;

    public String host;
    public String connectUrl;
    public int responseCode;
    public Map<String, Object> apiAddnlProps = new HashMap<>();
    public OAuthTokenDetails oAuthTokenDetails;
    /**
     * Seconds, from authParams "timeout"; 30 when it is missing.
     */
    public int timeout;

    public RESTAPIInstanceBuilder(String host, String port, String protocol, String model, Map<String,String> authParams) {
        this.host = host;
        this.connectUrl = protocol + "://" + host + ":" + port;
        String timeoutValue = authParams != null ? authParams.get("timeout") : null;
        // Surrounding spaces are trimmed first. A value that is not a number throws
        // NumberFormatException from the constructor.
        this.timeout = timeoutValue != null ? Integer.parseInt(timeoutValue.trim()) : DEFAULT_TIMEOUT_SECONDS;
    }

    /**
     * This is an inner class, not a static one, so each instance needs an enclosing builder.
     */
    public class OAuthTokenDetails {
        public String accessToken;
        public String refreshToken;
        public int expiresIn;
    }
}
