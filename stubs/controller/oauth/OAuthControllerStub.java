/*
 * Stand-in for an SD-WAN controller's OAuth endpoints, on 127.0.0.1 (JDK HTTP server), for one
 * client configured at start:
 *   POST /oauth2/authorize/central/api?client_id=..&response_type=code&scope=..
 *        body {"customer_id": ..}                                     -> {"auth_code": ..}
 *   POST /oauth2/token?grant_type=authorization_code&client_id=..&code=..
 *        body {"client_secret": ..}                                   -> tokens
 *   POST /oauth2/token
 *        body {"client_id", "client_secret", "grant_type": "refresh_token", "refresh_token"} -> tokens
 * Tokens are {"access_token", "refresh_token", "expires_in"}, random, with the expires_in given at
 * start. An auth code works once, and a refresh token works once: each refresh replaces it. A wrong
 * client, secret, customer, code or refresh token is refused with 401, a malformed request with
 * 400, both with a JSON error body.
 *
 * Run: java -cp <org.json jar> stubs/controller/oauth/OAuthControllerStub.java CLIENT_ID CLIENT_SECRET CUSTOMER_ID EXPIRES_IN [PORT]
 */
package controller.oauth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthControllerStub {

    private final String clientId;
    private final String clientSecret;
    private final String customerId;
    private final int expiresIn;
    private final Set<String> authCodes = ConcurrentHashMap.newKeySet();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    private OAuthControllerStub(String clientId, String clientSecret, String customerId, int expiresIn, int port) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.customerId = customerId;
        this.expiresIn = expiresIn;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/oauth2/authorize/central/api", exchange -> handle(exchange, true));
        server.createContext("/oauth2/token", exchange -> handle(exchange, false));
        server.start();
    }

    /**
     * Starts the stand-in on 127.0.0.1; port 0 takes a free one (see getPort).
     */
    public static OAuthControllerStub start(String clientId, String clientSecret, String customerId, int expiresIn, int port) throws IOException {
        return new OAuthControllerStub(clientId, clientSecret, customerId, expiresIn, port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange, boolean authorize) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isBlank() ? new JSONObject() : new JSONObject(text);
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                reply = error("invalid_request", "POST only");
            } else if (authorize) {
                if (!"code".equals(query.get("response_type"))) {
                    status = 400;
                    reply = error("unsupported_response_type", "response_type must be code");
                } else if (!clientId.equals(query.get("client_id")) || !customerId.equals(body.optString("customer_id"))) {
                    status = 401;
                    reply = error("invalid_client", "unknown client or customer");
                } else {
                    String code = randomToken();
                    authCodes.add(code);
                    reply = new JSONObject().put("auth_code", code);
                }
            } else if ("authorization_code".equals(query.get("grant_type"))) {
                if (!clientId.equals(query.get("client_id")) || !clientSecret.equals(body.optString("client_secret"))) {
                    status = 401;
                    reply = error("invalid_client", "wrong client or secret");
                } else if (query.get("code") == null || !authCodes.remove(query.get("code"))) {
                    status = 401;
                    reply = error("invalid_grant", "unknown or used auth code");
                } else {
                    reply = issueTokens();
                }
            } else if ("refresh_token".equals(body.optString("grant_type"))) {
                if (!clientId.equals(body.optString("client_id")) || !clientSecret.equals(body.optString("client_secret"))) {
                    status = 401;
                    reply = error("invalid_client", "wrong client or secret");
                } else if (!refreshTokens.remove(body.optString("refresh_token"))) {
                    status = 401;
                    reply = error("invalid_grant", "unknown or used refresh token");
                } else {
                    reply = issueTokens();
                }
            } else {
                status = 400;
                reply = error("unsupported_grant_type", "grant_type must be authorization_code or refresh_token");
            }
        } catch (JSONException | IllegalArgumentException e) {
            status = 400;
            reply = error("invalid_request", e.getMessage());
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject issueTokens() {
        String refreshToken = randomToken();
        refreshTokens.add(refreshToken);
        return new JSONObject().put("access_token", randomToken()).put("refresh_token", refreshToken).put("expires_in", expiresIn);
    }

    private static JSONObject error(String error, String description) {
        return new JSONObject().put("error", error).put("error_description", description);
    }

    private String randomToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("usage: OAuthControllerStub CLIENT_ID CLIENT_SECRET CUSTOMER_ID EXPIRES_IN [PORT]");
            System.exit(2);
        }
        OAuthControllerStub stub = start(args[0], args[1], args[2], Integer.parseInt(args[3]), args.length > 4 ? Integer.parseInt(args[4]) : 0);
        System.out.println("SD-WAN controller OAuth stand-in on http://127.0.0.1:" + stub.getPort());
    }
}
