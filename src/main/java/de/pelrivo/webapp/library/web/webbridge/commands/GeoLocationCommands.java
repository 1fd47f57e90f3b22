/*
 * Returns the generic success response for every subcommand without reading its arguments.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import java.util.Map;

public class GeoLocationCommands extends SubCommandInterface {
    @Override
    public Map<String, Object> handleSubCommand(String subCommand, Map<String, Object> functionArguments) {
        return getResponseSuccessful();
    }
}
