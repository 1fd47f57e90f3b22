package de.pelrivo.webapp.library.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.exoplayer2.ui.PlayerView;

import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.NotificationType;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import de.pelrivo.webapp.library.activity.MainActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start: runs the app under Robolectric as Android would and prints what a person would see, the main web
 * view's URL and every call into the page; then plays the lines of the file in -Dstart.requests: the page's bridge
 * requests, one a line as "command.sub {json}", each printed with its answer and what follows, and the "!" lines that
 * play Android's, the person's, the servers' and the car's part. The app's own screens it starts are opened over
 * MainActivity; its notifications, the activities it starts and its error log lines are printed. Not a test: surefire
 * runs it only when named (-Dtest=StartLauncher).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageWebViewShadow.class, RecorderHostShadow.class, SpeakerHostShadow.class, MediaSessionHostShadows.HostSession.class,
        MediaSessionHostShadows.HostController.class, MediaSessionHostShadows.HostTransportControls.class, CastHostShadows.ShadowCastContext.class, CastHostShadows.ShadowSessionManager.class,
        CastHostShadows.ShadowSession.class, CastHostShadows.ShadowCastSession.class, CastHostShadows.ShadowRemoteMediaClient.class, CastHostShadows.ShadowImageFetcher.class,
        CameraHostShadows.ShadowProcessCameraProvider.class, CameraHostShadows.ShadowImageCapture.class, ReviewHostShadow.class},
        instrumentedPackages = {"com.google.android.gms.cast.framework", "androidx.camera.lifecycle", "androidx.camera.core", "com.google.android.play.core.review"})
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class StartLauncher {
    private static final String[] CAR_STATES = {"NONE", "STOPPED", "PAUSED", "PLAYING", "FAST_FORWARDING", "REWINDING", "BUFFERING", "ERROR",
        "CONNECTING", "SKIPPING_TO_PREVIOUS", "SKIPPING_TO_NEXT", "SKIPPING_TO_QUEUE_ITEM"};

    /** The host lines that need no running app: the device's and the servers' part. */
    private static final List<String> BEFORE_LAUNCH = java.util.Arrays.asList("camera", "castdevice", "push", "network", "powersave", "volume", "wait", "server");

    private AppHost host;
    private boolean pageLoaded;
    private boolean background;
    private String network;
    private String lastScreen = "";
    private int logsSeen;
    private int reviewSeen;
    private int broadcastsSeen;
    private ShadowActivity.IntentForResult startedForResult;
    /** The app's own screens the start opened over MainActivity, the top first. */
    private final Deque<Screen> screens = new ArrayDeque<>();
    private final Map<String, String> notificationTexts = new LinkedHashMap<>();
    private String latestNotification;
    private CarHost car;
    private String carSeen = "";

    /** A screen of the app over MainActivity, and the request code the app started it with (-1 for none). */
    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    @Test
    public void start() throws IOException {
        ShadowAlarmManager.setAutoSchedule(true);
        print("starting " + RuntimeEnvironment.getApplication().getClass().getName());
        List<String> lines = new ArrayList<>();
        String requests = System.getProperty("start.requests");
        if (requests != null) {
            for (String line : Files.readAllLines(Paths.get(requests))) {
                if (!line.trim().isEmpty() && !line.trim().startsWith("#")) lines.add(line.trim());
            }
        }
        AppHost.newProcess();
        // the "!" lines before the first request are played before the app is launched, up to one that needs the running app
        int next = 0;
        for (; next < lines.size() && lines.get(next).startsWith("!") && BEFORE_LAUNCH.contains(lines.get(next).substring(1).trim().split("\\s+")[0]); next++) {
            play(lines.get(next));
        }
        launch();
        for (; next < lines.size(); next++) play(lines.get(next));
        print("end (" + screenText() + ")");
    }

    /** Launches MainActivity as the person's tap on the app's icon does, and waits for the synced page (or the sync screen's word that there is no internet). */
    private void launch() {
        host = AppHost.createActivity();
        pageLoaded = false;
        background = false;
        showScreen();
        host.startAndResume();
        showScreen();
        host.runUntil(() -> {
            showScreen();
            return pageLoaded || host.screen().contains("no internet");
        }, Long.getLong("start.syncTimeoutMs", 60000));
        if (!pageLoaded) print("the web view loaded nothing (" + host.screen() + ")");
        settle();
    }

    private void play(String line) throws IOException {
        print("> " + line);
        if (line.startsWith("!")) {
            hostAction(line.substring(1).trim().split("\\s+"));
        } else if (!pageLoaded || host.activity().isDestroyed()) {
            print("  no page is open to send it");
        } else {
            int space = line.indexOf(' ');
            String command = space < 0 ? line : line.substring(0, space);
            print("< " + host.page.request(command, space < 0 ? null : line.substring(space + 1).trim()));
        }
        settle();
    }

    /**
     * Android's and the person's part, a line starting with "!" (the README lists them): permissions, results of other
     * apps' screens, the camera, the downloader, Cast devices, taps, the Back key, notifications, the device's network,
     * power saver and volume, leaving and reopening the app, the clock, the app's server and the car.
     */
    private void hostAction(String[] words) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        switch (words[0]) {
            case "grant":
                host.grant(java.util.Arrays.copyOfRange(words, 1, words.length));
                break;
            case "result":
                if (startedForResult == null) {
                    print("no activity was started for a result");
                } else if (words[1].equals("cancel")) {
                    shadowOf(host.activity()).receiveResult(startedForResult.intent, Activity.RESULT_CANCELED, null);
                } else {
                    shadowOf(host.activity()).receiveResult(startedForResult.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(words[1]).getAbsoluteFile())));
                }
                break;
            case "camera":
                shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
                CameraHostShadows.present = true;
                break;
            case "crop":
                Intent cropped = new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(new File(words[1]).getAbsoluteFile()));
                if (!screens.isEmpty() && screens.peek().controller.get() instanceof UCropActivity) {
                    screens.peek().controller.get().setResult(Activity.RESULT_OK, cropped);
                    screens.peek().controller.get().finish();
                } else {
                    shadowOf(host.activity()).callOnActivityResult(UCrop.REQUEST_CROP, Activity.RESULT_OK, cropped);
                }
                break;
            case "castdevice":
                CastHostShadows.castDeviceAppears(app, words[1].toLowerCase(), words[1]);
                break;
            case "castsession":
                if (words[1].equals("start")) {
                    CastHostShadows.startSession();
                } else if (CastHostShadows.ShadowSessionManager.currentSession != null) {
                    CastHostShadows.endSession(CastHostShadows.ShadowSessionManager.currentSession);
                }
                break;
            case "downloads":
                host.runDownloads();
                break;
            case "tap":
                String text = rest(words, 1);
                View shown = dialogOnTop() != null ? dialogOnTop().getWindow().getDecorView() : top().getWindow().getDecorView();
                if (!AppHost.tap(shown, text)) print("nothing shown is named \"" + text + "\"");
                break;
            case "back":
                if (dialogOnTop() != null) {
                    dialogOnTop().onBackPressed();
                } else {
                    top().onBackPressed();
                }
                break;
            case "twofingertap":
                twoFingerDoubleTap(host.binding().localWebview);
                break;
            case "push":
                BreakingPush.getInstance().deliverNotification(NotificationType.PUSH, "start", rest(words, 1));
                break;
            case "open":
                host.open(new Intent(Intent.ACTION_VIEW, Uri.parse(words[1])).putExtra("payload", rest(words, 2)));
                break;
            case "notification":
                tapNotification(rest(words, 1));
                break;
            case "network":
                network = words[1];
                DeviceHost.network(network);
                break;
            case "powersave":
                DeviceHost.powerSave(words[1].equals("on"));
                break;
            case "volume":
                DeviceHost.volume(Integer.parseInt(words[1]));
                break;
            case "background":
                topController().pause().stop();
                background = true;
                break;
            case "foreground":
                if (host.activity().isDestroyed()) {
                    launch();
                } else {
                    topController().restart().resume();
                    background = false;
                }
                break;
            case "restart":
                while (!screens.isEmpty()) close(screens.pop().controller);
                AppHost.endLatest();
                AppHost.newProcess();
                if (network != null) DeviceHost.network(network);
                launch();
                break;
            case "wait":
                AppHost.timePasses(Long.parseLong(words[1]));
                break;
            case "server":
                String path = words[2].startsWith("/") ? words[2].substring(1) : words[2];
                print("  server: " + LocalServer.request(words[1], path, words.length > 3 ? rest(words, 3) : null));
                break;
            case "car":
                car(words[1], rest(words, 2));
                break;
            default:
                print("unknown host action " + words[0]);
        }
    }

    /** The car's part: connect, play [title], search, pause, next, previous, forward, rewind, stop. */
    private void car(String action, String text) {
        if (action.equals("connect")) {
            car = CarHost.connect(host);
            if (car == null) {
                print("  car: the media browser service did not connect");
                return;
            }
            for (MediaBrowserCompat.MediaItem item : car.channels) {
                print("  car list: " + item.getDescription().getTitle() + " (id " + item.getMediaId() + (item.isPlayable() ? ", playable" : "") + (item.isBrowsable() ? ", browsable" : "") + ")");
            }
            return;
        }
        if (car == null) {
            print("  car: not connected (!car connect)");
            return;
        }
        MediaControllerCompat.TransportControls controls = car.controller.getTransportControls();
        switch (action) {
            case "play":
                MediaBrowserCompat.MediaItem channel = car.channels.stream().filter(item -> text.equalsIgnoreCase(String.valueOf(item.getDescription().getTitle()))
                        || text.equals(item.getMediaId())).findFirst().orElse(null);
                if (text.isEmpty()) {
                    controls.play();
                } else if (channel == null) {
                    print("  car: no channel \"" + text + "\" in the list");
                } else {
                    controls.playFromMediaId(channel.getMediaId(), null);
                }
                break;
            case "search":
                controls.playFromSearch(text, null);
                break;
            case "pause":
                controls.pause();
                break;
            case "next":
                controls.skipToNext();
                break;
            case "previous":
                controls.skipToPrevious();
                break;
            case "forward":
                controls.fastForward();
                break;
            case "rewind":
                controls.rewind();
                break;
            case "stop":
                controls.stop();
                break;
            default:
                print("  car: unknown action " + action);
        }
    }

    /** The car's now playing as its screen shows it: the state, title and artist, and an error's message. */
    private String carNowPlaying() {
        PlaybackStateCompat state = car.controller.getPlaybackState();
        MediaMetadataCompat metadata = car.controller.getMetadata();
        String text = state == null ? "no state" : CAR_STATES[state.getState()];
        if (metadata != null) {
            text += " \"" + metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE) + "\"";
            if (metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST) != null) text += " by " + metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
        }
        if (state != null && state.getState() == PlaybackStateCompat.STATE_ERROR) text += ": " + String.valueOf(state.getErrorMessage()).replace('\n', '/');
        return text;
    }

    /** Two fingers tap the view twice in a row, each tap short. */
    private void twoFingerDoubleTap(View view) {
        // the page covers the screen and takes the touches on it; Robolectric's layout leaves the web view without
        // bounds, so the touches land on the layout around it, which hands them to the page
        ((View) view.getParent()).setOnTouchListener((around, event) -> {
            view.dispatchTouchEvent(event);
            return true;
        });
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long start = SystemClock.uptimeMillis();
        for (int tap = 0; tap < 2; tap++) {
            long down = start + tap * 150L;
            touch(down, down, MotionEvent.ACTION_DOWN, 1, x, y);
            touch(down, down + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y);
            touch(down, down + 60, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y);
            touch(down, down + 70, MotionEvent.ACTION_UP, 1, x, y);
        }
    }

    private void touch(long downTime, long eventTime, int action, int fingers, float x, float y) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int finger = 0; finger < fingers; finger++) {
            properties[finger] = new MotionEvent.PointerProperties();
            properties[finger].id = finger;
            properties[finger].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[finger] = new MotionEvent.PointerCoords();
            coords[finger].x = x + finger * 100;
            coords[finger].y = y;
        }
        MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        top().dispatchTouchEvent(event);
        event.recycle();
    }

    /** The person taps a notification ("open") or one of its actions by its title or name, the latest notification first. */
    private void tapNotification(String what) {
        Map<String, Notification> notifications = activeNotifications();
        List<String> keys = new ArrayList<>(notifications.keySet());
        if (latestNotification != null && keys.remove(latestNotification)) keys.add(0, latestNotification);
        for (String key : keys) {
            Notification notification = notifications.get(key);
            PendingIntent tapped = null;
            if (what.equals("open")) {
                tapped = notification.contentIntent;
            } else if (notification.actions != null) {
                for (Notification.Action action : notification.actions) {
                    // by its title, or by the name of the action it sends ("Stop casting" for …action.STOP_CASTING)
                    String sent = shadowOf(action.actionIntent).getSavedIntent().getAction();
                    if (what.equalsIgnoreCase(String.valueOf(action.title)) || (sent != null && sent.endsWith("." + what.toUpperCase().replace(' ', '_')))) tapped = action.actionIntent;
                }
            }
            if (tapped != null) {
                try {
                    tapped.send();
                    // Robolectric records the screen a notification starts as one started for a result; it is started in a
                    // task of its own, with no result for MainActivity
                    if (shadowOf(tapped).isActivity()) shadowOf(host.activity()).getNextStartedActivityForResult();
                } catch (PendingIntent.CanceledException e) {
                    print("  the notification's intent was canceled");
                }
                return;
            }
        }
        print("  no notification to " + (what.equals("open") ? "open" : "tap \"" + what + "\" on"));
    }

    private static String rest(String[] words, int from) {
        return String.join(" ", java.util.Arrays.copyOfRange(words, Math.min(from, words.length), words.length));
    }

    private void settle() {
        if (host == null) return;
        host.runFor(Long.getLong("start.settleMs", 1500));
        showScreen();
    }

    private Activity top() {
        return screens.isEmpty() ? host.activity() : screens.peek().controller.get();
    }

    private ActivityController<? extends Activity> topController() {
        return screens.isEmpty() ? host.controller : screens.peek().controller;
    }

    /** Android starts a screen of the app over the one on top: the one below pauses, the new one shows, the one below stops. */
    private void openScreen(Class<? extends Activity> type, Intent intent, int requestCode) {
        ActivityController<? extends Activity> below = topController();
        below.pause();
        screens.push(new Screen(Robolectric.buildActivity(type, intent).setup(), requestCode));
        below.stop();
        print("  opens " + type.getSimpleName());
    }

    /** The screen on top finished: the one below comes back and gets its result, and the screen ends. */
    private void closeScreen() {
        Screen closed = screens.pop();
        Activity activity = closed.controller.get();
        closed.controller.pause();
        ActivityController<? extends Activity> below = topController();
        below.restart();
        if (closed.requestCode >= 0) shadowOf(below.get()).callOnActivityResult(closed.requestCode, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        below.resume();
        close(closed.controller);
        int result = shadowOf(activity).getResultCode();
        print("  closes " + activity.getClass().getSimpleName() + (closed.requestCode < 0 ? "" : result == Activity.RESULT_OK ? " (result OK)"
                : result == Activity.RESULT_CANCELED ? " (result canceled)" : " (result " + result + ": " + shadowOf(activity).getResultIntent().getExtras() + ")"));
    }

    private static void close(ActivityController<? extends Activity> controller) {
        if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    /** The activity of the app's manifest that the intent starts, null for another app's. */
    private static Class<? extends Activity> ownActivity(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) return null;
        try {
            app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            return null;
        }
    }

    private void showScreen() {
        if (!pageLoaded && host.page.loadedUrl() != null) {
            pageLoaded = true;
            print("web view loads " + host.page.loadedUrl());
            try {
                for (String line : host.page.loadPage()) print("  page request -> " + line);
            } catch (IOException e) {
                print("  the page did not load: " + e);
            }
        }
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (; broadcastsSeen < broadcasts.size(); broadcastsSeen++) {
            // what the app's own receivers are sent, by an alarm or a notification's action
            Intent broadcast = broadcasts.get(broadcastsSeen);
            if (broadcast.getComponent() != null) print("  broadcast to " + broadcast.getComponent().getShortClassName() + ": " + broadcast.getAction());
        }
        for (String call : host.newJavascriptCalls()) print("  js: " + call);
        List<ShadowActivity.IntentForResult> forResults = new ArrayList<>();
        ShadowActivity.IntentForResult forResult;
        while ((forResult = shadowOf(host.activity()).getNextStartedActivityForResult()) != null) forResults.add(forResult);
        Intent started;
        boolean opened = false;
        while ((started = shadowOf(host.activity()).getNextStartedActivity()) != null) {
            Class<? extends Activity> own = ownActivity(started);
            Intent intent = started;
            ShadowActivity.IntentForResult asked = forResults.stream().filter(f -> f.intent.filterEquals(intent)).findFirst().orElse(null);
            if (own == MainActivity.class) {
                print("  opens the app: " + started.toUri(0));
                host.open(started);
                opened = true;
            } else if (own != null) {
                openScreen(own, started, asked == null ? -1 : asked.requestCode);
                opened = true;
            } else {
                if (asked != null) startedForResult = asked;
                Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
                print("  starts activity: " + started.toUri(0) + (inner == null ? "" : " with " + inner.toUri(0)));
            }
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsSeen < logs.size(); logsSeen++) {
            if (logs.get(logsSeen).type >= Log.ERROR) print("  error log: " + logs.get(logsSeen).tag + ": " + logs.get(logsSeen).msg);
        }
        for (; reviewSeen < ReviewHostShadow.FLOW.size(); reviewSeen++) print("  store review flow: " + ReviewHostShadow.FLOW.get(reviewSeen));
        showNotifications();
        String nowPlaying = car == null ? carSeen : carNowPlaying();
        if (!nowPlaying.equals(carSeen)) {
            carSeen = nowPlaying;
            print("  car: " + carSeen);
        }
        if (!screens.isEmpty() && screens.peek().controller.get().isFinishing()) {
            closeScreen();
            opened = true;
        }
        if (screens.isEmpty() && host.activity().isFinishing() && !host.activity().isDestroyed()) {
            print("the activity finishes");
            AppHost.endLatest();
        }
        String screen = screenText();
        if (!screen.equals(lastScreen)) {
            print("screen: " + screen);
            lastScreen = screen;
        }
        // a screen that opened or closed, or the app that got an intent, goes on before the person's next step
        if (opened) settle();
    }

    /** The notifications the app has posted that are shown, by tag and id, in the order Android gives them. */
    private static Map<String, Notification> activeNotifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Map<String, Notification> active = new LinkedHashMap<>();
        for (StatusBarNotification posted : manager.getActiveNotifications()) active.put(posted.getTag() + "/" + posted.getId(), posted.getNotification());
        return active;
    }

    /** Prints each notification when it is posted or changed (title, text, action titles), and when it goes. */
    private void showNotifications() {
        Map<String, Notification> now = activeNotifications();
        for (Map.Entry<String, Notification> posted : now.entrySet()) {
            Notification notification = posted.getValue();
            List<String> actions = new ArrayList<>();
            if (notification.actions != null) for (Notification.Action action : notification.actions) actions.add(String.valueOf(action.title));
            String text = notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + (actions.isEmpty() ? "" : " " + actions);
            if (!text.equals(notificationTexts.get(posted.getKey()))) {
                print("  notification: " + text);
                notificationTexts.put(posted.getKey(), text);
                latestNotification = posted.getKey();
            }
        }
        for (String key : new ArrayList<>(notificationTexts.keySet())) {
            if (!now.containsKey(key)) print("  notification removed: " + notificationTexts.remove(key));
        }
    }

    /** What a person sees: the app's screen on top (or the home screen while the app is in the background or closed), a dialog over it. */
    private String screenText() {
        if (host == null || host.activity().isDestroyed()) return "home screen (the app is closed)";
        if (background) return "home screen (the app in the background)";
        if (screens.isEmpty()) return host.screen();
        Activity activity = screens.peek().controller.get();
        String text = activity.getClass().getSimpleName() + (activity.getTitle() == null ? "" : " \"" + activity.getTitle() + "\"");
        PlayerView player = activity.findViewById(com.eltarel.gayfm.R.id.video_player_view);
        if (player != null && player.getPlayer() != null) {
            com.google.android.exoplayer2.Player playing = player.getPlayer();
            String[] states = {"", "idle", "buffering", "ready", "ended"};
            text += ": " + (playing.getCurrentMediaItem() == null ? "nothing" : playing.getCurrentMediaItem().playbackProperties.uri)
                    + " (" + states[playing.getPlaybackState()] + (playing.isPlaying() ? ", playing" : "") + ")";
        } else {
            text += ": " + String.join(" / ", AppHost.texts(activity.getWindow().getDecorView()));
        }
        return (dialogOnTop() == null ? "" : AppHost.dialogText() + " under ") + text;
    }

    /** The dialog on top, when it belongs to the screen on top (a dialog of a screen below is hidden with it). */
    private android.app.Dialog dialogOnTop() {
        android.app.Dialog dialog = AppHost.dialog();
        return dialog != null && (dialog.getOwnerActivity() == null || dialog.getOwnerActivity() == top()) ? dialog : null;
    }

    private static void print(String text) {
        System.out.println("[app] " + text);
    }

}
