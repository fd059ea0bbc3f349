/*
 * Stand-in for the platform's API, which can't be had: only the members that this project calls.
 */
package com.ge.dspmicro.httpclient.api;

import org.apache.http.HttpException;

/**
 * Fetches an access token from the sign-in service
 */
public interface ITokenGetter {
    String getAccessToken() throws HttpException, ClientConfigurationException;
}
