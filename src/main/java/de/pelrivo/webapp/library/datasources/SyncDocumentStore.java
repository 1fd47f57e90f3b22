/*
 * Wraps a Cloudant Sync DocumentStore opened from a directory and, when a remote URI is given, a
 * pull replicator that fills it, plus read and query helpers that turn document bodies into maps
 * with an "id" key added. Sync progress is published through a LiveData State: synchronizeData
 * starts the replicator on a background thread, the event-bus handlers collect the "typ" values of
 * created, updated and deleted documents into the shared types list, and complete() dispatches
 * those types to the JavaScript side and then empties the list. An optional CountDownLatch is
 * counted down when a sync completes, fails or is skipped because one is running. clear() stops
 * the replicator and closes the store, after which the read methods cannot be used.
 */
package de.pelrivo.webapp.library.datasources;

import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.cloudant.sync.documentstore.Attachment;
import com.cloudant.sync.documentstore.DocumentNotFoundException;
import com.cloudant.sync.documentstore.DocumentRevision;
import com.cloudant.sync.documentstore.DocumentStore;
import com.cloudant.sync.documentstore.DocumentStoreException;
import com.cloudant.sync.documentstore.DocumentStoreNotOpenedException;
import com.cloudant.sync.event.Subscribe;
import com.cloudant.sync.event.notifications.DocumentCreated;
import com.cloudant.sync.event.notifications.DocumentDeleted;
import com.cloudant.sync.event.notifications.DocumentUpdated;
import com.cloudant.sync.event.notifications.ReplicationCompleted;
import com.cloudant.sync.event.notifications.ReplicationErrored;
import com.cloudant.sync.query.FieldSort;
import com.cloudant.sync.query.QueryException;
import com.cloudant.sync.query.QueryResult;
import com.cloudant.sync.replication.Replicator;
import com.cloudant.sync.replication.ReplicatorBuilder;

import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncDocumentStore {

	public static final String TAG = "DocumentStoreSource";
	/**
	 * Stays null if opening the store fails and is set back to null by clear(); isAvailable()
	 * reports whether it can be used.
	 */
	private DocumentStore mDocumentStore;
	private Replicator mPullReplicator;

	private final URI dataSourceURI;
	/**
	 * Seconds since the epoch of the last completed replication, set in complete(); stays 0 until
	 * the first one.
	 */
	private long lastSyncTS;
	/**
	 * Null for the local-only constructor, so every countdown checks for null first.
	 */
	private final CountDownLatch countDownLatch;

	/**
	 * Distinct "typ" values of documents changed during the current replication; written by the
	 * document event handlers and reset when a sync starts and after complete().
	 */
	private ArrayList<String> types = new ArrayList<String>();

	/**
	 * Only the remote branch of the constructor sets a starting value, so for a local-only store
	 * the value stays null until a setter runs.
	 */
	private final MutableLiveData<State> mState = new MutableLiveData<>();

	public enum State {
		NONE, IDLE, SYNCHRONIZING, SYNCHRONIZED, SYNC_FAILED
	}

	/**
	 * @param uri                  url - if empty it will create a local document representation
	 * @param databaseName         database name
	 * @param documentStoreFile    directory where documents should be saved in
	 * @param countDownLatchSource countdownlatch for data loading task
	 */
	public SyncDocumentStore(String uri, String databaseName, File documentStoreFile, final CountDownLatch countDownLatchSource) {
		try {
			// The store lives in a subdirectory named databaseName inside documentStoreFile.
			mDocumentStore = DocumentStore.getInstance(new File(documentStoreFile, databaseName));
		} catch (DocumentStoreNotOpenedException e) {
			Log.e(TAG, "Unable to open DocumentStore", e);
		}

		countDownLatch = countDownLatchSource;

		// Replication is wired only for a non-empty uri and an opened store; in every other case
		// dataSourceURI is null and no replicator exists.
		if (StringUtils.isNotEmpty(uri) && mDocumentStore != null) {
			mState.setValue(State.NONE);
			URI docTmpUri = null;
			try {
				// On a syntax error the exception is only printed and docTmpUri stays null.
				docTmpUri = new URI(uri);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			dataSourceURI = docTmpUri;

			mPullReplicator = ReplicatorBuilder.pull().to(mDocumentStore).from(dataSourceURI).build();

			// The replicator bus delivers ReplicationCompleted/ReplicationErrored to complete()
			// and error(); the database bus delivers document events that fill types.
			mPullReplicator.getEventBus().register(this);
			mDocumentStore.database().getEventBus().register(this);
		} else {
			dataSourceURI = null;
		}

	}

	/**
	 * Create a local document representation without a url
	 */
	public SyncDocumentStore(String databaseName, File documentStoreFile) {
		// Passing a null uri and latch means no replicator is built and no latch is counted down.
		this(null, databaseName, documentStoreFile, null);
	}

	public boolean isAvailable() {
		return (mDocumentStore != null && mDocumentStore.database() != null && mDocumentStore.query() != null);
	}

	public boolean isSyncing() {
		return mState.getValue() == State.SYNCHRONIZING;
	}

	public LiveData<State> getState() {
		return mState;
	}

	public DocumentStore getDocumentStore() {
		return mDocumentStore;
	}

	public Replicator getPullReplicator() {
		return mPullReplicator;
	}

	/**
	 * Recreates the pull replicator and sets the state to idle
	 */
	public void resetPullReplicator() {
		// The old replicator is unregistered first so its late events no longer reach this
		// object's handlers.
		if (mPullReplicator != null)
			mPullReplicator.getEventBus().unregister(this);

		mPullReplicator = ReplicatorBuilder.pull().to(mDocumentStore).from(dataSourceURI).build();

		mPullReplicator.getEventBus().register(this);
		// LiveData.setValue must be called on the main thread.
		mState.setValue(State.IDLE);
	}

	/**
	 * Start synchronisation
	 */
	public void synchronizeData() {
		// If a sync is already running, only the latch is counted down, so a waiting loader is
		// released without a second start.
		if (mState.getValue() != State.SYNCHRONIZING) {
			// setValue is used on the main thread and postValue elsewhere, so the state is set
			// before the thread starts.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				mState.setValue(State.SYNCHRONIZING);
			} else {
				mState.postValue(State.SYNCHRONIZING);
			}
			new Thread(new Runnable() {
				public void run() {
					// Locks the same monitor as clear(), so starting and tearing down the
					// replicator cannot interleave; types is reset here so it holds only this
					// run's changes.
					synchronized (SyncDocumentStore.this) {
						types = new ArrayList<String>();
						if (mPullReplicator != null) {
							mPullReplicator.start();
						}
					}
				}
			}).start();
		} else {
			if (countDownLatch != null)
				countDownLatch.countDown();
		}
	}

	public void cancelSynchronize() {
		// Uses setValue, so this must run on the main thread.
		mState.setValue(State.IDLE);
		if (mPullReplicator != null) {
			mPullReplicator.stop();
		}
	}

	/**
	 * set state to none
	 */
	public void resetState() {
		mState.setValue(State.NONE);
	}

	/**
	 * @return Document data in json as String
	 */
	public String getDocumentDataFromDocId(String id) {
		DocumentRevision rev = null;
		try {
			rev = mDocumentStore.database().read(id);
		} catch (DocumentNotFoundException e) {
			Log.w(TAG, e.getMessage());
		} catch (DocumentStoreException e) {
			Log.w(TAG, e.getMessage());
		}

		if (rev != null) {
			// The "data" field is cast to String; only a non-empty value is returned, otherwise
			// null.
			Object data = rev.getBody().asMap().get("data");
			if (StringUtils.isNotEmpty((String) data)) {
				return (String) data;
			}
		}

		return null;
	}

	/**
	 * Get document by id
	 *
	 * @return Document data as Map Object
	 */
	public Map<String, Object> getDoc(String id) {
		DocumentRevision rev = null;
		try {
			rev = mDocumentStore.database().read(id);
		} catch (DocumentNotFoundException e) {
			Log.w(TAG, e.getMessage());
		} catch (DocumentStoreException e) {
			Log.w(TAG, e.getMessage());
		}

		JSONObject jsonObject = new JSONObject();
		if (rev != null) {
			try {
				// The body bytes are decoded as UTF-8 JSON; "id" is added only to a non-empty
				// object, and an empty or unparsable body yields null.
				jsonObject = new JSONObject(new String(rev.getBody().asBytes(), StandardCharsets.UTF_8));
				if (jsonObject.length() > 0) {
					jsonObject.put("id", id);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (jsonObject.length() > 0) {
				return JSONUtils.JSONToMap(jsonObject.toString());
			}
		}

		return null;
	}

	/**
	 * get multiple documents as json object by document type
	 *
	 * @param typ docBody typ
	 * @return Document data as Map Object
	 */
	public Map<String, Object> getData(String typ, long offSet, long limit, ArrayList<Map<String, Object>> sortData) {
		Map<String, Object> queryMap = new HashMap<>();

		if (StringUtils.isNotEmpty(typ)) {
			// Queries on the "typ" field; an empty typ returns null without querying.
			queryMap.put("typ", typ);
			return queryData(queryMap, offSet, limit, sortData);
		}

		return null;
	}

	/**
	 * Get multiple documents by ids
	 *
	 * @param ids list with doc ids
	 * @return Document data as Map Object
	 */
	public Map<String, Object> getDocs(List<String> ids) {
		// Ids that cannot be read are skipped; the result is {"data":[...]} in list order, or null
		// when nothing was read.
		if (ids != null && ids.size() > 0) {
			JSONArray jsonArray = new JSONArray();
			for (String id : ids) {
				DocumentRevision rev = null;
				try {
					rev = mDocumentStore.database().read(id);
				} catch (DocumentNotFoundException e) {
					Log.w(TAG, e.getMessage());
				} catch (DocumentStoreException e) {
					Log.w(TAG, e.getMessage());
				}

				if (rev != null && rev.getBody() != null) {
					try {
						JSONObject jsonObject = new JSONObject(new String(rev.getBody().asBytes(), StandardCharsets.UTF_8));
						if (jsonObject.length() > 0) {
							jsonObject.put("id", rev.getId());
						}
						jsonArray.put(jsonObject);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			if (jsonArray.length() > 0) {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("data", jsonArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return JSONUtils.JSONToMap(jsonObject.toString());
			}
		}

		return null;
	}

	/**
	 * Get data from document as json string
	 *
	 * @return json data as string
	 */
	public String getDocumentData(String paramId) {
		// The parameter is a URL that Utils turns into a document id before the lookup.
		String docId = Utils.convertUrlToDocId(paramId);
		return getDocumentDataFromDocId(docId);
	}

	/**
	 * Get attachment from document by url
	 */
	public Attachment getAttachmentFromDoc(String url) {
		String docId = Utils.getDocIdFromAssetsUrl(url);
		DocumentRevision rev = null;
		try {
			rev = mDocumentStore.database().read(docId);
		} catch (DocumentNotFoundException e) {
			Log.w(TAG, e.getMessage());
		} catch (DocumentStoreException e) {
			Log.w(TAG, e.getMessage());
		}

		Attachment attachment = null;

		// The attachment name is the URL's last path segment, so ".../images/logo.png" looks up
		// "logo.png" on the document.
		String fileName = Uri.parse(url).getLastPathSegment();

		if (StringUtils.isEmpty(fileName))
			return attachment;

		if (rev == null)
			return attachment;

		attachment = rev.getAttachments().get(fileName);

		return attachment;
	}

	public List<Map<String, Object>> getConfig(String key) {

		Map<String, Object> queryMap = new HashMap<>();
		// Config documents are matched on their "k" field; the list or null comes from
		// queryDataAndReturnList.
		queryMap.put("k", key);

		return queryDataAndReturnList(queryMap);
	}

	/**
	 * Returns a Map object
	 */
	public Map<String, Object> queryData(Map<String, Object> queryMap, long offSet, long limit, List<Map<String, Object>> sortDataList) {
		List<FieldSort> indexList = null;
		List<FieldSort> sortList = null;

		// Each map entry names a field; a value of "DESC" in any case sorts descending and
		// anything else ascending, while the index always lists the fields ascending. Example:
		// [{"name":"desc"},{"date":"asc"}] gives sort name DESC, date ASC and index "name_date".
		if (sortDataList != null && sortDataList.size() > 0) {
			sortList = new ArrayList<FieldSort>();
			indexList = new ArrayList<FieldSort>();

			for (Map<String, Object> sortOrderListItem : sortDataList) {
				for (String key : sortOrderListItem.keySet()) {
					if (StringUtils.equalsIgnoreCase("DESC", (String) sortOrderListItem.get(key))) {
						sortList.add(new FieldSort(key, FieldSort.Direction.DESCENDING));
					} else {
						sortList.add(new FieldSort(key, FieldSort.Direction.ASCENDING));
					}

					indexList.add(new FieldSort(key, FieldSort.Direction.ASCENDING));
				}
			}
		}

		if (indexList != null && indexList.size() > 0) {
			try {

				StringBuilder indexName = new StringBuilder();

				for (FieldSort fieldSort : indexList) {
					indexName.append(fieldSort.field).append("_");
				}

				// Removes the trailing underscore left by the loop, so "name_date_" becomes
				// "name_date".
				indexName.delete(indexName.length() - 1, indexName.length());

				Log.w(TAG, "Creating New Index: " + indexName.toString());

				String inName = indexName.toString();

				// Called on every sorted query; a QueryException is only printed and the find
				// below still runs.
				mDocumentStore.query().createJsonIndex(indexList, inName);
			} catch (QueryException e) {
				e.printStackTrace();
			}
		}

		QueryResult docs = null;
		try {
			// The one-argument overload passes 0 for both offSet and limit and no sort list.
			docs = mDocumentStore.query().find(queryMap, offSet, limit, null, sortList);
		} catch (QueryException e) {
			e.printStackTrace();
		}

		if (docs == null) {
			return null;
		}

		JSONArray jsonArray = new JSONArray();

		for (DocumentRevision rev : docs) {
			Map<String, Object> docBodyMap = rev.getBody().asMap();
			// Documents with an empty body are skipped; the others get their id put into the body
			// map before conversion.
			if (docBodyMap != null && docBodyMap.size() > 0) {
				docBodyMap.put("id", rev.getId());
				try {
					JSONObject jsonObject = new JSONObject(JSONUtils.docBodyMapToJSON(docBodyMap));
					jsonArray.put(jsonObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// The result has the shape {"data":[...]}, or is null when no document matched.
		if (jsonArray.length() > 0) {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("data", jsonArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return JSONUtils.JSONToMap(jsonObject.toString());
		}

		return null;
	}

	/**
	 * Returns a Map object
	 */
	public Map<String, Object> queryData(Map<String, Object> queryMap) {
		return queryData(queryMap, 0, 0, null);
	}

	/**
	 * Returns a list
	 */
	public List<Map<String, Object>> queryDataAndReturnList(Map<String, Object> queryMap) {

		QueryResult docs = null;

		try {
			// Unlike queryData, no index is created, no paging is applied and the body maps are
			// returned directly with "id" added.
			docs = mDocumentStore.query().find(queryMap);
		} catch (QueryException e) {
			e.printStackTrace();
		}

		if (docs == null) {
			return null;
		}

		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

		for (DocumentRevision rev : docs) {
			Map<String, Object> docBodyMap = rev.getBody().asMap();
			if (docBodyMap != null && docBodyMap.size() > 0) {
				docBodyMap.put("id", rev.getId());
				result.add(docBodyMap);
			}
		}

		// No matches give null rather than an empty list.
		if (result.size() > 0) {
			return result;
		}

		return null;
	}

	/*
	 * Events
	 */
	@Subscribe
	public void complete(ReplicationCompleted rc) {
		// postValue can be called from any thread, unlike the setValue used in other methods.
		mState.postValue(State.SYNCHRONIZED);

		lastSyncTS = System.currentTimeMillis() / 1000;

		boolean reloadBaseLayout = false;

		// A "ReloadBaseLayout" type is not dispatched as a data change; it sets a flag so the web
		// view reload is sent once, after the success callback.
		if (types != null && types.size() != 0) {
			for (String type : types) {
				if (JavaScriptDispatcher.getInstance() != null) {
					if (StringUtils.equalsIgnoreCase(type, "ReloadBaseLayout")) {
						reloadBaseLayout = true;
					} else {
						JavaScriptDispatcher.getInstance().dispatchDataChangedFunction(type);
					}
				}

			}
		}

		if (JavaScriptDispatcher.getInstance() != null) {
			JavaScriptDispatcher.getInstance().dispatchOnSyncSuccessfulFunction();
		}

		// Emptied so the next replication collects only its own changes.
		types = new ArrayList<String>();

		if (reloadBaseLayout && DocumentStoreManager.isAvailable()) {
			DocumentStoreManager.sendWebViewReloadMessage();
		}

		Log.d(TAG, "set last sync ts: " + lastSyncTS);

		// The latch is released before the indexes are refreshed, so a waiter may continue while
		// refreshAllIndexes is still running.
		if (countDownLatch != null)
			countDownLatch.countDown();

		try {
			mDocumentStore.query().refreshAllIndexes();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Subscribe
	public void error(ReplicationErrored re) {
		// Failure also releases the latch so a waiting loader does not block.
		mState.postValue(State.SYNC_FAILED);

		if (countDownLatch != null)
			countDownLatch.countDown();
	}

	@Subscribe
	public void onDocumentCreated(DocumentCreated dc) {
		Map<String, Object> docBodyMap = dc.newDocument.getBody().asMap();

		Object typ = docBodyMap.get("typ");

		// Only String typ values are recorded; a "config" typ also reloads the base config
		// document right away.
		boolean isPossibleReloadNeeded = typ instanceof String;

		if (isPossibleReloadNeeded && !types.contains(typ)) {
			types.add(String.valueOf(typ));
		}

		//reload base config if the config document has changed
		if (isPossibleReloadNeeded && StringUtils.equalsIgnoreCase((String) typ, "config")) {
			DocumentStoreManager.loadBaseConfigDocument();
		}

	}

	@Subscribe
	public void onDocumentUpdated(DocumentUpdated du) {
		Map<String, Object> docBodyMap = du.newDocument.getBody().asMap();

		Object typ = docBodyMap.get("typ");

		boolean isPossibleReloadNeeded = typ instanceof String;

		if (isPossibleReloadNeeded && !types.contains(typ)) {
			types.add(String.valueOf(typ));
		}

		//reload base config if the config document has changed
		if (isPossibleReloadNeeded && StringUtils.equalsIgnoreCase((String) typ, "config")) {
			DocumentStoreManager.loadBaseConfigDocument();
		}
	}

	@Subscribe
	public void onDocumentDeleted(DocumentDeleted dd) {
		// Reads the previous revision when present, else the new one, to find the deleted
		// document's typ; deletions never trigger a config reload.
		Map<String, Object> docBodyMap = (dd.prevDocument != null ? dd.prevDocument : dd.newDocument).getBody().asMap();

		Object typ = docBodyMap.get("typ");

		if (typ instanceof String && !types.contains(typ)) {
			types.add(String.valueOf(typ));
		}
	}

	/*
	 * Other/Getter
	 */
	public Replicator.State getPullReplicatorState() {
		if (mPullReplicator != null)
			return mPullReplicator.getState();

		// Reports ERROR when no replicator exists, such as for a local-only store or after
		// clear().
		return Replicator.State.ERROR;
	}

	public boolean isSyncCompleted() {
		return mPullReplicator != null && mPullReplicator.getState() == Replicator.State.COMPLETE;
	}

	public long getLastSyncTS() {
		return lastSyncTS;
	}

	public void clear() {
		// Shares the monitor with the sync thread, so the replicator is not nulled while being
		// started.
		synchronized (this) {
			if (mPullReplicator != null) {
				mPullReplicator.getEventBus().unregister(this);
				mPullReplicator.stop();
				mPullReplicator = null;
			}
		}

		if (mDocumentStore != null) {
			// Closing is done last and the field is nulled, so isAvailable() returns false
			// afterwards.
			mDocumentStore.close();
			mDocumentStore = null;
		}
	}

}
