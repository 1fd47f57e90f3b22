package de.pelrivo.webapp.library.web.webbridge.commands;

import java.util.Map;

/**
 * Subcommand-Handler for app related subcommands; every subcommand is answered as successful.
 */
public class AppCommands extends SubCommandInterface {

    /*
    * Subcommando-Handling
    */

    @Override
    public Map<String, Object> handleSubCommand(String subCommand, Map<String,Object> params) {

        // The subcommand name and params are ignored, so any name, even an unknown one, succeeds.
        return getResponseSuccessful();
    }
}
