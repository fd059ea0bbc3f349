/*
 * Plain stand-in for the platform's sign-in service, which is not rebuilt: hands out the token given in the
 * launcher's settings.
 */
package com.ge.dspmicro.commandhandler.foghorn.launcher;

import com.ge.dspmicro.httpclient.api.ClientConfigurationException;
import com.ge.dspmicro.httpclient.api.ITokenGetter;

/**
 * Returns the given token, or fails as an unconfigured client does when none is given
 */
public class TokenGetterStandIn implements ITokenGetter {
    private final String token;

    public TokenGetterStandIn(String token) {
        this.token = token;
    }

    @Override
    public String getAccessToken() throws ClientConfigurationException {
        if (token == null) {
            throw new ClientConfigurationException("No token is given: set the launcher's token setting");
        }
        return token;
    }
}
