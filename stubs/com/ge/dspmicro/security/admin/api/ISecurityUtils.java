/*
 * Stand-in for the platform's API, which can't be had: only the members that this project calls.
 */
package com.ge.dspmicro.security.admin.api;

/**
 * The platform's security service
 */
public interface ISecurityUtils {
    void bindConfigurationToBundle(String pid, String location);
}
