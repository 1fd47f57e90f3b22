/*
 * Keeps one media-style playback notification in the status bar and mirrors its title, artist and
 * cover to the media session. Callers get the shared instance and attach a Context with with().
 * They then call show(), update(), updateMetaData() or updateForNotificationPlayStop(); each picks
 * the playing, seekable and live flags, rebuilds through buildNotification() and posts under one
 * fixed id. The builder is reused across rebuilds and carries those three flags in its extras, so
 * later calls can recover them when the player's service is not bound. Cover images come from
 * setLargeIconURL(), which reads local attachments from a document store at once and fetches http
 * URLs on a background thread before re-showing.
 */
package de.pelrivo.webapp.library.player.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.session.MediaButtonReceiver;

import com.cloudant.sync.documentstore.Attachment;
import com.pelrivo.media.library.service.ExoPlayerService;
import com.squareup.picasso.Picasso;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.datasources.SyncDocumentStore;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.player.notification.receiver.MediaActionReceiver;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * All state lives in the one instance returned by getInstance(). The notification manager and the
 * notification id are static, so every post, visibility check and cancel targets the same single
 * notification.
 */
public class MediaNotification {
    /**
     * Action put on the MainActivity intent that fires when the notification body is tapped.
     */
    public static final String OPEN_PLAYER = "webview.open.player";
    private static final String TAG = "MediaNotification";
    private static MediaNotification instance;
    private static NotificationManager notificationManager;
    /**
     * Fixed id passed to notify() and cancel() and matched in isVisible() and hide(); nothing in
     * this class changes it.
     */
    private static int notificationId = 1;
    /**
     * 0 means not yet chosen; getSmallIcon() then loads the default resource id on first use.
     */
    int smallIcon = 0;
    /**
     * Null means the default resource bitmap; getLargeIcon() decodes and caches it lazily, and
     * setLargeIcon(null) resets to that default.
     */
    Bitmap largeIcon;
    Notification notification;
    NotificationCompat.Builder notificationBuilder = null;
    /**
     * Last cover source given to setLargeIconURL(): an http URL, a document store attachment id,
     * or empty. updateMetaData() compares incoming covers against it to detect a change.
     */
    String largeIconURL;
    /**
     * Title and artist lines; updateMetaData() compares incoming metadata against these to decide
     * whether to rebuild.
     */
    String contentTitle;
    String contentText;
    /**
     * Must be set through with() before any method that builds, shows, hides or loads icons, since
     * all of them read it.
     */
    private Context context;
    /**
     * Set after a successful post; hide() does nothing while it is false, and setSmallIcon() only
     * re-posts while it is true.
     */
    private boolean isShown;

    /**
     * Creates the shared instance on the first call and returns the same one afterwards; it has no
     * Context until with() is called.
     */
    public static MediaNotification getInstance() {
        if (instance == null) {
            instance = new MediaNotification();
        }

        return instance;
    }

    /**
     * Stores the Context used for resources, system services and pending intents, and returns this
     * so calls can chain, e.g. getInstance().with(ctx).show().
     */
    public MediaNotification with(Context context) {
        this.context = context;
        return this;
    }

    /**
     * Picks the button row: seeking controls only when seeking is possible and the stream is not
     * live, otherwise a single button. For example isPlaying=true, canSeek=true, isLive=false
     * gives rewind, pause and forward, with skip back and skip forward around pause when the
     * metadata has a playlist. isPlaying=true with isLive=true gives only Stop, and
     * isPlaying=false without seeking gives only Play.
     */
    public List<NotificationCompat.Action> getPlayerActionsForNotification(
            boolean isPlaying,
            boolean canSeek,
            boolean isLive
    ) {
        List<NotificationCompat.Action> actions = new ArrayList<>();

        return isPlaying
                ? (canSeek && !isLive ? getPlayActionsWithSeeking()
                : getPlayActionsWithoutSeeking())
                : (canSeek && !isLive ? getStopActionsWithSeeking()
                : getStopActionsWithoutSeeking());
    }

    /**
     * Rebuilds the shared builder from the three flags and the current title, text and icons,
     * stores the result in notification and returns it. It posts nothing; callers hand the result
     * to the notification manager. Below Lollipop, or when a step throws, the previously built
     * notification is returned, which is null before the first successful build.
     */
    public Notification buildNotification(boolean isPlaying, boolean canSeek, boolean isLive) {
        PendingIntent mediaActionPendingIntent;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mediaActionPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context,
                                MediaActionReceiver.class),
                        PendingIntent.FLAG_UPDATE_CURRENT);

                // The actions are fetched first because the compact-view indices below depend on
                // how many there are.
                List<NotificationCompat.Action> mActions = getPlayerActionsForNotification(isPlaying, canSeek, isLive);

                // The builder is created once and then reused, so settings such as a large icon
                // put on it by setLargeIcon() carry over between rebuilds.
                if (this.notificationBuilder == null) {
                    this.notificationBuilder = new NotificationCompat.Builder(context, "10001");
                }

                // FLAG_UPDATE_CURRENT with request code 0 updates the one existing pending intent
                // for this activity intent instead of creating another.
                Intent intent = new Intent(context, MainActivity.class);
                intent.setAction(OPEN_PLAYER);
                PendingIntent openAppPendingIntent = PendingIntent.getActivity(
                        context,
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );


                notificationBuilder.setContentIntent(openAppPendingIntent);
                notificationBuilder
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setSmallIcon(getSmallIcon());

                // addAction() appends, so the old buttons are cleared first; without this every
                // rebuild would add another full row of buttons.
                notificationBuilder.mActions.clear();
                for (NotificationCompat.Action action : mActions) {
                    notificationBuilder.addAction(action);
                }

                // The flags are saved on the builder so show(), updateMetaData(),
                // updateForNotificationPlayStop() and isNotificationBuilderLiveStream() can read
                // them back when the player's service is not bound.
                final Bundle extras = new Bundle();
                extras.putBoolean("canSeek", canSeek);
                extras.putBoolean("isLive", isLive);
                extras.putBoolean("isPlaying", isPlaying);

                notificationBuilder.setExtras(extras);

                // A fresh style is created on each build, so compact-view indices never carry over
                // from the previous row.
                final  androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();

                // Labeled block: each break init skips the remaining cases, so exactly one
                // setShowActionsInCompactView() call runs per build.
                init:
                {
                    final int VIEW_CONTROLS_INDEX_PREVIOUS;
                    final int VIEW_CONTROLS_INDEX_PLAY_PAUSE;
                    int VIEW_CONTROLS_INDEX_SKIP;

                    boolean hasPlaylist = Player.getInstance().getMetaData() != null
                            && Player.getInstance().getMetaData().hasPlaylist;
                    VIEW_CONTROLS_INDEX_PREVIOUS = 0;
                    // The play or pause button sits in the middle of the list: with 1 action the
                    // index is 0, with 3 it is 1, with 5 it is 2.
                    VIEW_CONTROLS_INDEX_PLAY_PAUSE = mActions.size() / 2;
                    VIEW_CONTROLS_INDEX_SKIP = VIEW_CONTROLS_INDEX_PLAY_PAUSE + 1;

                    // Three actions are rewind, play or pause, and forward, so indices 0, 1 and 2
                    // cover the whole row.
                    if (mActions.size() == 3) { // only 3 buttons aka rewind, play/pause, forward
                        mediaStyle.setShowActionsInCompactView(
                                VIEW_CONTROLS_INDEX_PREVIOUS, VIEW_CONTROLS_INDEX_PLAY_PAUSE, VIEW_CONTROLS_INDEX_SKIP);
                        break init;
                    }

                    // Five actions come only from the playlist case: rewind, skip back, play or
                    // pause, skip forward, forward. Indices 0, 2 and 4 keep rewind, play or pause
                    // and forward in the compact view and leave the skip buttons to the expanded
                    // view.
                    if (mActions.size() > 3) {
                        if (hasPlaylist) {
                            VIEW_CONTROLS_INDEX_SKIP = 2;
                            mediaStyle.setShowActionsInCompactView(
                                    VIEW_CONTROLS_INDEX_PREVIOUS,
                                    VIEW_CONTROLS_INDEX_SKIP,
                                    VIEW_CONTROLS_INDEX_SKIP + 2);
                            // A one-action row, or a longer row when the playlist flag reads false
                            // here, falls through to the middle-index call below; for one action
                            // that index is 0.
                            break init;
                        }

                    }

                    // otherwise only the middle button is shown in the compact view
                    mediaStyle.setShowActionsInCompactView(VIEW_CONTROLS_INDEX_PLAY_PAUSE);
                }

                // set the media session to the control
                MediaSessionCompat.Token mediaSessionToken = Player.getInstance().getMediaSessionToken();
                // Skipped when the player has no session token; the style then carries only the
                // compact-view setup.
                if (mediaSessionToken != null) {
                    mediaStyle.setMediaSession(mediaSessionToken);
                }

                notificationBuilder.setStyle(mediaStyle);

                // The getters substitute the default title, the app name and the default bitmap
                // when nothing has been set, so unset fields still show something.
                notificationBuilder.setContentTitle(getContentTitle());
                notificationBuilder.setContentText(getContentText());
                notificationBuilder.setLargeIcon(getLargeIcon());
                notificationBuilder.setAutoCancel(false);
                notificationBuilder.setShowWhen(false);

                // Android 8 and later post notifications on a channel; this is the same id already
                // passed to the builder constructor.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationBuilder.setChannelId("10001");
                }

                this.notification = notificationBuilder.build();
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return this.notification;
    }

    /**
     * Posts or refreshes the notification from the player's current state, then pushes the current
     * title, text and cover to the media session. While a video is full screen it returns without
     * posting.
     */
    public void show() {
        if (Player.getInstance().isFullScreenVideo()) {
            return;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                boolean isPlaying = false;
                boolean isLive = false;
                boolean canSeek = false;

                // Flag sources in order: the bound player service, then the flags saved on the
                // builder by the previous build, else all false, which yields a lone Play button.
                if (Player.getInstance().isServiceBound()) {
                    // Buffering counts as playing, so the row shows Pause or Stop while the stream
                    // loads.
                    isPlaying = Player.getInstance().isPlaying() || Player.getInstance().isBuffering();
                    isLive = Player.getInstance().isLiveStream();
                    canSeek = Player.getInstance().canSeek();
                } else if (this.notificationBuilder != null) {
                    Bundle extras = notificationBuilder.getExtras();
                    isPlaying = extras != null && extras.getBoolean("isPlaying", false);
                    canSeek = extras != null && extras.getBoolean("canSeek", false);
                    isLive = extras != null && extras.getBoolean("isLive", false);
                }

                Notification notification = buildNotification(isPlaying, canSeek, isLive);
                // The manager is looked up again on each post and kept in the static field.
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // notify() with the same id replaces the posted notification instead of adding a
                // second one.
                notificationManager.notify(notificationId, notification);

                Log.d(TAG, "update Notification :: "
                        + "isPlaying - "
                        + isPlaying
                        + " >> canSeek - "
                        + canSeek
                        + " >> isLive - "
                        + isLive);

                // Hands the rebuilt builder to the player service after every post.
                Player.getInstance().updateNotificationBuilderToService(this.notificationBuilder);

                // set metadata
                Bitmap largeIcon = getLargeIcon();
                // The default bitmap is decoded here on every call and sent alongside the current
                // icon, so the session side receives both.
                Bitmap defaultLargeIcon = BitmapFactory.decodeResource(
                        context.getResources(),
                        Application.getResourceHelper().getNotificationLargeIcon()
                );
                ExoPlayerService.MediaMetadata meta = new ExoPlayerService.MediaMetadata(getContentTitle(),
                        getContentText(), this.largeIconURL, largeIcon, defaultLargeIcon, false);

                // A bound service gets the whole metadata object; otherwise only title, artist and
                // cover URL travel in a local broadcast, so no bitmap is sent that way.
                if (Player.getInstance().isServiceBound()) {
                    Player.getInstance().updateMediaMetadataToService(meta);
                } else {
                    Context appContext = context.getApplicationContext();
                    if (appContext != null) {
                        Intent intent = new Intent("com.pelrivo.mediasession.metadata.update");
                        intent.setPackage(appContext.getPackageName());
                        intent.putExtra("metaTitle", meta.title);
                        intent.putExtra("metaArtist", meta.artist);
                        intent.putExtra("metaCover", meta.coverURL);
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                    }
                }

                // Reached only after the post and the metadata step, so an exception in either
                // leaves isShown as it was.
                isShown = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports whether a notification with notificationId is among the app's active notifications.
     * Below Android 6, where getActiveNotifications() is not available, it returns true without
     * checking.
     */
    public boolean isVisible() {
        boolean isVisible = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager == null) {
                return false;
            }

            StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
            for (StatusBarNotification notification : notifications) {
                if (notification.getId() == notificationId) {
                    isVisible = true;
                    break;
                }
            }
        } else {
            return true;
        }

        return isVisible;
    }

    /**
     * Paused or stopped without seeking: a single Play button.
     */
    private ArrayList<NotificationCompat.Action> getStopActionsWithoutSeeking() {
        ArrayList<NotificationCompat.Action> actions = new ArrayList<>();

        actions.add(getPlayAction().build());

        return actions;
    }

    /**
     * Paused with seeking: rewind, play and forward, with skip back and skip forward placed around
     * play when the metadata has a playlist, giving 3 or 5 actions. buildNotification() relies on
     * this order for its compact-view indices.
     */
    private ArrayList<NotificationCompat.Action> getStopActionsWithSeeking() {
        ArrayList<NotificationCompat.Action> actions = new ArrayList<>();
        boolean hasPlaylist = Player.getInstance().getMetaData() != null && Player.getInstance().getMetaData().hasPlaylist;

        actions.add(getRewindAction().build());
        if (hasPlaylist) {
            actions.add(getSkipBackAction().build());
        }
        actions.add(getPlayAction().build());
        if (hasPlaylist) {
            actions.add(getSkipForwardAction().build());
        }
        actions.add(getForwardAction().build());

        return actions;
    }

    /**
     * Playing counterpart of getStopActionsWithSeeking(), with Pause in the middle slot instead of
     * Play.
     */
    private List<NotificationCompat.Action> getPlayActionsWithSeeking() {
        ArrayList<NotificationCompat.Action> actions = new ArrayList<>();
        boolean hasPlaylist = Player.getInstance().getMetaData() != null && Player.getInstance().getMetaData().hasPlaylist;

        actions.add(getRewindAction().build());
        if (hasPlaylist) {
            actions.add(getSkipBackAction().build());
        }
        actions.add(getPauseAction().build());
        if (hasPlaylist) {
            actions.add(getSkipForwardAction().build());
        }
        actions.add(getForwardAction().build());

        return actions;
    }

    /**
     * Playing without seeking, for example a live stream: a single Stop button.
     */
    private ArrayList<NotificationCompat.Action> getPlayActionsWithoutSeeking() {
        ArrayList<NotificationCompat.Action> actions = new ArrayList<>();
        actions.add(getStopAction().build());
        return actions;
    }

    /**
     * Each builder below pairs one session action constant with its drawable and label.
     */
    private NotificationCompat.Action.Builder getStopAction() {
        return getAction(PlaybackStateCompat.ACTION_STOP, R.drawable.ic_notification_stop, "Stop");
    }

    private NotificationCompat.Action.Builder getPlayAction() {
        return getAction(PlaybackStateCompat.ACTION_PLAY, R.drawable.ic_notification_play,
                "Play");
    }

    private NotificationCompat.Action.Builder getPauseAction() {
        return getAction(PlaybackStateCompat.ACTION_PAUSE, R.drawable.ic_notification_pause,
                "Pause");
    }

    private NotificationCompat.Action.Builder getForwardAction() {
        return getAction(PlaybackStateCompat.ACTION_FAST_FORWARD, R.drawable.ic_notification_skip_for,
                "Forward");
    }

    private NotificationCompat.Action.Builder getRewindAction() {
        return getAction(PlaybackStateCompat.ACTION_REWIND, R.drawable.ic_notification_skip_back, "back");
    }

    private NotificationCompat.Action.Builder getSkipForwardAction() {
        return getAction(PlaybackStateCompat.ACTION_SKIP_TO_NEXT, R.drawable.ic_notification_skip_next, "Skip Forward");
    }

    private NotificationCompat.Action.Builder getSkipBackAction() {
        return getAction(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS, R.drawable.ic_notification_skip_prev, "Skip Back");
    }

    /**
     * The PlaybackStateCompat action constant, not the title, decides what the button does.
     */
    private NotificationCompat.Action.Builder getAction(
            long action, int icon, CharSequence title) {
        // the action is delivered as a media button event to the media session
        PendingIntent buildedIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(context,
                action);
        return new NotificationCompat.Action.Builder(icon, title, buildedIntent);
    }

    /**
     * Entry point for new metadata together with the player's flags. With updateControls the flags
     * are first saved on an existing builder, so a rebuild that reads extras sees them. metaData
     * must not be null, since hasPlaylist is read without a check.
     */
    public void updateNotificationWithMetadata(Player.MetaData metaData, boolean isPlaying, boolean isLive, boolean canSeek, boolean updateControls) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (notificationBuilder != null && updateControls) {
                final Bundle extras = new Bundle();
                extras.putBoolean("canSeek", canSeek);
                extras.putBoolean("isLive", isLive);
                extras.putBoolean("isPlaying", isPlaying);

                notificationBuilder.setExtras(extras);
            }
        }

        // Example: isPlaying=false, updateControls=true, hasPlaylist=false goes through update()
        // and show(); the same values with hasPlaylist=true, or with updateControls=false, go
        // through updateMetaData().
        if (!isPlaying && updateControls && !metaData.hasPlaylist) {
            this.update();
        } else {
            this.updateMetaData(metaData, updateControls);
        }
    }

    /**
     * Copies a changed title, artist or cover into the fields, then rebuilds and posts only if
     * something changed or the item has a playlist. Session metadata is pushed only when the
     * title, artist or cover changed.
     */
    public void updateMetaData(Player.MetaData metaData, boolean updateNotifControls) {
        try {
            // While a video is full screen the fields are not updated either, so the next call
            // still sees the old values as different.
            if (Player.getInstance().isFullScreenVideo()) {
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                boolean changedTitleOrImage = false;
                boolean updateSessionMetadata = false;

                // StringUtils.equals treats two nulls as equal. Because getContentTitle() stores
                // its default into contentTitle, a later null metaTitle differs from that stored
                // default and counts as a change.
                if (!StringUtils.equals(metaData.metaTitle, contentTitle)) {
                    contentTitle = metaData.metaTitle;
                    changedTitleOrImage = true;
                    updateSessionMetadata = true;
                }

                if (!StringUtils.equals(metaData.metaArtist, contentText)) {
                    contentText = metaData.metaArtist;
                    changedTitleOrImage = true;
                    updateSessionMetadata = true;
                }

                // setLargeIconURL() runs before the rebuild below. A local attachment cover is
                // decoded synchronously and used by this build, while an http cover arrives later
                // on the main thread.
                if (!StringUtils.equals(largeIconURL, metaData.metaCover)) {
                    setLargeIconURL(metaData.metaCover);
                    changedTitleOrImage = true;
                    // session metadata is pushed here too; a loaded remote cover is pushed again by show()
                    updateSessionMetadata = true;
                }

                if (metaData.hasPlaylist
                        || changedTitleOrImage) {
                    boolean isPlaying = false;
                    boolean isLive = false;
                    boolean canSeek = false;

                    // The service's flags are used only when controls are to be updated, and here
                    // loading counts as playing where show() uses buffering. Otherwise the saved
                    // extras are used, and with no builder yet all flags stay false.
                    if (updateNotifControls && Player.getInstance().isServiceBound()) {
                        isPlaying = Player.getInstance().isPlaying()
                                || Player.getInstance().isLoading();

                        isLive = Player.getInstance().isLiveStream();
                        canSeek = Player.getInstance().canSeek();
                    } else if (this.notificationBuilder != null) {
                        Bundle extras = notificationBuilder.getExtras();
                        canSeek = extras != null && extras.getBoolean("canSeek", false);
                        isLive = extras != null && extras.getBoolean("isLive", false);
                        isPlaying = extras != null && extras.getBoolean("isPlaying", false);
                    }

                    // Same build, post and hand-over sequence as show().
                    Notification notification = buildNotification(isPlaying, canSeek, isLive);
                    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(notificationId, notification);

                    Log.d(TAG, "updateMetaData :: "
                            + "isPlaying - "
                            + isPlaying
                            + " >> "
                            + "canSeek - "
                            + canSeek
                            + " >> "
                            + "isLive - "
                            + isLive);
                    Player.getInstance().updateNotificationBuilderToService(this.notificationBuilder);

                    // The same delivery as in show().
                    if (updateSessionMetadata) {
                        // For an http cover still loading, getLargeIcon() returns the previous
                        // bitmap or the default, and that is what gets pushed until show() runs
                        // from the loader.
                        Bitmap largeBitmap = getLargeIcon();
                        Bitmap defaultLargeIcon = BitmapFactory.decodeResource(
                                context.getResources(),
                                Application.getResourceHelper().getNotificationLargeIcon()
                        );
                        ExoPlayerService.MediaMetadata meta = new ExoPlayerService.MediaMetadata(getContentTitle(),
                                getContentText(), this.largeIconURL, largeBitmap, defaultLargeIcon, false);
                        // A bound service gets the full object; otherwise a local broadcast
                        // carries only title, artist and cover URL.
                        if (Player.getInstance().isServiceBound()) {
                            Player.getInstance().updateMediaMetadataToService(meta);
                        } else {
                            Context appContext = context.getApplicationContext();
                            if (appContext != null) {
                                Intent intent = new Intent("com.pelrivo.mediasession.metadata.update");
                                intent.putExtra("metaTitle", meta.title);
                                intent.putExtra("metaArtist", meta.artist);
                                intent.putExtra("metaCover", meta.coverURL);
                                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds from the player's current state by delegating to show(); any exception is printed
     * rather than thrown.
     */
    public void update() {
        try {
            if (Player.getInstance().isFullScreenVideo()) {
                return;
            }

            // Note: use show here because it will notify the notification manager again
            // (and it will get the properties from the player)
            this.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the live flag saved by the last build or by updateNotificationWithMetadata(). It is
     * false when no builder exists or the flag was never stored.
     */
    public boolean isNotificationBuilderLiveStream() {
        boolean isLive = false;
        if (this.notificationBuilder != null) {
            Bundle extras = notificationBuilder.getExtras();
            isLive = extras != null && extras.getBoolean("isLive", false);
        }
        return isLive;
    }

    /**
     * Switches the button row to the given play state at once, reusing the seekable and live flags
     * saved on the builder instead of asking the player. Example: saved canSeek=true, isLive=false
     * and newStatePlay=false give rewind, play and forward, with skip buttons added when there is
     * a playlist. Session metadata is not touched here.
     */
    public void updateForNotificationPlayStop(boolean newStatePlay) {
        try {
            if (Player.getInstance().isFullScreenVideo()) {
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                boolean canSeek = false, isLive = false;
                if (this.notificationBuilder != null) {
                    Bundle extras = notificationBuilder.getExtras();
                    canSeek = extras != null && extras.getBoolean("canSeek", false);
                    isLive = extras != null && extras.getBoolean("isLive", false);
                }

                Notification notification = buildNotification(newStatePlay, canSeek, isLive);
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(notificationId, notification);

                Log.d(TAG, "updateForNotificationPlayStop :: "
                        + "isPlaying - "
                        + newStatePlay
                        + " >> "
                        + "canSeek - "
                        + canSeek
                        + " >> "
                        + "isLive - "
                        + isLive);
                // As in show(), the builder goes to the service and isShown is set because a
                // notification has now been posted.
                Player.getInstance().updateNotificationBuilderToService(this.notificationBuilder);

                isShown = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the notification only if this instance posted it. On Android 6 and later it cancels
     * only when the id is still among the active notifications; if it is already gone, nothing is
     * cancelled and isShown stays true. Earlier versions cancel without checking.
     */
    public void hide() {
        try {
            if (isShown && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager == null) {
                    return;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
                    for (int i = 0; i < notifications.length; i++) {
                        if (notifications[i].getId() == MediaNotification.notificationId) {
                            notificationManager.cancel(MediaNotification.notificationId);
                            isShown = false;
                        }
                    }
                } else {
                    // A failing cancel() here is only logged, and isShown then stays true.
                    try {
                        notificationManager.cancel(MediaNotification.notificationId);
                        isShown = false;
                    } catch (Exception ex) {
                        Log.w(this.getClass().getSimpleName(), ex);
                    }
                }
            }
        } catch (Exception e) {
            Log.w(this.getClass().getSimpleName(), e);
        }
    }

    /**
     * Returns the fixed id used by every post and cancel in this class.
     */
    public int getNotficationID() {
        return MediaNotification.notificationId;
    }

    /**
     * Falls back to the string resource when no title is set and stores it, so later calls return
     * the same value without another lookup.
     */
    public String getContentTitle() {
        if (contentTitle == null || contentTitle.isEmpty()) {
            this.contentTitle = context.getString(R.string.player_notification_title);
        }

        return contentTitle;
    }

    public void setContentTitle(String contentTitle) {
        this.contentTitle = contentTitle;
    }

    /**
     * Falls back to the app name when no text is set, storing it the same way as
     * getContentTitle().
     */
    public String getContentText() {
        if (contentText == null || contentText.isEmpty()) {
            this.contentText = context.getString(R.string.app_name);
        }

        return contentText;
    }

    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    /**
     * Resolves the default small icon through the resource helper on first use and caches the id.
     */
    public int getSmallIcon() {
        if (this.smallIcon == 0) {
            this.smallIcon = Application.getResourceHelper().getNotificationSmallIcon();
        }

        return smallIcon;
    }

    /**
     * Re-posts through update() only while the notification is shown; otherwise the new id is
     * picked up by the next build.
     */
    public void setSmallIcon(int smallIcon) {

        this.smallIcon = smallIcon;
        if (isShown) {
            update();
        }
    }

    /**
     * Decodes the default large icon on demand and caches it; buildNotification() and the metadata
     * push use this whenever no cover bitmap is set.
     */
    public Bitmap getLargeIcon() {
        if (this.largeIcon == null) {
            this.largeIcon = BitmapFactory.decodeResource(
                    context.getResources(),
                    Application.getResourceHelper().getNotificationLargeIcon()
            );
        }

        return largeIcon;
    }

    /**
     * A non-null bitmap is also put straight on the builder, but the posted notification only
     * changes at the next build and post. Null clears the field so getLargeIcon() returns the
     * default again.
     */
    public void setLargeIcon(Bitmap notificationIconImg) {
        this.largeIcon = notificationIconImg;
        if (this.notificationBuilder != null && this.largeIcon != null) {
            this.notificationBuilder.setLargeIcon(this.largeIcon);
        }
    }

    public Notification getNotification() {
        return this.notification;
    }

    public NotificationCompat.Builder getNotificationBuilder() {
        return notificationBuilder;
    }

    /**
     * Records the cover source and loads its bitmap into largeIcon. A null or empty value resets
     * to the default icon. A value not starting with http is treated as an attachment id in the
     * images document store and decoded on the calling thread; an http URL is fetched with Picasso
     * on a new background thread.
     */
    public void setLargeIconURL(final String imageURL) {
        this.largeIconURL = imageURL;

        if (imageURL == null || imageURL.isEmpty()) {
            setLargeIcon(null);
            return;
        } else if (!StringUtils.startsWith(this.largeIconURL, "http")) {
            Bitmap imageBitmap = null;
            // The images store is opened from the app's store file on each load; if no attachment
            // matches the id, the default icon is used.
            File file = Utils.getCloudantStoreFile(context);
            SyncDocumentStore imagesDatabase = new SyncDocumentStore(Constants.IMAGES_STORE_NAME,
                    file);
            Attachment attachment = imagesDatabase.getAttachmentFromDoc(this.largeIconURL);
            if (attachment == null) {
                setLargeIcon(null);
                return;
            }

            try {
                // try-with-resources closes the attachment stream. If decoding yields nothing,
                // imageBitmap stays null and setLargeIcon() below resets to the default; an
                // IOException is only printed.
                try (InputStream in = attachment.getInputStream()) {
                    imageBitmap = BitmapFactory.decodeStream(in);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            setLargeIcon(imageBitmap);
            return;
        }

        // Picasso's blocking get() must not run on the main thread, so the download happens on
        // this thread; a new thread is started for each http URL set.
        Thread imageThread = new Thread(new Runnable() {
            public void run() {
                try {
                    if (largeIconURL.startsWith("http")) {
                        final Bitmap imageBitmap = Picasso.get().load(largeIconURL).get();
                        // The icon and the rebuilt notification are applied on the main looper.
                        // While the notification is visible, show() rebuilds with the new bitmap
                        // and also pushes the session metadata.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                setLargeIcon(imageBitmap);
                                // show() runs only when the notification is active, so a loaded
                                // cover does not repost a notification that is gone; below Android
                                // 6 isVisible() is always true and show() always runs.
                                if (isVisible()) {
                                    show(); // re-show the metadata control
                                }
                            }
                        });
                    } else if (largeIconURL.startsWith("/")) {
                        File file = Utils.getCloudantStoreFile(context);
                        SyncDocumentStore imagesDatabase = new SyncDocumentStore(Constants.IMAGES_STORE_NAME, file);
                        Attachment attachment = imagesDatabase.getAttachmentFromDoc(largeIconURL);
                        if (attachment != null) {
                            try (InputStream in = attachment.getInputStream()) {
                                setLargeIcon(BitmapFactory.decodeStream(in));
                            }
                        }
                    } else {
                        Log.e(TAG, "Unsupported Icon format: " + largeIconURL);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });

        // Returns right away; the cover arrives later through the task posted to the main looper.
        imageThread.start();
    }
}
