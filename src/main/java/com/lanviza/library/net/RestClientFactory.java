/*
 * Each call builds a new RestClient; nothing is cached between calls.
 */
package com.lanviza.library.net;

/**
 * Makes the RestClient for an endpoint. Tests may subclass it to aim the SDK elsewhere.
 */
public class RestClientFactory {

    public RestClient getRestClient(String endpoint) {
        return new RestClient(endpoint);
    }
}
