/*
 * Wraps a Cloudant Sync DocumentStore opened from a directory and offers create, read, update,
 * delete and query calls that take JSON strings or field maps. Caught store, query and JSON
 * failures are logged and become null or false results instead of exceptions. Read and query
 * results copy each document's id into the body under "id". Multi-document reads wrap their
 * results as a map holding a "data" array. The single store field is set by the constructor and
 * nulled by clear, and every other instance method dereferences it, so they need a store that
 * opened and has not been cleared.
 */
package de.pelrivo.webapp.library.datasources;

import android.content.Context;
import android.util.Log;

import com.cloudant.sync.documentstore.AttachmentException;
import com.cloudant.sync.documentstore.ConflictException;
import com.cloudant.sync.documentstore.DocumentBodyFactory;
import com.cloudant.sync.documentstore.DocumentNotFoundException;
import com.cloudant.sync.documentstore.DocumentRevision;
import com.cloudant.sync.documentstore.DocumentStore;
import com.cloudant.sync.documentstore.DocumentStoreException;
import com.cloudant.sync.documentstore.DocumentStoreNotOpenedException;
import com.cloudant.sync.documentstore.InvalidDocumentException;
import com.cloudant.sync.query.FieldSort;
import com.cloudant.sync.query.QueryException;
import com.cloudant.sync.query.QueryResult;

import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalDocumentStore {
    private static final String TAG = "LocalDocumentStore";
    /**
     * Null when opening failed in the constructor or after clear has run.
     */
    private DocumentStore mLocalDocumentStore;

    /**
     * The store lives in a subdirectory called name inside directory. If opening fails, the
     * exception is logged and the field stays null.
     */
    public LocalDocumentStore(String name, File directory) {
        File dsDir = new File(directory, name);
        try {
            mLocalDocumentStore = DocumentStore.getInstance(dsDir);
        } catch (DocumentStoreNotOpenedException e) {
            if (e.getMessage() != null) Log.w(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Closes and drops the store. A second call does nothing because of the null check.
     */
    public void clear () {
        if (mLocalDocumentStore != null) {
            mLocalDocumentStore.close();
            mLocalDocumentStore = null;
        }
    }

    public DocumentStore getDocumentStore() {
        return mLocalDocumentStore;
    }

    /**
     * Opens a store independently of any instance, under the app's Cloudant store directory with
     * the configured local store name. It returns null when opening fails, so callers must check
     * the result.
     */
    public static DocumentStore createDocumentStore(Context appContext) {
        DocumentStore ds = null;
        File dataStoreDir = new File(Utils.getCloudantStoreFile(appContext), Constants.LOCAL_DATA_STORE_NAME);
        try {
            ds = DocumentStore.getInstance(dataStoreDir);
        } catch (DocumentStoreNotOpenedException dse) {
            Log.w(TAG, dse.getMessage());
        }
        return ds;
    }

    /**
     * Stores jsonDoc as a new document and returns its id, or null when jsonDoc is empty or
     * creation fails. A non-empty docId makes this an overwrite: the old document is deleted
     * first, so the create is not rejected as a conflict.
     */
    public String insertData(String jsonDoc, String docId) {
        DocumentRevision createdRev = null;

        if (StringUtils.isEmpty(jsonDoc)) return null;

        // Replace any existing document with the same id
        if (StringUtils.isNotEmpty(docId)) {
            // The result is ignored. A missing document only logs a warning and insertion goes
            // ahead.
            deleteData(docId);
        }

        DocumentRevision revision = new DocumentRevision(docId);
        byte[] docBytes = jsonDoc.getBytes(StandardCharsets.UTF_8);
        revision.setBody(DocumentBodyFactory.create(docBytes));
        try {
            createdRev = mLocalDocumentStore.database().create(revision);
        } catch (AttachmentException ae) {
            Log.w(TAG, ae.getMessage());
        } catch (ConflictException ce) {
            Log.w(TAG, ce.getMessage());
        } catch (DocumentStoreException dse) {
            Log.w(TAG, dse.getMessage());
        } catch (InvalidDocumentException ide) {
            Log.w(TAG, ide.getMessage());
        }

        // Every caught exception leaves createdRev null, so all failures collapse into a null
        // return.
        if (createdRev == null) return null;
        return createdRev.getId();
    }

    /**
     * Deletes every document whose fieldName equals fieldVal, then inserts jsonDoc with no preset
     * id. For example, with fieldName "k", fieldVal "theme" and two matching documents, both are
     * deleted and one new one is created. An exception during deletion stops the loop, but the
     * insert still runs.
     */
    public String checkAndInsertData(String jsonDoc, String fieldName, String fieldVal) {
        Map<String, Object> params = new HashMap<>();
        params.put(fieldName, fieldVal);
        try {
            QueryResult resultSet = mLocalDocumentStore.query().find(params);
            if (resultSet != null) {
                for (DocumentRevision rev : resultSet) {
                    mLocalDocumentStore.database().delete(rev);
                }
            }
        } catch (QueryException qe) {
            Log.w(TAG, qe.getMessage());
        } catch (DocumentStoreException dse) {
            Log.w(TAG, dse.getMessage());
        } catch (ConflictException ce) {
            Log.w(TAG, ce.getMessage());
        } catch (DocumentNotFoundException dne) {
            Log.w(TAG, dne.getMessage());
        }

        return insertData(jsonDoc, null);
    }

    /**
     * jsonDoc must contain a string "id" naming an existing document. The whole string, including
     * that "id" field, becomes the new body. It returns the id, or null when "id" is absent, the
     * document is missing, or the update conflicts.
     */
    public String updateData(String jsonDoc) {
        DocumentRevision updatedRev = null;

        if (StringUtils.isEmpty(jsonDoc)) return null;

        DocumentRevision revision;
        byte[] docBytes = jsonDoc.getBytes(StandardCharsets.UTF_8);
        try {
            // Reading first supplies the current revision, and the update is applied on top of it.
            revision = mLocalDocumentStore.database().read(new JSONObject(jsonDoc).getString("id"));
            revision.setBody(DocumentBodyFactory.create(docBytes));
            updatedRev = mLocalDocumentStore.database().update(revision);
        } catch (JSONException jse) {
            Log.w(TAG, jse.getMessage());
        } catch (AttachmentException ae) {
            Log.w(TAG, ae.getMessage());
        } catch (DocumentNotFoundException dne) {
            Log.w(TAG, dne.getMessage());
        } catch (ConflictException ce) {
            Log.w(TAG, ce.getMessage());
        } catch (DocumentStoreException dse) {
            Log.w(TAG, dse.getMessage());
        }

        if (updatedRev == null) return null;
        Log.d(TAG, "Document updated :: " + updatedRev.getId());
        return updatedRev.getId();
    }

    /**
     * Config entries are documents with a "k" field. This returns their bodies, or null when none
     * match or the query fails.
     */
    public List<Map<String, Object>> getConfig(String k) {
        Map<String, Object> params = new HashMap<>();
        params.put("k", k);
        return queryDataAndReturnList(params);
    }

    /**
     * Returns true whenever the query runs and every delete succeeds, even if nothing matched. On
     * failure it returns false, but deletions made before the failure remain.
     */
    public boolean delConfig(String k) {
        Map<String, Object> params = new HashMap<>();
        params.put("k", k);

        try {
            QueryResult resultSet = mLocalDocumentStore.query().find(params);
            if (resultSet == null) {
                return false;
            }
            for (DocumentRevision rev : resultSet) {
                mLocalDocumentStore.database().delete(rev);
            }
            return true;
        } catch (QueryException qe) {
            Log.w(TAG, qe.getMessage());
        } catch (DocumentStoreException dse) {
            Log.w(TAG, dse.getMessage());
        } catch (ConflictException ce) {
            Log.w(TAG, ce.getMessage());
        } catch (DocumentNotFoundException dne) {
            Log.w(TAG, dne.getMessage());
        }
        return false;
    }

    /**
     * Filters documents on the "typ" field. An empty or null t returns null without querying.
     */
    public Map<String, Object> getData(String t, long skip, long limit, ArrayList<Map<String, Object>> sortData) {
        Map<String, Object> params = new HashMap<>();
        if (StringUtils.isNotEmpty(t)) {
            params.put("typ", t);
            return queryData(params, skip, limit, sortData);
        }
        return null;
    }

    /**
     * Returns the body map with "id" added, or null when the document is missing, unreadable, or
     * has an empty body.
     */
    public Map<String, Object> getDoc(String docId) {
        DocumentRevision rev = null;
        try {
            rev = mLocalDocumentStore.database().read(docId);
        } catch (DocumentNotFoundException dne) {
            Log.w(TAG, dne.getMessage());
        } catch (DocumentStoreException dse) {
            Log.w(TAG, dse.getMessage());
        }

        if (rev != null) {
            Map<String, Object> body = rev.getBody().asMap();
            if (body != null && body.size() > 0) {
                body.put("id", docId);
                return body;
            }
        }
        return null;
    }

    /**
     * Reads each id in turn and skips ones that are missing or fail. The survivors become a
     * {"data": [...]} JSON object, converted to a map. For ids a, b, c where b is missing, "data"
     * holds two entries. It returns null for an empty or null list, or when nothing was read.
     */
    public Map<String, Object> getDocs(List<String> docIds) {
        if (docIds != null && docIds.size() > 0) {
            JSONArray docs = new JSONArray();

            for (String docId : docIds) {
                DocumentRevision rev = null;
                try {
                    rev = mLocalDocumentStore.database().read(docId);
                } catch (DocumentNotFoundException dne) {
                    Log.w(TAG, dne.getMessage());
                } catch (DocumentStoreException dse) {
                    Log.w(TAG, dse.getMessage());
                }

                if (rev != null && rev.getBody() != null) {
                    try {
                        byte[] b = rev.getBody().asBytes();
                        JSONObject js = new JSONObject(new String(b, StandardCharsets.UTF_8));
                        // Only non-empty objects get "id", so an empty body stays as {} in the
                        // array.
                        if (js.length() > 0) {
                            js.put("id", rev.getId());
                        }
                        docs.put(js);
                    } catch (JSONException jse) {
                        jse.printStackTrace();
                    }
                }
            }

            if (docs.length() > 0) {
                JSONObject rslt = new JSONObject();
                try {
                    rslt.put("data", docs);
                } catch (JSONException jse) {
                    jse.printStackTrace();
                }
                return JSONUtils.JSONToMap(rslt.toString());
            }
        }
        return null;
    }

    /**
     * True only when the document was found and the delete returned a revision. A missing document
     * or a conflict gives false.
     */
    public boolean deleteData(String docId) {
        boolean deleted = false;
        DocumentRevision rev = null;
        try {
            rev = mLocalDocumentStore.database().read(docId);
            if (rev != null) {
                rev = mLocalDocumentStore.database().delete(rev);
                deleted = rev != null;
            }
        } catch (DocumentNotFoundException dne) {
            Log.w(TAG, dne.getMessage());
        } catch (DocumentStoreException dse) {
            Log.w(TAG, dse.getMessage());
        } catch (ConflictException ce) {
            Log.w(TAG, ce.getMessage());
        }
        return deleted;
    }

    /**
     * Unsorted form: passes zero skip, zero limit and no sort list.
     */
    public Map<String, Object> queryData(Map<String, Object> data) {
        return queryData(data, 0, 0, null);
    }

    /**
     * Each sortData map contributes one sort field per entry. A value equal to "DESC" in any case
     * means descending, and anything else ascending. Two lists are built: sortBy, all ascending,
     * defines the index, and sortByDesc carries the real directions for the query. For example,
     * [{"date":"desc"},{"name":"asc"}] builds index "date_name" on date and name, and the query
     * sorts date descending, then name ascending.
     */
    public Map<String, Object> queryData(Map<String, Object> data, long skip, long limit, ArrayList<Map<String, Object>> sortData) {
        QueryResult resultSet = null;
        List<FieldSort> sortByDesc = null;
        List<FieldSort> sortBy = null;
        if (sortData != null && sortData.size() > 0) {
            sortByDesc = new ArrayList<>();
            sortBy = new ArrayList<>();
            for (Map<String, Object> mp : sortData) {
                for (String key : mp.keySet()) {
                    // Sort values must be strings because of this cast.
                    if (StringUtils.equalsIgnoreCase("DESC", (String) mp.get(key)))
                        sortByDesc.add(new FieldSort(key, FieldSort.Direction.DESCENDING));
                    else sortByDesc.add(new FieldSort(key, FieldSort.Direction.ASCENDING));
                    sortBy.add(new FieldSort(key, FieldSort.Direction.ASCENDING));
                }
            }
        }
        // Sorting requires an index over the sort fields
        if (sortBy != null && sortBy.size() > 0) {
            try {
                StringBuilder indexNameBuilder = new StringBuilder();
                for (FieldSort fieldSort : sortBy) {
                    indexNameBuilder.append(fieldSort.field);
                    indexNameBuilder.append("_");
                }
                // Removes the trailing underscore. sortBy is non-empty here, so the builder has at
                // least one character.
                indexNameBuilder.delete(indexNameBuilder.length() - 1, indexNameBuilder.length());
                Log.w(TAG, "Creating New Index: " + indexNameBuilder.toString());
                // Runs on every sorted query. A failure is only logged and the query is still
                // attempted.
                mLocalDocumentStore.query().createJsonIndex(sortBy, indexNameBuilder.toString());
            } catch (QueryException qe) {
                Log.w(TAG, qe.getMessage());
            }
        }
        try {
            Log.w(TAG, "Querying Data....");
            // A null fields argument returns whole document bodies.
            resultSet = mLocalDocumentStore.query().find(data, skip, limit, null, sortByDesc);
        } catch (QueryException qe) {
            Log.w(TAG, qe.getMessage());
        }

        if (resultSet == null) {
            return null;
        }
        JSONArray docs = new JSONArray();

        // Each non-empty body gains "id" and goes through docBodyMapToJSON into the array. Empty
        // bodies are dropped, so a result with only empty documents returns null.
        for (DocumentRevision rev : resultSet) {
            Map<String, Object> body = rev.getBody().asMap();
            if (body != null && body.size() > 0) {
                body.put("id", rev.getId());
                try {
                    JSONObject js = new JSONObject(JSONUtils.docBodyMapToJSON(body));
                    docs.put(js);
                } catch (JSONException jex) {
                    Log.w(TAG, jex.getMessage());
                }
            }
        }
        if (docs.length() > 0) {
            JSONObject rslt = new JSONObject();
            try {
                rslt.put("data", docs);
            } catch (JSONException jse) {
                Log.w(TAG, jse.getMessage());
            }
            return JSONUtils.JSONToMap(rslt.toString());
        }
        return null;
    }

    /**
     * Unsorted, unpaged query that returns the raw body maps with "id" added, without the JSON
     * round trip. It returns null when the query fails or no non-empty document matches.
     */
    public List<Map<String, Object>> queryDataAndReturnList(Map<String, Object> data) {
        QueryResult resultSet = null;
        try {
            resultSet = mLocalDocumentStore.query().find(data);
        } catch (QueryException qe) {
            Log.w(TAG, qe.getMessage());
        }

        if (resultSet == null) {
            return null;
        }

        List<Map<String, Object>> docs = new ArrayList<>();

        for (DocumentRevision rev : resultSet) {
            Map<String, Object> body = rev.getBody().asMap();
            if (body != null && body.size() > 0) {
                body.put("id", rev.getId());
                docs.add(body);
            }
        }
        if (docs.size() > 0) return docs;
        return null;
    }
}
