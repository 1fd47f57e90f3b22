/*
 * Answers read-only web-bridge lookups against DocumentStoreManager.getFileDataStore().
 * handleSubCommand lowercases the name and dispatches it. getData, getDoc, getDocs and getConfig
 * copy the store's result into the response map, or put "error" as "404" when nothing is found and
 * "400" when getDoc, getDocs or getConfig lacks its key parameter. The stream subcommands return
 * the successful response without touching the store.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import de.pelrivo.webapp.library.datasources.DocumentStoreManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subcommand-Handler for subcommands starting with "data..." (datastore related)
 */
public class DataCommands extends SubCommandInterface {

    /*
     * SubCommands
     */

    // File store data get
    private static final String WEBBRIDGE_COMMAND_DATA_GET_CONFIG = "getconfig";
    /**
     * Must stay lowercase, like the other names here, because the incoming subcommand is
     * lowercased before matching.
     */
    private static final String WEBBRIDGE_COMMAND_DATA_GET_DATA = "getdata";
    private static final String WEBBRIDGE_COMMAND_DATA_GET_DOC = "getdoc";
    private static final String WEBBRIDGE_COMMAND_DATA_GET_DOCS = "getdocs";
    private static final String WEBBRIDGE_COMMAND_DATA_GET_STREAM = "getstream";
    private static final String WEBBRIDGE_COMMAND_DATA_GET_STREAMS = "getstreams";

    /*
     * Subcommando-Handling
     */

    @Override
    public Map<String, Object> handleSubCommand(String subCommand, Map<String,Object> params) {

        switch (subCommand.toLowerCase()) {
            case WEBBRIDGE_COMMAND_DATA_GET_CONFIG:
                return getConfig(params);
            case WEBBRIDGE_COMMAND_DATA_GET_DATA:
                return getData(params);
            case WEBBRIDGE_COMMAND_DATA_GET_DOC:
                return getDoc(params);
            case WEBBRIDGE_COMMAND_DATA_GET_DOCS:
                return getDocs(params);
            case WEBBRIDGE_COMMAND_DATA_GET_STREAM:
                return getStream(params);
            case WEBBRIDGE_COMMAND_DATA_GET_STREAMS:
                return getStreams(params);

        }
        return getResponseNotFound(subCommand);
    }

    /*
     * Commands
     */

    private Map<String, Object> getData(Map<String,Object> params) {
        Map<String, Object> db = null;
        Map<String, Object> res = new HashMap<>();

        // Both default to 0 when absent or not convertible, and are passed to the store as they
        // are.
        long skip = 0, limit = 0;

        if (params.containsKey("skip")) {
            skip = convertToLong(params.get("skip"), 0);
        }
        if (params.containsKey("limit")) {
            limit = convertToLong(params.get("limit"), 0);
        }

        ArrayList<Map<String, Object>> sort = null;
        if (params.containsKey("sort")) {
            // "sort" is cast without checking, so it must arrive as a list of maps.
            sort = (ArrayList<Map<String, Object>>)params.get("sort");
        }

        // "typ" takes precedence over "qry". A "qry" that is not a Map, or neither key being
        // present, leaves db null and yields 404.
        if (params.containsKey("typ")) {
            db = DocumentStoreManager.getFileDataStore().getData(convertToString(params.get("typ")), skip, limit, sort);
        } else if (params.containsKey("qry") && params.get("qry") instanceof Map) {
            db = DocumentStoreManager.getFileDataStore().queryData((Map<String, Object>)(params.get("qry")), skip, limit, sort);
        }
        if (db == null)
            res.put("error", String.valueOf(404));
        else {
            List<Map<String, Object>> lst = null;
            // A result counts as found only if its "data" entry is a non-empty List. An empty
            // result is reported as 404, not as an empty list.
            if (db.get("data") instanceof List)
                lst = (List<Map<String, Object>>)db.get("data");
            if (lst == null || lst.size() <= 0)
                res.put("error", String.valueOf(404));
            else {
                // The whole store response is copied, including any keys besides "data".
                res.putAll(db);
            }
        }
        return res;
    }

    private Map<String, Object> getDoc(Map<String,Object> params) {
        Map<String, Object> res = new HashMap<>();
        if (params.containsKey("id")) {
            Map<String, Object> doc = DocumentStoreManager.getFileDataStore().getDoc(convertToString(params.get("id")));
            // A null or empty document is reported as 404.
            if (doc == null || doc.size() <= 0)
                res.put("error", String.valueOf(404));
            else {
                res.putAll(doc);
            }
        } else
            res.put("error", String.valueOf(400));

        return res;
    }

    private Map<String, Object> getDocs(Map<String,Object> params) {
        Map<String, Object> res = new HashMap<>();
        if (params.containsKey("id")) {
            // Unlike getDoc, "id" here must be a List of ids, because it is cast to List<String>.
            // A store result without a non-empty "data" list is reported as 404.
            Map<String, Object> docs = DocumentStoreManager.getFileDataStore().getDocs((List<String>)params.get("id"));
            List<Map<String, Object>> lst = null;
            if (docs != null && docs.get("data") instanceof List)
                lst = (List<Map<String, Object>>)docs.get("data");
            if (lst == null || lst.size() <= 0)
                res.put("error", String.valueOf(404));
            else {
                res.putAll(docs);
            }
        } else
            res.put("error", String.valueOf(400));

        return res;
    }

    private Map<String, Object> getConfig(Map<String,Object> params) {
        Map<String, Object> res = new HashMap<>();
        if (params.containsKey("k")) {
            // Only the first matching config entry is answered, and its keys are copied into the
            // top level of the response. With two matches, the second is dropped.
            List<Map<String, Object>> configs = DocumentStoreManager.getFileDataStore().getConfig(convertToString(params.get("k")));
            if (configs == null || configs.isEmpty())
                res.put("error", String.valueOf(404));
            else
                res.putAll(configs.get(0));
        } else
            res.put("error", String.valueOf(400));

        return res;
    }

    private Map<String, Object> getStream(Map<String,Object> params) {
        // Ignores params and returns the successful response, as getStreams does.
        return getResponseSuccessful();
    }

    private Map<String, Object> getStreams(Map<String,Object> params) {
        return getResponseSuccessful();
    }

}
