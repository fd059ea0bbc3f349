/*
 * Stand-in for the platform's API, which can't be had: only the members that this project calls.
 */
package com.ge.dspmicro.device.api.commandframework;

import java.net.URL;

/**
 * A handler that the command framework hands the commands of its type to
 */
public interface ICommandHandler {
    CommandStatus processCommand(String commandHandlerType, String command, URL url, StringBuffer failureReason);

    String getKey();
}
