/*
 * Shows an in-layout dialog panel inside the main activity binding, wires its buttons and link,
 * and can open the privacy URL in the embedded browser panel. A static instance is created by
 * init, read by getInstance and dropped by clean, so getInstance returns null before init and
 * after clean. The Bundle keys decide which dialog views get text, and three optional click
 * listeners decide what the buttons and link do.
 */
package de.pelrivo.webapp.library.utils;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.databinding.ActivityMainBinding;
import de.pelrivo.webapp.library.views.webview.InAppWebViewClient;

public class KonsoleDialogManager {
    public static final String KONSOLE_DIALOG_TITLE = "title";
    public static final String KONSOLE_DIALOG_TEXT = "text";
    public static final String KONSOLE_DIALOG_MAIN_BUTTON = "button";
    public static final String KONSOLE_DIALOG_LINK = "link";
    public static final String SETTINGS_KEY_TRACKING_DIALOG_SHOWN = "tracking_dialog_shown";
    /**
     * Stays null until init runs; each init call replaces the previous instance.
     */
    private static KonsoleDialogManager mInstance = null;
    private Context activtyContext;
    private ActivityMainBinding mainBinding;

    public static KonsoleDialogManager getInstance(){
        return mInstance;
    }

    /**
     * The context must resolve string resources and reach the default SharedPreferences used by
     * SettingsHelper, since both are read through it later.
     */
    public static void init(Context activtyContext, ActivityMainBinding mainBinding){
        mInstance = new KonsoleDialogManager();
        mInstance.activtyContext = activtyContext;
        mInstance.mainBinding = mainBinding;
    }

    public void showTrackingDialogOnFirstStart() {
        // The flag is written before the dialog is shown, so it is stored as true even if the user
        // never taps anything.
        SettingsHelper.set(activtyContext, SETTINGS_KEY_TRACKING_DIALOG_SHOWN, true);
        Bundle bundle = new Bundle();
        bundle.putString(KONSOLE_DIALOG_TITLE, activtyContext.getString(R.string.konsole_dialog_tracking_title));
        bundle.putString(KONSOLE_DIALOG_TEXT, activtyContext.getString(R.string.konsole_dialog_tracking_text));
        bundle.putString(KONSOLE_DIALOG_LINK, activtyContext.getString(R.string.konsole_dialog_tracking_link));
        bundle.putString(KONSOLE_DIALOG_MAIN_BUTTON, activtyContext.getString(R.string.konsole_dialog_tracking_main_btn));

        // The main and close buttons both hide the panel; the link opens the privacy page in the
        // browser panel and leaves the dialog visible.
        showKonsoleDialog(bundle,
                view -> hideKonsoleDialog(),
                v -> loadURL(),
                v -> hideKonsoleDialog());
    }

    /**
     * Prepares the browser panel: refresh is shown and bound to reload, launch and share are
     * hidden, and a new InAppWebViewClient is set before any page loads.
     */
    private void loadURL() {
        mainBinding.appBrowser.webAltRefresh.setVisibility(View.VISIBLE);
        mainBinding.appBrowser.webAltRefresh.setSelected(true);
        mainBinding.appBrowser.webAltRefresh.setOnClickListener(v -> mainBinding.appBrowser.webAltWebview.reload());
        mainBinding.appBrowser.webAltRefresh.setVisibility(View.VISIBLE);
        mainBinding.appBrowser.webAltLaunch.setVisibility(View.GONE);
        mainBinding.appBrowser.webAltShare.setVisibility(View.GONE);
        mainBinding.appBrowser.webAltWebview.setWebViewClient(new InAppWebViewClient());
        mainBinding.appBrowser.getRoot().setVisibility(View.VISIBLE);

        // Cache and history are cleared first, so back navigation in this WebView cannot return to
        // pages from earlier loads.
        mainBinding.appBrowser.webAltWebview.clearCache(true);
        mainBinding.appBrowser.webAltWebview.clearHistory();
        mainBinding.appBrowser.webAltWebview.loadUrl(activtyContext.getString(R.string.url_privacy));
    }

    public void hideKonsoleDialog() {
        mainBinding.konsoleDialog.getRoot().setVisibility(View.GONE);
    }

    /**
     * Only the presence of each key counts. The text set on a view always comes from the tracking
     * string resources, not from the Bundle value, and a missing key leaves that view's current
     * text as it was.
     */
    public void showKonsoleDialog(Bundle args, View.OnClickListener onMainButtonClick, View.OnClickListener onLinkClick, View.OnClickListener onCloseButtonClick) {
        mainBinding.konsoleDialog.getRoot().setVisibility(View.VISIBLE);
        if (args.containsKey(KonsoleDialogManager.KONSOLE_DIALOG_TITLE))
            mainBinding.konsoleDialog.konsoleDialogTitle.setText(activtyContext.getString(R.string.konsole_dialog_tracking_title));
        if (args.containsKey(KonsoleDialogManager.KONSOLE_DIALOG_TEXT))
            mainBinding.konsoleDialog.konsoleDialogText.setText(activtyContext.getString(R.string.konsole_dialog_tracking_text));
        if (args.containsKey(KonsoleDialogManager.KONSOLE_DIALOG_LINK)) {
            // ORing in UNDERLINE_TEXT_FLAG keeps the existing paint flags and adds an underline,
            // so repeated calls leave a single underline.
            mainBinding.konsoleDialog.konsoleDialogLink.setPaintFlags(mainBinding.konsoleDialog.konsoleDialogLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            mainBinding.konsoleDialog.konsoleDialogLink.setText(activtyContext.getString(R.string.konsole_dialog_tracking_link));
        }
        if (args.containsKey(KonsoleDialogManager.KONSOLE_DIALOG_MAIN_BUTTON))
            mainBinding.konsoleDialog.konsoleDialogMainBtn.setText(activtyContext.getString(R.string.konsole_dialog_tracking_main_btn));
        // A null listener falls back to hiding the panel, so every control still closes the dialog
        // when the caller passes nothing.
        if (onMainButtonClick != null)
            mainBinding.konsoleDialog.konsoleDialogMainBtn.setOnClickListener(onMainButtonClick);
        else
            mainBinding.konsoleDialog.konsoleDialogMainBtn.setOnClickListener(view -> mainBinding.konsoleDialog.getRoot().setVisibility(View.GONE));
        if (onLinkClick != null)
            mainBinding.konsoleDialog.konsoleDialogLink.setOnClickListener(onLinkClick);
        else
            mainBinding.konsoleDialog.konsoleDialogLink.setOnClickListener(view -> mainBinding.konsoleDialog.getRoot().setVisibility(View.GONE));
        if (onCloseButtonClick != null)
            mainBinding.konsoleDialog.konsoleDialogCloseBtn.setOnClickListener(onCloseButtonClick);
        else
            mainBinding.konsoleDialog.konsoleDialogCloseBtn.setOnClickListener(view -> mainBinding.konsoleDialog.getRoot().setVisibility(View.GONE));
    }

    /**
     * Clearing the reference lets the held context and binding be garbage collected; getInstance
     * then returns null until init runs again.
     */
    public static void clean() {
        if (mInstance != null) {
            mInstance = null;
        }
    }
}
