/*
 * MainActivity hosts the app's web interface in a WebView and serves its pages from a locally
 * synced document store. It routes commands from the page to native features such as playback,
 * casting, downloads, media capture, sharing and an in-app browser. onCreate builds the views and
 * handlers and compares the saved store names with the current ones to decide whether a blocking
 * first sync is needed. syncDataFromRemoteDB then observes both stores, and checkForSyncCompletion
 * reveals the WebView once they finish. Player commands reach PlayerHandlerCallback and other
 * commands reach GeneralHandlerCallback, both keyed by msg.what. Permission-gated actions park
 * their arguments in pending fields, and onRequestPermissionsResult replays them once access is
 * granted.
 */
package de.pelrivo.webapp.library.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.splashscreen.SplashScreen;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieDrawable;
import com.cloudant.sync.documentstore.Attachment;
import com.cloudant.sync.replication.Replicator;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.kbeanie.multipicker.api.callbacks.AudioPickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenAudio;
import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.ConfigurationManager;
import com.pelrivo.breakingpush.NotificationEvent;
import com.pelrivo.breakingpush.NotificationType;
import com.pelrivo.breakingpush.libraryconfiguration.PushConfigurationUpdateListener;
import com.pelrivo.breakingpush.smartnotification.listeners.KonsolePushListener;
import com.pelrivo.media.library.service.ExoPlayerService;
import com.yalantis.ucrop.UCrop;

import de.pelrivo.chromecast.KonsoleCast;
import de.pelrivo.chromecast.listeners.KonsoleCastListener;
import de.pelrivo.chromecast.model.DiscoveredDevice;
import de.pelrivo.chromecast.model.KonsoleCastDevice;
import de.pelrivo.chromecast.model.KonsoleCastMedia;
import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.databinding.ActivityMainBinding;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.datasources.SyncDocumentStore;
import de.pelrivo.webapp.library.fragments.CameraFragment;
import de.pelrivo.webapp.library.interfaces.tracking.INFOnlineModuleInterface;
import de.pelrivo.webapp.library.interfaces.tracking.UserCentricsInterface;
import de.pelrivo.webapp.library.media.MediaManager;
import de.pelrivo.webapp.library.media.callbacks.MediaPickImageCallback;
import de.pelrivo.webapp.library.media.callbacks.MediaPickImageCameraXCallback;
import de.pelrivo.webapp.library.media.callbacks.MediaPickMediaCallback;
import de.pelrivo.webapp.library.media.callbacks.MediaPickVideoCallback;
import de.pelrivo.webapp.library.media.callbacks.MediaRecordVideoCallback;
import de.pelrivo.webapp.library.media.callbacks.MediaTakeImageCameraXCallback;
import de.pelrivo.webapp.library.media.callbacks.MediaUploadListener;
import de.pelrivo.webapp.library.media.helper.AudioRecordListener;
import de.pelrivo.webapp.library.media.upload.helper.UploadRequest;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.player.PlayerSaveStateHelper;
import de.pelrivo.webapp.library.sync.SyncManager;
import de.pelrivo.webapp.library.timer.TimerManager;
import de.pelrivo.webapp.library.utils.AccessibilityUtils;
import de.pelrivo.webapp.library.utils.AppBridgeOnClickListener;
import de.pelrivo.webapp.library.utils.BatteryHelper;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.CropImageUtil;
import de.pelrivo.webapp.library.utils.DialogHelper;
import de.pelrivo.webapp.library.utils.DownloadInfoContainer;
import de.pelrivo.webapp.library.utils.DownloadProgressTask;
import de.pelrivo.webapp.library.utils.FileUtils;
import de.pelrivo.webapp.library.utils.KonsoleDialogManager;
import de.pelrivo.webapp.library.utils.NetworkConnectionHelper;
import de.pelrivo.webapp.library.utils.PermissionHelper;
import de.pelrivo.webapp.library.utils.ResourceHelper;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.utils.ShareHelper;
import de.pelrivo.webapp.library.utils.SystemSettingsObserver;
import de.pelrivo.webapp.library.utils.TwoFingerDoubleTapDetector;
import de.pelrivo.webapp.library.utils.UIUtils;
import de.pelrivo.webapp.library.utils.UnsupportedBuildFlavorException;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.views.onboarding.OnBoardingBackgroundImage;
import de.pelrivo.webapp.library.views.onboarding.OnBoardingPage;
import de.pelrivo.webapp.library.views.webview.InAppWebViewClient;
import de.pelrivo.webapp.library.web.appbrowser.AppBrowserJSInterface;
import de.pelrivo.webapp.library.web.appbrowser.UsercentricsJSInterface;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;
import de.pelrivo.webapp.library.web.jscalls.PlayerState;
import de.pelrivo.webapp.library.web.testing.WebBridgeDebugCalls;
import de.pelrivo.webapp.library.web.webbridge.WebBridgeManager;
import de.pelrivo.webapp.library.web.webbridge.commands.SubCommandInterface;
import de.pelrivo.webapp.library.web.webbridge.commands.SystemCommands;
import de.pelrivo.webapp.library.web.webbridge.handler.GeneralHandler;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;
import de.pelrivo.webapp.library.web.webview.AjaxWebViewClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import static de.pelrivo.webapp.library.utils.ResourceHelper.SplashAnimationCycle.CYCLE_UNTIL_SYNC_END;
import static de.pelrivo.webapp.library.utils.ResourceHelper.SplashAnimationCycle.CYCLE_UNTIL_SYNC_END_WITH_PROGRESS;
import static de.pelrivo.webapp.library.utils.ResourceHelper.SplashAnimationCycle.ONCE;

/**
 * Implementing NetworkStateReceiverListener lets NetworkConnectionHelper call networkAvailable and
 * networkUnavailable. The listener is added in onResume and removed in onPause, so those callbacks
 * only arrive while the activity is in the foreground.
 */
public class MainActivity extends AppCompatActivity implements NetworkConnectionHelper.NetworkStateReceiverListener
{
	private static final String TAG = "MainActivity";
	private static final String LIFECYCLE_TAG = "LIFECYCLE";
	static final int UPDATE_PROGRESS = 5020;

	/**
	 * Preference key that checkForStartOnBoarding sets to true before the onboarding pager is
	 * shown, so onboarding opens automatically only once per install.
	 */
	private static final String PREF_ONBOARDING_SHOWN = "pref_onboarding_shown";
	/**
	 * Only the presence of this key matters: onCreate checks contains(), reports the install event
	 * when the key is absent, then stores true so later starts report only the open event.
	 */
	private static final String PREF_KEY_MATOMO_FIRST_START = "MATOMO_FIRST_START";

	private WebBridgeDebugCalls webBridgeDebugCalls;
	private KonsoleDialogManager konsoleDialogManager;

	/**
	 * Set to true by webViewPauseRunnable and back to false in onResume. While it is true,
	 * interceptRequest returns null for every URL, and onResume knows it must resume both
	 * WebViews' timers.
	 */
	private AtomicBoolean isPaused = new AtomicBoolean(false);
	/**
	 * True from the bindService call in onStart until onStop or player command 7 unbinds it. It
	 * keeps unBindService from being called twice for one bind.
	 */
	private boolean serviceBinding = false;
	/**
	 * Guards against starting a second foreground sync from onResume or networkAvailable.
	 * syncDataFromRemoteDB sets it. checkForSyncCompletion clears it on complete, final error or
	 * stop, and onStop and onDestroy also clear it. While an error retry is scheduled it stays
	 * true.
	 */
	private boolean isForegroundSyncInProgress = false;
	/**
	 * Set when a reload is requested while the activity is paused, or when onPause pauses the
	 * WebView before the JavaScript side is ready. onResume then reloads once and resets it.
	 */
	private boolean needToReloadWebView = false;
	/**
	 * True between onPause and onResume. webViewPauseRunnable reads it so that a delayed pause is
	 * skipped when the activity came back before the delay ran out.
	 */
	private boolean isActivityPaused = false;

	/**
	 * Created fresh in each onResume, then unregistered and nulled in onPause, so at most one
	 * observer is registered at a time.
	 */
	private SystemSettingsObserver systemObserver = null;

	/**
	 * Holds the map and bundle of a download waiting for storage permission. Permission result
	 * 20001 replays it through downloadFile and then clears it.
	 */
	private DownloadInfoContainer pendingDownloadsContainer;
	/**
	 * Receives the general commands (codes 100 to 402) on the main looper. WebBridgeManager also
	 * gets it, and DocumentStoreManager.init receives it each time it is called.
	 */
	private GeneralHandler mGeneralHandler;
	/**
	 * Main-looper handler for playback commands. Its callback re-posts messages 6 and 21 to
	 * itself, so those keep repeating until onPause, onStop or onDestroy removes them.
	 */
	private Handler mPlayerHandler;
	/**
	 * Created with the no-argument constructor in onCreate, so it runs on the main thread. It
	 * carries syncRunnable and the delayed sync retries.
	 */
	private Handler mSyncHandler;
	/**
	 * Delays the WebView pause after onPause. onStart, onResume and onDestroy remove the pending
	 * pause so a quick return does not pause a visible page.
	 */
	private Handler mWebViewPauseHandler;
	/**
	 * Mirrors the showClose flag of the last showInAppWebView call. When it is false, the back key
	 * does nothing while the in-app browser is visible.
	 */
	private boolean allowAppBrowserClose = true;

	/**
	 * The two store instances that the sync observers are attached to. They are kept so
	 * removeSyncObservers can detach exactly those observers later.
	 */
	private SyncDocumentStore mFileDataStore;
	private SyncDocumentStore mImgDataStore;
	/**
	 * True when the stored store name differs from the current constant. Together with the
	 * first-sync preference, it forces the blocking sync screen even on installs that have synced
	 * before. checkForSyncCompletion resets both flags after a complete sync.
	 */
	private boolean file_store_changed;
	private boolean image_store_changed;

	private ImageView syncScreen;
	private ProgressBar progressBar;
	private ConstraintLayout rootLayout;

	//region Media CameraX Picker Callback
	private Bundle pendingMediaBundle;
	/**
	 * Share data parked while storage permission is requested. Permission result 786 passes it to
	 * sharePicture.
	 */
	private ShareHelper.ShareData pendingShareData;
	/**
	 * Content URI that audioPickerCallback loads into the WebView once and then nulls. Nothing
	 * happens when it is empty.
	 */
	private String mAudioContentUri;
	/**
	 * True only when playback was paused to record or play back audio. Whichever resume path runs
	 * first resets it, so the stream is resumed at most once.
	 */
	private boolean pendingPlayerPlayback;
	private MediaPickImageCameraXCallback mediaPickImageGalleryXCallback;
	private MediaTakeImageCameraXCallback mediaTakeImageCameraXCallback;
	/**
	 * Output URI of a finished crop, stored by setResultOk. setResultCancelled hands it to one
	 * waiting callback and then clears it.
	 */
	private Uri cameraXImagePath = null;
	private boolean imageSquare = true;
	/**
	 * Absolute paths of the external and internal app files directories, filled in onCreate.
	 * interceptRequest treats a URL that contains either path as a local file. onDestroy nulls the
	 * array.
	 */
	private String[] appFilesDirs = new String[0];
	//endregion

	ActivityMainBinding mainBinding;

	/**
	 * Every callback is an empty body, so stream events reported through this listener cause no
	 * action here.
	 */
	private ExoPlayerService.ExoPlayerListener exoPlayerListener = new ExoPlayerService.ExoPlayerListener() {
		@Override public void onAudioTrackCreated(AudioTrack audioTrack) { }
		@Override public void onMetaDataUpdate(String s, String s1) { }
		@Override public void onStreamBuffering() { }
		@Override public void onStreamComplete() { }
		@Override public void onStreamError(Exception e) { }
		@Override public void onStreamPause() { }
		@Override public void onStreamStart() { }
		@Override public void onStreamStop() { }
	};

	/**
	 * Registered with KonsoleCast in onResume and removed in onPause. It forwards cast discovery,
	 * connection and progress events to the page and hands playback over between the internal
	 * player and the cast device.
	 */
	private final KonsoleCastListener konsoleCastListener = new KonsoleCastListener() {
		@Override
		public void availableCastDevices(List<DiscoveredDevice> deviceList) {
			JavaScriptDispatcher.getInstance().dispatchCastDevicesAvailableMessage(deviceList);
		}

		@Override
		public void onCastDeviceConnected(KonsoleCastDevice castDevice) {
			Log.d(TAG, "onCastDeviceConnected");
			JavaScriptDispatcher.getInstance().dispatchDeviceConnectedMessage(castDevice);
			if (Player.getInstance().isPlaying()) {
				Bundle playBundle = Player.getInstance().getCurrentBundleData();
				if (playBundle != null) {
					// Continue the current stream on the cast device, slightly before the current position
					if (!Player.getInstance().isLiveStream())
						playBundle.putLong("pos", Player.getInstance().getCurrentPosition() - 500L);
					// The internal stream is paused before the handover so that it does not keep
					// playing alongside the cast device.
					Player.getInstance().pauseStream();
					Message message = Message.obtain(mPlayerHandler);
					message.what = 1;
					message.setData(playBundle);
					// Posted at the front of the queue so the handover runs before any player
					// command already waiting.
					mPlayerHandler.sendMessageAtFrontOfQueue(message);
				}
			}
		}

		@Override
		public void onCastDeviceDisconnected(KonsoleCastDevice castDevice, long streamPos) {
			Log.d(TAG, "onCastDeviceDisconnected");
			JavaScriptDispatcher.getInstance().dispatchDeviceDisconnectedMessage(castDevice);
			Bundle playBundle = Player.getInstance().getCurrentBundleData();
			if (playBundle != null) {
				if (!playBundle.getBoolean("isCastPlay", false)) return;
				// Continue the cast stream on the internal player without starting it
				if (streamPos > 0L) playBundle.putLong("pos", streamPos - 500L);
				playBundle.putBoolean("startNow", false);
				Message message = Message.obtain(mPlayerHandler);
				message.what = 1;
				message.setData(playBundle);
				mPlayerHandler.sendMessageAtFrontOfQueue(message);
			}
		}

		@Override
		public void onPlayerStateChanged(int playbackState, int prevState, long duration, long pos) {
			PlayerState[] states = PlayerState.values();
			JavaScriptDispatcher.getInstance().dispatchPlayerStateChangeFunction(states[playbackState], states[prevState], duration, pos, 0L, 0L, "", false, false);
		}

		@Override
		public void onStreamProgressUpdate(long streamPos, long durationMs) {
			if (durationMs > 0L)
				JavaScriptDispatcher.getInstance().dispatchPlayerPositionFunction(streamPos, durationMs, false, false);
		}

		@Override public void onCastDeviceConnecting(KonsoleCastDevice castDevice) { }
		@Override public void onCastDeviceConnectionError(KonsoleCastDevice device) { }
		@Override public void onCastDeviceDisconnecting(KonsoleCastDevice castDevice) { }
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Application.getInstance().onMainActivityStarted();

		// Background alarm sync is switched off while the activity lives. onStop starts it again.
		SyncManager.getInstance().cancelSyncAlarmService(getApplicationContext());

		mainBinding = ActivityMainBinding.inflate(getLayoutInflater());

		needToReloadWebView = false;

		// Install the splash as early as possible.
		SplashScreen.installSplashScreen(this);

		setContentView(mainBinding.getRoot());

		// Disable Logging
		Utils.disableLogging();

		Application.getInstance().getDatabaseConfig().refreshFileStoreDBCopy(getApplicationContext());

		// JsCallsHandlerCallback handles the dispatcher's messages on the main looper. Its what=1
		// messages load the string as a URL into the main WebView.
		JavaScriptDispatcher.init(Looper.getMainLooper(), new JsCallsHandlerCallback());

		Player.getInstance().bindActivityService(this);

		initMainWebView();
		// interceptRequest compares request URLs against these two paths by substring match.
		appFilesDirs = new String[]{ getExternalFilesDir(null).getAbsolutePath(), getFilesDir().getAbsolutePath() };

		// Init Firebase Instance
		Application.getInstance().getFirebaseTracker().initFirebaseInstance(this);

		// Set Orientation
		UIUtils.orientationConfigs(this);

		//region Animation Based Splash
		if(Application.getResourceHelper().getSplashAnimation() > 0){
			// A splash animation is set only when the configured resource id is positive.
			// Otherwise the onboarding check runs at once without a splash.
			mainBinding.animationSplash.animationView.setImageAssetsFolder("lottie");
			mainBinding.animationSplash.animationView.setAnimation(Application.getResourceHelper().getSplashAnimation());
			mainBinding.animationSplash.animationView.addAnimatorListener(new Animator.AnimatorListener() {
				@Override public void onAnimationStart(@NonNull final Animator animation) { }
				// In ONCE mode the repeat count is 1, so the first repeat ends the splash: it is
				// cancelled and hidden and the onboarding check runs.
				@Override public void onAnimationRepeat(@NonNull final Animator animation) {
					if(Application.getResourceHelper().getSplashAnimationCycle() == ONCE){
						mainBinding.animationSplash.animationView.cancelAnimation();
						mainBinding.animationSplash.getRoot().setVisibility(View.GONE);
						checkForStartOnBoarding();
					}
				}
				// onAnimationEnd runs the onboarding check in every cycle mode, but hides the
				// splash only in ONCE mode. In the sync-bound modes, checkForSyncCompletion hides
				// it instead.
				@Override public void onAnimationEnd(@NonNull final Animator animation) {
					if(Application.getResourceHelper().getSplashAnimationCycle() == ONCE){
						mainBinding.animationSplash.animationView.cancelAnimation();
						mainBinding.animationSplash.getRoot().setVisibility(View.GONE);
					}
					checkForStartOnBoarding();
				}
				@Override public void onAnimationCancel(@NonNull final Animator animation) { checkForStartOnBoarding(); }
			});
			mainBinding.animationSplash.animationView.addAnimatorUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override public void onAnimationUpdate(@NonNull final ValueAnimator animation) { }
			});
			// Make sure to set the view to VISIBLE before playing it
			mainBinding.animationSplash.getRoot().setVisibility(View.VISIBLE);
			// Set the animation to loop
			final ResourceHelper.SplashAnimationCycle splashAnimationCycle = Application.getResourceHelper().getSplashAnimationCycle();
			// In the sync-bound modes the animation loops without end. It stops only when
			// checkForSyncCompletion finds no foreground sync running.
			if(splashAnimationCycle == CYCLE_UNTIL_SYNC_END
				|| splashAnimationCycle == CYCLE_UNTIL_SYNC_END_WITH_PROGRESS){
				mainBinding.animationSplash.animationView.setRepeatMode(LottieDrawable.RESTART);
				mainBinding.animationSplash.animationView.setRepeatCount(LottieDrawable.INFINITE);
			}
			else if(Application.getResourceHelper().getSplashAnimationCycle() == ONCE)
				mainBinding.animationSplash.animationView.setRepeatCount(1);
			// set animation to show progress text or not
			if(splashAnimationCycle == CYCLE_UNTIL_SYNC_END_WITH_PROGRESS)
				mainBinding.animationSplash.animationSyncProgress.setVisibility(View.VISIBLE);
			else
				mainBinding.animationSplash.animationSyncProgress.setVisibility(View.GONE);

			// Start the animation
			mainBinding.animationSplash.animationView.playAnimation();
		} else
			checkForStartOnBoarding();
		//endregion

		syncScreen = mainBinding.includeSync.syncScreen;
		progressBar = mainBinding.includeSync.syncProgress;
		rootLayout = mainBinding.rootLayout;

		// No looper is given, so this handler binds to the thread running onCreate, which is the
		// main thread.
		mSyncHandler = new Handler();

		SyncManager.getInstance().startService(getApplicationContext());

		// Init Cast Handler
		KonsoleCast.getInstance().init(this);

		// The handler callbacks are created after the views and the cast setup because they use
		// mainBinding and KonsoleCast.
		mPlayerHandler = new Handler(Looper.getMainLooper(), new PlayerHandlerCallback());

		mGeneralHandler = new GeneralHandler(this, Looper.getMainLooper(), new GeneralHandlerCallback());

		mWebViewPauseHandler = new Handler(Looper.getMainLooper());

		WebBridgeManager.init(mPlayerHandler, mGeneralHandler);

		// A blocking sync is needed when there has never been a completed first sync or when
		// either store name changed. Example: on a fresh install the saved name is "", which
		// differs from the constant, so file_store_changed becomes true. The new names are saved
		// at once, so the next launch compares against them.
		boolean first_sync = SettingsHelper.getBoolean(this, "first_sync_status", false);
		String cur_file_store = SettingsHelper.getString(this, "current_data_files_name", "");
		file_store_changed = !StringUtils.equalsIgnoreCase(cur_file_store, Constants.DATA_FILES_STORE_NAME);
		SettingsHelper.set(this, "current_data_files_name", Constants.DATA_FILES_STORE_NAME);

		String cur_image_store = SettingsHelper.getString(this, "current_image_files_name", "");
		image_store_changed = !StringUtils.equalsIgnoreCase(cur_image_store, Constants.IMAGES_STORE_NAME);
		SettingsHelper.set(this, "current_image_files_name", Constants.IMAGES_STORE_NAME);

		if(!first_sync || file_store_changed || image_store_changed) {
			syncScreen.setVisibility(View.VISIBLE);
			// Without a connection only the no-internet icon is shown. networkAvailable or
			// onResume start the sync once a network appears.
			if(!NetworkConnectionHelper.isConnected(this))
				mainBinding.includeSync.noInternetIcon.setVisibility(View.VISIBLE);
			else {
				progressBar.setVisibility(View.VISIBLE);
				syncDataFromRemoteDB();
			}
		}

		// The in-app browser is set up after the main WebView. Its buttons use mainBinding and
		// appBrowserShareURL, which showInAppWebView fills in later.
		initInAppBrowser();

		// Init Shared Preferences
		SettingsHelper.set(this, "pref_last_used_media", "");

		//region Obleno Companion View
		Application.getInstance().getObleno().addCompanionViewLayout(mainBinding.getRoot());
		//endregion

		//region User Centrics
		if(getApplication() instanceof UserCentricsInterface)
			((UserCentricsInterface) getApplication()).showUsercentricsFirstLayer(mainBinding.userCentricsView);
		//endregion

		//region Initialize Quantoo
		Application.getInstance().getQuantyooTracker().fireAppTrackingEvent(getApplicationContext(), "fix:app:open");
		//endregion

		//region Initialize Matomo
		if (! SettingsHelper.contains(getApplicationContext(), PREF_KEY_MATOMO_FIRST_START)) {
			// The install event and the stored marker go together, so the install is reported only
			// on the first start.
			Application.getInstance().getMatomoTracker().onAppInstalled(getApplicationContext());
			SettingsHelper.set(getApplicationContext(), PREF_KEY_MATOMO_FIRST_START, true);
		}
		Application.getInstance().getMatomoTracker().onAppOpened(getApplicationContext());
		//endregion

		Log.d(TAG, LIFECYCLE_TAG + " onCreate");
	}

	/**
	 * The preference is written before the pager is shown. The animation callbacks can call this
	 * method more than once, and only the first call opens onboarding.
	 */
	private void checkForStartOnBoarding(){
		//region Show Onboarding
		final boolean onboardingShown = SettingsHelper.getBoolean(this, PREF_ONBOARDING_SHOWN, false);
		if(!onboardingShown){
			SettingsHelper.set(this, PREF_ONBOARDING_SHOWN, true);
			showOnBoarding();
		}
		//endregion
	}

	private void initMainWebView() {
		mainBinding.localWebview.clearCache(true);
		mainBinding.localWebview.clearHistory();

		mainBinding.localWebview.getSettings().setJavaScriptEnabled(true);
		mainBinding.localWebview.setBackgroundColor(Color.TRANSPARENT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			mainBinding.localWebview.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
		mainBinding.localWebview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		mainBinding.localWebview.getSettings().setSupportZoom(true);
		mainBinding.localWebview.getSettings().setBuiltInZoomControls(true);
		mainBinding.localWebview.getSettings().setDisplayZoomControls(false);
		mainBinding.localWebview.getSettings().setUseWideViewPort(true);
		mainBinding.localWebview.getSettings().setLoadWithOverviewMode(true);
		// An initial scale of 1, together with the wide viewport and overview mode, lets the page
		// set its own layout width instead of a default zoom.
		mainBinding.localWebview.setInitialScale(1);
		mainBinding.localWebview.getSettings().setDomStorageEnabled(true); // localstorage for javascript
		mainBinding.localWebview.getSettings().setAppCacheEnabled(true);
		mainBinding.localWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mainBinding.localWebview.getSettings().setAllowFileAccess(true);
		mainBinding.localWebview.getSettings().setAllowFileAccessFromFileURLs(true);
		mainBinding.localWebview.getSettings().setAllowUniversalAccessFromFileURLs(true);
		mainBinding.localWebview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

		mainBinding.localWebview.setWebChromeClient(new WebChromeClient());

		mainBinding.localWebview.setWebViewClient(new AjaxWebViewClient(mainBinding.localWebview));

		// WebView timers are shared by the whole process. This call undoes a pauseTimers left over
		// from an earlier pause.
		mainBinding.localWebview.resumeTimers();
	}

	/**
	 * Cache and history are cleared at once, but the reload itself is deferred to onResume when
	 * the activity is paused.
	 */
	private void reloadWebView() {
		mainBinding.localWebview.clearCache(true);
		mainBinding.localWebview.clearHistory();
		if (isActivityPaused) {
			needToReloadWebView = true;
		} else {
			mainBinding.localWebview.reload();
		}
	}

	public WebResourceResponse interceptRequest(final String url, String requestBody) {
		if (isPaused.get()) {
			Log.e(TAG, "WebView is Paused, can't load from DB  => " + url);
			return null;
		}

		if (!StringUtils.startsWithIgnoreCase(url, "file:///")) {
			return null;
		}

		URI uri = null;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		if (uri == null) return null;

		boolean appBridgeCall = false;
		// The segment match ignores case and must equal the whole segment. Example: a path of
		// /android_asset/AppBridge/x splits into "", "android_asset", "AppBridge", "x" and
		// matches, while /AppBridgeX/ does not.
		for (String pathSegment : uri.getPath().split("/")) {
			if (StringUtils.equalsIgnoreCase(pathSegment, "AppBridge")) {
				appBridgeCall = true;
				break;
			}
		}

		if (appBridgeCall) {
			Log.d(TAG, "AppBridge detected - Intercepting Request URL :: " + url);
			// The request body and URL go to WebBridgeManager. The map it returns is serialized to
			// JSON and sent back as a 200 response with the shared response headers.
			return new WebResourceResponse("application/json", "utf-8", HttpStatus.SC_OK, HttpStatus.getStatusText(HttpStatus.SC_OK), Utils.getResponseHeaders(), Utils.getByteStream(JSONUtils.mapToJSON(WebBridgeManager.getInstance().handleWebBridgeCommand(url, requestBody))));
		}


		String urlDocID = Utils.getDocIdFromAssetsUrl(url);
		String extension = Utils.getExtension(url);
		if(StringUtils.isEmpty(extension))
			return null;

		if(!DocumentStoreManager.isAvailable())
			return null;
		WebResourceResponse tmpResponse = null;

		// Extensions match case-sensitively, so an upper-case extension such as JPG falls through
		// to a null response.
		switch (extension) {
			case "js":
				final String dbJsResourceContent = DocumentStoreManager.getFileDataStore().getDocumentDataFromDocId(urlDocID);
				if (StringUtils.isNotEmpty(dbJsResourceContent))
					tmpResponse = new WebResourceResponse("application/javascript", "utf-8", Utils.getByteStream(dbJsResourceContent));

				break;
			case "css":
				final String dbCssResourceContent = DocumentStoreManager.getFileDataStore().getDocumentDataFromDocId(urlDocID);
				if (StringUtils.isNotEmpty(dbCssResourceContent))
					tmpResponse = new WebResourceResponse("text/css", "utf-8", Utils.getByteStream(dbCssResourceContent));

				break;
			case "jpg":
			case "png":
			case "gif":
			case "webp":
			case "svg":
			case "ttf":
			case "otf":
				Log.d(TAG, "ImageDB_Fetch -> URL :: " + url);
				// Attachments are looked up by the full URL. The text branches use the document id
				// taken from the URL.
				Attachment attachment = DocumentStoreManager.getImageDataStore().getAttachmentFromDoc(url);
				if (attachment == null) {
					// Check if this image is not from AppDirectory
					final boolean localFile = StringUtils.containsAny(url, appFilesDirs);
					if (localFile) {
						Log.w(TAG, "ImageDB_Fetch not possible -> Local File :: " + url);
						return null;
					}

					// The fallback URL is altImgUrl followed by the document id from the request
					// URL. Content type, encoding and stream come from that connection. An
					// IOException leaves the response null.
					if(StringUtils.isNotEmpty(DocumentStoreManager.getAppBaseConfig().altImgUrl)) {
						final String altUrl = DocumentStoreManager.getAppBaseConfig().altImgUrl + Utils.getDocIdFromAssetsUrl(url);
						try {
							final URLConnection myConnection = new URL(altUrl).openConnection();
							tmpResponse = new WebResourceResponse(myConnection.getContentType(), myConnection.getContentEncoding(), myConnection.getInputStream());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} else {
					final String attachmentType = attachment.type;
					// The charset name of the attachment's encoding is passed as the response
					// encoding, and its type as the MIME type.
					final String attachmentEncoding = attachment.encoding.name();

					try {
						final InputStream attachmentInputStream = attachment.getInputStream();
						tmpResponse = new WebResourceResponse(attachmentType, attachmentEncoding, attachmentInputStream);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				break;
			case "html":
				final String dbHtmlContent = DocumentStoreManager.getFileDataStore().getDocumentDataFromDocId(urlDocID);
				if (StringUtils.isNotEmpty(dbHtmlContent)) {
					tmpResponse = new WebResourceResponse("text/html", "utf-8", Utils.getByteStream(dbHtmlContent));
				}
				break;
		}

		return tmpResponse;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "onNewIntent");
		if (intent == null || intent.getAction() == null) {
			return;
		}

		setIntent(intent);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onStart() {
		super.onStart();

		// Disable Background Sync Service as soon as the User resumes the App
		SyncManager.getInstance().cancelSyncAlarmService(getApplicationContext());

		// Initialize DocumentStoreManager
		DocumentStoreManager.init(getApplicationContext(), mGeneralHandler);

		Player.getInstance().bindService(this);
		serviceBinding = true;

		//region [PUSH] Resume Push
		BreakingPush.getInstance().onMainActivityStart();
		BreakingPush.getInstance().registerPushListener(konsolePushListener);
		BreakingPush.getInstance().registerConfigurationChangeListener(pushConfigurationUpdateListener);
		//endregion

		mWebViewPauseHandler.removeCallbacks(webViewPauseRunnable);

		Application.getInstance().getQuantyooTracker().fireAppTrackingEvent(getApplicationContext(), "fix:app:onfocus");

		Application.getInstance().getObleno().onAppEnteredForeground();

		Log.d(TAG, LIFECYCLE_TAG + " onStart");
	}

	/**
	 * Runs from onResume. The player action opens the fullscreen player through JavaScript. A data
	 * URI is routed by scheme: the push app id scheme sends the notification payload, the cast
	 * scheme with a matching path starts a cast session, and any other scheme is dispatched as a
	 * deep link. Setting the intent to null afterwards means each intent is handled only once.
	 */
	private void handleIntent(){
		final Intent intent = getIntent();
		// Handling of Fullscreen Player Open Action
		if(intent != null && StringUtils.isNotEmpty(intent.getAction()) && StringUtils.equals(intent.getAction(), "webview.open.player")) {
			// Proceed to Fullscreen Player
			mainBinding.localWebview.post(() -> JavaScriptDispatcher.getInstance().dispatchCustomJSCallback("javascript: openFullscreenPlayer()"));
		}

		if (intent != null) {
			final Uri data = intent.getData();
			if (data != null && data.getScheme() != null) {
				if (data.getScheme().equals(getString(R.string.breaking_push_app_id))) {
					Application.getInstance().getMatomoTracker().onPushNotificationClicked(getApplicationContext(), getValueFromPushPayload(intent, "title"));
					// The payload is forwarded only when present and non-empty. The second
					// argument is true here, while konsolePushListener passes false for a newly
					// created notification.
					if(intent.getExtras() != null && intent.getExtras().keySet().contains("payload") && StringUtils.isNotEmpty(intent.getExtras().getString("payload")))
						JavaScriptDispatcher.getInstance().dispatchNotificationMessage(intent.getExtras().getString("payload"), true);
				} else if (StringUtils.equalsIgnoreCase(data.getScheme(), getString(R.string.cast_intent_scheme))
						&& data.getPath() != null
						&& StringUtils.isNotEmpty(getString(R.string.cast_intent_path_pattern))
						&& data.getPath().contains(getString(R.string.cast_intent_path_pattern))) {
					KonsoleCast.getInstance().startIntentSession(intent);
				} else {
					JavaScriptDispatcher.getInstance().dispatchDeeplinkReceived(data.toString());
				}
			}
		}

		// Remove Action from intent
		setIntent(null);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged :: " + newConfig.orientation);
	}

	@Override
	protected void onResume() {

		super.onResume();

		JavaScriptDispatcher.getInstance().allowJSFuncCalls(true);
		mWebViewPauseHandler.removeCallbacks(webViewPauseRunnable);

		JavaScriptDispatcher.getInstance().dispatchOnAppResumeMessage();

		registerReceiver(Application.getConnectionHelper(), Application.getConnectionIntentFilter());
		NetworkConnectionHelper.addListener(this);
		KonsoleCast.getInstance().setKonsoleCastListener(konsoleCastListener);

		if(Application.getInstance() instanceof INFOnlineModuleInterface) {
			if(!((INFOnlineModuleInterface) Application.getInstance()).isINFOnlineInitialized()) ((INFOnlineModuleInterface) Application.getInstance()).initINFOnlineModule(this);
			((INFOnlineModuleInterface) Application.getInstance()).infonlineOnActivityStart();
		}

		boolean first_sync = SettingsHelper.getBoolean(this, "first_sync_status", false);

		// When online and no foreground sync is running, a sync starts on every resume. The sync
		// screen is shown only when the sync is blocking. syncDataFromRemoteDB hides the WebView
		// either way until checkForSyncCompletion shows it again.
		if(NetworkConnectionHelper.isConnected(this) && !isForegroundSyncInProgress) {
			if(!first_sync || file_store_changed || image_store_changed) {
				progressBar.setVisibility(View.VISIBLE);
				syncScreen.setVisibility(View.VISIBLE);
			}
			syncDataFromRemoteDB();
		}

		// With a completed first sync and unchanged store names, the page is shown at once. It
		// stays hidden while the camera fragment is visible.
		if(first_sync && !file_store_changed && !image_store_changed)
			runOnUiThread(() -> {
				showWebView();
				mainBinding.includeSync.noInternetIcon.setVisibility(View.GONE);
				syncScreen.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				if(getSupportFragmentManager().findFragmentByTag("Camera_Fragment") != null && getSupportFragmentManager().findFragmentByTag("Camera_Fragment").isVisible())
					mainBinding.localWebview.setVisibility(View.GONE);
				else
					mainBinding.localWebview.setVisibility(View.VISIBLE);
			});

		if(isPaused.get()){
			Log.d(TAG, "Resuming Webview....");
			mainBinding.localWebview.resumeTimers();
			mainBinding.localWebview.onResume();

			mainBinding.appBrowser.webAltWebview.resumeTimers();
			mainBinding.appBrowser.webAltWebview.onResume();

		}
		// A deferred reload runs once, and the flag is reset whether or not a reload was pending.
		if(needToReloadWebView) mainBinding.localWebview.reload();
		needToReloadWebView = false;
		isPaused.set(false);

		// The first periodic sync runs 3 s after resuming. syncRunnable then re-posts itself every
		// 32 s. The removeCallbacks call before posting keeps only one chain running.
		if(!isForegroundSyncInProgress){
			mSyncHandler.removeCallbacks(syncRunnable);
			mSyncHandler.postDelayed(syncRunnable, 3000);
		}

		registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

		handleIntent();
		// Message 203 runs updatePendingDownloadsStatus, which brings stored download records up
		// to date after the app was away.
		mGeneralHandler.sendEmptyMessage(203);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
		// The data-saver action exists only from API 24, so older versions listen for the
		// power-save change alone.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) intentFilter.addAction(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED);
		registerReceiver(mBatteryAndDataSaverModeReceiver, intentFilter);

		isActivityPaused = false;
		Log.d(TAG, LIFECYCLE_TAG + " onResume");

		// Register Observers
		systemObserver = new SystemSettingsObserver(this, new Handler());
		getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, systemObserver);
	}

	@Override
	protected void onPause() {
		super.onPause();

		isActivityPaused = true;
		JavaScriptDispatcher.getInstance().onWebViewPause();

		// Removing all messages also ends the repeating position (6) and sleep timer (21) loops.
		mPlayerHandler.removeCallbacksAndMessages(null);
		mGeneralHandler.removeCallbacksAndMessages(null);

		mWebViewPauseHandler.removeCallbacks(webViewPauseRunnable);

		if(JavaScriptDispatcher.getInstance().isReady())
			mWebViewPauseHandler.postDelayed(webViewPauseRunnable, 2400);
		else {
			mWebViewPauseHandler.post(webViewPauseRunnable);
			needToReloadWebView = true;
		}

		// These unregister calls pair with the register calls in onResume. Calling
		// unregisterReceiver for a receiver that was never registered throws.
		unregisterReceiver(Application.getConnectionHelper());
		NetworkConnectionHelper.removeListener(this);
		unregisterReceiver(onDownloadComplete);
		unregisterReceiver(mBatteryAndDataSaverModeReceiver);
		KonsoleCast.getInstance().removeKonsoleCastListener();

		if(Application.getInstance() instanceof INFOnlineModuleInterface) {
			if(!((INFOnlineModuleInterface) Application.getInstance()).isINFOnlineInitialized()) ((INFOnlineModuleInterface) Application.getInstance()).initINFOnlineModule(this);
			((INFOnlineModuleInterface) Application.getInstance()).infonlineOnActivityStop();
		}
		// Unregister Observer
		if(systemObserver != null) {
			getApplicationContext().getContentResolver().unregisterContentObserver(systemObserver);
			systemObserver = null;
		}

		Log.d(TAG, LIFECYCLE_TAG + " onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		mSyncHandler.removeCallbacksAndMessages(null);
		removeSyncObservers();

		isForegroundSyncInProgress = false;
		if(serviceBinding){
			Player.getInstance().unBindService(this);
			serviceBinding = false;
		}

		mPlayerHandler.removeMessages(6);
		mPlayerHandler.removeMessages(21);
		JavaScriptDispatcher.getInstance().removeHandlerMessages();

		DocumentStoreManager.cancelSync();

		SyncManager.getInstance().startSyncAlarmService(getApplicationContext());

		//region [PUSH] Pause Push
		BreakingPush.getInstance().unregisterPushListener(konsolePushListener);
		BreakingPush.getInstance().unregisterConfigurationChangeListener(pushConfigurationUpdateListener);
		//endregion

		Application.getInstance().getQuantyooTracker().fireAppTrackingEvent(getApplicationContext(), "fix:app:offfocus");

		Application.getInstance().getObleno().onAppEnteredBackground();

		Log.d(TAG, LIFECYCLE_TAG + " onStop");
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		Application.getInstance().onMainActivityStopped();

		JavaScriptDispatcher.clean();
		appFilesDirs = null;

		mWebViewPauseHandler.removeCallbacks(webViewPauseRunnable);
		mWebViewPauseHandler = null;

		destroyWebView();
		mainBinding = null;

		mPlayerHandler.removeCallbacksAndMessages(null);
		mGeneralHandler.removeCallbacksAndMessages(null);

		WebBridgeManager.clean();
		KonsoleCast.getInstance().clean();

		DocumentStoreManager.cleanUp();

		mPlayerHandler = null;
		mGeneralHandler = null;
		isForegroundSyncInProgress = false;
		needToReloadWebView = false;

		Application.getInstance().getQuantyooTracker().fireAppTrackingEvent(getApplicationContext(), "fix:app:close");

		Player.getInstance().unbindActivityService(this);

		Log.d(TAG, LIFECYCLE_TAG + " onDestroy");
	}

	/**
	 * A two-finger double tap toggles playback. This happens only when the player service is bound
	 * and the main WebView is visible, not while it is hidden behind the sync screen or the
	 * camera.
	 */
	TwoFingerDoubleTapDetector doubleTapDetector = new TwoFingerDoubleTapDetector() {
		@Override
		public void onTwoFingerDoubleTap() {
			Log.d(TAG, "onTwoFingerDoubleTap()");
			if (Player.getInstance().isServiceBound() && mainBinding.localWebview.getVisibility() == View.VISIBLE) {
				if (Player.getInstance().isPlaying() ) {
					Player.getInstance().stopStream();
				} else {
					Player.getInstance().resumeStream(MainActivity.this);
				}
			}
		}
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (doubleTapDetector.onTouchEvent(ev)) {
			// Consume the event and do not pass it to the superclass implementation
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.d(TAG, "onTouchEvent :: " + event.getAction());
		if (doubleTapDetector.onTouchEvent(event))
			// Consume the event and do not pass it to the superclass implementation
			return true;

		return super.onTouchEvent(event);
	}

	@Override
	public void onBackPressed() {
		try {
			if(mainBinding.appBrowser.getRoot().getVisibility() == View.VISIBLE) {
				if(allowAppBrowserClose){
					final WebBackForwardList mWebBackForwardList = mainBinding.appBrowser.webAltWebview.copyBackForwardList();

					boolean preventBackNav = false;
					// The back step is blocked when the only earlier entry is about:blank.
					// Example: entries [about:blank, page] at index 1 would go back to a blank
					// page, so the browser closes instead.
					if (mWebBackForwardList.getSize() > 1 && mWebBackForwardList.getCurrentIndex() == 1) {
						preventBackNav = StringUtils.equalsIgnoreCase(mWebBackForwardList.getItemAtIndex(0).getUrl(), "about:blank");
					}

					if (!(mainBinding.appBrowser.webAltWebview.canGoBack() && !preventBackNav)) {
						mainBinding.appBrowser.getRoot().setVisibility(View.GONE);
						mainBinding.appBrowser.webAltWebview.loadUrl("about:blank");
						mainBinding.appBrowser.webAltWebview.clearCache(true);
						mainBinding.appBrowser.webAltWebview.clearHistory();
					} else {
						mainBinding.appBrowser.webAltWebview.goBack();
					}
				}
			} else if (StringUtils.equals(mainBinding.localWebview.getUrl(), Application.getResourceHelper().getMainURL())) {
				// Check if Camera Fragment is visible, only destroy that
				CameraFragment cameraFragment = (CameraFragment) getSupportFragmentManager().findFragmentByTag("Camera_Fragment");
				// Only the camera fragment is removed, and the WebView that takePicture hid is
				// shown again.
				if(cameraFragment != null && cameraFragment.isVisible()){
					getSupportFragmentManager().beginTransaction().remove(cameraFragment).commit();
					// Show Webview
					mainBinding.localWebview.setVisibility(View.VISIBLE);
				} else
					JavaScriptDispatcher.getInstance().onBackPressed();
			} else if (mainBinding.localWebview.canGoBack())
				mainBinding.localWebview.goBack();
			else
				super.onBackPressed();
		} catch (UnsupportedBuildFlavorException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The views are removed from the root layout first, then the WebView's history, cache and
	 * timers are released before it is destroyed.
	 */
	private void destroyWebView() {
		rootLayout.removeAllViews();
		mainBinding.localWebview.clearHistory();
		mainBinding.localWebview.clearCache(true);
		mainBinding.localWebview.onPause();
		mainBinding.localWebview.removeAllViews();
		mainBinding.localWebview.destroyDrawingCache();
		mainBinding.localWebview.pauseTimers();
		mainBinding.localWebview.destroy();
	}

	/**
	 * Starts a foreground sync. It marks the sync as running and hides the WebView, turns off
	 * alarm sync and re-initializes the stores. It then attaches state observers with this
	 * activity as owner, keeps the screen on and starts replication. Observers are removed first
	 * so repeated calls do not stack up.
	 */
	private void syncDataFromRemoteDB() {
		Log.d(TAG, "Showing Sync Screen.....");
		isForegroundSyncInProgress = true;
		mainBinding.includeSync.noInternetIcon.setVisibility(View.GONE);
		mainBinding.localWebview.setVisibility(View.GONE);

		SyncManager.getInstance().cancelSyncAlarmService(getApplicationContext());

		removeSyncObservers();

		DocumentStoreManager.init(getApplicationContext(), mGeneralHandler);

		mFileDataStore = DocumentStoreManager.getFileDataStoreWithoutCopy();
		mImgDataStore = DocumentStoreManager.getImageDataStore();

		//region [SYNC] FileStore Sync State Observer
		mFileDataStore.getState().observe(this, state -> {
			Log.d(TAG, "FileStore State :: " + state);
			if(state != SyncDocumentStore.State.NONE)
				checkForSyncCompletion();
		});
		//endregion

		//region [SYNC] ImgStore Sync State Observer
		mImgDataStore.getState().observe(this, state -> {
			// When the image store may skip its first sync and an alternative image URL exists,
			// its state changes trigger no check. Completion then depends on the file store alone.
			final boolean canSkipImgDbSync = Application.getInstance().getDatabaseConfig().canSkipImageDbFirstSync() && DocumentStoreManager.getAppBaseConfig().hasAltImgUrl();
			Log.d(TAG, "ImgStore State :: " + state + " Can Skip IMG DB Sync? :: " + canSkipImgDbSync);
			if(state != SyncDocumentStore.State.NONE && !canSkipImgDbSync)
				checkForSyncCompletion();
		});
		//endregion

		Log.d(TAG, "Syncing Remote DBs....");
		Log.w(TAG, "FileStore State (before sync start) :: " + mFileDataStore.getPullReplicatorState() + " <--> ImgStore State :: " + mImgDataStore.getPullReplicatorState());

		//region Keep the screen on during a long sync
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		//endregion

		DocumentStoreManager.syncNow();
	}

	/**
	 * The page is not loaded again while it is already on the main URL, so repeated calls do not
	 * reload it. An unsupported build flavor is only logged.
	 */
	private void showWebView(){
		try {
			if(StringUtils.equals(mainBinding.localWebview.getUrl(), Application.getResourceHelper().getMainURL())) return;

			Log.d(TAG, "WebView loadUrl :: " + Application.getResourceHelper().getMainURL());
			mainBinding.localWebview.loadUrl(Application.getResourceHelper().getMainURL());
		} catch (UnsupportedBuildFlavorException e) {
			Log.e(TAG, "Requested BuildFlavor " + e.getUnsupportedBuildFlavor() + " is not supported by App Module ");
			e.printStackTrace();
		}
	}

	/**
	 * Decides from both pull replicator states. If both are complete, or the file store is
	 * complete and the image store may be skipped, it stores the first-sync flag and shows the
	 * page. If either failed, it retries in 30 s while a blocking sync is still needed and the
	 * device is online, otherwise it resets the stores. If either is stopped or stopping, it
	 * resets. Any other state leaves everything unchanged.
	 */
	private void checkForSyncCompletion() {
		final Replicator.State fileStoreSyncState = DocumentStoreManager.getFileDataStoreWithoutCopy().getPullReplicatorState();
		final Replicator.State imgStoreSyncState = DocumentStoreManager.getImageDataStore().getPullReplicatorState();

		Log.w(TAG, "FileStore State :: " + fileStoreSyncState + " <--> ImgStore State :: " + imgStoreSyncState);

		final boolean canSkipImgDbSync = Application.getInstance().getDatabaseConfig().canSkipImageDbFirstSync() && DocumentStoreManager.getAppBaseConfig().hasAltImgUrl();
		Log.d(TAG, "Can Skip IMG DB Sync ? :: " + canSkipImgDbSync);

		if (fileStoreSyncState == Replicator.State.COMPLETE && (canSkipImgDbSync || imgStoreSyncState == Replicator.State.COMPLETE)) {
			Log.d(TAG, "Remote DB Sync Success...");

			// Remove Observers
			removeSyncObservers();

			// First Sync Completed -> Change the Preference
			SettingsHelper.set(this, "first_sync_status", true);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showWebView();
					mainBinding.includeSync.noInternetIcon.setVisibility(View.GONE);
					syncScreen.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
					Fragment cameraFragment = getSupportFragmentManager().findFragmentByTag("Camera_Fragment");
					if(cameraFragment != null && cameraFragment.isVisible())
						mainBinding.localWebview.setVisibility(View.GONE);
					else
						mainBinding.localWebview.setVisibility(View.VISIBLE);

					// The changed-store flags are cleared on the UI thread together with the
					// views, so a later resume no longer forces the blocking screen.
					file_store_changed = false;
					image_store_changed = false;
				}
			});

			// Refresh FileStore Copy
			DocumentStoreManager.refreshFileStoreCopy(getApplicationContext());

			// Inside finish of timer, need to start it again, so there is a break of 30 seconds between two syncs
			mSyncHandler.removeCallbacks(syncRunnable);
			// After a finished sync, the next periodic sync waits 30 s, replacing the 3 s start
			// delay.
			mSyncHandler.postDelayed(syncRunnable, 30000);

			isForegroundSyncInProgress = false;
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else if (fileStoreSyncState == Replicator.State.ERROR || imgStoreSyncState == Replicator.State.ERROR) {
			Log.e(TAG, "Remote DB Sync Failed....");
			final boolean isConnected = NetworkConnectionHelper.isConnected(this);
			final boolean sync = SettingsHelper.getBoolean(this, "first_sync_status", false);
			if (isConnected && (!sync || file_store_changed || image_store_changed)) {
				Log.w(TAG, "Retrying Sync again...");
				removeSyncObservers();
				DocumentStoreManager.cancelSync();
				// The retry keeps isForegroundSyncInProgress set, so onResume and networkAvailable
				// do not start a parallel sync. The early return also skips the splash check.
				mSyncHandler.postDelayed(this::syncDataFromRemoteDB, 30000);
				return;
			}

			mainBinding.includeSync.syncProgress.setVisibility(View.GONE);

			// Remove Observers
			removeSyncObservers();

			// Inside finish of timer, need to start it again, so there is a break of 30 seconds between two syncs
			mSyncHandler.removeCallbacks(syncRunnable);
			mSyncHandler.postDelayed(syncRunnable, 30000);

			isForegroundSyncInProgress = false;

			// The stores are torn down and rebuilt so the next sync starts from a fresh manager
			// state without the file store copy.
			DocumentStoreManager.cancelSync();
			DocumentStoreManager.cleanUp();
			DocumentStoreManager.init(getApplicationContext(), mGeneralHandler);
			DocumentStoreManager.nullifyFileStoreCopy();

			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else if (fileStoreSyncState == Replicator.State.STOPPED || imgStoreSyncState == Replicator.State.STOPPED || fileStoreSyncState == Replicator.State.STOPPING || imgStoreSyncState == Replicator.State.STOPPING) {
			Log.e(TAG, "Remote DB Sync Stopped");
			// Remove Observers
			removeSyncObservers();

			DocumentStoreManager.cancelSync();
			DocumentStoreManager.cleanUp();
			DocumentStoreManager.init(getApplicationContext(), mGeneralHandler);
			DocumentStoreManager.nullifyFileStoreCopy();

			// Inside finish of timer, need to start it again, so there is a break of 30 seconds between two syncs
			mSyncHandler.removeCallbacks(syncRunnable);
			mSyncHandler.postDelayed(syncRunnable, 30000);

			isForegroundSyncInProgress = false;

			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// Check For Splash Animation
		if(!isForegroundSyncInProgress && Application.getResourceHelper().getSplashAnimationCycle().ordinal() > ONCE.ordinal() && mainBinding.animationSplash.animationView.isAnimating()) {
			mainBinding.animationSplash.animationView.cancelAnimation();
			mainBinding.animationSplash.getRoot().setVisibility(View.GONE);
		}
	}

	/**
	 * The null checks cover the case where no sync has attached observers yet.
	 */
	public void removeSyncObservers() {
		if (mFileDataStore != null) mFileDataStore.getState().removeObservers(this);
		if (mImgDataStore != null) mImgDataStore.getState().removeObservers(this);
	}

	/**
	 * Repeated calls within 100 ms collapse into one message 6. After it runs, message 6 re-posts
	 * itself every 10 s.
	 */
	public void sendPlayerPositionToWebView() {
		mPlayerHandler.removeMessages(6);
		mPlayerHandler.sendEmptyMessageDelayed(6, 100);
	}

	/**
	 * This debounces sleep timer updates the same way, with message 21.
	 */
	public void sendPlayerSleepTimerToWebView() {
		mPlayerHandler.removeMessages(21);
		mPlayerHandler.sendEmptyMessageDelayed(21, 100);
	}

	//region App Browser
	private void initInAppBrowser(){
		mainBinding.appBrowser.webAltWebview.clearCache(true);
		mainBinding.appBrowser.webAltWebview.clearHistory();

		mainBinding.appBrowser.webAltWebview.getSettings().setJavaScriptEnabled(true);
		mainBinding.appBrowser.webAltWebview.setBackgroundColor(Color.TRANSPARENT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			mainBinding.appBrowser.webAltWebview.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
		mainBinding.appBrowser.webAltWebview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		mainBinding.appBrowser.webAltWebview.getSettings().setSupportZoom(true);
		mainBinding.appBrowser.webAltWebview.getSettings().setBuiltInZoomControls(true);
		mainBinding.appBrowser.webAltWebview.getSettings().setDisplayZoomControls(false);
		mainBinding.appBrowser.webAltWebview.getSettings().setUseWideViewPort(true);
		mainBinding.appBrowser.webAltWebview.getSettings().setLoadWithOverviewMode(true);
		mainBinding.appBrowser.webAltWebview.setInitialScale(1);
		mainBinding.appBrowser.webAltWebview.getSettings().setDomStorageEnabled(true); // localstorage for javascript
		mainBinding.appBrowser.webAltWebview.getSettings().setAllowFileAccess(true);
		mainBinding.appBrowser.webAltWebview.getSettings().setAllowFileAccessFromFileURLs(false);
		mainBinding.appBrowser.webAltWebview.getSettings().setAllowUniversalAccessFromFileURLs(false);
		mainBinding.appBrowser.webAltWebview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

		mainBinding.appBrowser.webAltWebview.setWebChromeClient(new WebChromeClient());

		mainBinding.appBrowser.webAltWebview.resumeTimers();

		// Share side menu
		mainBinding.appBrowser.webAltShare.setOnClickListener(view -> {
			if(StringUtils.isNotEmpty(appBrowserShareURL)) {
				final ShareHelper.ShareData shareData = new ShareHelper.ShareData();
				shareData.setMessage(appBrowserShareURL);
				ShareHelper.shareIt(this, shareData);
			}
		});
		// Close
		mainBinding.appBrowser.webAltClose.setOnClickListener(view -> {
			if(mainBinding.appBrowser.webAltWebview.getTag() instanceof List) {
				for(String eachFunc: (List<String>) mainBinding.appBrowser.webAltWebview.getTag()) {
					if(StringUtils.isEmpty(eachFunc)) continue;
					JavaScriptDispatcher.getInstance().dispatchOnAppBrowserClosed(eachFunc, "");
				}
			}
			closeAppBrowser();
		});

		// Back
		mainBinding.appBrowser.webAltBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final WebBackForwardList mWebBackForwardList = mainBinding.appBrowser.webAltWebview.copyBackForwardList();

				boolean preventBackNav = false;
				if(mWebBackForwardList.getSize() > 1 && mWebBackForwardList.getCurrentIndex() == 1){
					preventBackNav = StringUtils.equalsIgnoreCase(mWebBackForwardList.getItemAtIndex(0).getUrl(), "about:blank");
				}

				if(mainBinding.appBrowser.webAltWebview.canGoBack() && !preventBackNav) mainBinding.appBrowser.webAltWebview.goBack();
			}
		});
		// Forward
		mainBinding.appBrowser.webAltForward.setOnClickListener(view -> mainBinding.appBrowser.webAltWebview.goForward());
		// Refresh
		mainBinding.appBrowser.webAltRefresh.setOnClickListener(view -> mainBinding.appBrowser.webAltWebview.reload());
	}

	/**
	 * Posted to the UI thread, so callers on any thread may close the browser. The main WebView is
	 * made important for accessibility again, reversing showInAppWebView. Loading about:blank
	 * stops the old page before the cache is cleared.
	 */
	public void closeAppBrowser() {
		runOnUiThread(new Runnable() {
			@Override public void run() {
				mainBinding.localWebview.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
				mainBinding.appBrowser.getRoot().setVisibility(View.GONE);
				mainBinding.appBrowser.webAltWebview.clearHistory();
				mainBinding.appBrowser.webAltWebview.loadUrl("about:blank");
				mainBinding.appBrowser.webAltWebview.clearCache(true);
				mainBinding.appBrowser.webAltWebview.clearHistory();
			}
		});
	}

	private String appBrowserShareURL;
	/**
	 * Builds the argument bundle from the SystemCommands defaults. It sets no showClose key, so
	 * getBoolean returns false for it.
	 */
	public void showDefaultInAppWebView(final String url){
		Bundle args = new Bundle();
		args.putString("url", url);
		args.putBoolean("showNavi", SystemCommands.APP_BROWSER_DEFAULT_SHOW_NAVI);
		args.putBoolean("showRefresh", SystemCommands.APP_BROWSER_DEFAULT_SHOW_REFRESH);
		args.putBoolean("showHome", SystemCommands.APP_BROWSER_DEFAULT_SHOW_HOME);
		args.putBoolean("showShare", SystemCommands.APP_BROWSER_DEFAULT_SHOW_SHARE);
		args.putBoolean("openLinksExtern", SystemCommands.APP_BROWSER_DEFAULT_OPEN_LINKS_EXTERN);

		showInAppWebView(args);
	}

	/**
	 * Same as the default browser but with the refresh and home buttons turned off.
	 */
	private void showDebugInAppWebView(final String url) {
		Bundle args = new Bundle();
		args.putString("url", url);
		args.putBoolean("showNavi", SystemCommands.APP_BROWSER_DEFAULT_SHOW_NAVI);
		args.putBoolean("showRefresh", false);
		args.putBoolean("showHome", false);
		args.putBoolean("showShare", SystemCommands.APP_BROWSER_DEFAULT_SHOW_SHARE);
		args.putBoolean("openLinksExtern", SystemCommands.APP_BROWSER_DEFAULT_OPEN_LINKS_EXTERN);

		showInAppWebView(args);
	}

	private void showDebugInfo(final String title, final String text, final String btn) {
		Bundle args = new Bundle();
		args.putString("text", text);
		args.putString("title", title);
		args.putString("btn", btn);

		showInfoDialog(args);
	}

	private void showDebugShare(final String url, final String text, final String title) {
		Bundle args = new Bundle();
		args.putString("text", text);
		args.putString("url", url);
		args.putString("title", title);

		showShareSheet(args);
	}

	/**
	 * Starts ACTION_VIEW when some activity resolves it, or in any case for http and https URLs.
	 * An ActivityNotFoundException is only logged. A missing or empty url is logged and ignored.
	 */
	private void openWebIntent(Bundle args) {
		if (args.containsKey("url")) {
			String url = args.getString("url");
			if (StringUtils.isNotEmpty(url)) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(url));

				if (browserIntent.resolveActivity(getPackageManager()) != null || StringUtils.startsWith(url, "http://") || StringUtils.startsWith(url, "https://")) {
					try {
						startActivity(browserIntent);
					} catch (ActivityNotFoundException anfe) {
						if(anfe.getMessage() != null) Log.e(TAG, anfe.getMessage());
					}
				}
			} else {
				Log.e(TAG, "url param found in ACTION_SYSTEM_OPEN_BROWSER message has WRONG type");
			}
		} else {
			Log.e(TAG, "no url param found in ACTION_SYSTEM_OPEN_BROWSER message");
		}
	}

	/**
	 * Each boolean argument shows or hides a toolbar button. The home button also needs an
	 * openLinksExtern key. When neither refresh nor home is requested but navigation is, the
	 * refresh button is shown unselected with no click action, and the home button is hidden. The
	 * JavaScript interface is replaced on each call so callbacks from an earlier session do not
	 * remain.
	 */
	private void showInAppWebView(Bundle args) {
		mainBinding.localWebview.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		if(args.getBoolean("showNavi")) {
			mainBinding.appBrowser.webAltBack.setVisibility(View.VISIBLE); mainBinding.appBrowser.webAltForward.setVisibility(View.VISIBLE);
		} else {
			mainBinding.appBrowser.webAltBack.setVisibility(View.GONE); mainBinding.appBrowser.webAltForward.setVisibility(View.GONE);
		}
		if(args.getBoolean("showRefresh")) {
			mainBinding.appBrowser.webAltRefresh.setVisibility(View.VISIBLE);

			mainBinding.appBrowser.webAltRefresh.setSelected(true);
			mainBinding.appBrowser.webAltRefresh.setOnClickListener(view -> mainBinding.appBrowser.webAltWebview.reload());
		} else {
			mainBinding.appBrowser.webAltRefresh.setVisibility(View.GONE);
		}
		if(args.getBoolean("showHome") && args.containsKey("openLinksExtern")) {
			mainBinding.appBrowser.webAltLaunch.setVisibility(View.VISIBLE);

			mainBinding.appBrowser.webAltLaunch.setOnClickListener(view -> mainBinding.appBrowser.webAltWebview.loadUrl(args.getString("url")));
		} else {
			mainBinding.appBrowser.webAltLaunch.setVisibility(View.GONE);
		}
		if(args.getBoolean("showShare")) {
			mainBinding.appBrowser.webAltShare.setVisibility(View.VISIBLE);
		} else {
			mainBinding.appBrowser.webAltShare.setVisibility(View.GONE);
		}
		if(args.getBoolean("showClose")) {
			mainBinding.appBrowser.webAltClose.setVisibility(View.VISIBLE);
			AccessibilityUtils.requestFocus(mainBinding.appBrowser.webAltClose);
			allowAppBrowserClose = true;
		} else {
			mainBinding.appBrowser.webAltClose.setVisibility(View.GONE);
			allowAppBrowserClose = false;
		}
		if(!args.getBoolean("showRefresh") && !args.getBoolean("showHome")) {
			if(!args.getBoolean("showNavi")) {
				mainBinding.appBrowser.webAltNavBg.setVisibility(View.GONE);
			} else {
				mainBinding.appBrowser.webAltNavBg.setVisibility(View.VISIBLE);
				mainBinding.appBrowser.webAltRefresh.setVisibility(View.VISIBLE);

				mainBinding.appBrowser.webAltRefresh.setOnClickListener(null);
				mainBinding.appBrowser.webAltRefresh.setSelected(false);

				mainBinding.appBrowser.webAltLaunch.setVisibility(View.GONE);
			}
		} else {
			mainBinding.appBrowser.webAltNavBg.setVisibility(View.VISIBLE);
		}

		if(args.containsKey("title")) {
			mainBinding.appBrowser.webAltHeaderText.setText(args.getString("title"));
		} else {
			mainBinding.appBrowser.webAltHeaderText.setText(R.string.default_app_browser_title);
		}

		final String urlChangedCallback = args.getString("urlChangedCallback", "");
		final InAppWebViewClient inAppWebViewClient = new InAppWebViewClient();
		if(args.containsKey("openLinksExtern")) inAppWebViewClient.setOpenLinksExtern(args.getBoolean("openLinksExtern"));
		inAppWebViewClient.setUrlChangedCallback(urlChangedCallback);
		inAppWebViewClient.setProgressBar(mainBinding.appBrowser.webAltProgress);
		inAppWebViewClient.setHeader(mainBinding.appBrowser.webAltHeaderText);
		if(args.containsKey("title")) {
			inAppWebViewClient.setAppBrowserTitle(args.getString("title"));
		} else {
			inAppWebViewClient.setAppBrowserTitle(getString(R.string.default_app_browser_title));
		}

		// Placeholder header text shown until the page loads. The header view is handed to
		// InAppWebViewClient, which gets the final title.
		mainBinding.appBrowser.webAltHeaderText.setText("Seite wird geladen");

		mainBinding.appBrowser.webAltWebview.setWebViewClient(inAppWebViewClient);

		mainBinding.appBrowser.webAltWebview.removeJavascriptInterface("KonsoleWebview");
		if(args.containsKey("callback") || args.containsKey("appBrowserClosedCallback")) {
			final String jsCallback = args.getString("callback");
			final String jsCloseCallback = args.getString("appBrowserClosedCallback");
			mainBinding.appBrowser.webAltWebview.addJavascriptInterface(new AppBrowserJSInterface(this, jsCallback, jsCloseCallback), "KonsoleWebview");

			List<String> interfaceMethods = new ArrayList<>();
			interfaceMethods.add(jsCallback);
			interfaceMethods.add(jsCloseCallback);
			// The tag holds the open and close callback names, which may be null. The close button
			// skips empty names. Without callbacks an empty list is stored, so no stale names
			// remain.
			mainBinding.appBrowser.webAltWebview.setTag(interfaceMethods);
		} else {
			mainBinding.appBrowser.webAltWebview.setTag(new ArrayList<String>());
		}

		mainBinding.appBrowser.webAltWebview.removeJavascriptInterface("ucMobileSdk");
		if(Application.getInstance() instanceof UserCentricsInterface) {
			mainBinding.appBrowser.webAltWebview.addJavascriptInterface(new UsercentricsJSInterface((UserCentricsInterface) Application.getInstance()), "ucMobileSdk");
		}

		Map<String, String> headers = new HashMap<>();
		if(args.containsKey("customHeader")) {
			Bundle b = args.getBundle("customHeader");
			headers.putAll(Utils.convertBundleToMap(b));
		}

		// Open App Browser
		mainBinding.appBrowser.getRoot().setVisibility(View.VISIBLE);

		appBrowserShareURL = args.getString("url");
		final String useragent = args.getString("useragent");
		if(StringUtils.isNotEmpty(useragent)) mainBinding.appBrowser.webAltWebview.getSettings().setUserAgentString(useragent);

		mainBinding.appBrowser.webAltWebview.clearCache(true);
		mainBinding.appBrowser.webAltWebview.clearHistory();
		// Custom headers from the customHeader bundle are sent only with this first load.
		mainBinding.appBrowser.webAltWebview.loadUrl(args.getString("url"), headers);
		mainBinding.appBrowser.webAltProgress.setVisibility(View.VISIBLE);
		// Posted so the history is cleared again on a later loop pass, after loadUrl has been
		// issued.
		mainBinding.appBrowser.webAltWebview.post(new Runnable() {
			@Override
			public void run() {
				mainBinding.appBrowser.webAltWebview.clearHistory();
			}
		});
	}
	//endregion

	private void showInfoDialog(Bundle args) {
		String title = "", text = "";
		String btn, btn_positive, btn_negative, btn_neutral;
		AppBridgeOnClickListener callback = null;

		if(args.containsKey("title")) title = args.getString("title");
		if(args.containsKey("text")) text = args.getString("text");
		if(args.containsKey("callback")) callback = new AppBridgeOnClickListener(args.getString("callback"));

		if(args.containsKey("btn")) {
			btn = args.getString("btn");
			DialogHelper.showCustomSystemInfoDialog(this, title, text, btn, callback);
		} else if(args.containsKey("btn_positive")) {
			btn_positive = args.getString("btn_positive"); btn_negative = args.getString("btn_negative"); btn_neutral = args.getString("btn_neutral");
			DialogHelper.showCustomSystemInfoDialog(this, title, text, btn_positive, callback, btn_negative, callback, btn_neutral, callback);
		} else
			DialogHelper.showDefaultSystemInfoDialog(this, title, text);
	}

	/**
	 * The checks run in order: bitmap, then audio, then image, then text. In the text case, text
	 * fills url when url is empty, otherwise it fills or extends subject. Example: url U, title T,
	 * text X gives subject "T\n\nX" and body "\nU". Text X alone gives an empty subject and body
	 * X.
	 */
	private void showShareSheet(Bundle args) {
		if(args.containsKey("bitmap") && StringUtils.isNotEmpty(args.getString("bitmap"))) {
			final ShareHelper.ShareData shareData = new ShareHelper.ShareData();
			shareData.bitmapJSON = args.getString("bitmap");
			sharePicture(shareData);
		} else if(args.containsKey("audio") && StringUtils.isNotEmpty(args.getString("audio"))) {
			final ShareHelper.ShareData shareData = new ShareHelper.ShareData();
			shareData.audioURL = args.getString("audio");
			shareAudio(shareData);
		} else if(args.containsKey("image") && StringUtils.isNotEmpty(args.getString("image"))) {
			String imgURL = args.getString("image"), msg = "";
			if(args.containsKey("text") && StringUtils.isNotEmpty(args.getString("text"))) msg = args.getString("text");
			final ShareHelper.ShareData shareData = new ShareHelper.ShareData();
			shareData.setMessage(msg);
			shareData.setImageUrl(imgURL);

			if(!StringUtils.isEmpty(shareData.imageUrl)) {
				sharePicture(shareData);
			}
		} else {
			String url = "", subject = "", body = "";
			if (args.containsKey("url")) url = args.getString("url");
			if (args.containsKey("title")) subject = args.getString("title");
			if (args.containsKey("text")) {
				if (StringUtils.isEmpty(url)) {
					url = args.getString("text");
				} else {
					if (StringUtils.isEmpty(subject)) {
						subject = args.getString("text");
					} else {
						subject += ("\n\n" + args.getString("text"));
					}
				}
			}
			if (StringUtils.isNotEmpty(subject) && StringUtils.isNotEmpty(url)) body = "\n" + url;
			else body = url;
			final ShareHelper.ShareData shareData = new ShareHelper.ShareData();
			shareData.setSubject(subject);
			shareData.setMessage(body);
			ShareHelper.shareIt(this, shareData);
		}
	}

	/**
	 * Selects local download records whose downloadStatus is pending, running or paused, using an
	 * $or query. Each is compared with DownloadManager. An id the manager does not know becomes
	 * failed with status -1, and a differing status is stored. Successful sets status 1. Each
	 * record with a callback then gets a completion call, a progress task or a failure call.
	 */
	private void updatePendingDownloadsStatus() {
		Map<String, Object> query = new HashMap<>();

		Map<String, Object> pendingState = new HashMap<>(), runningState = new HashMap<>(), pausedState = new HashMap<>();
		Integer stateValue;
		stateValue = DownloadManager.STATUS_PENDING; pendingState.put("downloadStatus", stateValue);
		stateValue = DownloadManager.STATUS_RUNNING; runningState.put("downloadStatus", stateValue);
		stateValue = DownloadManager.STATUS_PAUSED; pausedState.put("downloadStatus", stateValue);

		List<Map<String, Object>> stateArray = new ArrayList<>();
		stateArray.add(pendingState);
		stateArray.add(runningState);
		stateArray.add(pausedState);

		query.put("$or", stateArray);

		Map<String, Object> docs = DocumentStoreManager.getLocalDataStore().queryData(query);
		if(docs != null && docs.size() > 0) {
			List<Map<String, Object>> documents = (List<Map<String, Object>>) docs.get("data");
			if(documents != null && documents.size() > 0) {
				Map<Long, Integer> m_mapLocal = new HashMap<>();
				long[] ids = new long[documents.size()];

				long m_id;
				int m_status;

				for(int i = 0; i < documents.size(); i++) {
					// Numbers read back from the store arrive as Double, so they are cast through
					// double before the long or int conversion.
					m_id = (long) ((double) documents.get(i).get("downloadManagerId"));
					m_status = (int) ((double) documents.get(i).get("downloadStatus"));
					m_mapLocal.put(m_id, m_status);
					ids[i] = m_id;
				}

				int status = -1;
				DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
				if (downloadManager == null) return;

				Map<Long, Integer> m_mapDownloadManager = new HashMap<>();

				DownloadManager.Query q = new DownloadManager.Query();
				q.setFilterById(ids);
				Cursor cursor = downloadManager.query(q);
				while(cursor.moveToNext()) {
					status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
					m_mapDownloadManager.put(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)), status);
				}
				cursor.close();

				int m_status_local, m_status_manager;
				for(Map<String, Object> d: documents) {
					m_id = (long) ((double) d.get("downloadManagerId"));
					m_status_local = m_mapLocal.get(m_id);
					m_status_manager = -1;
					if(m_mapDownloadManager.get(m_id) != null) m_status_manager = m_mapDownloadManager.get(m_id);

					// A status of -1 means DownloadManager returned no row for this id, for
					// example because the download was removed.
					if(m_status_manager == -1) {
						d.put("downloadStatus", DownloadManager.STATUS_FAILED); d.put("status", -1);
						DocumentStoreManager.getLocalDataStore().insertData(JSONUtils.mapToJSON(d), (String) d.get("id"));
					} else if(m_status_manager != m_status_local) {
						d.put("downloadStatus", m_status_manager);
						if(m_status_manager == DownloadManager.STATUS_SUCCESSFUL) d.put("status", 1);
						DocumentStoreManager.getLocalDataStore().insertData(JSONUtils.mapToJSON(d), (String) d.get("id"));
					}

					String callbackFunction = (String) d.get("callback");
					if(StringUtils.isEmpty(callbackFunction)) continue;
					switch (m_status_manager) {
						case DownloadManager.STATUS_SUCCESSFUL:
							JavaScriptDispatcher.getInstance().dispatchDownloadCompleteFunction(callbackFunction, (String) d.get("k"));
							break;
						case DownloadManager.STATUS_PENDING:
						case DownloadManager.STATUS_PAUSED:
						case DownloadManager.STATUS_RUNNING:
							new DownloadProgressTask(getApplicationContext(), (String) d.get("k"), callbackFunction)
									.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, m_id);
							break;
						case -1:
						case DownloadManager.STATUS_FAILED:
							JavaScriptDispatcher.getInstance().dispatchDownloadFailedFunction(callbackFunction, (String) d.get("k"));
							break;

					}
				}
			}
		}
	}

	/**
	 * Every map in fileList is tagged with typ local_downloads and mode manual and turned into a
	 * bundle. Storage defaults to internal. The map itself is passed on, so downloadFile stores it
	 * as the download record. Entries that are not maps are skipped.
	 */
	private void downloadMultipleFiles(Map<String, Object> args) {
		if(args.containsKey("fileList") && args.get("fileList") instanceof List) {
			List<Map<String, Object>> fileList = (List<Map<String, Object>>) args.get("fileList");
			Bundle bundle;
			for(int i = 0; i < fileList.size(); i++) {
				if(fileList.get(i) instanceof Map) {
					fileList.get(i).put("typ", "local_downloads");
					fileList.get(i).put("mode", "manual");

					Map<String, Object> fileInfo = fileList.get(i);
					bundle = new Bundle();
					if(fileInfo.containsKey("url") && (fileInfo.get("url") instanceof String)) bundle.putString("url", String.valueOf(fileInfo.get("url")));
					if(fileInfo.containsKey("name")) bundle.putString("name", String.valueOf(fileInfo.get("name")));
					if(fileInfo.containsKey("downloadID")) bundle.putString("downloadID", (String) fileInfo.get("downloadID"));
					if(fileInfo.containsKey("title")) bundle.putString("title", (String) fileInfo.get("title"));
					if(fileInfo.containsKey("description")) bundle.putString("description", (String) fileInfo.get("description"));
					if(fileInfo.containsKey("callback")) bundle.putString("callback", SubCommandInterface.convertToString(fileInfo.get("callback")));
					if(fileInfo.containsKey("storage")) bundle.putString("storage", SubCommandInterface.convertToString(fileInfo.get("storage")));
					else bundle.putString("storage", "internal");

					downloadFile(fileInfo, bundle);
				}
			}
		}
	}

	/**
	 * Needs url and downloadID. The file name comes from the sanitized name or, failing that, from
	 * the URL, and is always lower-cased. The file goes to Downloads/<subfolder>/<name> in the
	 * app's external files directory. The record stores k, filePath, downloadManagerId, a pending
	 * status and status 0. A configured custom id replaces the keyed insert-or-update on k.
	 */
	private void downloadFile(Map<String, Object> initialArgs, Bundle args) {
		String storage = args.getString("storage", "internal");

		if(args.containsKey("url") && args.containsKey("downloadID")) {
			String downloadID = args.getString("downloadID");
			String url = args.getString("url");
			String fileName = "";
			if(args.containsKey("name")) fileName = FileUtils.createValidFileName(args.getString("name"));

			if(StringUtils.isEmpty(fileName)) fileName = Utils.generateFileNameFromUrl(url);
			fileName = fileName.toLowerCase();

			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(args.getString("url")))
					.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
					.setAllowedOverMetered(true)
					.setAllowedOverRoaming(true)
					.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);

			String subFolderName = Utils.getFolderNameForFile(fileName);
			File destinationFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "/"+subFolderName+"/"+fileName);

			request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, subFolderName+"/"+fileName);
			String filePath = destinationFile.getAbsolutePath();

			if(args.containsKey("title")) request.setTitle(args.getString("title"));
			if(args.containsKey("description")) request.setDescription(args.getString("description"));

			String downloadCallbackFunc = args.getString("callback", null);

			final DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
			long downloadManagerId = 0L;
			// If no DownloadManager is available, the record is stored with id 0.
			if(downloadManager != null) downloadManagerId = downloadManager.enqueue(request);

			initialArgs.put("k", downloadID);
			initialArgs.put("filePath", filePath);
			initialArgs.put("downloadManagerId", downloadManagerId);
			initialArgs.put("downloadStatus", DownloadManager.STATUS_PENDING);
			initialArgs.put("status", 0);

			if(StringUtils.isEmpty(Application.getResourceHelper().getCustomDownloadID(downloadID)))
				DocumentStoreManager.getLocalDataStore().checkAndInsertData(JSONUtils.docBodyMapToJSON(initialArgs), "k", downloadID);
			else
				DocumentStoreManager.getLocalDataStore().insertData(JSONUtils.docBodyMapToJSON(initialArgs), Application.getResourceHelper().getCustomDownloadID(downloadID));

			if(StringUtils.isNotEmpty(downloadCallbackFunc)) {
				new DownloadProgressTask(getApplicationContext(), downloadID, downloadCallbackFunc)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadManagerId);
			}
		} else {
			Log.e(TAG, "no url param found in ACTION_DOWNLOAD_DOWNLOAD_FILE message");
		}
	}

	/**
	 * Returns the DownloadManager status column for one id. It returns -1 when the service is
	 * missing or the id has no row.
	 */
	public int getDownloadStatus(Context context, long downloadId) {
		int status = -1;
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		if (downloadManager == null) return status;

		DownloadManager.Query q = new DownloadManager.Query();
		q.setFilterById(downloadId);
		Cursor cursor = downloadManager.query(q);
		if (cursor.moveToFirst()) {
			status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
		}
		cursor.close();
		return status;
	}

	//region Media Picker
	private void openMediaGallery(Bundle args) {
		if(PermissionHelper.getInstance().askAndRequestPermission(this, 10001, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			if(!args.containsKey("callback")) return;
			if(!StringUtils.isNotEmpty(args.getString("callback"))) return;
			String callback = args.getString("callback");
			MediaManager.getInstance().openMediaGallery(this, new MediaPickMediaCallback(this, callback));
		} else {
			pendingMediaBundle = args;
		}
	}

	/**
	 * Follows the same pattern as openMediaGallery, with request code 10002.
	 */
	private void openImageGallery(Bundle args) {
		if(PermissionHelper.getInstance().askAndRequestPermission(this, 10002, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			if(!args.containsKey("callback")) return;
			if(!StringUtils.isNotEmpty(args.getString("callback"))) return;
			String callback = args.getString("callback");

			MediaManager.getInstance().openImageGallery(this, new MediaPickImageCallback(this, callback));
		} else {
			pendingMediaBundle = args;
		}
	}

	/**
	 * Follows the same pattern as openMediaGallery, with request code 10003.
	 */
	private void openVideoGallery(Bundle args) {
		if(PermissionHelper.getInstance().askAndRequestPermission(this, 10003, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			if(!args.containsKey("callback")) return;
			if(!StringUtils.isNotEmpty(args.getString("callback"))) return;
			String callback = args.getString("callback");

			MediaManager.getInstance().openVideoGallery(this, new MediaPickVideoCallback(this, callback));
		} else {
			pendingMediaBundle = args;
		}
	}
	//endregion

	//region Image / Video Capturing
	private void takePicture(Bundle args) {
		if(PermissionHelper.getInstance().askAndRequestPermission(this, 10004, Manifest.permission.CAMERA)) {
			if(!args.containsKey("callback")) return;

			String callback = args.getString("callback");
			if(PermissionHelper.getInstance().askAndRequestPermission(this, 10004, Manifest.permission.CAMERA)) {
				mainBinding.localWebview.setVisibility(View.GONE);
				mediaTakeImageCameraXCallback = new MediaTakeImageCameraXCallback(this, callback);

				final FragmentTransaction transaction = getSupportFragmentManager()
						.beginTransaction();
				transaction.replace(R.id.camera_fragment, CameraFragment.getInstance(args.getString("aspectRatio")), "Camera_Fragment");
				transaction.addToBackStack(null);
				transaction.commit();
			}
		} else {
			pendingMediaBundle = args;
		}
	}

	/**
	 * Shares at once when storage write permission is granted. Otherwise the data waits for result
	 * 786.
	 */
	private void sharePicture(ShareHelper.ShareData shareData) {
		if(PermissionHelper.getInstance().askAndRequestPermission(this, 786, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			ShareHelper.shareIt(this, shareData);
		} else {
			pendingShareData = shareData;
		}
	}

	/**
	 * shareAudio uses request code 786 too, and the replay calls sharePicture. Both end in
	 * ShareHelper.shareIt with the same data.
	 */
	private void shareAudio(ShareHelper.ShareData shareData) {
		if(PermissionHelper.getInstance().askAndRequestPermission(this, 786, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			ShareHelper.shareIt(this, shareData);
		} else {
			pendingShareData = shareData;
		}
	}

	/**
	 * Needs both camera and storage write permission under code 10005. The replay in
	 * onRequestPermissionsResult checks only the camera permission before calling again.
	 */
	private void takeVideo(Bundle args) {
		if ( PermissionHelper.getInstance().askAndRequestPermission(this, 10005, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
			if (!args.containsKey("callback")) {
				return;
			}
			String callback = args.getString("callback");
			MediaManager.getInstance().takeVideo(this, new MediaRecordVideoCallback(this, callback));
		} else {
			pendingMediaBundle = args;
		}
	}
	//endregion

	//region Uploading
	private void uploadMedia(Bundle args) {
		if ( PermissionHelper.getInstance().askAndRequestPermission(this, 10008, Manifest.permission.READ_EXTERNAL_STORAGE) ) {
			if (!args.containsKey("url")) {
				return;
			}
			String url = args.getString("url");
			HashMap<String, String> params = new HashMap<>();
			if (args.containsKey("params")) {
				try {
					params = (HashMap<String, String>) args.getSerializable("params");
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
			}

			String lastMediaUri = SettingsHelper.getString(this, "pref_last_used_media", "");
			if (StringUtils.isEmpty(lastMediaUri)) {
				Log.e(TAG, "Media.Upload failed, because no last MediaFile was found");
				return;
			}
			String callback = "";
			if (args.containsKey("callback")) {
				callback = args.getString("callback");
			}

			new UploadRequest().sendRequest(this, params, lastMediaUri, new MediaUploadListener(callback), null, url);
		} else {
			pendingMediaBundle = args;
		}
	}
	//endregion

	//region Audio Recording
	private void stopRecordAudio(Bundle bundle) {
		if (pendingPlayerPlayback) {
			Player.getInstance().resumeStream(this);
			pendingPlayerPlayback = false;
		}
	}

	/**
	 * Pauses a playing or buffering stream and marks it for resuming. Any earlier playback of the
	 * recording is stopped before the new one starts, and the stream resumes when that playback
	 * stops.
	 */
	private void startRecordAudioPlayback(Bundle bundle) {
		if ( Player.getInstance().isPlaying() || Player.getInstance().isBuffering() ) {
			Player.getInstance().pauseStream(false, false);
			pendingPlayerPlayback = true;
		}
		MediaManager.getInstance().stopAudioRecordedPlayback(null);
		MediaManager.getInstance().startAudioRecordedPlayback(new AudioRecordListener() {
			@Override
			public void onPlayerStarted() { }

			@Override
			public void onPlayerStopped() {
				if (pendingPlayerPlayback) {
					Player.getInstance().resumeStream(MainActivity.this);
					pendingPlayerPlayback = false;
				}
			}

			@Override
			public void onRecorderStarted() { }

			@Override
			public void onRecorderStopped(long duration) { }
		});
	}

	private void stopRecordAudioPlayback(Bundle bundle) {
		MediaManager.getInstance().stopAudioRecordedPlayback(new AudioRecordListener() {
			@Override
			public void onPlayerStarted() { }

			@Override
			public void onPlayerStopped() {
				if (pendingPlayerPlayback) {
					Player.getInstance().resumeStream(MainActivity.this);
					pendingPlayerPlayback = false;
				}
			}

			@Override
			public void onRecorderStarted() { }

			@Override
			public void onRecorderStopped(long duration) { }
		});
	}

	/**
	 * Records only when permission 10006 is granted and MediaManager supplies a file name. Playing
	 * or buffering streams are paused and marked, and the stop and playback paths resume them.
	 */
	private void startRecordAudio(Bundle args) {
		if ( PermissionHelper.getInstance().askAndRequestPermission(this, 10006, Manifest.permission.RECORD_AUDIO) ) {
			String fileName = MediaManager.getInstance().getAudioRecordingTestFileName(this);
			if (StringUtils.isNotEmpty(fileName)) {
				if ( Player.getInstance().isPlaying() || Player.getInstance().isBuffering() ) {
					Player.getInstance().pauseStream(false, false);
					pendingPlayerPlayback = true;
				}
				MediaManager.getInstance().startAudioRecording(fileName, new AudioRecordListener() {
					@Override
					public void onPlayerStarted() { }

					@Override
					public void onPlayerStopped() { }

					@Override
					public void onRecorderStarted() { }

					@Override
					public void onRecorderStopped(long duration) { }
				});
			}
		} else {
			pendingMediaBundle = args;
		}
	}
	//endregion

	@Override
	public void networkAvailable() {
		mainBinding.includeSync.noInternetIcon.setVisibility(View.GONE);
		final boolean first_sync = SettingsHelper.getBoolean(this, "first_sync_status", false);

		if(!isForegroundSyncInProgress && (!first_sync || file_store_changed || image_store_changed)) {
			syncScreen.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);

			DocumentStoreManager.cancelSync();
			DocumentStoreManager.cleanUp();

			syncDataFromRemoteDB();
		}

		mSyncHandler.removeCallbacks(syncRunnable);
		mSyncHandler.postDelayed(syncRunnable, 3000);

		if (NetworkConnectionHelper.isConnectedViaWiFi(this) && JavaScriptDispatcher.getInstance() != null){
			JavaScriptDispatcher.getInstance().dispatchNetworkStatusChanged("wifi");
		} else if (NetworkConnectionHelper.isConnectedViaMobile(this) && JavaScriptDispatcher.getInstance() != null) {
			JavaScriptDispatcher.getInstance().dispatchNetworkStatusChanged("cellular");
			Map<String, Object> status = BatteryHelper.getEnergyAndDataSavingsStatus(this);
			JavaScriptDispatcher.getInstance().dispatchBatteryAndSaverStatusChangedMessage(status);
		} else {
			if(JavaScriptDispatcher.getInstance() != null)
				JavaScriptDispatcher.getInstance().dispatchNetworkStatusChanged("none");
		}
	}

	@Override
	public void networkUnavailable() {
		if (!NetworkConnectionHelper.isConnected(this)) {
			if(JavaScriptDispatcher.getInstance() != null) {
				JavaScriptDispatcher.getInstance().dispatchNetworkStatusChanged("none");
			}
		} else if (NetworkConnectionHelper.isConnectedViaWiFi(this) && JavaScriptDispatcher.getInstance() != null){
			JavaScriptDispatcher.getInstance().dispatchNetworkStatusChanged("wifi");
		} else if (NetworkConnectionHelper.isConnectedViaMobile(this) && JavaScriptDispatcher.getInstance() != null) {
			JavaScriptDispatcher.getInstance().dispatchNetworkStatusChanged("cellular");
		}
	}

	/**
	 * The arguments are not used; the activity simply finishes.
	 */
	private void exitApp(Bundle args) {
		finish();
	}

	/**
	 * On Boarding related Fields
	 */
	private static class OnboardingPagerAdapter extends FragmentStatePagerAdapter {
		private final View.OnClickListener closeBtnClickListener;

		public OnboardingPagerAdapter(FragmentManager fm, int behavior, View.OnClickListener closeBtnClickListener) {
			super(fm, behavior);
			this.closeBtnClickListener = closeBtnClickListener;
		}

		@Override
		public int getCount() {
			return Application.getResourceHelper().getOnBoardingPages().length;
		}

		@NonNull
		@Override
		public Fragment getItem(int position) {
			// A position beyond the array or a null entry gets a fallback page built around the
			// notification large icon, so the pager never receives null.
			if (Application.getResourceHelper().getOnBoardingPages().length > position && Application.getResourceHelper().getOnBoardingPages()[position] != null) {
				final OnBoardingPage onboardingPage = Application.getResourceHelper().getOnBoardingPages()[position];
				onboardingPage.setCloseBtnClickListener(closeBtnClickListener);
				return onboardingPage;
			}
			final OnBoardingBackgroundImage onBoardingBannerContent = new OnBoardingBackgroundImage(Application.getResourceHelper().getNotificationLargeIcon());
			return new OnBoardingPage.Builder(onBoardingBannerContent).build();
		}
	}

	/**
	 * The close button is shown only on pages whose showCloseButton returns true. Positions
	 * without a page leave it as it was.
	 */
	private final ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override public void onPageSelected(int position) {
			Log.d(TAG, "OnBoarding :: ViewPager - onPageSelected = " + position);
			final OnBoardingPage onBoardingPage = Application.getResourceHelper().getOnBoardingPageAt(position);
			if(onBoardingPage == null) return;

			if(onBoardingPage.showCloseButton()){
				mainBinding.onboarding.articleGalleryCloseButton.setVisibility(View.VISIBLE);
			} else {
				mainBinding.onboarding.articleGalleryCloseButton.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Closing removes the page listener that showOnBoarding added, so a later showOnBoarding does
	 * not register it twice.
	 */
	private final View.OnClickListener onBoardingCloseListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			// Unregister Page Change Listener
			mainBinding.onboarding.onboardingPager.removeOnPageChangeListener(viewPagerPageChangeListener);
			// Hide Background
			mainBinding.onboarding.getRoot().setVisibility(View.GONE);
		}
	};

	/**
	 * Shows nothing when there are no pages or the first is null. Only the current fragment is
	 * resumed. The tab indicator follows the pager, and both close views share one listener.
	 */
	private void showOnBoarding() {
		if (Application.getResourceHelper().getOnBoardingPages().length > 0 && Application.getResourceHelper().getOnBoardingPages()[0] != null) {
			mainBinding.onboarding.onboardingPager.setVisibility(View.VISIBLE);
			mainBinding.onboarding.getRoot().setVisibility(View.VISIBLE);
			mainBinding.onboarding.onboardingPager.setAdapter(new OnboardingPagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, onBoardingCloseListener));

			mainBinding.onboarding.tabLayout.setupWithViewPager(mainBinding.onboarding.onboardingPager, true);
			mainBinding.onboarding.onboardingPager.setCurrentItem(0);

			mainBinding.onboarding.articleGalleryCloseButton.setOnClickListener(onBoardingCloseListener);
			mainBinding.onboarding.articleGalleryCloseText.setOnClickListener(onBoardingCloseListener);
			mainBinding.onboarding.onboardingPager.addOnPageChangeListener(viewPagerPageChangeListener);
		}
	}

	/**
	 * Only the name onboarding is recognized. Other names are logged, and an empty or missing name
	 * does nothing.
	 */
	private void showNativeView(Bundle args) {
		String name = "";
		if (args.containsKey("name")) {
			name = args.getString("name");
		}

		if (StringUtils.isNotEmpty(name)) {
			switch (name) {
				case "onboarding":
					showOnBoarding();
					break;
				default:
					Log.e(TAG, "No native view defined for " + name);
					break;
			}
		}
	}

	//region Media Picker Listener
	private AudioPickerCallback audioPickerCallback = new AudioPickerCallback() {
		@Override
		public void onAudiosChosen(List<ChosenAudio> list) {
			if ( StringUtils.isEmpty(mAudioContentUri) ) {
				return;
			}

			mainBinding.localWebview.post(new Runnable() {
				@Override
				public void run() {
					mainBinding.localWebview.loadUrl(mAudioContentUri);
					mAudioContentUri = null;
				}
			});
		}

		@Override
		public void onError(String s) { }
	};
	//endregion

	/**
	 * Download Manager on Complete Broadcast Receiver
	 */
	private final BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			//Fetching the download id received with the broadcast
			Log.d(TAG, "onReceive :: onDownloadComplete");
			long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			Map<String, Object> query = new HashMap<>();
			query.put("typ", "local_downloads"); query.put("downloadManagerId", downloadId);
			Map<String, Object> docs = DocumentStoreManager.getLocalDataStore().queryData(query);
			if(docs == null || docs.size() <= 0) return;

			List<Map<String, Object>> documents = (List<Map<String, Object>>) docs.get("data");
			if(documents == null || documents.size() <= 0) return;

			// Put status in local db
			Map<String, Object> document = documents.get(0);
			int status = getDownloadStatus(context, downloadId);
			if(status == DownloadManager.STATUS_SUCCESSFUL) {
				document.put("downloadStatus", DownloadManager.STATUS_SUCCESSFUL); document.put("status", 1);
			} else {
				document.put("downloadStatus", DownloadManager.STATUS_FAILED); document.put("status", -1);
			}
			DocumentStoreManager.getLocalDataStore().insertData(JSONUtils.mapToJSON(document), (String) document.get("id"));
		}
	};

	/**
	 * Player Command Handler
	 */
	class PlayerHandlerCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			Bundle bundle;
			switch (msg.what) {
				case 1: {
					bundle = msg.getData();
					/**
					 * Check if Obleno Client Side Insertion is Requested
					 */
					if(bundle.getBoolean("handleOblenoClientSideInsertion")) {
						// Stop the Stream Player, if currently on focus
						if(Player.getInstance().isPlaying() || Player.getInstance().isBuffering())
							Player.getInstance().stopStream();

						// Trigger BUFFERING Playback message to JS
						Player.getInstance().sendFakeBufferingPlayerStateToWeb();

						// API Called with Query Param
						if(bundle.get("oblenoParameter") != null)
							Application.getInstance().getObleno().requestClientSideOblenoAd(bundle, mPlayerHandler, bundle.getString("oblenoParameter"));
						else
							Application.getInstance().getObleno().requestClientSideOblenoAd(bundle, mPlayerHandler, null);

						// With client-side insertion requested, the ad request takes over the
						// bundle and this handler. Nothing else in command 1 runs.
						return true;
					}

					String url = bundle.getString("url", null);

					// To play offline downloads
					String downloadId = bundle.getString("downloadID", null);
					Pair<String, String> downloadMeta = null;
					if(StringUtils.isNotEmpty(downloadId)) {
						// For an offline download, the stored file path replaces the URL, but only
						// when the download is complete. Otherwise the URL from the bundle is
						// used.
						downloadMeta = getDownloadedFileUri(downloadId);

						if(downloadMeta != null && StringUtils.isNotEmpty(downloadMeta.first))
							url = downloadMeta.first;
					}

					if (StringUtils.isEmpty(url))
						return true;

					String tag = bundle.getString("tag", null);
					long pos = bundle.getLong("pos", 0);
					long posDtts = bundle.getLong("posDTTS", -9223372036854775807L);
					float playbackSpeed = bundle.getFloat("playbackSpeed", 1.0f);
					boolean isAudioStream = false;
					boolean startNow = bundle.getBoolean("startNow", true);
					String metaTitle = bundle.getString("metaTitle", null);
					String metaArtist = bundle.getString("metaArtist", null);
					String metaCover = bundle.getString("metaCover", null);
					// When title, artist and metaUrl are all empty, a fallback metadata URL from
					// resources is used, so some metadata source is always present.
					String metaUrl = bundle.getString("metaUrl", null);
					// fallback url for metadata always present
					if (StringUtils.isEmpty(metaTitle)
						&& StringUtils.isEmpty(metaArtist)
						&& StringUtils.isEmpty(metaUrl)) {
						metaUrl = getString(R.string.metadata_fallback_url);
					}
					List playlist = null;
					if (bundle.containsKey("playlist")) {
						playlist = (List) bundle.getSerializable("playlist");
					}

					// The playlist is removed before the bundle is copied into MetaData, so the
					// stored copy does not carry the list. The list itself still goes to
					// PlayerPlayData.
					bundle.remove("playlist");
					Player.MetaData meta = new Player.MetaData(metaTitle, metaArtist, metaCover, metaUrl, isAudioStream, new Bundle(bundle));

					Player.TrackingData trackingData = new Player.TrackingData();
					// The tracking title falls back to the stream URL when the bundle has none.
					String trackingTitle = bundle.getString("trackingTitle", url);

					String quantyooTrackingName = bundle.getString("quantyooParameter", "");

					// Set Firebase & AT Internet tracking title
					trackingData.setAtinternetTitle(trackingTitle);
					trackingData.setFirebaseTitle(trackingTitle);

					// Set Quantyoo specific tracking identifier
					trackingData.setQuantyooTrackingData(new Player.QuantyooTrackingData(
							trackingTitle,
							metaTitle,
							metaArtist,
							quantyooTrackingName,
							false));

					// Matomo
					String matomoParameter = bundle.getString("matomoParameter", "");
					if(StringUtils.isNotEmpty(matomoParameter)) {
						trackingData.setMatomoTrackingData(new Player.MatomoTrackingData(matomoParameter));
					}

					/** If User is already listening to some stream, save the state of that stream first **/
					if(Player.getInstance().isPlaying() && PlayerSaveStateHelper.getInstance().isPlayerStateUpdateRunning()) {
						String oldRecentMediaHash = Player.getInstance().getCurrentMetadataUrlHash();
						if(StringUtils.isEmpty(oldRecentMediaHash)) return true;

						double oldRecentMediaPosInSec = Player.getInstance().getCurrentPosition() / 1000.0;
						double oldRecentMediaDurationInSec = Player.getInstance().getDuration() / 1000.0;

						// Update Player State of the Old Recent Media
						PlayerSaveStateHelper.getInstance().updatePlayerStateWithoutServiceConnection(getApplicationContext(), oldRecentMediaHash, oldRecentMediaPosInSec, oldRecentMediaDurationInSec);
					}

					// Whether App should Remember the Last Known State of Current Play Duration or not
					boolean rememberLastPlayDuration = bundle.getBoolean("rememberLastPos", false);

					String appName = getString(R.string.app_name);

					/**
					 * Check if Cast Device is Connected
					 * If yes, play from Cast Applications
					 */
					if(KonsoleCast.getInstance().isConnected()){
						// Generate Cast Meta Data
						if(StringUtils.isEmpty(metaTitle)) metaTitle = appName;
						// Subtitle
						if(StringUtils.isEmpty(metaArtist)) metaArtist = getString(R.string.cast_default_subtitle);
						// Cover
						if(StringUtils.isEmpty(metaCover)) metaCover = getString(R.string.cast_default_cover);

						// On a connected cast device, empty title, subtitle and cover are filled
						// from resources. The media is sent as audio from pos. The isCastPlay mark
						// lets onCastDeviceDisconnected hand playback back later.
						KonsoleCastMedia konsoleCastMedia = new KonsoleCastMedia.Builder(url)
								.setTitle(metaTitle)
								.setSubTitle(metaArtist)
								.setCoverUrl(metaCover)
								.setStartPos(pos)
								.setStreamType(-1)
								.setContentType(KonsoleCastMedia.Builder.ContentType.Audio)
								.build();

						KonsoleCast.getInstance().playCastMedia(konsoleCastMedia);

						if(meta.playBundle != null) meta.playBundle.putBoolean("isCastPlay", true);

						Player.getInstance().updateMetaData(meta);

						// The last play duration is not remembered for cast playback
						rememberLastPlayDuration = false;
					} else {
						// Play from internal player
						Player.getInstance().setup(MainActivity.this, null, null, 1);
						// The internal player is set up first so that playStream has a service to
						// play through. startNow=false prepares the stream without starting it.
						Player.PlayerPlayData playData = new Player.PlayerPlayData(getApplicationContext(), url, null, tag, false, meta, trackingData, pos, posDtts, playbackSpeed, playlist, startNow);
						Player.getInstance().playStream(playData);
					}

					//region Remember Last Play Duration
					if(rememberLastPlayDuration){
						// For downloads, the original remote URL supplies the hash, so the local
						// file and the online stream share one saved position. An empty URL ends
						// the command.
						if(downloadMeta != null) url = downloadMeta.second;
						if(StringUtils.isEmpty(url)) return true;

						String mediaHash = Utils.convertUrlToMD5(url);
						Map<String, Object> args = Utils.bundleToMap(bundle);
						args.put("id", mediaHash);
						args.put("typ", "player.state.progress.info");
						args.put("ts", Utils.getUnixTimestamp());
						args.remove("rememberLastPos");

						// For Remember Timeout, we also check if user has set Timeout Value
						if(args.containsKey("rememberTimeout")){
							// Add timeout in map
							args.put("timeout", args.get("rememberTimeout"));
							// Remove rememberTimeout from mapArgs
							args.remove("rememberTimeout");
						}

						// Update metaData urlHash
						meta.urlHash = mediaHash;

						// The stored record uses the MD5 of the URL as id and adds a type and a
						// timestamp. It drops rememberLastPos and renames rememberTimeout to
						// timeout. meta.urlHash is set to the same hash.
						PlayerSaveStateHelper.getInstance().updatePlayerStateForThisStream(getApplicationContext(), args, null);
					}
					//endregion
				}
				break;
				case 2: {
					// With a cast device connected, stop pauses the cast media. Otherwise only a
					// playing or buffering stream is stopped.
					if (KonsoleCast.getInstance().isConnected()) {
						KonsoleCast.getInstance().pause();
					} else if(Player.getInstance().isPlaying() || Player.getInstance().isBuffering()) {
						Player.getInstance().stopStream();
					}
				}
				break;
				case 3: {
					if (KonsoleCast.getInstance().isConnected()) {
						KonsoleCast.getInstance().pause();
					} else {
						Player.getInstance().pauseStream();
					}
				}
				break;
				case 4: {
					if (KonsoleCast.getInstance().isConnected()) {
						KonsoleCast.getInstance().resume();
					} else {
						Player.getInstance().resumeStream(MainActivity.this);
					}
				}
				break;
				case 5: {
					// toDTTS wins over toTime, which wins over relative. Times arrive in seconds
					// and are scaled to milliseconds. Example: toTime 30 seeks to 30000 ms, and
					// relative -15 moves back 15000 ms. An absolute timestamp applies only to the
					// internal player, never to cast.
					bundle = msg.getData();
					int toTime = bundle.getInt("toTime", -1);
					int relative = bundle.getInt("relative", 0);
					long toDTTS = bundle.getLong("toDTTS", -1);

					/** if we have absolute timestamp to seek  **/
					if(toDTTS > 0){
						if(!KonsoleCast.getInstance().isConnected())  {
							Player.getInstance().seekToUnixTimestampMs(toDTTS);
							sendPlayerPositionToWebView();
						}
					} else if (toTime >= 0) {
						// If we have toTime (in seconds)
						if (KonsoleCast.getInstance().hasCurrentMediaItem()) {
							KonsoleCast.getInstance().seek(false, toTime * 1000L);
						} else {
							Player.getInstance().seekTo(false, toTime * 1000);
						}
					} else if (relative != 0) {
						// If we have relative (in seconds)
						if (KonsoleCast.getInstance().hasCurrentMediaItem()) {
							KonsoleCast.getInstance().seek(true, relative * 1000L);
						} else {
							Player.getInstance().seekTo(true, relative * 1000);
						}
					}


					// After the seek, the position is saved right away, either through the running
					// update or directly in seconds when the stream is not playing.
					if(Player.getInstance().isPlaying())
						PlayerSaveStateHelper.getInstance().forceUpdateCurrentPlayInfoNow(MainActivity.this);
					else {
						String oldRecentMediaHash = Player.getInstance().getCurrentMetadataUrlHash();
						if(StringUtils.isEmpty(oldRecentMediaHash)) return true;

						double oldRecentMediaPosInSec = Player.getInstance().getCurrentPosition() / 1000.0;
						double oldRecentMediaDurationInSec = Player.getInstance().getDuration() / 1000.0;

						// Update Player State of the Old Recent Media
						PlayerSaveStateHelper.getInstance().updatePlayerStateWithoutServiceConnection(getApplicationContext(), oldRecentMediaHash, oldRecentMediaPosInSec, oldRecentMediaDurationInSec);
					}
				}
				break;
				case 6: {
					// for cast the position is not dispatched here
					if (!KonsoleCast.getInstance().isPlaying()) {
						Player player = Player.getInstance();
						int playState = player.getPlayerState();
						boolean isPaused = playState == 2 || playState == 3;
						boolean liveNowPossible = player.isLiveStream() && player.canSeek() && isPaused;
						if ((player.isPlaying() && !player.isLiveStream()) || liveNowPossible) {
							String tag = "";
							if(player.getCurrentMediaInfos() != null) {
								tag = player.getCurrentMediaInfos().getTag();
							}

							ExoPlayerService.LiveStreamData data = player.getCurrentLiveStreamData();
							JavaScriptDispatcher.getInstance().dispatchPlayerPositionFunction(
									player.getCurrentPosition(),
									player.getDuration(),
									tag,
									player.getBufferedDuration(),
									player.getBufferedPosition(),
									player.hasNext(),
									player.hasPrevious(),
									data.currentPositionInUnixTimeMs);
						}
					}

					mPlayerHandler.sendEmptyMessageDelayed(6, 10000);
				}
				break;
				case 7: {
					// Stops the stream, unbinds and stops the player service, then opens
					// FullscreenVideoPlayerActivity. An empty playlist sends streamURL and tag. A
					// non-empty one sends the list with streamURL as the first item to play.
					// Tracking parameters are passed only when they are non-empty.
					bundle = msg.getData();
					List playlist = new ArrayList<>();
					if (bundle.getSerializable("playlist") != null) {
						playlist = (List) bundle.getSerializable("playlist");
					}
					String url = bundle.getString("url");
					String tag = bundle.getString("tag");

					// Stop Player Stream
					if(Player.getInstance().isPlaying() || Player.getInstance().isBuffering()) Player.getInstance().stopStream();
					// Stop Player Service
					Player.getInstance().unBindService(MainActivity.this);
					serviceBinding = false;
					stopService(new Intent(MainActivity.this, ExoPlayerService.class));

					String appName = getString(R.string.app_name);
					Intent intent = new Intent(MainActivity.this, FullscreenVideoPlayerActivity.class);

					if(playlist != null) {
						if (playlist.isEmpty()) {
							intent.putExtra("streamURL", url);
							intent.putExtra("tag", tag);
						} else {
							// Pass the entire playlist
							intent.putExtra("playlist", (Serializable) playlist);
							// Passes that the stream url previously passed by playerCommand.videoPlayer was not just added to the list of streams, but should be played first.
							intent.putExtra("streamURL", url);
						}
						intent.putExtra("subtitle", bundle.getString("subtitle"));
						intent.putExtra("title", appName);
						intent.putExtra("tag", tag);

						// Check if Matomo Params passed
						String matomoMediaTrackingParams = bundle.getString("matomoParameter", "");
						if(StringUtils.isNotEmpty(matomoMediaTrackingParams)){
							intent.putExtra("matomoParameter", matomoMediaTrackingParams);
						}
						intent.putExtra("trackingTitle",
								StringUtils.isNotEmpty(bundle.getString("trackingTitle")) ? bundle.getString("trackingTitle") : null);
					}

					startActivity(intent);
				}
				break;
				case 10:
					if(KonsoleCast.getInstance().isConnected())
						KonsoleCast.getInstance().showCastControllerDialog(MainActivity.this);
					else
						KonsoleCast.getInstance().showCastConnectionDialog(MainActivity.this);
					break;

				case 11: {
					Bundle mediaBundle = msg.getData();
					List playlist = (List) mediaBundle.getSerializable("playlist");
					int position = mediaBundle.getInt("position");

					// Prepare Service so we can add from playlist
					Player.getInstance().setup(MainActivity.this, null, null, 1);
					Player.getInstance().addAudioToPlaylist(playlist, position);
				}
				break;

				case 12: {
					int position = msg.getData().getInt("position");
					Player.getInstance().removePlaylistItem(position);
				}
				break;

				case 13: {
					Player.getInstance().clearPlaylist(MainActivity.this);
				}
				break;

				case 14: {
					Bundle mediaBundle = msg.getData();
					int itemPosition = mediaBundle.getInt("itemPosition");
					int targetPosition = mediaBundle.getInt("targetPosition");
					Player.getInstance().movePlaylistItem(itemPosition, targetPosition);
				}
				break;

				case 15: {
					Player.getInstance().playNextPlaylistItem();
				}
				break;

				case 16: {
					// Past 5 s, previous restarts the current item. Example: at 7000 ms it seeks
					// to 0, and at 3000 ms it plays the previous item.
					if(Player.getInstance().getCurrentPosition() > 5000L) {
						Player.getInstance().seekTo(0);
					} else {
						Player.getInstance().playPreviousPlaylistItem();
					}
				}
				break;

				case 17: {
					bundle = msg.getData();
					// The position must have been stored as an Integer. Other types are ignored.
					if (bundle.get("position") instanceof Integer) {
						Player.getInstance().startSpecificPlaylistItem(MainActivity.this, bundle.getInt("position"));
					}
				}
				break;
				case 18: {
					final Float playbackRate = (Float) msg.obj;
					Player.getInstance().setPlaybackSpeed(playbackRate);
				}
				break;
				case 19: {
					// arg1 carries the timer length in milliseconds. The page is told through the
					// debounced message 21.
					final int milliseconds = msg.arg1;

					TimerManager.getInstance().setSleepTimer(getApplicationContext(), milliseconds);
					sendPlayerSleepTimerToWebView();
				}
				break;
				case 20: {
					TimerManager.getInstance().removeSleepTimer(getApplicationContext());
					sendPlayerSleepTimerToWebView();
				}
				break;
				case 21: {
					// Stray queued copies are removed first so that only the copy re-posted below
					// keeps the loop alive.
					mPlayerHandler.removeMessages(21);

					if (!TimerManager.getInstance().isTimerEnabled()) return true;

					boolean isActive = TimerManager.getInstance().isSleepTimerActive(getApplicationContext());
					String state = SettingsHelper.getString(MainActivity.this, "player.sleep.timer.state", "NO_TIMER");

					Log.d(TAG, "Timer state :: " + state + " isSleepTimerActive :: " + isActive);
					if (isActive || StringUtils.equals(state, "ELAPSING")) {
						long unixTimeNow = SystemClock.elapsedRealtime();
						// Remaining time is the stored end time minus elapsedRealtime. Example: an
						// end at 1000000 and a now of 940000 report 60000 ms. Updates repeat every
						// 29.5 s while the timer runs, and 0 is sent once it has stopped.
						long diffMilliseconds = TimerManager.getInstance().getTimerFromSharedPrefs(MainActivity.this) - unixTimeNow;

						JavaScriptDispatcher.getInstance().dispatchPlayerSleepTimerMessage(state, diffMilliseconds);
						mPlayerHandler.sendEmptyMessageDelayed(21, 29500);
					} else {
						JavaScriptDispatcher.getInstance().dispatchPlayerSleepTimerMessage(state, 0);
					}
				}
				break;
				case 22: {
					if (Player.getInstance().isLiveStream()) {
						Player.getInstance().goLive();
					}
					break;
				}
			}
			return true;
		}
	}

	/**
	 * JS Calls Handler
	 */
	class JsCallsHandlerCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 1) {
				mainBinding.localWebview.loadUrl((String) msg.obj);
			}
			return true;
		}
	}

	/**
	 * Pauses both WebViews only when a page is loaded and the activity is still paused. Setting
	 * isPaused makes interceptRequest refuse requests and makes onResume resume the timers.
	 */
	private final Runnable webViewPauseRunnable = new Runnable() {
		@Override
		public void run() {
			if (StringUtils.isNotEmpty(mainBinding.localWebview.getUrl())) {
				if ( ! isActivityPaused ) {
					Log.w(TAG, "MainActivity resumed again... Don't pause the webview...");
					return;
				}
				Log.d(TAG, "Pausing Webview...");

				isPaused.set(true);

				mainBinding.localWebview.onPause();
				mainBinding.localWebview.pauseTimers();

				mainBinding.appBrowser.webAltWebview.onPause();
				mainBinding.appBrowser.webAltWebview.pauseTimers();
			}
		}
	};

	/**
	 * Each run starts a sync and re-posts itself 32 s later. Callers remove it before posting, so
	 * one chain runs until onStop or onPause clear the handler.
	 */
	private final Runnable syncRunnable = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "Periodic Sync Started");
			DocumentStoreManager.syncNow();
			// Reschedule the Runnable with Longer Sync Time
			mSyncHandler.postDelayed(syncRunnable, 32000);
		}
	};

	/**
	 * Only a change to the push key is forwarded. An empty or null map, or a map without that key,
	 * is ignored.
	 */
	private final PushConfigurationUpdateListener pushConfigurationUpdateListener = changedConfig -> {
		if(changedConfig == null || changedConfig.size() <= 0 || !changedConfig.keySet().contains(ConfigurationManager.getConfigurationKeyPushKey())) return;

		JavaScriptDispatcher.getInstance().dispatchOnConfigChangedMessage(Collections.singletonMap(ConfigurationManager.getConfigurationKeyPushKey(), changedConfig.get(ConfigurationManager.getConfigurationKeyPushKey())));
	};

	/**
	 * Only CREATED notifications reach the page, with the payload and a false flag. Every event is
	 * logged.
	 */
	private final KonsolePushListener konsolePushListener = new KonsolePushListener() {
		@Override
		public void onNotificationEvent(NotificationType notificationType, final String reference, final NotificationEvent action, final String actionData, String payload) {
			if(action == NotificationEvent.CREATED)
				JavaScriptDispatcher.getInstance().dispatchNotificationMessage(payload, false);
			Log.d("BREAKING_PUSH", "ref: " + reference + "\n action:" + action + "\n data:" + actionData + "\n payload:" + payload);
		}
	};

	/**
	 * mBatteryAndDataSaverModeReceiver tracks changing of Data Saver and Battery Saver Modes
	 * <out>
	 * 		DataSaver: Boolean,
	 * 		BatterySaver: Boolean
	 * </out>
	 */
	private final BroadcastReceiver mBatteryAndDataSaverModeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "BatteryAndDataSaverModeReceiver changed");
			final Map<String, Object> status = BatteryHelper.getEnergyAndDataSavingsStatus(context.getApplicationContext());
			Log.d(TAG, "BatteryAndDataSaverModeReceiver - status :: " + JSONUtils.mapToJSON(status));

			JavaScriptDispatcher.getInstance().dispatchBatteryAndSaverStatusChangedMessage(status);
		}
	};

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
			case 10005:
				if (PermissionHelper.getInstance().permissionGranted(this, Manifest.permission.CAMERA) && pendingMediaBundle != null) {
					takeVideo(pendingMediaBundle);
				} else {
					Log.e(TAG, "onActivityResult with requestCode: " + requestCode + " was called, but pendingBundle was null");
				}
				break;

			case 10004:
				if (PermissionHelper.getInstance().permissionGranted(this, Manifest.permission.CAMERA) && pendingMediaBundle != null) {
					takePicture(pendingMediaBundle);
				} else {
					Log.e(TAG, "onActivityResult with requestCode: " + requestCode + " was called, but pendingBundle was null");
				}
				break;

			case 10002:
				if (PermissionHelper.getInstance().permissionGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE) && pendingMediaBundle != null) {
					openImageGallery(pendingMediaBundle);
				} else {
					Log.e(TAG, "onActivityResult with requestCode: " + requestCode + " was called, but pendingBundle was null");
				}
				break;

			case 10003:
				if (PermissionHelper.getInstance().permissionGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE) && pendingMediaBundle != null) {
					openVideoGallery(pendingMediaBundle);
				} else {
					Log.e(TAG, "onActivityResult with requestCode: " + requestCode + " was called, but pendingBundle was null");
				}
				break;

			case 10001:
				if (PermissionHelper.getInstance().permissionGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE) && pendingMediaBundle != null) {
					openMediaGallery(pendingMediaBundle);
				} else {
					Log.e(TAG, "onActivityResult with requestCode: " + requestCode + " was called, but pendingBundle was null");
				}
				break;

			case 786:
				if ( !PermissionHelper.getInstance().permissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) return;
				if (pendingShareData != null) {
					sharePicture(pendingShareData);
				}
				break;

			case 10008:
				if ( !PermissionHelper.getInstance().permissionGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE) ) return;
				if (pendingMediaBundle != null) {
					uploadMedia(pendingMediaBundle);
				}
				break;

			case 20001:
				if(PermissionHelper.getInstance().permissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
						&& pendingDownloadsContainer != null) {
					downloadFile(pendingDownloadsContainer.getArgs(), pendingDownloadsContainer.getDownloadBundle());
					pendingDownloadsContainer = null;
				} else {
					Log.e(TAG, "onActivityResult with requestCode: " + requestCode + " was called, but pendingBundle was null");
				}
				break;

			case 10007:
				Log.d(TAG, "Audio Content URI :: " + mAudioContentUri);
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult :: " + requestCode);

		if (Activity.RESULT_OK == resultCode) {
			switch (requestCode) {
				case 3111: {
					if (!MediaManager.getInstance().setImageIntentData(data)) {
						Log.e(TAG, "ImageHelper is null in onActivityResult->Picker.PICK_IMAGE_DEVICE");
					}
				}
				break;
				case 4222: {
					if (!MediaManager.getInstance().setImageCameraData(data)) {
						Log.e(TAG, "CameraImageHelper is null in onActivityResult->Picker.PICK_Image_CAMERA");
					}
				}
				break;
				case 5333: {
					if (!MediaManager.getInstance().setVideoIntentData(data)) {
						Log.e(TAG, "VideoHelper is null in onActivityResult->Picker.PICK_VIDEO_DEVICE");
					}
				}
				break;
				case 6444: {
					if (!MediaManager.getInstance().setVideoCameraData(data)) {
						Log.e(TAG, "CameraVideoHelper is null in onActivityResult->Picker.PICK_VIDEO_CAMERA");
					}
				}
				break;
				case 10888:
					if (!MediaManager.getInstance().setMediaIntentData(data)) {
						Log.e(TAG, "MediaHelper is null in onActivityResult->Picker.PICK_MEDIA");
					}
					break;

				case 10009:
					if (data != null)
						CropImageUtil.cropImageForGallery(CropImageUtil.getRealPathFromURI(data.getData(), this), this);
					Log.e(TAG, "MediaHelper is null in onActivityResult->Picker.PICK_MEDIA");

					break;

				default:
					Log.w(TAG, "OnActivityResult ignored with resultCode: " + requestCode);
			}
		}

		if (requestCode == UCrop.REQUEST_CROP) {
			if (Activity.RESULT_OK == resultCode) {
				handleUCropResult(data);
			} else {
				setResultCancelled();
			}
		} else {
			Log.e(TAG, "onActivityResult was called with resultCode " + resultCode + " and requestCode: " + requestCode);
		}
	}

	/**
	 * Returns the local file path and the original URL of a completed download, or null. When the
	 * stored status is not successful, DownloadManager is asked using the handler's context. A
	 * success found there is written back to the record.
	 */
	public Pair<String, String> getDownloadedFileUri(String downloadId) {
		Map<String, Object> query = new HashMap<>();
		query.put("typ", "local_downloads");
		query.put("k", downloadId);

		Map<String, Object> docs = DocumentStoreManager.getLocalDataStore().queryData(query);
		if(docs == null || docs.size() <= 0) return null;

		List<Map<String, Object>> documents = (List<Map<String, Object>>) docs.get("data");
		if(documents == null || documents.size() <= 0) return null;

		Map<String, Object> document = documents.get(0);
		int status = (int) ((double) document.get("downloadStatus"));
		if(status != DownloadManager.STATUS_SUCCESSFUL){
			long managerID = (long) ((double) document.get("downloadManagerId"));
			status = getDownloadStatus(mGeneralHandler.mContext, managerID);
		}

		if(status == DownloadManager.STATUS_SUCCESSFUL) {
			// Put status in local db
			document.put("downloadStatus", DownloadManager.STATUS_SUCCESSFUL); document.put("status", 1);
			DocumentStoreManager.getLocalDataStore().checkAndInsertData(JSONUtils.mapToJSON(document), "k", (String) document.get("downloadID"));

			return new Pair<>((String) document.get("filePath"), (String) document.get("url"));
		}

		return null;
	}

	/**
	 * Cancels the media helper as no photo was returned or adds the photo
	 */
	private void setResultCancelled() {
		setResult(Activity.RESULT_CANCELED, new Intent());

		if (getSupportFragmentManager().findFragmentById(R.id.camera_fragment) != null) {
			getSupportFragmentManager()
					.beginTransaction()
					.remove(getSupportFragmentManager().findFragmentById(R.id.camera_fragment)).commit();
		}

		mainBinding.localWebview.setVisibility(View.VISIBLE);

		if (cameraXImagePath != null) {
			if (mediaTakeImageCameraXCallback != null) {
				mediaTakeImageCameraXCallback.imageChosen(cameraXImagePath);
				mediaTakeImageCameraXCallback = null;
			} else if (mediaPickImageGalleryXCallback != null) {
				mediaPickImageGalleryXCallback.imageChosen(cameraXImagePath);
				mediaPickImageGalleryXCallback = null;
			}
			cameraXImagePath = null;
		}
	}

	/**
	 * Handles the result when the user is done editing a photo
	 */
	private void handleUCropResult(@Nullable Intent data) {
		if (data == null) {
			setResultCancelled();
			return;
		}
		setResultOk(UCrop.getOutput(data));
	}

	/**
	 * Saves the new photo and cancels the helper
	 */
	private void setResultOk(Uri imagePath) {
		cameraXImagePath = imagePath;
		setResultCancelled();
	}

	/**
	 * Returns the key's value from the JSON payload extra, or "" when the payload is missing,
	 * fails to parse or lacks the key.
	 */
	private String getValueFromPushPayload(Intent intent, String key) {
		String value = "";
		if (intent != null && intent.getExtras() != null && intent.getExtras().keySet().contains("payload")) {
			try {
				JSONObject payLoad = new JSONObject(intent.getExtras().getString("payload"));
				value = payLoad.getString(key);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return value;
	}

	//region General Handler
	/**
	 * General Command Handler
	 */
	class GeneralHandlerCallback implements Handler.Callback {
		Bundle bundle;

		@Override
		public boolean handleMessage(@NonNull Message msg) {
			bundle = msg.getData();

			switch (msg.what) {
				// App Extra Commands
				case 100:
					openWebIntent(bundle);
					break;
				case 101:
					showInAppWebView(bundle); break;
				case 102:
					showShareSheet(bundle); break;
				case 103:
					showInfoDialog(bundle); break;
				case 104:
					showNativeView(bundle); break;
				case 105:
					exitApp(bundle); break;
				case 106:
					Utils.hideSoftInput(MainActivity.this); break;
				case 107:
					if(Application.getInstance() instanceof UserCentricsInterface) {
						((UserCentricsInterface) Application.getInstance()).showUsercentricsSecondLayer(mainBinding.userCentricsView);
					}
					break;
				case 108:
					closeAppBrowser();
					break;
				case 203:
					updatePendingDownloadsStatus(); break;
				case 204:
					// Download commands carry the record map in msg.obj, which becomes the stored
					// document.
					downloadMultipleFiles((Map<String, Object>) msg.obj);
					break;
				case 200: {
					downloadFile((Map<String, Object>) msg.obj, bundle);
					break;
				}
				case 201:
				case 202:
					break;
				// Media Collectors
				case 300:
					openMediaGallery(bundle);
					break;
				case 301:
					openImageGallery(bundle);
					break;
				case 302:
					openVideoGallery(bundle);
					break;
				case 303:
					takePicture(bundle);
					break;
				case 304:
					takeVideo(bundle);
					break;
				case 305:
					uploadMedia(bundle);
					break;
				case 306:
					startRecordAudio(bundle);
					break;
				case 307:
					stopRecordAudio(bundle);
					break;
				case 308:
					startRecordAudioPlayback(bundle);
					break;
				case 309:
					stopRecordAudioPlayback(bundle);
					break;

				case 402: {
					reloadWebView();
					break;
				}

				// Fetch Advertising Id
				case 401:
					Application.getInstance().getAdexInterface().fetchAndroidAdvertisingId(MainActivity.this);
					break;

				case 109:
					// Requests the review flow and launches it only when the request succeeds.
					// Failures are logged, and the launch result is not acted on.
					final ReviewManager manager = ReviewManagerFactory.create(MainActivity.this);
					Task<ReviewInfo> request = manager.requestReviewFlow();
					request.addOnCompleteListener(task -> {
						if (task.isSuccessful()) {
							// We got the ReviewInfo object
							final ReviewInfo reviewInfo = task.getResult();

							Task<Void> flow = manager.launchReviewFlow(MainActivity.this, reviewInfo);
							flow.addOnCompleteListener(task2 -> {
								// The flow has finished, no matter the result, we continue our app flow.
							});
						} else {
							// There was some problem, continue regardless of the result.
							Log.e(TAG, "Problem requesting ReviewInfo: " + ((task.getException() != null && task.getException().getMessage() != null) ? task.getException().getMessage() : "null"));
						}
					});
					break;

				default:
					Log.e(TAG, "MISSING MESSAGE TYPE HANDLING: " + msg.what);
					break;
			}
			return true;
		}
	}
	//endregion
}
