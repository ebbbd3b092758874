/*
 * Mutable description of one request; callers fill it in field by field and hand it to
 * ApiExecutorQueue.
 */
package com.calvodex.opmanager.server.restapi;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One REST API call: its URL, query parameters, headers and body.
 */
public class RESTAPIObject {

    public String name;
    public String url;
    public String method;
    /**
     * Insertion order is kept, so parameters and headers go out in the order they were added.
     */
    public Map<String, String> requestParams = new LinkedHashMap<>();
    public Map<String, String> requestHeaders = new LinkedHashMap<>();
    public String requestBody;

    public RESTAPIObject(String name, String url, String method) {
        this.name = name;
        this.url = url;
        this.method = method;
    }
}
