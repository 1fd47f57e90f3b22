/*
 * Answers every subcommand, whatever its arguments, with a fixed 404 error map reporting an
 * unknown main command.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class ErrorCommands extends SubCommandInterface {
   @Override
   public Map<String, Object> handleSubCommand(String subCommand, Map<String, Object> functionArguments) {
        Map<String, Object> error = new HashMap<>();
        error.put("error", String.valueOf(HttpURLConnection.HTTP_NOT_FOUND));
        error.put("msg", "UNKNOWN MAIN COMMAND FOUND");
        return error;
    }
}
