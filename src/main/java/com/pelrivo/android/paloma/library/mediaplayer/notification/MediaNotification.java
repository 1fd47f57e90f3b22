/*
 * Builds and posts the app's single media-playback notification through one shared instance that
 * callers reach via getInstance().with(context). buildNotification() reads the Player's state to
 * pick the action buttons, then fills a cached builder with the title, text, icons and pending
 * intents that go back to MediaActionReceiver. show() posts the result under the static
 * notificationId, and update() reposts it only while it is shown or something is playing. The icon
 * setters repost when shown, and the two cover loaders fetch bitmaps on a worker thread before
 * handing them to the main looper. The isShown and restarted flags record what has been posted so
 * that hide() and restartNotificationWithoutUpdate() can act on it.
 */
package com.pelrivo.android.paloma.library.mediaplayer.notification;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.w;
import android.support.v4.media.p.a;
import android.util.Log;

import com.pelrivo.android.paloma.library.Application;
import com.pelrivo.android.paloma.library.R;
import com.pelrivo.android.paloma.library.activity.MainActivity;
import com.pelrivo.android.paloma.library.mediaplayer.Player;
import com.pelrivo.android.paloma.library.mediaplayer.notification.receiver.MediaActionReceiver;
import com.pelrivo.android.paloma.library.mediaplayer.state.StreamType;

import h.b.a.u;
import h.b.a.y;

import java.util.ArrayList;

import k.a.a.b.b;

/**
 * MediaNotification
 * <p/>
 * Handles the Notification
 */
public class MediaNotification {

    private static String TAG = MediaNotification.class.getSimpleName();

    /**
     * Null until show() or restartNotificationWithoutUpdate() first stores it, so hide() and
     * setIsShown() do nothing before then.
     */
    private static NotificationManager notificationManager;
    /**
     * Static id used for every notify, cancel and active-notification match, so only one
     * notification from this class exists at a time.
     */
    private static int notificationId = 1;

    // cached for reference
    private static MediaNotification instance;

    /**
     * Set only by with(); every build and each fallback getter dereferences it, so with() must be
     * called first.
     */
    private Context context;
    private Notification notification;
    /**
     * Created once on the first build and then reused, so settings from earlier builds remain
     * unless they are overwritten.
     */
    private w.c mNotificationBuilder;

    private String contentTitle;
    private String contentText;
    private Bitmap largeIcon;
    /**
     * 0 means unset, and getSmallIcon() then substitutes ic_notification.
     */
    private int smallIcon = 0;

    /**
     * Local record of whether the notification is posted; it gates hide(), setLargeIcon(),
     * setSmallIcon() and update(), and setIsShown() can resync it from the system.
     */
    private boolean isShown;

    // set once the notification was posted by restartNotificationWithoutUpdate()
    private boolean restarted = false;

    /**
     * Wraps a broadcast to MediaActionReceiver carrying the given action string. Every button uses
     * request code 0 with FLAG_UPDATE_CURRENT, but the action takes part in intent matching, so
     * each distinct action string still gets its own PendingIntent.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private w.a.a_2 getAction(String action, int icon, CharSequence title) {
        Intent intentAction = new Intent(context, MediaActionReceiver.class);
        intentAction.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentAction, PendingIntent.FLAG_UPDATE_CURRENT);
        return new w.a.a_2(icon, title, pendingIntent);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private w.a.a_2 getForwardAction() {
        String action = "mediaplayer.forward";

        int icon = R.drawable.notification_skip_forwards;

        String title = "Forward";
        return getAction(action, icon, title);
    }

    /**
     * Creates the instance lazily on the first call, with no context; with() has to supply one
     * before use.
     */
    public static MediaNotification getInstance() {
        if (MediaNotification.instance == null) {
            MediaNotification.instance = new MediaNotification();
        }
        return MediaNotification.instance;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private w.a.a_2 getPauseAction() {
        String action = "mediaplayer.pause";
        int icon = R.drawable.notification_pause;
        String title = "Pause";
        return getAction(action, icon, title);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private w.a.a_2 getPlayAction() {
        String action = "mediaplayer.play";
        int icon = R.drawable.notification_play;
        String title = "Play";
        return getAction(action, icon, title);
    }

    /**
     * Three buttons in the order skip back, pause and skip forward, so the middle one, pause, is
     * the one the compact view picks.
     */
    private ArrayList<w.a.a_2> getPlayActionsWithSeeking() {
        ArrayList<w.a.a_2> actions = new ArrayList<>();
        actions.add(getSkipBackAction());
        actions.add(getPauseAction());
        actions.add(getSkipForwardAction());
        return actions;
    }

    /**
     * A single stop button, used for playback that offers no seeking.
     */
    private ArrayList<w.a.a_2> getPlayActionsWithoutSeeking() {
        ArrayList<w.a.a_2> actions = new ArrayList<>();
        actions.add(getStopAction());
        return actions;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private w.a.a_2 getRewindAction() {
        String action = "mediaplayer.rewind";
        int icon = R.drawable.notification_skip_back;
        String title = "back";
        return getAction(action, icon, title);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private w.a.a_2 getSkipBackAction() {
        String action = "mediaplayer.skip.back";
        int icon = R.drawable.notification_skip_back;
        String title = "Skip Back";
        return getAction(action, icon, title);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private w.a.a_2 getSkipForwardAction() {
        String action = "mediaplayer.skip.forward";
        int icon = R.drawable.notification_skip_forwards;
        String title = "Skip Forward";
        return getAction(action, icon, title);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private w.a.a_2 getStopAction() {
        String action = "mediaplayer.stop_cast";
        int icon = R.drawable.notification_stop;
        String title = "Stop";
        return getAction(action, icon, title);
    }

    /**
     * Used when nothing is playing, so the only button offered is play.
     */
    private ArrayList<w.a.a_2> getStopActions() {
        ArrayList<w.a.a_2> actions = new ArrayList<>();
        actions.add(getPlayAction());
        return actions;
    }

    /**
     * On API 23+ isShown becomes true only if an active status-bar notification carries
     * notificationId. Below 23 it is forced to false, and if no manager has been stored yet it is
     * left untouched.
     */
    private void setIsShown() {
        if (notificationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                StatusBarNotification[] statusBarNotifications = notificationManager.getActiveNotifications();
                isShown = false;
                for (int i = 0; i < statusBarNotifications.length; i++) {
                    if (statusBarNotifications[i].getId() == notificationId) {
                        isShown = true;
                    }
                }
            } else {
                isShown = false;
            }
        }
    }

    /**
     * Builds only on API 21+, and below that it returns whatever notification field already holds,
     * possibly null. Any exception is logged and also leaves the previously built notification as
     * the return value.
     */
    @SuppressLint("RestrictedApi")
    public Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Intent intent = new Intent(context, MediaActionReceiver.class);

                ArrayList<w.a.a_2> actions = new ArrayList<w.a.a_2>();

                // Playing means either the Player's data object reports playing or the builder
                // reports an ad playing. Otherwise only the play action is offered.
                if ((Player.getInstance().dataObject() != null && Player.getInstance().dataObject().isPlaying()) || Player.getInstance().builder().isAdPlaying()) {
                    // Seeking is decided from the builder's data object, not from the Player's own
                    // dataObject() checked above.
                    if (Player.getInstance().builder().dataObject() != null && Player.getInstance().builder().dataObject().needsSeek()) {
                        actions = getPlayActionsWithSeeking();
                    } else {
                        actions = getPlayActionsWithoutSeeking();
                    }
                } else {
                    actions = getStopActions();
                }

                // The "10001" string passed here is reused below for m() on API 26+.
                if (mNotificationBuilder == null) {
                    mNotificationBuilder = new w.c(context, "10001");
                }

                // Create Pending Intents.
                PendingIntent piContent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);

                mNotificationBuilder.p(piContent);


                mNotificationBuilder.I(Notification.VISIBILITY_PUBLIC);

                // Defining the small icon for the notification.
                mNotificationBuilder.C(getSmallIcon());

                // Replace the previously added actions.
                mNotificationBuilder.b_3.clear();

                // b_3 was just emptied because the same builder is reused by each build, and this
                // loop passes the current actions to it again.
                for (int i = 0; i < actions.size(); i++) {
                    mNotificationBuilder.b(actions.get(i).a());
                }


                a mediaStyle = new a();

                // the middle action is shown in the compact view
                int actionToDisplay = actions.size() / 2;
                // actions.size() / 2 picks the middle index: 3 seeking actions give 1 (pause), and
                // a single stop or play action gives 0.
                mediaStyle.s(actionToDisplay);

                mNotificationBuilder.E(mediaStyle);

                mNotificationBuilder.r(getContentTitle());
                mNotificationBuilder.q(getContentText());
                mNotificationBuilder.w(getLargeIcon());
                // Passes true unless the Player's data object reports playing, so an ad alone
                // still yields true here.
                mNotificationBuilder.k(Player.getInstance().dataObject() != null && Player.getInstance().dataObject().isPlaying() ? false : true);
                mNotificationBuilder.B(false);


                // Android "Oreo" API-Level 26 notices.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mNotificationBuilder.m("10001");
                }

                // registering the intent to be fired on dismiss
                Intent deleteIntent = new Intent(context, MediaActionReceiver.class);
                // Dismissing the notification broadcasts "mediaplayer.cleared" to
                // MediaActionReceiver; it uses request code 0 like the buttons, and its distinct
                // action keeps it separate from them.
                deleteIntent.setAction("mediaplayer.cleared");
                mNotificationBuilder.t(PendingIntent.getBroadcast(context, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                // Build Notification
                notification = mNotificationBuilder.c();
            } catch (Exception e) {
                Log.e(TAG, "Error while building notification", e);
            }
        }
        return notification;
    }


    public String getContentText() {
        // A null or empty text falls back to app_name and is cached, so a later
        // setContentText(null) makes it fall back again on the next build.
        if (contentText == null || contentText.isEmpty()) {
            contentText = context.getString(R.string.app_name);
        }
        return contentText;
    }


    public String getContentTitle() {
        if (contentTitle == null || contentTitle.isEmpty()) {
            contentTitle = context.getString(R.string.player_notification_title);
        }
        return contentTitle;
    }


    public Bitmap getLargeIcon() {
        if (largeIcon == null) {
            // Decodes a fallback cover only when no bitmap is cached: the podcast cover for
            // PODCAST streams, otherwise the resource helper's stream fallback. The result is
            // cached until setLargeIcon(null) clears it, so a later change of stream type does not
            // change it before then.
            if (Player.getInstance().dataObject() != null && Player.getInstance().dataObject().type() == StreamType.PODCAST) {
                largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.fallback_podcast_cover);
            } else {
                largeIcon = BitmapFactory.decodeResource(context.getResources(), Application.getResourceHelper().getStreamCoverFallback());
            }
        }
        return largeIcon;
    }


    public int getNotficationID() {
        return notificationId;
    }


    public int getSmallIcon() {
        // 0 is treated as unset and replaced by ic_notification, so setSmallIcon(0) restores the
        // default.
        if (smallIcon == 0) {
            smallIcon = R.drawable.ic_notification;
        }
        return smallIcon;
    }

    public void hide() {
        try {
            // Acts only when this object believes the notification is shown, and only on API 21+
            // once a manager has been stored.
            if (isShown) {
                // If the Build OS is >= Android 5.0
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (notificationManager != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            StatusBarNotification[] statusBarNotifications = notificationManager.getActiveNotifications();
                            for (int i = 0; i < statusBarNotifications.length; i++) {
                                // On API 23+ cancel is called only when the system still lists
                                // this id as active.
                                if (statusBarNotifications[i].getId() == notificationId) {
                                    // Hide the notification
                                    notificationManager.cancel(notificationId);
                                    isShown = false;
                                }
                            }
                        } else {
                            // Below API 23 the active list cannot be queried, so it cancels
                            // directly and clears isShown.
                            try {
                                notificationManager.cancel(notificationId);
                                isShown = false;
                            } catch (Exception e) {
                                Log.w(this.getClass().getSimpleName(), e);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.w(this.getClass().getSimpleName(), e);
        }
    }


    public boolean isShown() {
        return isShown;
    }

    /**
     * Posts the notification once until the next show() and then refreshes the shown state
     */
    public void restartNotificationWithoutUpdate() {
        // Posts at most once between two show() calls: this sets restarted and show() resets it,
        // so repeated calls in between skip the post.
        if (!restarted) {
            try {
                // If the Build OS is >= Android 5.0
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
                    notificationManager.notify(notificationId, buildNotification());
                    isShown = true;
                    restarted = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs even when the post above was skipped, so on API 23+ isShown reflects what the
        // system actually lists, for example false after the user dismissed the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setIsShown();
        }
    }


    public void setCleared() {
        isShown = false;
    }


    public void setContentText(String contentText) {
        this.contentText = contentText;
    }


    public void setContentTitle(String contentTitle) {
        this.contentTitle = contentTitle;
    }


    public void setLargeIcon(Bitmap largeIcon) {
        this.largeIcon = largeIcon;

        // An icon set while hidden is kept and appears at the next show().
        if (isShown)
            update();
    }


    public void setLargeIconID(final int imageID) {
        // If the Build OS is >= Android 5.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // An id of 0 or below clears the cached bitmap, and the next build then falls back to
            // the default cover decoded by getLargeIcon().
            if (imageID <= 0) {
                setLargeIcon(null);
            }
            else {
                // fetch bitmap in a background thread
                new Thread(new Runnable() {

                    public void run() {
                        try {
                            // The request is built and resolved on this worker thread. Its result
                            // is then handed to the main looper, so setLargeIcon() and any repost
                            // run on the main thread.
                            final y requestCreator = u
                                    .p(context)
                                    .i(imageID);

                            Bitmap bitmap = null;
                            requestCreator.c(Application.getResourceHelper().getStreamCoverFallback());
                            bitmap = requestCreator.e();

                            final Bitmap finalCover = bitmap;

                            new Handler(Looper.getMainLooper()).post(new Runnable() {

                                public void run() {
                                    setLargeIcon(finalCover);
                                }
                            });
                        } catch (Exception e) {
                            // On failure the current icon is left unchanged.
                            Log.e(TAG, "Error while updating cover on Notification: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }

                }).start();
            }
        }
    }


    public void setLargeIconURL(final String url) {
        // If the Build OS is >= Android 5.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // A url for which b.d holds clears the icon, and one for which b.f holds is loaded in
            // the background just as in setLargeIconID(). Any other url is only logged and keeps
            // the current icon.
            if (b.d(url)) {
                setLargeIcon(null);
            } else if (b.f(url)) {
                // fetch bitmap in a background thread
                new Thread(new Runnable() {

                    public void run() {
                        try {
                            final y requestCreator = u
                                    .p(context)
                                    .k(url);

                            Bitmap bitmap = null;
                            requestCreator.c(Application.getResourceHelper().getStreamCoverFallback());

                            bitmap = requestCreator.e();

                            final Bitmap finalCover = bitmap;

                            new Handler(Looper.getMainLooper()).post(new Runnable() {

                                public void run() {
                                    setLargeIcon(finalCover);
                                }
                            });
                        } catch (Exception e) {
                            // As with the id loader, a failure keeps the current icon.
                            Log.e(TAG, "Error while updating cover on Notification: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }

                }).start();
            } else {
                Log.d(TAG, "cover url is null!");
            }

        }
    }


    public void setSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;

        // Like setLargeIcon(), this reposts only when the notification is shown; otherwise the
        // value waits for the next build.
        if (isShown)
            update();
    }


    public void show() {
        try {
            // If the Build OS is >= Android 5.0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Fetches the manager on every call and stores it in the static field used by
                // hide() and setIsShown().
                notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
                notificationManager.notify(notificationId, buildNotification());
                isShown = true;
                // Re-arms restartNotificationWithoutUpdate() so that its next call posts again.
                restarted = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void update() {
        try {
            // && binds tighter than ||, so this reads (service present && shown) || playing || ad
            // playing. For example, with no service but the player playing it still shows, while
            // with a service, nothing shown and nothing playing it does nothing.
            if (Player.getInstance().getService() != null && isShown || Player.getInstance().isPlaying() || Player.getInstance().builder().isAdPlaying()) {
                show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public MediaNotification with(Context context) {
        // Replaces the context on the shared instance, and the change affects every later build
        // and fallback lookup.
        this.context = context;
        return this;
    }
}
