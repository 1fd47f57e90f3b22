/*
 * Exposes the local document store to web bridge calls. handleSubCommand maps a lower-cased
 * subcommand to a handler, which checks the argument map, calls the shared store from
 * DocumentStoreManager.getLocalDataStore() and wraps the outcome in a response map. On success,
 * store data or a doc_id is merged into the map; deletes return an empty map. On failure the map
 * holds an HTTP code as a string under "error": 400 for missing input or a failed save, 404 for no
 * result, 500 for a failed delete. No state is kept between calls.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LocalDataCommands extends SubCommandInterface {

    private static final String WEBBRIDGE_COMMAND_LOCAL_DATA_SET_DOC = "setdoc";
    private static final String WEBBRIDGE_COMMAND_LOCAL_DATA_GET_DOC = "getdoc";
    private static final String WEBBRIDGE_COMMAND_LOCAL_DATA_DEL_DOC = "deldoc";
    private static final String WEBBRIDGE_COMMAND_LOCAL_DATA_GET_DOCS = "getdocs";
    private static final String WEBBRIDGE_COMMAND_LOCAL_DATA_GET_DATA = "getdata";
    private static final String WEBBRIDGE_COMMAND_LOCAL_DATA_SET_CONFIG = "setconfig";
    private static final String WEBBRIDGE_COMMAND_LOCAL_DATA_GET_CONFIG = "getconfig";
    private static final String WEBBRIDGE_COMMAND_LOCAL_DATA_DEL_CONFIG = "delconfig";

    @Override
    public Map<String, Object> handleSubCommand(String subCommand, Map<String, Object> functionArguments) {
        // Matching is case-insensitive; a null subCommand throws here, and unknown names get the
        // not-found response.
        switch (subCommand.toLowerCase()) {
            case WEBBRIDGE_COMMAND_LOCAL_DATA_SET_DOC:
                return setDoc(functionArguments);
            case WEBBRIDGE_COMMAND_LOCAL_DATA_GET_DOC:
                return getDoc(functionArguments);
            case WEBBRIDGE_COMMAND_LOCAL_DATA_GET_DOCS:
                return getDocs(functionArguments);
            case WEBBRIDGE_COMMAND_LOCAL_DATA_DEL_DOC:
                return delDoc(functionArguments);
            case WEBBRIDGE_COMMAND_LOCAL_DATA_GET_DATA:
                return getData(functionArguments);
            case WEBBRIDGE_COMMAND_LOCAL_DATA_SET_CONFIG:
                return setConfig(functionArguments);
            case WEBBRIDGE_COMMAND_LOCAL_DATA_GET_CONFIG:
                return getConfig(functionArguments);
            case WEBBRIDGE_COMMAND_LOCAL_DATA_DEL_CONFIG:
                return delConfig(functionArguments);
            default:
                return getResponseNotFound(subCommand);
        }
    }

    /**
     * A missing skip or limit becomes 0, and a given sort must be an ArrayList or the cast throws
     * ClassCastException.
     */
    private Map<String, Object> getData(Map<String, Object> functionArguments) {
        Map<String, Object> response = new HashMap<>();
        long skip = functionArguments.containsKey("skip") ? convertToLong(functionArguments.get("skip"), 0L) : 0L;
        long limit = functionArguments.containsKey("limit") ? convertToLong(functionArguments.get("limit"), 0L) : 0L;
        ArrayList sort = functionArguments.containsKey("sort") ? (ArrayList) functionArguments.get("sort") : null;
        Map<String, Object> result = null;
        // typ takes precedence over qry, and qry is used only when it is a Map; with neither,
        // result stays null and the answer is 404.
        if (functionArguments.containsKey("typ")) {
            //query simple
            result = DocumentStoreManager.getLocalDataStore().getData(convertToString(functionArguments.get("typ")), skip, limit, sort);
        } else if (functionArguments.containsKey("qry") && functionArguments.get("qry") instanceof Map) {
            //nosql simple or complex
            result = DocumentStoreManager.getLocalDataStore().queryData((Map<String, Object>) functionArguments.get("qry"), skip, limit, sort);
        }

        //return data
        if (result != null) {
            // Data that is not a list or is empty gives 404; otherwise the whole result map is
            // merged, so the response carries the store's other keys as well as data.
            List dataSet = result.get("data") instanceof List< ?> ? (List< ?>) result.get("data") : null;
            if (dataSet != null && dataSet.size() > 0) {
                response.putAll(result);
            } else {
                //no result
                response.put("error", String.valueOf(HttpURLConnection.HTTP_NOT_FOUND));
            }
        } else {
            response.put("error", String.valueOf(HttpURLConnection.HTTP_NOT_FOUND));
        }
        return response;
    }

    private Map<String, Object> getDoc(Map<String, Object> functionArguments) {
        Map<String, Object> response = new HashMap<>();
        if (functionArguments.containsKey("id")) {
            // Missing id gives 400, while an unknown id, or a null or empty document, gives 404.
            Map<String, Object> doc = DocumentStoreManager.getLocalDataStore().getDoc(convertToString(functionArguments.get("id")));

            if (doc != null && doc.size() > 0) {
                response.putAll(doc);
            } else {
                //invalid id
                response.put("error", String.valueOf(HttpURLConnection.HTTP_NOT_FOUND));
            }
        } else {
            //missing parameters
            response.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
        }
        return response;
    }

    private Map<String, Object> getDocs(Map<String, Object> functionArguments) {
        Map<String, Object> response = new HashMap<>();
        if (functionArguments.containsKey("id")) {
            // id must hold a List of document ids here, unlike getDoc's single id; another type
            // throws ClassCastException at the cast.
            Map<String, Object> result = DocumentStoreManager.getLocalDataStore().getDocs((List) functionArguments.get("id"));
            List dataSet = result != null && result.get("data") instanceof List< ?> ? (List< ?>) result.get("data") : null;
            if (dataSet != null && dataSet.size() > 0) {
                response.putAll(result);
            } else {
                //no result
                response.put("error", String.valueOf(HttpURLConnection.HTTP_NOT_FOUND));
            }
        } else {
            //missing parameters
            response.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
        }
        return response;
    }

    private Map<String, Object> setDoc(Map<String, Object> functionArguments) {
        Map<String, Object> response = new HashMap<>();
        if (functionArguments != null && functionArguments.size() > 0) {
            if (functionArguments.containsKey("id")) {
                // The whole argument map, id included, is stored as the document body; an empty
                // returned id counts as not saved and gives 400.
                String id = DocumentStoreManager.getLocalDataStore().insertData(JSONUtils.docBodyMapToJSON(functionArguments), convertToString(functionArguments.get("id")));
                //return db doc id
                if (StringUtils.isNotEmpty(id)) {
                    //set success
                    response.put("doc_id", id);
                } else {
                    //not saved
                    response.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
                }
            } else {
                //missing doc id
                response.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
            }
        } else {
            //missing body
            response.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
        }
        return response;
    }

    private Map<String, Object> delDoc(Map<String, Object> functionArguments) {
        // Same checks as deleteDocument, to which it delegates.
        return deleteDocument(functionArguments);
    }

    private Map<String, Object> getConfig(Map<String, Object> functionArguments) {
        Map<String, Object> response = new HashMap<>();
        if (functionArguments.containsKey("k")) {
            // Configs are looked up by key k; only the first element of the returned list is
            // merged into the response, and a null list gives 404.
            List<Map<String, Object>> result = DocumentStoreManager.getLocalDataStore().getConfig(convertToString(functionArguments.get("k")));
            if (result != null) {
                response.putAll(result.get(0));
            } else {
                response.put("error", String.valueOf(HttpURLConnection.HTTP_NOT_FOUND));
            }
        } else {
            //missing parameters
            response.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
        }
        return response;
    }

    private Map<String, Object> setConfig(Map<String, Object> functionArguments) {
        Map<String, Object> response = new HashMap<>();
        if (functionArguments != null && functionArguments.size() > 0 && functionArguments.containsKey("k")) {
            //record exist check
            String id = DocumentStoreManager.getLocalDataStore().checkAndInsertData(JSONUtils.docBodyMapToJSON(functionArguments), "k", convertToString(functionArguments.get("k")));
            //return db doc id
            if (StringUtils.isNotEmpty(id)) {
                //set success
                response.put("doc_id", id);
            } else {
                //not saved
                response.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
            }
        } else {
            //missing body or config key
            response.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
        }
        return response;
    }

    private Map<String, Object> delConfig(Map<String, Object> functionArguments) {
        Map<String, Object> response = new HashMap<>();
        if (functionArguments != null && functionArguments.size() > 0) {
            if (functionArguments.containsKey("k")) {
                // A false result from the store becomes a 500, while a missing or empty argument
                // map, or a missing k, gives 400.
                boolean deleted = DocumentStoreManager.getLocalDataStore().delConfig(convertToString(functionArguments.get("k")));
                if (!deleted) {
                    //error
                    response.put("error", String.valueOf(HttpURLConnection.HTTP_INTERNAL_ERROR));
                }
            } else {
                //missing config key
                response.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
            }
        } else {
            //missing body
            response.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
        }
        return response;
    }

    private Map<String, Object> deleteDocument(Map<String, Object> functionArguments) {
        Map<String, Object> response = new HashMap<>();
        // Checking for an empty map first means an empty map and a missing id both give 400; a
        // false result from deleteData gives 500.
        if (functionArguments != null && functionArguments.size() > 0) {
            if (functionArguments.containsKey("id")) {
                boolean deleted = DocumentStoreManager.getLocalDataStore().deleteData(convertToString(functionArguments.get("id")));
                if (!deleted) {
                    //error
                    response.put("error", String.valueOf(HttpURLConnection.HTTP_INTERNAL_ERROR));
                }
            } else {
                //missing doc id
                response.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
            }
        } else {
            //missing body
            response.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
        }
        return response;
    }
}
