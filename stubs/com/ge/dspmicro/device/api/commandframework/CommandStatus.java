/*
 * Stand-in for the platform's API, which can't be had: only the members that this project calls.
 */
package com.ge.dspmicro.device.api.commandframework;

/**
 * The outcome of a command handed to a command handler
 */
public enum CommandStatus {
    DELIVERED, FAILURE
}
