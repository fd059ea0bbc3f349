/*
 * Stand-in for the platform's security service, which can't be had: binds a configuration to a bundle through
 * Configuration Admin.
 */
package com.ge.dspmicro.commandhandler.foghorn.launcher;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.osgi.service.cm.ConfigurationAdmin;

/**
 * Binds the configuration of a PID to a bundle location
 */
public class SecurityUtilsStandIn implements ISecurityUtils {
    private final ConfigurationAdmin configAdmin;

    public SecurityUtilsStandIn(ConfigurationAdmin configAdmin) {
        this.configAdmin = configAdmin;
    }

    @Override
    public void bindConfigurationToBundle(String pid, String location) {
        try {
            configAdmin.getConfiguration(pid, null).setBundleLocation(location);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
