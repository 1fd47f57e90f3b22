/*
 * Answers every device subcommand with the successful response, whatever the name and parameters.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import java.util.Map;

/**
 * Subcommand-Handler for Commands starting with "device...".
 */
public class DeviceCommands extends SubCommandInterface {



    /*
    * Subcommand-handling
    */

    @Override
    public Map<String, Object> handleSubCommand(String subCommand, Map<String,Object> params) {
        return getResponseSuccessful();
    }
}
