package de.pelrivo.webapp.library.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.NotificationType;
import com.yalantis.ucrop.UCrop;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start: runs the app under Robolectric as Android would and prints what a person would
 * see, the main web view's URL and every call into the page; then plays the page's bridge requests
 * from the file in -Dstart.requests, one a line as "command.sub {json}", and prints each answer and
 * the calls that follow, the activities the app starts and its error log lines. Not a test: surefire runs it only when named (-Dtest=StartLauncher).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageWebViewShadow.class, RecorderHostShadow.class, SpeakerHostShadow.class, MediaSessionHostShadows.HostSession.class,
        MediaSessionHostShadows.HostController.class, MediaSessionHostShadows.HostTransportControls.class, CastHostShadows.ShadowCastContext.class, CastHostShadows.ShadowSessionManager.class,
        CastHostShadows.ShadowSession.class, CastHostShadows.ShadowCastSession.class, CastHostShadows.ShadowRemoteMediaClient.class},
        instrumentedPackages = "com.google.android.gms.cast.framework")
public class StartLauncher {
    private AppHost host;
    private String lastScreen = "";
    private int logsSeen;
    private boolean finishing;
    private ShadowActivity.IntentForResult startedForResult;
    private com.google.android.gms.cast.framework.CastSession castSession;

    @Test
    public void start() throws IOException {
        print("starting " + org.robolectric.RuntimeEnvironment.getApplication().getClass().getName());
        host = AppHost.create();
        showScreen();
        host.startAndResume();
        showScreen();
        host.runUntil(() -> {
            showScreen();
            return host.page.loadedUrl() != null;
        }, Long.getLong("start.syncTimeoutMs", 60000));
        if (host.page.loadedUrl() == null) {
            print("the web view loaded nothing (" + host.screen() + ")");
        } else {
            print("web view loads " + host.page.loadedUrl());
            for (String line : host.page.loadPage()) print("  page request -> " + line);
        }
        settle();

        String requests = System.getProperty("start.requests");
        if (requests != null) {
            try (BufferedReader reader = new BufferedReader(new FileReader(requests))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    if (line.startsWith("!")) {
                        print("> " + line);
                        hostAction(line.substring(1).trim().split("\\s+"));
                        settle();
                        continue;
                    }
                    int space = line.indexOf(' ');
                    String command = space < 0 ? line : line.substring(0, space);
                    String body = space < 0 ? null : line.substring(space + 1).trim();
                    print("> " + line);
                    print("< " + host.page.request(command, body));
                    settle();
                }
            }
        }
        print("end (" + host.screen() + ")");
    }

    /**
     * Android's and the user's part, a line starting with "!": "grant <permission>…" grants and answers the app's
     * latest permission request; "result <file>" answers the activity the app started last for a result with that
     * file's uri ("result cancel" with no data); "camera" gives the device a camera;
     * "crop <file>" is uCrop's screen ending with that file; "downloads" lets Android's downloader fetch what is pending;
     * "castdevice <name>" puts a Cast device on the network, "castsession start|end" starts or ends a session with it;
     * "tap <text>" taps the button with that text on the dialog on top; "push <payload>" is the push server delivering a
     * notification; "open <uri> [payload]" opens the app with a VIEW intent, as a tapped link or notification does.
     */
    private void hostAction(String[] words) throws IOException {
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
                shadowOf(host.activity().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
                break;
            case "crop":
                shadowOf(host.activity()).callOnActivityResult(UCrop.REQUEST_CROP, Activity.RESULT_OK,
                        new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(new File(words[1]).getAbsoluteFile())));
                break;
            case "castdevice":
                CastHostShadows.castDeviceAppears(host.activity(), words[1].toLowerCase(), words[1]);
                break;
            case "castsession":
                if (words[1].equals("start")) {
                    castSession = CastHostShadows.startSession();
                } else if (castSession != null) {
                    CastHostShadows.endSession(castSession);
                }
                break;
            case "downloads":
                host.runDownloads();
                break;
            case "tap":
                android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                String text = rest(words, 1);
                boolean tapped = false;
                if (dialog instanceof AlertDialog && dialog.isShowing()) {
                    for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                        android.widget.Button button = ((AlertDialog) dialog).getButton(which);
                        if (!tapped && button != null && text.contentEquals(button.getText())) tapped = button.performClick();
                    }
                }
                if (!tapped) print("no button \"" + text + "\" on a dialog");
                break;
            case "push":
                BreakingPush.getInstance().deliverNotification(NotificationType.PUSH, "start", rest(words, 1));
                break;
            case "open":
                host.open(new Intent(Intent.ACTION_VIEW, Uri.parse(words[1])).putExtra("payload", rest(words, 2)));
                break;
            default:
                print("unknown host action " + words[0]);
        }
    }

    private static String rest(String[] words, int from) {
        return String.join(" ", java.util.Arrays.copyOfRange(words, Math.min(from, words.length), words.length));
    }

    private void settle() {
        host.runFor(Long.getLong("start.settleMs", 1500));
        showScreen();
    }

    private void showScreen() {
        for (String call : host.newJavascriptCalls()) print("  js: " + call);
        ShadowActivity.IntentForResult forResult;
        while ((forResult = shadowOf(host.activity()).getNextStartedActivityForResult()) != null) startedForResult = forResult;
        Intent started;
        while ((started = shadowOf(host.activity()).getNextStartedActivity()) != null) {
            Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
            print("  starts activity: " + started.toUri(0) + (inner == null ? "" : " with " + inner.toUri(0)));
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsSeen < logs.size(); logsSeen++) {
            if (logs.get(logsSeen).type >= Log.ERROR) print("  error log: " + logs.get(logsSeen).tag + ": " + logs.get(logsSeen).msg);
        }
        if (host.activity().isFinishing() && !finishing) print("the activity finishes");
        finishing = host.activity().isFinishing();
        String screen = host.screen();
        if (!screen.equals(lastScreen)) {
            print("screen: " + screen);
            lastScreen = screen;
        }
    }

    private static void print(String text) {
        System.out.println("[app] " + text);
    }

}
