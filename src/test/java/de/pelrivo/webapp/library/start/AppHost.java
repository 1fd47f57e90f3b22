package de.pelrivo.webapp.library.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import com.pelrivo.media.library.service.ExoPlayerService;

import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.databinding.ActivityMainBinding;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Android's part for the start and the tests: launches MainActivity through create, start and resume
 * and lets the main looper's clock run with real time, so that background work (the sync) can finish.
 */
public class AppHost {
    private static final long STEP_MS = 50;

    private static ServiceController<ExoPlayerService> playerController;
    private static int startId;
    private static AppHost latest;

    public final ActivityController<MainActivity> controller;
    public final PageHost page;
    private int jsCallsSeen;

    private AppHost(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.page = new PageHost(binding().localWebview);
    }

    /** Launches MainActivity: create, start, resume, visible. */
    public static AppHost launch() {
        AppHost host = create();
        host.startAndResume();
        return host;
    }

    public void startAndResume() {
        controller.start().resume().visible();
    }

    /** Android hands the running activity an intent (a link, a tapped notification): it gets it, pauses and resumes. */
    public void open(Intent intent) {
        controller.newIntent(intent);
        controller.pause().resume();
    }

    /** Ends the app of the latest launch, as the end of its process would; for a test's @After. */
    public static void endLatest() {
        if (latest != null && !latest.activity().isDestroyed()) {
            Lifecycle.State state = latest.activity().getLifecycle().getCurrentState();
            if (state.isAtLeast(Lifecycle.State.RESUMED)) latest.controller.pause();
            if (state.isAtLeast(Lifecycle.State.STARTED)) latest.controller.stop();
            latest.controller.destroy();
        }
        latest = null;
    }

    /** Launches MainActivity, waits for the synced page, loads it and lets it settle; earlier calls into it are read. */
    public static AppHost launchAndLoad(long settleMillis) throws java.io.IOException {
        AppHost host = launch();
        if (!host.runUntil(() -> host.page.loadedUrl() != null, 30000)) throw new AssertionError("the main page was not loaded");
        host.page.loadPage();
        host.runFor(settleMillis);
        host.newJavascriptCalls();
        return host;
    }

    /** Runs until a call into the page that the test accepts arrives (10 s at most). */
    public boolean pageGets(java.util.function.Predicate<String> call) {
        List<String> seen = new ArrayList<>();
        return runUntil(() -> {
            seen.addAll(newJavascriptCalls());
            return seen.stream().anyMatch(call);
        }, 10000);
    }

    /** Creates MainActivity only, in a new process. */
    public static AppHost create() {
        newProcess();
        return createActivity();
    }

    /** What Android does when the app's process starts, before any activity: the device as it is, the manifest's content providers, the player service. */
    public static void newProcess() {
        PageWebViewShadow.JAVASCRIPT_CALLS.clear();
        // the tests share the JVM: a new process holds no document stores, local broadcast receivers, file
        // provider roots or media router of an earlier one
        DocumentStoreManager.cleanUp();
        org.robolectric.util.ReflectionHelpers.setStaticField(androidx.mediarouter.media.MediaRouter.class, "sGlobal", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        STARTED.clear();
        Application app = RuntimeEnvironment.getApplication();
        // the app runs in its default process, named after its package
        app.getApplicationInfo().processName = app.getPackageName();
        org.robolectric.shadows.ShadowApplication.setProcessName(app.getPackageName());
        // a device whose network is connected and validated, as WorkManager's network constraint asks
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // what Android does when the process starts: the manifest's content providers are created (androidx.startup's
        // initializes WorkManager, Picasso's keeps the context)
        try {
            for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // a device with free storage
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // the Play Store is not on this machine: its in-app review service can't be bound
        shadowOf(app).declareActionUnbindable("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE");
        // Android creates the player service when the app binds it: here it is created up front and its
        // binder handed to every bindService
        playerController = Robolectric.buildService(ExoPlayerService.class).create();
        ExoPlayerService service = playerController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ExoPlayerService.class),
                service.onBind(new Intent(app, ExoPlayerService.class)));
    }

    /** Creates MainActivity in the running process. */
    public static AppHost createActivity() {
        latest = new AppHost(Robolectric.buildActivity(MainActivity.class).create());
        return latest;
    }

    /** The player service of the latest launch. */
    public static ExoPlayerService playerService() {
        return playerController.get();
    }

    public MainActivity activity() {
        return controller.get();
    }

    public ActivityMainBinding binding() {
        try {
            java.lang.reflect.Field field = MainActivity.class.getDeclaredField("mainBinding");
            field.setAccessible(true);
            return (ActivityMainBinding) field.get(activity());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper with the clock for the given time. */
    public void runFor(long millis) {
        for (long done = 0; done < millis; done += STEP_MS) step();
    }

    /** Moves the main looper's clock on at once, running what falls due. */
    public void advanceClock(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Moves the clock on a second at a time, letting the app run after each, until the condition holds; false when the seconds ran out first. */
    public boolean advanceUntil(BooleanSupplier condition, int seconds) {
        for (int second = 0; second < seconds; second++) {
            if (condition.getAsBoolean()) return true;
            advanceClock(1000);
            runFor(STEP_MS);
        }
        return condition.getAsBoolean();
    }

    /** Time passes on the device's clock: alarms, scheduled work and timers fall due, the app running between steps of at most 10 s. */
    public static void timePasses(long seconds) {
        long step = Math.max(1, Math.min(10, seconds / 100));
        for (long done = 0; done < seconds; done += step) {
            ShadowLooper.idleMainLooper(Math.min(step, seconds - done), TimeUnit.SECONDS);
            step();
        }
    }

    /** Runs until the condition holds; false when the time ran out first. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        for (long done = 0; done < timeoutMillis; done += STEP_MS) {
            if (condition.getAsBoolean()) return true;
            step();
        }
        return condition.getAsBoolean();
    }

    private static void step() {
        deliverStartedServices();
        ShadowLooper.idleMainLooper(STEP_MS, TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Android's part of startService: the service is created once and gets its start command. */
    private static void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() == null) continue;
            String name = intent.getComponent().getClassName();
            if (ExoPlayerService.class.getName().equals(name)) {
                playerController.withIntent(intent).startCommand(0, ++startId);
                continue;
            }
            ServiceController<? extends Service> service = STARTED.get(name);
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                // a service that stopped itself is destroyed, and a later start creates it anew
                if (service != null) service.destroy();
                try {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                STARTED.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Android's downloader for Robolectric's DownloadManager, which downloads nothing: every pending
     * request is fetched to its destination, marked successful and announced by broadcast.
     */
    public void runDownloads() throws java.io.IOException {
        DownloadManager manager = (DownloadManager) activity().getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager downloads = shadowOf(manager);
        for (long id = 0; id <= downloads.getRequestCount() + 1; id++) {
            DownloadManager.Request request = downloads.getRequest(id);
            if (request == null || shadowOf(request).getStatus() == DownloadManager.STATUS_SUCCESSFUL) continue;
            java.io.File target = new java.io.File(shadowOf(request).getDestination().getPath());
            target.getParentFile().mkdirs();
            try (java.io.InputStream in = new java.net.URL(shadowOf(request).getUri().toString()).openStream()) {
                java.nio.file.Files.copy(in, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            shadowOf(request).setTotalSize(target.length());
            shadowOf(request).setBytesSoFar(target.length());
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            activity().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
    }

    /** The user allows the permissions: they are granted, and the app's latest request for permissions is answered. */
    public void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(activity()).getLastRequestedPermission();
        if (asked == null) return;
        int[] results = new int[asked.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) results[i] = activity().checkSelfPermission(asked.requestedPermissions[i]);
        // what Android does when its permission screen returns: the request ends and the activity gets the answers
        Intent answers = new Intent().putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(android.app.Activity.class, activity(), "dispatchRequestPermissionsResult",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, asked.requestCode),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, answers));
    }

    /** The services the app started (besides the player), by class name. */
    public static final java.util.Map<String, ServiceController<? extends Service>> STARTED = new java.util.HashMap<>();

    /** What a person sees, from the top down, each layer put in front of those below it: the web view, the sync screen, the camera screen, the in-app browser, the onboarding, the splash, a dialog. */
    public String screen() {
        ActivityMainBinding b = binding();
        List<String> layers = new ArrayList<>();
        if (b.localWebview.getVisibility() == View.VISIBLE) layers.add(0, "web view");
        if (b.includeSync.getRoot().getVisibility() == View.VISIBLE && b.includeSync.syncScreen.getVisibility() == View.VISIBLE) {
            layers.add(0, b.includeSync.noInternetIcon.getVisibility() == View.VISIBLE ? "sync screen (no internet)" : "sync screen (progress)");
        }
        androidx.fragment.app.Fragment camera = activity().getSupportFragmentManager().findFragmentById(com.eltarel.gayfm.R.id.camera_fragment);
        if (camera != null && camera.isAdded()) layers.add(0, "camera screen" + (CameraHostShadows.boundLens == null ? "" : " (" + CameraHostShadows.boundLens + " camera)"));
        if (b.appBrowser.getRoot().getVisibility() == View.VISIBLE) layers.add(0, "in-app browser");
        if (b.onboarding.getRoot().getVisibility() == View.VISIBLE) layers.add(0, "onboarding");
        if (b.animationSplash.getRoot().getVisibility() == View.VISIBLE) layers.add(0, "splash");
        if (dialog() != null) layers.add(0, dialogText());
        return layers.isEmpty() ? "blank" : String.join(" under ", layers);
    }

    /** The dialog on top, null when none shows. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The dialog on top as a person sees it: its message, or, when it has none, its title and the texts of its items. */
    public static String dialogText() {
        TextView message = dialog().findViewById(android.R.id.message);
        String text = message != null ? message.getText().toString() : String.join(" / ", texts(dialog().getWindow().getDecorView()));
        return "dialog \"" + text.replace('\n', '/') + "\"";
    }

    /** The texts a person sees in a view and the views inside it, an adapter view's items and a toolbar's menu items ([title]) included, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof android.widget.AdapterView && ((android.widget.AdapterView<?>) view).getAdapter() != null) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) texts.addAll(texts(item(list, i)));
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
        }
        for (android.view.MenuItem item : menuItems(view)) texts.add("[" + item.getTitle() + "]");
        return texts;
    }

    /** A toolbar's menu items that show, as its action buttons; none for another view. */
    private static List<android.view.MenuItem> menuItems(View view) {
        List<android.view.MenuItem> items = new ArrayList<>();
        if (!(view instanceof androidx.appcompat.widget.Toolbar)) return items;
        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) view).getMenu();
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).isVisible()) items.add(menu.getItem(i));
        return items;
    }

    private static View item(android.widget.AdapterView<?> list, int position) {
        View shown = list.getChildAt(position - list.getFirstVisiblePosition());
        return shown != null ? shown : list.getAdapter().getView(position, null, list);
    }

    /**
     * The person taps what shows the text (or has it as its description) in the view: a view that reacts to a tap, or
     * the nearest one around it that does, or an adapter view's item; false when nothing shown there has it.
     */
    public static boolean tap(View view, String text) {
        if (!view.isShown()) return false;
        if (view instanceof android.widget.AdapterView && ((android.widget.AdapterView<?>) view).getAdapter() != null) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (texts(item(list, i)).stream().anyMatch(text::equalsIgnoreCase)) return list.performItemClick(item(list, i), i, list.getAdapter().getItemId(i));
            }
            return false;
        }
        for (android.view.MenuItem item : menuItems(view)) {
            if (text.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                ((androidx.appcompat.widget.Toolbar) view).getMenu().performIdentifierAction(item.getItemId(), 0);
                return true;
            }
        }
        boolean named = view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())
                || view.getContentDescription() != null && text.equalsIgnoreCase(view.getContentDescription().toString());
        if (named) {
            for (View tapped = view; tapped != null; tapped = tapped.getParent() instanceof View ? (View) tapped.getParent() : null) {
                if (tapped.hasOnClickListeners()) return tapped.performClick();
            }
            return view.performClick();
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (tap(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The calls into the page since the last time this was asked. */
    public List<String> newJavascriptCalls() {
        List<String> calls = new ArrayList<>(PageWebViewShadow.JAVASCRIPT_CALLS.subList(jsCallsSeen, PageWebViewShadow.JAVASCRIPT_CALLS.size()));
        jsCallsSeen += calls.size();
        return calls;
    }
}
