/*
 * Runs the app's main screen, which holds a tab bar, a mini player and a popup player, a cast
 * button, a WebView overlay for detail pages and one in-layout dialog that is reused for the
 * feedback and tracking-consent prompts. onCreate wires the parts in a fixed order: locale,
 * layout, cast callbacks, tabs, ad and stream-metadata callbacks on the shared Player singleton,
 * the overlay, deep links and the first-start dialog. Stream titles from ICY metadata are split
 * into artist and title, and a background thread looks up a cover URL over HTTP. mHandler then
 * applies that result on the main thread to the player data and the media notification. Cast
 * connection state lives in the static isCastConnected flag, and adIsPlaying records whether the
 * video-ad overlay should be visible when the activity resumes.
 */
package com.pelrivo.android.paloma.library.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.MediaRouteButton;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.lanredor.caster.CastConfig;
import com.pelrivo.android.library.util.Log;
import com.pelrivo.android.library.util.SettingsHelper;
import com.pelrivo.android.library.widget.ConfigurableHorizontalScrollView;
import com.pelrivo.android.library.widget.ConfigurableTabHost;
import com.pelrivo.android.library.widget.util.TabsAndDetailsManager;
import com.pelrivo.android.paloma.library.Application;
import com.pelrivo.android.paloma.library.R;
import com.pelrivo.android.paloma.library.data.TabConfigDataObject;
import com.pelrivo.android.paloma.library.fragment.interfaces.BackHandler;
import com.pelrivo.android.paloma.library.interfaces.advertising.KonsoleAdsInterface;
import com.pelrivo.android.paloma.library.interfaces.advertising.KonsoleCompanionListener;
import com.pelrivo.android.paloma.library.mediaplayer.Player;
import com.pelrivo.android.paloma.library.mediaplayer.data.PlayableDataObject;
import com.pelrivo.android.paloma.library.mediaplayer.data.StreamDataObject;
import com.pelrivo.android.paloma.library.mediaplayer.notification.MediaNotification;
import com.pelrivo.android.paloma.library.mediaplayer.state.StreamType;
import com.pelrivo.android.paloma.library.mediaplayer.view.MiniPlayer;
import com.pelrivo.android.paloma.library.mediaplayer.view.PopupPlayer;
import com.pelrivo.android.paloma.library.util.GetMetaDataChromeCast;
import com.pelrivo.android.paloma.library.util.ImageViewIndicatorFactory;
import com.pelrivo.android.paloma.library.util.LocaleHelper;
import com.pelrivo.android.paloma.library.util.TabbarAnimation;
import com.pelrivo.media.library.service.ExoPlayerService;
import com.mngads.MNGAdsFactory;
import com.mngads.listener.MNGAdsSDKFactoryListener;

import f.b.j.f.i_2;
import f.b.j.f.j_2;
import f.b.j.i.d;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the ad factory's listener in onCreate only when that factory has not finished
 * initializing. Its three factory callbacks at the end of the class only log or do nothing. Tab
 * changes are passed straight to the base class.
 */
public class MainActivity extends MainActivityBase implements TabHost.OnTabChangeListener,
        MNGAdsSDKFactoryListener {

    /**
     * Bundle keys read by showKonsoleDialog. Each key present in the bundle sets the matching
     * dialog view. A key that is absent leaves that view with the text it already had.
     */
    public static final String KONSOLE_DIALOG_LINK = "link";
    public static final String KONSOLE_DIALOG_TITLE = "title";
    public static final String KONSOLE_DIALOG_TEXT = "text";
    public static final String KONSOLE_DIALOG_MAIN_BUTTON = "button";
    /**
     * Once this flag is true, checkForFeedbackDialog stops counting starts. This class only reads
     * the flag and never writes it.
     */
    public static final String PREF_KEY_FEEDBACK_SEND = "PREF_KEY_FEEDBACK_SEND";
    /**
     * Counts app starts since the feedback dialog was last shown. Only checkForFeedbackDialog
     * increments it, and showFeedback resets it to 0.
     */
    public static final String PREF_KEY_APP_START = "PREF_KEY_APP_START";
    /**
     * The presence of this key decides whether the tracking dialog opens at the end of onCreate.
     * Its stored value is never checked.
     */
    public static final String SETTINGS_KEY_TRACKING_DIALOG_SHOWN = "tracking_dialog_shown";
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Static, so every instance shares one cast state. Only the connection callback in
     * setUpPlayButton writes it. playThroughCast, stopCast and isCastConnect read it.
     */
    public static boolean isCastConnected = false;
    /**
     * Message codes for mHandler. Code 1 carries title, artist and cover URL from the cover
     * thread. Code 2 reports an empty stream title.
     */
    private static final int UPDATE_METADATA_AND_COVER = 1;
    private static final int RECEIVED_EMPTY_METADATA = 2;
    /**
     * Start-count goals for the feedback dialog. checkForFeedbackDialog compares the counter
     * against the live value of 10.
     */
    private static final int FEEDBACK_APP_START_COUNTER_GOAL_DEBUG = 3;
    private static final int FEEDBACK_APP_START_COUNTER_GOAL_LIVE = 10;
    /**
     * Length of the tab bar scroll animation in milliseconds. It covers both the trip out and the
     * trip back.
     */
    private static final int TABBAR_ANIMATION_DURATION = 3000;

    /**
     * Player views looked up in onCreate. The companion-banner and resume code refresh both of
     * them from Player's current data object.
     */
    MiniPlayer miniPlayer;
    PopupPlayer popupPlayer;
    private RelativeLayout detailOverlay;
    private LinearLayout konsoleAdsContainer;
    private FrameLayout adOverlayView;
    private LinearLayout adOverlayContainer;
    /**
     * Set to true when an ad plays or resumes, and to false on pause, end or error, but only when
     * the overlay container was found. onResume uses it to restore the overlay, and onEnded uses
     * it to decide whether to restart a live stream.
     */
    private boolean adIsPlaying = false;
    /**
     * Cast helper obtained in onCreate. It stays null before that point, which
     * setMediaButtonPopUpPlayer checks for.
     */
    private CastConfig caster;

    /**
     * Receives callbacks for the ads SDK's companion banner. It is attached at the end of onCreate
     * only when the ads service is enabled. It shows or hides the in-layout ads container together
     * with the popup player's banner.
     */
    private final KonsoleCompanionListener konsoleCompanionListener = new KonsoleCompanionListener() {

        @Override
        public void spotDurationLeft(String timeLeft) {
            // Both players show the localized prefix, a space and the remaining time. For example,
            // a timeLeft of 0:15 is shown after the spot-ends text.
            if (miniPlayer != null) {
                miniPlayer.setSpotTimeLeftText(getString(R.string.spot_ends_in_text)+" "+timeLeft);
            }
            if (popupPlayer != null) {
                popupPlayer.setSpotTimeLeftText(getString(R.string.spot_ends_in_text)+" "+timeLeft);
            }
        }

        @Override
        public void willShowCompanionBanner() {
            // nothing to do
        }

        @Override
        public void onCompanionBannerShowing() {
            // onDestroy sets the container to null, so callbacks that arrive later skip it.
            if (konsoleAdsContainer!= null) {
                konsoleAdsContainer.setVisibility(View.VISIBLE);
            }
            popupPlayer.showCompanionBanner();
        }

        @Override
        public void onCompanionBannerHiding() {
            // Hiding restores the normal player details after the banner, so both views show the
            // current playable again.
            if (konsoleAdsContainer!= null) {
                konsoleAdsContainer.setVisibility(View.GONE);
            }
            popupPlayer.hideCompanionBanner();

            //update player view with current state
            miniPlayer.updatePlayingDetails(Player.getInstance().dataObject());
            popupPlayer.updatePlayingDetails(Player.getInstance().dataObject());
        }

        @Override
        public void onCompanionBannerFailed() {
            // A failed banner is treated like a hidden one, except that the player details are not
            // refreshed.
            if (konsoleAdsContainer!= null) {
                konsoleAdsContainer.setVisibility(View.GONE);
            }
            popupPlayer.hideCompanionBanner();
        }
    };

    /*
     * Custom OnClickListener for Feedback Main Button
     */

    private void openSettingsFromFeedback(View v) {
        // Hides the dialog first, then switches to the settings tab and calls showDetails(2, null)
        // on it.
        hideKonsoleDialog();
        selectTab("settings");
        showDetails(2, null);
    }

    /*
     * Custom OnClickListener for Feedback Close Button
     */
    private void dismissFeedbackDialog(View v) {
        hideKonsoleDialog();
    }

    /**
     * Checks if the conditions are met to show the feedback dialog to ask the
     * user to rate the app
     */
    private void checkForFeedbackDialog() {
        // check if the feedback was already send, if not then check the app
        // start counter
        if (!SettingsHelper.getBoolean(this, PREF_KEY_FEEDBACK_SEND, false)) {
            // The counter is incremented in memory only. A stored 9 becomes 10, which reaches the
            // goal of 10, so the dialog opens and showFeedback stores 0. A stored 3 becomes 4,
            // which is saved. This class never stores a value at or above the goal.
            final int appStartCounter = SettingsHelper.getInteger(this, PREF_KEY_APP_START, 0) + 1;
            // if goal is reached then show feedback dialog
            if (appStartCounter >= FEEDBACK_APP_START_COUNTER_GOAL_LIVE)
                showFeedback();
            else
                SettingsHelper.set(this, PREF_KEY_APP_START, appStartCounter);
        }
    }

    private void fetchCoverUrlFromTitleAndArtist(final String titleName, final String artistName) {
        // The lookup runs on its own thread because Android forbids blocking network calls on the
        // main thread. The thread always posts a message to mHandler, even when the request or
        // parsing fails; in that case the cover is null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String base_cover_url;
                // API 21 and later use the secure base URL resource. Older versions use the plain
                // one.
                if (Build.VERSION.SDK_INT >= 21)
                    base_cover_url = getString(R.string.fetch_cover_base_url_secure);
                else
                    base_cover_url = getString(R.string.fetch_cover_base_url);
                // Title and artist are appended as query parameters whose names come from string
                // resources. The builder URL-encodes their values.
                Uri.Builder uriBuilder = Uri.parse(base_cover_url).buildUpon();
                uriBuilder.appendQueryParameter(getString(R.string.title_query_param_name),
                        titleName);
                uriBuilder.appendQueryParameter(getString(R.string.artist_query_param_name),
                        artistName);
                String requestUri = uriBuilder.build().toString();
                Log.d(TAG, "URI for Cover :: " + requestUri);
                // A new HTTP client is created for every lookup. Any network failure is only
                // printed and leaves JSONResponse null.
                HttpClient client = new DefaultHttpClient();
                HttpGet getRequest = new HttpGet(requestUri);

                // Execute the search request and receive a JSON string response
                String JSONResponse = null;
                try {
                    HttpResponse response = client.execute(getRequest);
                    HttpEntity entity = response.getEntity();
                    // A response without an entity leaves JSONResponse null, so parsing is
                    // skipped.
                    if (entity != null)
                        JSONResponse = EntityUtils.toString(entity);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Extract cover URL from JSON String response
                String coverUrl = null;
                if (JSONResponse != null) {
                    try {
                        JSONObject jsonResponse = new JSONObject(JSONResponse);
                        String JSONCover = "cover";
                        // Only a top-level cover field is used. A body without that field, or one
                        // that does not parse, leaves coverUrl null.
                        if (jsonResponse.has(JSONCover))
                            coverUrl = jsonResponse.getString(JSONCover);
                    } catch (JSONException e) {
                        // If an error is thrown when executing any of the
                        // above statements in the "try" block, catch the
                        // exception here, so the app doesn't crash. Print a log
                        // message with the message from the exception.
                        e.printStackTrace();
                    }
                }
                // A literal false value is treated as no cover, so the handler falls back to the
                // stream icon.
                if (coverUrl != null && coverUrl.equals("false"))
                    coverUrl = null;

                // Send results to UI thread and launch notification update
                Message topmsg = Message.obtain(mHandler, UPDATE_METADATA_AND_COVER);
                Bundle bdl = new Bundle();
                bdl.putString("title", titleName);
                bdl.putString("artist", artistName);
                bdl.putString("cover_url", coverUrl);
                topmsg.setData(bdl);
                mHandler.sendMessage(topmsg);
            }
        }).start();
    }

    /**
     * Initialize the CastButton on the UI. This code can be used with any
     * ActionBar implementation.
     *
     */
    private void setUpMediaRouteButton() {
        // The button is looked up in the activity layout, so this must run after setContentView
        // and after caster is set.
        MediaRouteButton mediaRouteButton = (MediaRouteButton) findViewById(R.id.media_route_button);
        // Registers the button with the cast helper first. The code below then replaces its remote
        // indicator with a drawable read from styled attributes, and the TypedArray is recycled
        // once the drawable has been read.
        caster.setupMediaRouteButton(mediaRouteButton, false);
        // storing our style here
        TypedArray a = new d(getApplicationContext(), i_2.a).obtainStyledAttributes(null,
                j_2.a, f.b.j.f.a.a, 0);

        // retrieving value from our style
        Drawable drawable = a.getDrawable(j_2.d);

        // assign the value to our button
        mediaRouteButton.setRemoteIndicatorDrawable(drawable);

        // closing a TypedArray
        a.recycle();
    }

    /**
     * Registers the cast connection and cast session callbacks.
     *
     */
    private void setUpPlayButton() {
        // Connection state goes into the static flag. On connect, any local playback, including an
        // ad, is stopped so that audio does not play both on the device and on the receiver.
        caster.setConnectionCallback(new CastConfig.ConnectionCallback() {

            @Override
            public void onDisconnected() {
                isCastConnected = false;
            }

            @Override
            public void onConnected() {
                isCastConnected = true;
                if (Player.getInstance().isPlaying() || Player.getInstance().builder().isAdPlaying())  {
                    Player.getInstance().stop();
                }

            }
        });

        // The session callbacks only log.
        caster.setCastSessionCallback(new CastConfig.CastSessionCallback() {

            @Override
            public void onCastSessionPlaying() {
                Log.e("Casteropi", "Playing video");

            }

            @Override
            public void onCastSessionPaused() {
                Log.e("Caster", "Paused video");
            }

            @Override
            public void onCastSessionFinished() {
                Log.e("Casteropi", "Finished playing video");

            }

            @Override
            public void onCastSessionBegan() {
                Log.e("Casteropi", "Began playing video");
            }

        });
    }

    /**
     * shows the feedback dialog and resets the counter for showing the dialog
     */
    private void showFeedback() {
        // This bundle sets no link key, so the link view keeps any text it had before. Passing
        // null as the link listener makes the link simply hide the dialog.
        final Bundle bundle = new Bundle();
        bundle.putString(KONSOLE_DIALOG_TITLE, getString(R.string.dialog_feedback_title));
        bundle.putString(KONSOLE_DIALOG_TEXT, getString(R.string.dialog_feedback_text));
        bundle.putString(KONSOLE_DIALOG_MAIN_BUTTON, getString(R.string.dialog_feedback_main_btn));
        showKonsoleDialog(bundle, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettingsFromFeedback(v);
            }
        }, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissFeedbackDialog(v);
            }
        });
        // reset app start counter to restart counting
        SettingsHelper.set(this, PREF_KEY_APP_START, 0);
    }

    /**
     * shows the tracking dialog and disables tracking until the user agrees
     */
    private void showTrackingDialogOnFirstStart() {
        // The shown flag is stored before the dialog appears, so the dialog will not return even
        // if the user leaves without answering. Tracking stays off until the main button is
        // pressed.
        SettingsHelper.set(this, SETTINGS_KEY_TRACKING_DIALOG_SHOWN, true);
        SettingsHelper.set(this, "ENABLE_TRACKING", false);
        Bundle bundle = new Bundle();
        bundle.putString(KONSOLE_DIALOG_TITLE, getString(R.string.konsole_dialog_tracking_title));
        bundle.putString(KONSOLE_DIALOG_TEXT, getString(R.string.konsole_dialog_tracking_text));
        bundle.putString(KONSOLE_DIALOG_LINK, getString(R.string.konsole_dialog_tracking_link));
        bundle.putString(KONSOLE_DIALOG_MAIN_BUTTON,
                getString(R.string.konsole_dialog_tracking_main_btn));
        showKonsoleDialog(bundle, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting turns tracking on, hides the dialog and tells the ads SDK to reload
                // its config parameters.
                SettingsHelper.set(MainActivity.this, "ENABLE_TRACKING", true);
                hideKonsoleDialog();
                KonsoleAdsInterface adsSdkImpl = Application
                        .getResourceHelper().getAdsSdkImpl();
                adsSdkImpl.updateConfigParams(getApplicationContext());
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link opens the privacy page in the detail overlay without closing the
                // dialog. Nothing happens when the tabconfig entry is missing or when the check on
                // getDataType fails.
                TabConfigDataObject tabConfigDataObject = Application.getDataManager()
                        .getSingleData("tabconfig", "privacy_url", null,
                                TabConfigDataObject.class);
                if (tabConfigDataObject != null
                        && k.a.a.b.b.f(tabConfigDataObject.getDataType())) {
                    // For a German default language, the value from getK4 is used when it passes
                    // the check and is not the literal false. Otherwise getDataType supplies the
                    // URL.
                    if (k.a.a.b.b.a(Locale.getDefault().getLanguage(),
                            Locale.GERMAN.getLanguage())
                            && k.a.a.b.b.f(tabConfigDataObject.getK4())
                            && !k.a.a.b.b.a(tabConfigDataObject.getK4(), "false")) {
                        showDetailOverlay(tabConfigDataObject.getK4());
                    } else {
                        showDetailOverlay(tabConfigDataObject.getDataType());
                    }
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing hides the dialog and refreshes the ads config while tracking is still
                // disabled.
                hideKonsoleDialog();
                KonsoleAdsInterface adsSdkImpl = Application
                        .getResourceHelper().getAdsSdkImpl();
                adsSdkImpl.updateConfigParams(getApplicationContext());
            }
        });
    }

    @Override
    protected void animateTabBar() {
        // Runs only when the SCROLL_TABS setting is true. Otherwise the arrows and the scroll
        // listener are left untouched.
        if (SettingsHelper.getBoolean(getApplicationContext(), "SCROLL_TABS")) {
            final ConfigurableHorizontalScrollView scrollView = (ConfigurableHorizontalScrollView) findViewById(R.id.activity_main_tabs_scrollview);
            // The distance is the total tab width minus the screen width. For example, 8 tabs of
            // 150 px on a 1080 px screen give 120 px. A half-cycle CycleInterpolator follows
            // sin(pi*t), so the value rises to its peak and falls back to 0.
            Animation a = new TabbarAnimation(
                    scrollView,
                    tabHost.getTabWidget().getTabCount()
                            * tabManger.getIndicatorFactory().getTabWidth()
                            - getResources().getDisplayMetrics().widthPixels);
            a.setInterpolator(new CycleInterpolator(0.5f)); // 0.5 for NO fullcircle, cycle back to start
            a.setDuration(TABBAR_ANIMATION_DURATION);
            scrollView.startAnimation(a);
            // initial we are at position left so hide the left arrow
            findViewById(R.id.tabbar_arrow_left).setVisibility(View.INVISIBLE);
            // add listener to the scrollview to toggle the visibility of the arrows depending on
            // the scroll position
            scrollView.setConfigurableHorizontalScrollViewListener(new ConfigurableHorizontalScrollView.ConfigurableHorizontalScrollViewListener() {
                @Override
                public void onScrollStopped(int scrollPx, int oldScrollPx, int oldScrollY) {
                    // Arrow visibility depends on where scrolling stops. A position of 0 is the
                    // left edge. The right edge is reached when the content's right equals the
                    // view width plus the scroll, for example 1200 == 1080 + 120. Any other
                    // position shows both arrows.
                    if (scrollPx == 0) {
                        // we are at the left hide arrow
                        findViewById(R.id.tabbar_arrow_left).setVisibility(View.INVISIBLE);
                        findViewById(R.id.tabbar_arrow_right).setVisibility(View.VISIBLE);
                    } else if (scrollView.getChildAt(0).getRight() == (scrollView.getWidth() + scrollPx)) {
                        // we are at the right hide right arrow
                        findViewById(R.id.tabbar_arrow_right).setVisibility(View.INVISIBLE);
                        findViewById(R.id.tabbar_arrow_left).setVisibility(View.VISIBLE);
                    } else {
                        // we are in middle show both arrows
                        findViewById(R.id.tabbar_arrow_left).setVisibility(View.VISIBLE);
                        findViewById(R.id.tabbar_arrow_right).setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onScrollChanged(ConfigurableHorizontalScrollView scrollView, int x, int y, int oldX, int oldY) {
                    // currently not used
                }
            });
        }
    }

    public void checkIntent() {
        // Reads the intent the activity was started with. Starts from the recents list return
        // early, so an old link does not reopen its tab.
        Intent intent = getIntent();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            // App was launched from history so check nothing here
            Log.v(TAG, "DeepLink : App was launched from history");
            return;
        }
        if (!k.a.a.b.b.d(intent.getAction())) {
            Uri intentUri = intent.getData();
            if (intentUri != null) {
                Log.v(TAG, "DeepLink : Intent received with URI:" + intentUri.toString());
                // Expects a URI whose host is open and whose first path segment is a tab tag; for
                // example, the path /news selects the tab tagged news. Other hosts or an empty
                // path do nothing.
                if (intentUri.getHost().equals("open")) {
                    List<String> params = intentUri.getPathSegments();
                    if (params.size() > 0) {
                        String tag = params.get(0);
                        // The loop does not stop at the first match, so duplicate tags call
                        // selectTab once for each match.
                        for (TabConfigDataObject tab : tabConfig) {
                            if (tab.getTag().equals(tag)) {
                                Log.v(TAG, "DeepLink : Opening tab for tag: " + tag);
                                selectTab(tag);
                            }
                        }
                    }
                }
            }
        }
    }

    public PopupPlayer getPopupPlayer() {
        return popupPlayer;
    }

    public void hideDetailOverlay() {
        // Before API 18 the page is cleared with clearView. Later versions load about:blank
        // instead, so the old page does not stay in the WebView.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            ((WebView) findViewById(R.id.detail_webview))
                    .clearView();
        } else {
            ((WebView) findViewById(R.id.detail_webview))
                    .loadUrl("about:blank");
        }
        detailOverlay.setVisibility(View.GONE);
    }

    public void hideKonsoleDialog() {
        // Only hides the dialog view. Its texts and listeners stay in place until the next
        // showKonsoleDialog.
        findViewById(R.id.konsole_dialog).setVisibility(View.GONE);
    }

    public boolean isCastConnect() {
        return isCastConnected;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Picks the UI language: German when the default locale's display language contains
        // Deutsch, and English in every other case, including when the package lookup throws.
        Context context = getBaseContext();
        boolean hasGermanConfig = false;
        try {
            PackageManager manager = context.getPackageManager();
            manager.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Locale loc = Locale.getDefault();
            if (loc.getDisplayLanguage().contains("Deutsch"))
                hasGermanConfig = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (hasGermanConfig) {
            LocaleHelper.setLangToGerman(context);
        } else {
            LocaleHelper.setLangToEnglish(context);
        }

        // While this activity is in front, the hardware volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The layout must be set before any findViewById below and before the cast setup, which
        // looks up its button.
        setContentView(R.layout.activity_main);
        caster = CastConfig.getInstance(this);

        // Create TabHost
        tabHost = (ConfigurableTabHost) findViewById(android.R.id.tabhost);

        // Create Generic ImageView-Tab-Factory
        ImageViewIndicatorFactory imageViewFactory = new ImageViewIndicatorFactory(this);
        // Setup
        tabHost.setup();
        // tabHost.setup() must run before the manager adds tabs, because a TabHost outside a
        // TabActivity needs it to find its tab widget and content.
        tabManger = new TabsAndDetailsManager(this, tabHost, R.id.realtabcontent, imageViewFactory,
                false);

        // Fix Height of Tabs
        int height = imageViewFactory.getTabHeight();
        // The tab widget height is set from the indicator factory, so the tab row matches the
        // image height.
        tabHost.getTabWidget().getLayoutParams().height = height;

        miniPlayer = (MiniPlayer) findViewById(R.id.mini_player);
        popupPlayer = (PopupPlayer) findViewById(R.id.popup_player);
        konsoleAdsContainer = (LinearLayout) findViewById(R.id.konsoleAdsContainer);

        // When the ad factory is not ready yet, this activity registers to hear when it finishes.
        if (MNGAdsFactory.isInitialized()) {
            Log.i(TAG, "MNGAdsFactory is initialized");
        } else {
            MNGAdsFactory.setMNGAdsSDKFactoryListener(this);
            Log.i(TAG, "MNGAdsFactory is not initialized");
        }

        // intialize our cast button on the layout

        setUpPlayButton();
        setUpMediaRouteButton();

        // Tabs are built only after tabManger exists. checkIntent and animateTabBar later depend
        // on those tabs.
        createOrUpdateTabs();

        // initialize companion ad with views
        adOverlayContainer = (LinearLayout) findViewById(R.id.overlay_rmsi_ad_container);
        adOverlayView = (FrameLayout) findViewById(R.id.overlay_rmsi_ad_view);

        // The overlay view is handed to the shared Player, so companion ads render into it.
        Player.getInstance().setCompanionAdViewGroup(adOverlayView);

        // set the ad callback so we can react to ad events
        Player.getInstance().addVideoAdCallback(new VideoAdPlayer.VideoAdPlayerCallback() {

            @Override
            public void onLoaded() {
            }

            @Override
            public void onError() {
                // Errors, pauses and ends hide the overlay and clear adIsPlaying. Play and resume
                // show the overlay and set the flag.
                if (adOverlayContainer != null) {
                    adOverlayContainer.setVisibility(View.GONE);
                    adIsPlaying = false;
                }

            }

            @Override
            public void onEnded() {
                // When an ad ends during a live stream, playback is muted, stopped, marked as
                // ad-completed and started again. The cast assumes that live data is a
                // StreamDataObject.
                if (adIsPlaying && Player.getInstance().dataObject().type() == StreamType.LIVE) {
                    Player.getInstance().getService().setVolume(0f);
                    Player.getInstance().stop();
                    // set ad is completed, so we can change the ext for playing
                    ((StreamDataObject) Player.getInstance().dataObject()).setAdCompleted(true);
                    Player.getInstance().play();
                }
                if (adOverlayContainer != null) {
                    adOverlayContainer.setVisibility(View.GONE);
                    adIsPlaying = false;
                }
            }

            @Override
            public void onPause() {
                if (adOverlayContainer != null) {
                    adOverlayContainer.setVisibility(View.GONE);
                    adIsPlaying = false;
                }
            }

            @Override
            public void onPlay() {
                if (adOverlayContainer != null) {
                    adOverlayContainer.setVisibility(View.VISIBLE);
                    adIsPlaying = true;
                }
            }

            @Override
            public void onResume() {
                if (adOverlayContainer != null) {
                    adOverlayContainer.setVisibility(View.VISIBLE);
                    adIsPlaying = true;
                }
            }

            @Override
            public void onVolumeChanged(int percentage) {

            }

            @Override
            public void onBuffering() {

            }
        });

        // Every metadata entry is forwarded to the ads SDK. Only the stream title drives the cover
        // lookup.
        Player.getInstance().addIcyMetaDataCallback(new ExoPlayerService.IcyMetaDataCallback() {

            @Override
            public void onIcyMetaDataReceived(String streamTitle, String streamUrl,
                                              HashMap<String, String> metaData) {
                Log.d(TAG, "Stream Title : " + streamTitle + " ==> Stream URL : " + streamUrl
                        + " ==> MetaData : " + metaData.toString());
                // forward every metadata entry to the ads SDK
                for (String metaDataName: metaData.keySet()) {
                    Application.getResourceHelper().getAdsSdkImpl().onMetadata(metaDataName,metaData.get(metaDataName));
                }
                // A non-empty title goes to the cover lookup. A null or empty title sends
                // RECEIVED_EMPTY_METADATA instead.
                if (streamTitle != null && streamTitle.length() > 0 && !streamTitle.isEmpty()) {
                    String title;
                    String artist;
                    // This is the value returned for the marker adwData. When it is 0, the whole
                    // title belongs to another SDK and is dropped without a lookup. When it is
                    // above 0, only the text before that position is kept.
                    int indexOfOblenoMetadata = k.a.a.b.b.b(streamTitle, "adwData");
                    if (indexOfOblenoMetadata == 0) {
                        Log.w(TAG, "This ICY Metadata is for OblenoSDK, not for our App");
                        return;
                    }
                    if (indexOfOblenoMetadata > 0)
                        streamTitle = k.a.a.b.b.k(streamTitle, 0, indexOfOblenoMetadata);
                    // Splits at the first hyphen only. For example, "Artist - Song - Live" gives
                    // artist Artist and title "Song - Live", while "Jingle" with no hyphen gives
                    // an empty artist and title Jingle.
                    String[] stringPieces = streamTitle.split("-", 2);
                    if (stringPieces.length < 2) {
                        // no artist separator, use the whole text as title
                        artist = "";
                        title = stringPieces[0].trim();
                    } else {
                        artist = stringPieces[0].trim();
                        title = stringPieces[1].trim();
                    }
                    // The cover thread and then mHandler update the player data and the
                    // notification.
                    fetchCoverUrlFromTitleAndArtist(title, artist);
                } else {
                    Log.e(TAG, "Received Empty Stream Title from Metadata");
                    mHandler.sendEmptyMessage(RECEIVED_EMPTY_METADATA);
                }
            }

            @Override
            public void onIcyHeadersReceived(int bitrate, String genre, String radioName,
                                             String url, boolean description) {
                Log.d(TAG, "Stream Bitrate : " + bitrate + " ==> Radio Name : " + radioName
                        + " ==> URL : " + url);

            }
        });

        // Check Intent for Tracks
        checkExtras(getIntent());

        // The tab bar is animated after the tabs are created, because the scroll distance uses the
        // tab count.
        animateTabBar();

        /*
         * Check App Start if this was the app starts goal and eventually show
         * feedback dialog asking to rate app in PlayStore
         */
        if (Application.getInstance().isDiggaFM() || Application.getInstance().isPaloma()) {
            // The start counter only runs for the two app variants that Application reports here.
            checkForFeedbackDialog();
        }

        // The overlay's WebView runs JavaScript with DOM storage. The plain WebViewClient keeps
        // link navigation inside the WebView.
        detailOverlay = (RelativeLayout) findViewById(R.id.detail_overlay);
        ((WebView) findViewById(R.id.detail_webview))
                .setWebViewClient(new WebViewClient());
        ((WebView) findViewById(R.id.detail_webview))
                .getSettings().setJavaScriptEnabled(true);
        ((WebView) findViewById(R.id.detail_webview))
                .getSettings().setDomStorageEnabled(true);
        ((WebView) findViewById(R.id.detail_webview))
                .setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view, int progress) {
                        // Once loading passes 15 percent while the spinner is still visible, the
                        // spinner is hidden and the history is cleared. This stops goBack from
                        // returning to the page shown before. Later progress events skip this
                        // because the spinner is already gone.
                        if (progress > 15 && findViewById(R.id.detail_progress).getVisibility() == View.VISIBLE) {
                            findViewById(R.id.detail_progress).setVisibility(View.GONE);
                            view.clearHistory();
                        }
                    }
                });
        // The empty click listener consumes taps, so they do not reach the views beneath the
        // overlay.
        detailOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        findViewById(R.id.detail_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDetailOverlay();
            }
        });
        findViewById(R.id.detail_forward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((WebView) findViewById(R.id.detail_webview))
                        .goForward();
            }
        });
        findViewById(R.id.detail_backward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((WebView) findViewById(R.id.detail_webview))
                        .goBack();
            }
        });

        // Deep links are handled only after the tabs exist, because selectTab needs them.
        checkIntent();

        // The dialog is shown only when the key has never been stored.
        if (!SettingsHelper.contains(this, SETTINGS_KEY_TRACKING_DIALOG_SHOWN)) {
            showTrackingDialogOnFirstStart();
        }
        KonsoleAdsInterface adsSdkImpl = Application.getResourceHelper().getAdsSdkImpl();
        // The companion banner is attached only when the ads service is enabled. The companion
        // listener then controls the container's visibility.
        if (adsSdkImpl.isServiceEnabled()){
            adsSdkImpl.addCompanionViewToLayout(konsoleAdsContainer, konsoleCompanionListener);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so that late companion callbacks skip the container. The shared Player is then
        // unbound from the application context.
        konsoleAdsContainer = null;
        Player.unbind(getApplicationContext());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // close the open overlays first, then let the current fragment or the base handle back
            if (detailOverlay.getVisibility() == View.VISIBLE) {
                hideDetailOverlay();
                return true;
            }
            if (popupPlayer != null && popupPlayer.isShown()) {
                popupPlayer.hide();
                return true;
            }
            // A fragment implementing BackHandler always consumes back, so onKeyDownCommon and the
            // base class are never reached while it is current.
            if (tabManger.getCurrentFragment() instanceof BackHandler) {
                ((BackHandler) tabManger.getCurrentFragment()).onBackPressed();
                return true;
            }
            if (onKeyDownCommon(keyCode, event)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // New intents only go through checkExtras. The deep-link handling in checkIntent does not
        // run for them.
        checkExtras(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //update with the current playerState if we resume
        if (Player.getInstance().dataObject() != null) {
            miniPlayer.updatePlayingDetails(Player.getInstance().dataObject());
            popupPlayer.updatePlayingDetails(Player.getInstance().dataObject());
            if (adIsPlaying) {
                adOverlayContainer.setVisibility(View.VISIBLE);
            } else {
                adOverlayContainer.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onTabChanged(String tabId) {
        super.onTabChanged(tabId);
    }

    @Override
    public void openTab(String name) {
        selectTab(name);
    }

    /**
     * Does nothing unless a cast session is connected. Audio tracks are sent as podcast media data
     * and everything else as generic media data.
     */
    public void playThroughCast(PlayableDataObject sample, boolean isAudioTrack,
                                boolean playFromCurrentMetaData) {
        if (isCastConnected) {
            if (isAudioTrack) {
                caster.getPlayer().loadMediaAndPlay(
                        GetMetaDataChromeCast.createSampleMediaDataPodCast(sample),
                        playFromCurrentMetaData);
            } else {
                caster.getPlayer().loadMediaAndPlay(GetMetaDataChromeCast.createSampleMediaData(sample),
                        playFromCurrentMetaData);
            }

        }
    }

    public void setMediaButtonPopUpPlayer(MediaRouteButton mediaRouteButton) {
        // Gives a button outside the activity layout, such as the popup player's, the same setup
        // and indicator drawable as setUpMediaRouteButton. It is skipped before onCreate has set
        // caster.
        if (caster != null) {
            caster.setupMediaRouteButton(mediaRouteButton, false);
            TypedArray a = new d(getApplicationContext(), i_2.a)
                    .obtainStyledAttributes(null,
                            j_2.a,
                            f.b.j.f.a.a, 0);
            Drawable drawable = a.getDrawable(j_2.d);
            a.recycle();
            mediaRouteButton.setRemoteIndicatorDrawable(drawable);
        }
    }

    public void showDetailOverlay(final String postUrl) {
        // Only a URL that passes the check is loaded. The overlay and spinner are shown first, and
        // the progress callback set in onCreate hides the spinner.
        if (k.a.a.b.b.f(postUrl)) {
            Log.v(TAG, "showDetailOverlay - postURL :" + postUrl);
            detailOverlay.setVisibility(View.VISIBLE);
            findViewById(R.id.detail_progress).setVisibility(View.VISIBLE);
            ((WebView) findViewById(R.id.detail_webview))
                    .loadUrl(postUrl);
            ((WebView) findViewById(R.id.detail_webview))
                    .clearHistory();
        }

    }

    public void showKonsoleDialog(Bundle bundle, View.OnClickListener mainOnClickListener,
                                  View.OnClickListener linkOnClickListener, View.OnClickListener closeOnClickListener) {
        // All dialogs share these views. A key missing from the bundle leaves the previous text,
        // and each null listener is replaced with one that only hides the dialog.
        findViewById(R.id.konsole_dialog).setVisibility(View.VISIBLE);
        if (bundle.containsKey(KONSOLE_DIALOG_TITLE))
            ((TextView) findViewById(R.id.konsole_dialog_title)).setText(bundle
                    .getString(KONSOLE_DIALOG_TITLE));
        if (bundle.containsKey(KONSOLE_DIALOG_TEXT))
            ((TextView) findViewById(R.id.konsole_dialog_text)).setText(bundle
                    .getString(KONSOLE_DIALOG_TEXT));
        // The link is underlined by adding the underline flag to its current paint flags.
        if (bundle.containsKey(KONSOLE_DIALOG_LINK)) {
            ((TextView) findViewById(R.id.konsole_dialog_link))
                    .setPaintFlags(((TextView) findViewById(R.id.konsole_dialog_link))
                            .getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            ((TextView) findViewById(R.id.konsole_dialog_link)).setText(bundle
                    .getString(KONSOLE_DIALOG_LINK));
        }
        if (bundle.containsKey(KONSOLE_DIALOG_MAIN_BUTTON))
            ((TextView) findViewById(R.id.konsole_dialog_main_btn)).setText(bundle
                    .getString(KONSOLE_DIALOG_MAIN_BUTTON));
        if (mainOnClickListener != null) {
            findViewById(R.id.konsole_dialog_main_btn).setOnClickListener(mainOnClickListener);
        } else {
            findViewById(R.id.konsole_dialog_main_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.konsole_dialog).setVisibility(View.GONE);
                }
            });
        }
        if (linkOnClickListener != null) {
            findViewById(R.id.konsole_dialog_link).setOnClickListener(linkOnClickListener);
        } else {
            findViewById(R.id.konsole_dialog_link).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.konsole_dialog).setVisibility(View.GONE);
                }
            });
        }
        if (closeOnClickListener != null) {
            findViewById(R.id.konsole_dialog_close_btn).setOnClickListener(closeOnClickListener);
        } else {
            findViewById(R.id.konsole_dialog_close_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.konsole_dialog).setVisibility(View.GONE);
                }
            });
        }
    }

    public void stopCast() {
        // Stops the receiver only when a session is connected and the receiver is playing.
        if (isCastConnected) {
            if (caster.getPlayer().isPlaying()) {
                caster.getPlayer().stop();
            }
        }
    }

    @Override
    public void onMNGAdsSDKFactoryDidFinishInitializing() {
        Log.d(TAG, "MNGAds SDK Factory Did Finish Initializing");
    }

    @Override
    public void onMNGAdsSDKFactoryDidFailInitialization(Exception arg0) {
    }

    @Override
    public void onMNGAdsSDKFactoryDidResetConfig() {
    }

    /**
     * Created on the main thread while the activity is constructed, so messages sent from the
     * cover thread are handled there.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case UPDATE_METADATA_AND_COVER:
                    Bundle bdl = msg.getData();
                    String title = bdl.getString("title");
                    String artist = bdl.getString("artist");
                    String coverURL = bdl.getString("cover_url");
                    // Title, artist and cover are written into the current data object and pushed
                    // back through setDataObject. The notification text is then refreshed.
                    PlayableDataObject data = Player.getInstance().dataObject();
                    data.setTitle(title);
                    data.setSubTitle(artist);
                    data.setCover(coverURL);
                    Player.getInstance().setDataObject(getApplicationContext(), data);
                    MediaNotification.getInstance().setContentTitle(data.getTitle());
                    MediaNotification.getInstance().setContentText(data.getSubTitle());
                    MediaNotification.getInstance().update();
                    // Cover update
                    if (k.a.a.b.b.d(data.getCover()) || data.getCover() == null
                            || "false".equals(data.getCover())) {
                        // A null, empty or literal false cover falls back to the stream's icon
                        // resource. Any other value is loaded as an image URL.
                        Player.notification().setLargeIconID(data.getPlayerStreamIcon());
                    } else {
                        Player.notification().setLargeIconURL(data.getCover());
                    }

                    break;
                case RECEIVED_EMPTY_METADATA:
                    // An empty title makes the Application request an urgent stream update.
                    Application.getInstance().needUrgentStreamUpdate();
                    break;
            }
        }
    };
}
