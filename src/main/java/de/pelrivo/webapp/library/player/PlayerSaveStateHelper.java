/*
 * Keeps a play-progress record in the local document store up to date while the player service
 * plays, using one shared instance. updatePlayerStateForThisStream, or startPlayerStateUpdate
 * after loading the record by url hash, stores the record and posts playerStateUpdateRunnable;
 * when the service is not bound the runnable only binds, and onServiceConnected reposts it. Each
 * save writes timestamp, position, length and a completion flag, also saves a recently played item
 * when one was given, and then unbinds, so every pass reconnects. The loop reschedules itself
 * until playback ends or idles or a stop is pending, and deleteExpiredPlayInfoStates removes
 * progress records whose timeout has passed.
 */
package de.pelrivo.webapp.library.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.cloudant.sync.documentstore.ConflictException;
import com.cloudant.sync.documentstore.DocumentNotFoundException;
import com.cloudant.sync.documentstore.DocumentRevision;
import com.cloudant.sync.documentstore.DocumentStoreException;
import com.cloudant.sync.query.QueryResult;
import com.pelrivo.media.library.service.ExoPlayerService;

import de.pelrivo.webapp.library.datasources.LocalDocumentStore;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * <h1>PlayerSaveStateHelper</h1>
 * <p>Helper to persist the current play progress of the player service to the local DB periodically</p>
 *
 */
public class PlayerSaveStateHelper {

    private static final String TAG = "PlayerSaveStateHelper";

    /**
     * Single shared instance, created by the first getInstance call.
     */
    private static PlayerSaveStateHelper mInstance;
    /**
     * isBound holds from onServiceConnected until unbind or disconnect; isPendingBind marks a
     * bindService call still waiting to connect.
     */
    private boolean isBound = false;
    private boolean isPendingBind = false;
    private ExoPlayerService playerService = null;

    /**
     * Created without a Looper argument, so it uses the Looper of the thread that first calls
     * getInstance, and the runnable runs there.
     */
    private Handler playerUpdateHandler = new Handler();
    /**
     * The record being tracked; an empty map means nothing to save, and the runnable returns at
     * once.
     */
    private Map<String,Object> mCurrentPlayInfo = new HashMap<>();
    private LocalDocumentStore localDocumentStore = null;
    /**
     * True from scheduling the loop until it ends or a stop completes; stop and force-update calls
     * do nothing while it is false.
     */
    private boolean isUpdateRunning = false;
    private File cloudantFolder = null;
    private Context mContext = null;
    /**
     * Set when a stop arrives while unbound; the next pass after connecting saves once and ends
     * the loop.
     */
    private boolean isPendingStop = false;
    /**
     * Item whose progress is saved once along with the current record, then cleared.
     */
    private String recentPlayedMediaItemId = null;
    private PlayerSaveStateHelper() {
    }

    public static PlayerSaveStateHelper getInstance() {
        if (mInstance == null) {
            mInstance = new PlayerSaveStateHelper();
        }

        return mInstance;
    }

    private boolean isServiceBound() {
        return  isBound;
    }

    /**
     * Binding is asynchronous: the service is usable only after onServiceConnected, so callers
     * return and let that callback repost the runnable.
     */
    private void bindService(Context context){

        if(isBound){
            return;
        }
        Log.w(TAG, "Trying to bindService ");
        Intent playerIntent = new Intent(context, ExoPlayerService.class);
        context.bindService(playerIntent, mConnection, Context.BIND_AUTO_CREATE);
        isPendingBind = true;
    }

    private void unBindService(Context context){

        // Also unbinds while a bind is still pending, since bindService already registered
        // mConnection.
        if(isBound  || isPendingBind){
            Log.w(TAG, "Trying to unbindService ");
            context.unbindService(mConnection);
            isBound = false;
            isPendingBind = false;
            playerService = null;
        }

    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            Log.w(TAG, "onServiceConnected");
            ExoPlayerService.LocalBinder binder = (ExoPlayerService.LocalBinder) service;
            playerService = binder.getService();
            isBound = true;
            isPendingBind = false;
            // Each connection restarts the loop 50 ms later; removeCallbacks first leaves only one
            // pending pass.
            playerUpdateHandler.removeCallbacks(playerStateUpdateRunnable);
            playerUpdateHandler.postDelayed(playerStateUpdateRunnable, 50);
            isUpdateRunning = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.e(TAG, "onServiceDisconnected");
            isBound = false;
            isPendingBind = false;
            playerService = null;
        }
    };


    /**
     * startPlayerStateUpdate Method
     * @param context
     * @param urlHash
     * check that urlHas must not be empty
     * get particular url Doc from DB and store it locally in mCurrentPlayInfo
     */
    public void startPlayerStateUpdate(Context context , String urlHash) {
        Log.d(TAG, "startPlayerStateUpdate");
        // An empty hash returns without touching any state.
        if(StringUtils.isEmpty(urlHash)){
            return;
        }
        mContext = context;
        cloudantFolder = Utils.getCloudantStoreFile(context);
        localDocumentStore = new LocalDocumentStore(Constants.LOCAL_DATA_STORE_NAME, cloudantFolder);

        Map<String,Object> data = localDocumentStore.getDoc(urlHash);
        // The store is only needed for this read, so the field is released right away.
        localDocumentStore = null;
        // A missing or empty document starts no tracking; passing null also clears any earlier
        // recent item id.
        if(data != null && data.size() > 0) {
            updatePlayerStateForThisStream(context, data,null);
        }
    }

    /**
     * updatePlayerStateForThisStream Method
     * @param context
     * @param currentPlayInfo
     * store PlayerInfo even before playing can start
     * reset isPendingStop to false
     * start playerStateUpdateRunnable
     * set isUpdateRunning to true
     */
    public void updatePlayerStateForThisStream(Context context ,Map<String,Object> currentPlayInfo, String recentPlayedMediaItemId) {
        // currentPlayInfo must be non-null because metaTitle is read from it first; the map is
        // kept by reference and later written to and cleared, so the caller sees those changes.
        Log.d(TAG, "updatePlayerStateForThisStream :: " + currentPlayInfo.get("metaTitle"));

        // store PlayerInfo even before playing can start
        mContext = context;
        cloudantFolder = Utils.getCloudantStoreFile(context);
        mCurrentPlayInfo = currentPlayInfo;
        playerUpdateHandler.removeCallbacks(playerStateUpdateRunnable);
        // The first pass runs at once; if unbound it only binds, and the save follows from
        // onServiceConnected.
        playerUpdateHandler.post(playerStateUpdateRunnable);
        isUpdateRunning = true;
        isPendingStop = false;
        this.recentPlayedMediaItemId = recentPlayedMediaItemId;
    }

    public Map<String,Object> getCurrentPlayInfo(){
        // Returns a copy so callers cannot change the tracked record.
        return new HashMap<>(mCurrentPlayInfo);
    }

    public void forceUpdateCurrentPlayInfoNow(Context context) {
        Log.d(TAG, "forceUpdateCurrentPlayInfoNow");
        mContext = context;
        // Only acts while a loop is active; posting now skips what is left of the 59 s or 180 s
        // wait.
        if(!isUpdateRunning){
            return;
        }

        playerUpdateHandler.removeCallbacks(playerStateUpdateRunnable);
        playerUpdateHandler.post(playerStateUpdateRunnable);
    }

    /**
     * Writes the given position and duration into the stored record without using the player
     * service; a missing or empty document is left untouched.
     */
    public void updatePlayerStateWithoutServiceConnection(Context context ,String urlHash, double position, double duration) {
        Log.d(TAG, "updatePlayerStateWithoutServiceConnection");
        mContext = context;
        cloudantFolder = Utils.getCloudantStoreFile(context);
        localDocumentStore = new LocalDocumentStore(Constants.LOCAL_DATA_STORE_NAME, cloudantFolder);
        Map<String,Object> data = localDocumentStore.getDoc(urlHash);
        if(data != null && !data.isEmpty()) {
            data.put("ts", Utils.getUnixTimestamp());
            data.put("pos", position);
            data.put("length", duration);

            String json = JSONUtils.mapToJSON(data);
            localDocumentStore.insertData(json,urlHash);
            localDocumentStore = null;
        }
    }

    /**
     * start loop to crawl the current play info and save it to local DB
     */
    private Runnable playerStateUpdateRunnable = new Runnable(){
        @Override
        public void run() {

            // Nothing tracked: the loop ends without rescheduling.
            if (mCurrentPlayInfo.size() <= 0) {
                return;
            }

            // Unbound: this pass only starts a bind; onServiceConnected reposts the runnable once
            // the service is available.
            if (!isBound || playerService == null) {
                bindService(mContext.getApplicationContext());
                return;
            }

            isUpdateRunning = true;

            // State and live flag are read before saving because saveLatestPlayInfoToDB unbinds
            // and sets playerService to null.
            int currentState =  playerService.getPlaybackState();
            boolean isLive = playerService.isLiveStream();

            saveLatestPlayInfoToDB();

            // 4 = ended, 1 = idle
            if(currentState == 4 || currentState == 1 || isPendingStop){
                // Clearing the record makes any later pass or stop call find nothing to save.
                playerUpdateHandler.removeCallbacks(playerStateUpdateRunnable);
                isUpdateRunning = false;
                isPendingStop = false;
                mCurrentPlayInfo.clear();
                return;
            }
            // The next pass finds the service unbound by the save, binds again and is reposted by
            // onServiceConnected, so every cycle reconnects; 59000 ms is just under a minute.
            if(!isLive) {
                playerUpdateHandler.postDelayed(this, 59000);
            }else{ /// live streams are updated every 3 minutes
                playerUpdateHandler.postDelayed(this, 180000);
            }
        }
    };


    public void stopPlayerStateUpdate(Context context) {
        Log.d(TAG, "stopPlayerStateUpdate");
        if(!isUpdateRunning){
            return;
        }

        // Unbound: the stop is deferred; after the bind connects, the runnable saves once more and
        // ends the loop because isPendingStop is set.
        if (!isBound || playerService == null) {
            /// wait until service is started
            bindService(context.getApplicationContext());
            isPendingStop = true;
            return;
        }

        // Final save, then clearing the record stops any later pass at its empty check.
        if(isServiceBound()) {
            isUpdateRunning = false;
            saveLatestPlayInfoToDB();
            mCurrentPlayInfo.clear();
        }
    }

    public boolean isPlayerStateUpdateRunning() {
        return isUpdateRunning;
    }

    private void saveLatestPlayInfoToDB() {
        Log.d(TAG, "saveLatestPlayInfoToDB :: " + mCurrentPlayInfo.get("metaTitle"));
        // Returns only when both no binding and no service reference exist.
        if(!isServiceBound() && playerService == null){
            return;
        }

        mCurrentPlayInfo.put("ts",Utils.getUnixTimestamp());

        // -1 marks an unknown value, saved as -0.001 after the division to seconds below.
        long currentPos = -1, trackDuration = -1;

        // While playing, the live position is read; otherwise the last values kept in the current
        // MediaInfos are used.
        if(playerService.isPlaying()) {
            currentPos = playerService.getCurrentPosition();
            trackDuration = playerService.getDuration();
        }else{
            ExoPlayerService.MediaInfos mInfos = playerService.getCurrentMediaInfos();
            if(mInfos != null) {
                currentPos = mInfos.getPlayProgressPosition();
                trackDuration = mInfos.getTrackDuration();
            }
        }

        /// Indicate if player reached about the end of the stream
        if(trackDuration > 0 && currentPos > 0 && trackDuration-currentPos <= 1000) {
            mCurrentPlayInfo.put("complete", 1);
        }else{
            mCurrentPlayInfo.put("complete", 0);
        }

        // Milliseconds to seconds, e.g. 90500 becomes 90.5.
        mCurrentPlayInfo.put("pos", currentPos/1000.0);
        mCurrentPlayInfo.put("length", trackDuration/1000.0);


        // The id is the document key and is removed from the stored body; a missing id is passed
        // to insertData as null.
        String id = (String) mCurrentPlayInfo.get("id");

        Map<String,Object> data = new HashMap<>(mCurrentPlayInfo);
        data.remove("id");

        String json = JSONUtils.mapToJSON(data);

        localDocumentStore = new LocalDocumentStore(Constants.LOCAL_DATA_STORE_NAME, cloudantFolder);
        localDocumentStore.insertData(json,id);

        // Runs before unbinding because it needs playerService.
        saveRecentPlayedMediaProgress(localDocumentStore,playerService);

        // Unbinds after every save so the service is not held between passes; removing callbacks
        // cancels any pending pass, and run reposts if the loop goes on.
        unBindService(mContext.getApplicationContext());

        playerUpdateHandler.removeCallbacks(playerStateUpdateRunnable);
        localDocumentStore = null;
    }

    private void saveRecentPlayedMediaProgress(LocalDocumentStore localDocumentStore,ExoPlayerService playerService) {
        // Runs once per id: the id is cleared right after lookup, whether or not the item was
        // found.
        if(StringUtils.isEmpty(recentPlayedMediaItemId))
            return;

        Log.w(TAG,"saveRecentPlayedMediaProgress :: "+recentPlayedMediaItemId);

        ExoPlayerService.MediaInfos recentPlayedMediaInfos = playerService.getMediaInfos(recentPlayedMediaItemId);
        recentPlayedMediaItemId = null;
        if(recentPlayedMediaInfos != null && recentPlayedMediaInfos.getPlayBundle() != null) {
            Bundle args = recentPlayedMediaInfos.getPlayBundle();
            // Only when the bundle asks to remember the position; the document key is the MD5 of
            // the bundle's url.
            if (args.getBoolean("rememberLastPos", false)) {
                String url = args.getString("url", null);
                if (StringUtils.isEmpty(url)) {
                    return;
                }
                String urlHash = Utils.convertUrlToMD5(url);
                Map<String, Object> data = Utils.bundleToMap(args);
                data.put("typ", "player.state.progress.info");
                // The timestamp is set one below the current one.
                data.put("ts", Utils.getUnixTimestamp() -1);

                long currentPos = recentPlayedMediaInfos.getPlayProgressPosition();
                long duration = recentPlayedMediaInfos.getTrackDuration();

                /// Indicate if player reached about the end of the stream
                if(duration > 0 && currentPos > 0 && duration-currentPos <= 1000) {
                    data.put("complete", 1);
                }else{
                    data.put("complete", 0);
                }

                data.put("pos", currentPos/1000.0);
                data.put("length", duration/1000.0);

                // rememberLastPos is dropped and rememberTimeout is renamed to timeout, the key
                // deleteExpiredPlayInfoStates checks.
                data.remove("rememberLastPos");
                if(data.containsKey("rememberTimeout")) {
                    data.put("timeout",data.get("rememberTimeout"));
                    data.remove("rememberTimeout");
                }

                Log.d(TAG,"Saving recently played MediaInfos :: (Is Complete ?) = "+data.get("complete"));

                String json = JSONUtils.mapToJSON(data);
                localDocumentStore.insertData(json, urlHash);
            }
        }else{
            Log.e(TAG,"Recently Played MediaInfos Not Found... ");
        }
    }

    /**
     * Deletes progress records whose age exceeds their timeout and keeps records without a numeric
     * ts and timeout; opens the store itself when none is given. Example: ts 1000, timeout 600,
     * now 1700 gives an age of 700 above 600, so the record is deleted; at 1600 the age is exactly
     * 600 and it stays.
     */
    public static void deleteExpiredPlayInfoStates(Context context,LocalDocumentStore localDocumentStore){

        Log.d(TAG,"deleteExpiredPlayInfoStates");

        Map<String,Object> selector = new HashMap<>();
        selector.put("typ","player.state.progress.info");

        if(localDocumentStore == null){
            File cloudantFolder = Utils.getCloudantStoreFile(context);
            localDocumentStore = new LocalDocumentStore(Constants.LOCAL_DATA_STORE_NAME, cloudantFolder);
        }
        if(localDocumentStore == null){
            return;
        }

        try {
            // Finds every document whose typ marks it as a progress record.
            QueryResult result = localDocumentStore.getDocumentStore().query().find(selector);

            if(result != null && result.size() > 0) {
                Log.d(TAG,"Query Result Size :: " + result.size());
                for (DocumentRevision rev : result) {
                    Map<String, Object> map = rev.getBody().asMap();
                    // ts is stored as a whole number and timeout as the page sent it, so any number type is compared.
                    if (map.containsKey("timeout") && map.get("ts") instanceof Number && map.get("timeout") instanceof Number) {
                        int startTime = ((Number) map.get("ts")).intValue();
                        int timeout = ((Number) map.get("timeout")).intValue();

                        if (Utils.getUnixTimestamp() - startTime > timeout) {
                            try {
                                // A failed delete is logged and the loop moves on to the next
                                // record.
                                localDocumentStore.getDocumentStore().database().delete(rev);
                            } catch (ConflictException e) {
                                e.printStackTrace();
                            } catch (DocumentNotFoundException e) {
                                e.printStackTrace();
                            } catch (DocumentStoreException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            // A failed query is logged and nothing is deleted.
            e.printStackTrace();
        }
    }
}
