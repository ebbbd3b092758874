/*
 * Sends REST requests through one HTTP client held by a single shared instance. executePOST builds
 * the URL from a RESTAPIObject, sends the request and waits for the answer, then writes the status
 * into the RESTAPIInstanceBuilder. Callers therefore read responseCode from the builder after the
 * call returns, and a builder shared by concurrent calls keeps only the last status.
 */
package com.calvodex.opmanager.server.sdwan;

import com.calvodex.opmanager.server.restapi.RESTAPIInstanceBuilder;
import com.calvodex.opmanager.server.restapi.RESTAPIObject;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

/**
 * Runs the REST API calls of the SD-WAN controllers.
 */
public class ApiExecutorQueue {

    private static final ApiExecutorQueue INSTANCE = new ApiExecutorQueue();

    /**
     * One client serves every call, so connections can be reused between requests. The protocol is
     * fixed at HTTP/1.1 rather than negotiated.
     */
    private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    private ApiExecutorQueue() {}

    public static ApiExecutorQueue getInstance() {
        return INSTANCE;
    }

    /**
     * Posts apiObject's body and headers to its url, with requestParams URL-encoded as the query
     * string, waiting at most builder.timeout seconds. Sets builder.responseCode and returns the
     * response body, an error body included. The callers pass null for the last argument and nothing reads it.
     */
    public String executePOST(RESTAPIObject apiObject, RESTAPIInstanceBuilder builder, Object unused) throws IOException, InterruptedException {

        StringBuilder url = new StringBuilder(apiObject.url);
        // A URL that already has a query string gets its parameters after '&': "/x?a=1" plus b=2
        // gives "/x?a=1&b=2".
        String separator = apiObject.url.contains("?") ? "&" : "?";
        for (Map.Entry<String, String> param : apiObject.requestParams.entrySet()) {
            url.append(separator).append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(param.getValue() != null ? param.getValue() : "", StandardCharsets.UTF_8));
            separator = "&";
        }
        // HttpRequest.Builder.timeout requires a positive duration, so a builder timeout of 0 or
        // less throws IllegalArgumentException there.
        Duration timeout = Duration.ofSeconds(builder.timeout);
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url.toString())).timeout(timeout)
                .POST(HttpRequest.BodyPublishers.ofString(apiObject.requestBody != null ? apiObject.requestBody : "", StandardCharsets.UTF_8));
        for (Map.Entry<String, String> header : apiObject.requestHeaders.entrySet()) {
            request.header(header.getKey(), header.getValue());
        }
        // Blocks until the response arrives; if the timeout passes first, it throws
        // HttpTimeoutException, which is an IOException.
        HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Every status is recorded, 4xx and 5xx included; none of them raises an exception.
        builder.responseCode = response.statusCode();
        return response.body();
    }
}
