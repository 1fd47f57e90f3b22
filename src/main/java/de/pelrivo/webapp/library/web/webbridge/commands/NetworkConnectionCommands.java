/*
 * Answers every network-connection sub-command with the shared success response, whatever its name
 * or parameters, and does nothing else.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import java.util.Map;

public class NetworkConnectionCommands extends SubCommandInterface {

    public NetworkConnectionCommands() {

    }
    @Override
    public Map<String, Object> handleSubCommand(String subCommand, Map<String, Object> parameters) {
        return SubCommandInterface.getResponseSuccessful();
    }
}
