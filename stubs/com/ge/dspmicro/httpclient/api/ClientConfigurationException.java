/*
 * Stand-in for the platform's API, which can't be had: only the members that this project calls.
 */
package com.ge.dspmicro.httpclient.api;

/**
 * Thrown when the HTTP client is not configured well enough to make a request
 */
public class ClientConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public ClientConfigurationException(String message) {
        super(message);
    }
}
