/*
 * Base Android Application that sets up process-wide services in onCreate and exposes them through
 * static and instance getters. onCreate first publishes the instance and initializes the sync and
 * timer managers. It then caches the helpers the subclass provides, registers two notification
 * channels, starts push handling and asks the subclass to start its upload service. Last, it
 * prepares the connectivity filter and helper and runs the subclass's first-start settings.
 * Tracking, auth and database components are protected fields with default implementations that a
 * subclass can replace. A flag records whether the main activity reports itself as started.
 */
package de.pelrivo.webapp.library;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.InitializationException;

import de.pelrivo.webapp.library.datasources.DatabaseConfig;
import de.pelrivo.webapp.library.datasources.KonsoleDatabaseConfig;
import de.pelrivo.webapp.library.interfaces.advertising.OblenoEmptyImpl;
import de.pelrivo.webapp.library.interfaces.advertising.OblenoInterface;
import de.pelrivo.webapp.library.interfaces.oauth.SteadyAuth;
import de.pelrivo.webapp.library.interfaces.oauth.SteadyAuthEmptyImpl;
import de.pelrivo.webapp.library.interfaces.tracking.AdexInterface;
import de.pelrivo.webapp.library.interfaces.tracking.AdexInterfaceImpl;
import de.pelrivo.webapp.library.interfaces.tracking.FirebaseAnalyticsImpl;
import de.pelrivo.webapp.library.interfaces.tracking.FirebaseAnalyticsModuleInterface;
import de.pelrivo.webapp.library.interfaces.tracking.MatomoTracker;
import de.pelrivo.webapp.library.interfaces.tracking.MatomoTrackerImpl;
import de.pelrivo.webapp.library.interfaces.tracking.QuantyooTracking;
import de.pelrivo.webapp.library.interfaces.tracking.QuantyooTrackingImpl;
import de.pelrivo.webapp.library.sync.SyncManager;
import de.pelrivo.webapp.library.timer.TimerManager;
import de.pelrivo.webapp.library.utils.NetworkConnectionHelper;
import de.pelrivo.webapp.library.utils.ResourceHelper;
import de.pelrivo.webapp.library.utils.UIHelper;

/**
 * SubClass of Application
 */
public abstract class Application extends android.app.Application {

  private static final String TAG = "Application";

  /**
   * Preference key exposed to subclasses; nothing in this class reads it.
   */
  protected static final String PREF_KEY_FIRST_START = "pref_key_first_start";

  /**
   * Set and cleared only by onMainActivityStarted and onMainActivityStopped, so it stays false if
   * the activity never calls them.
   */
  private boolean isMainActivityStarted = false;
  /**
   * Static so any code can reach the application through getInstance; it is null before onCreate
   * runs and after onTerminate.
   */
  private static Application theInstance;
  private static ResourceHelper resourceHelper;
  private static UIHelper uiHelper;

  /**
   * IDs of the two channels registered in createNotificationChannel; notifications meant for these
   * channels must be posted with the same strings.
   */
  public static final String PUSH_STREAM_CHANNEL_ID = "10001";
  public static final String SYNC_NOTIF_CHANNEL_ID = "10002";

  /**
   * These defaults are protected, so a subclass may assign other implementations, and each getter
   * returns whatever is currently assigned.
   */
  protected DatabaseConfig mDatabaseConfig = new KonsoleDatabaseConfig();

  protected QuantyooTracking mQuantyooTracker = new QuantyooTrackingImpl();
  // Implementation of Steady auth, need to be override if used
  protected SteadyAuth mSteadyAuth = new SteadyAuthEmptyImpl();
  // Implementation of Adex tracking on streaming
  protected AdexInterface mAdexInterface = new AdexInterfaceImpl();
  // Implementation of Firebase Analytics tracking
  protected FirebaseAnalyticsModuleInterface mFirebaseAnalytics = new FirebaseAnalyticsImpl();
  // Implementation of Matomo tracking
  protected MatomoTracker mMatomoTracker = new MatomoTrackerImpl();
  // Implementation of Obleno Tracking
  protected OblenoInterface mObleno = new OblenoEmptyImpl();

  @Override
  public void onCreate() {
    super.onCreate();
    Log.d(TAG, "onCreate");

    // Set first so that managers and subclass hooks called later in onCreate can already use
    // getInstance.
    theInstance = this;

    // Sync Manager
    SyncManager.init(getApplicationContext());

    // Timer Manager
    TimerManager.init(getApplicationContext());

    // UI & ResourceHelper
    resourceHelper = getResourceHelperInternal();
    // Each abstract factory is called once here and its result cached in a static field that the
    // static getters return.
    uiHelper = getUiHelperInternal();

    // Required since Android Oreo to display Notifications
    createNotificationChannel(getApplicationContext());

    try {
      // A failed push initialization is only printed, so startup continues without it.
      BreakingPush.getInstance().onApplicationCreate(getApplicationContext(), 0);
    } catch (InitializationException e) {
      e.printStackTrace();
    }

    // Start UploadService
    initUploadService();

    // Connection Listener
    connectionIntentFilter = new IntentFilter();
    // The filter matches only the connectivity-change broadcast. Both it and the helper are null
    // until this point, and nothing in this class registers them.
    connectionIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    connectionHelper = new NetworkConnectionHelper();

    // Settings on initial App-Start
    firstAppStartSettings();
  }

  @Override
  public void onTerminate() {
    super.onTerminate();
    // Only the static instance is cleared; helpers and connectivity objects keep their values.
    theInstance = null;
    Log.d(TAG, "onTerminate");
  }

  public static Application getInstance() {
    return theInstance;
  }

  public void onMainActivityStarted() {
    isMainActivityStarted = true;
  }

  public void onMainActivityStopped() {
    isMainActivityStarted = false;
  }

  public boolean isMainActivityStarted() {
    return isMainActivityStarted;
  }

  public static ResourceHelper getResourceHelper() {
    return resourceHelper;
  }

  public static UIHelper getUiHelper() {
    return uiHelper;
  }

  public DatabaseConfig getDatabaseConfig() {
    return mDatabaseConfig;
  }

  public QuantyooTracking getQuantyooTracker() {
    return mQuantyooTracker;
  }

  public SteadyAuth getSteadyAuth() {
    return mSteadyAuth;
  }

  public AdexInterface getAdexInterface() {
    return mAdexInterface;
  }

  public FirebaseAnalyticsModuleInterface getFirebaseTracker() {
    return mFirebaseAnalytics;
  }
  public MatomoTracker getMatomoTracker() { return mMatomoTracker; }
  public OblenoInterface getObleno() {
    return mObleno;
  }

  /**
   * Creates the NotificationChannel used to display Notification, required since Android Oreo
   */
  private void createNotificationChannel(Context mContext) {
    // Notification channels exist only from Android O on; on older versions this method does
    // nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager mNotificationManager = mContext.getSystemService(NotificationManager.class);

      // 1 - Notification Push-Stream-Channel
      String channelId = PUSH_STREAM_CHANNEL_ID;

      // The user-visible name of the channel.
      CharSequence name = mContext.getString(R.string.stream_channel_name);
      // The user-visible description of the channel.
      String description = mContext.getString(R.string.stream_channel_description);
      // Both channels use low importance, with badges off, Do Not Disturb respected and full
      // content allowed on the lock screen.
      int importance = NotificationManager.IMPORTANCE_LOW;

      NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);

      // Configure the notification channel.
      mChannel.setShowBadge(false);
      mChannel.setBypassDnd(false);
      mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      mChannel.setDescription(description);

      // Register the channel with the system.
      if (mNotificationManager != null) {
        // getSystemService may return null, in which case the channel is not registered.
        mNotificationManager.createNotificationChannel(mChannel);
      }

      // 2 - Notification Sync-Channel
      channelId = SYNC_NOTIF_CHANNEL_ID;

      // The user-visible name of the channel.
      name = "Sync Service";
      // The user-visible description of the channel.
      description = mContext.getString(R.string.sync_channel_description);

      importance = NotificationManager.IMPORTANCE_LOW;

      // The same locals are reused for the second channel; its name is a fixed string, while its
      // description comes from resources.
      mChannel = new NotificationChannel(channelId, name, importance);

      // Configure the notification channel.
      mChannel.setShowBadge(false);
      mChannel.setBypassDnd(false);
      mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      mChannel.setDescription(description);
      if (mNotificationManager != null) {
        mNotificationManager.createNotificationChannel(mChannel);
      }
    }
  }

  // Create an IntentFilter instance.
  private static IntentFilter connectionIntentFilter;
  /**
   * Returns null until onCreate has built the filter.
   */
  public static IntentFilter getConnectionIntentFilter() {
    return connectionIntentFilter;
  }

  // Connection Receiver to manager connectivity state within the App
  private static NetworkConnectionHelper connectionHelper;
  public static NetworkConnectionHelper getConnectionHelper() {
    return connectionHelper;
  }

  /******************** ABSTRACT METHODS ********************/

  protected abstract ResourceHelper getResourceHelperInternal();
  protected abstract UIHelper getUiHelperInternal();

  public abstract String getApplicationID();
  public abstract String getVersionName();
  public abstract int getVersionCode();

  /**
   * Called last in onCreate, after every other service above is set up.
   */
  protected abstract void firstAppStartSettings();
  /**
   * Called after the push setup and before the connectivity filter and helper exist.
   */
  protected abstract void initUploadService();

}
