/*
 * Shows one configured web page in a WebView, with optional back, forward, start and refresh
 * controls, a title and a header back button. Configuration arrives either as a JSON string
 * through setFragmentConfig or as a BaseDataObject through setData. Both only store the url, the
 * title and the visibility flags, and call loadUrl right away only if the view already exists.
 * Otherwise loadUrl runs in onResume, after onCreateView has bound the views it needs. onStop
 * blanks the page, so each resume loads the stored url again, and the inner WebviewClient hides
 * the progress bar when a page finishes and hands non-web links to other apps.
 */
package com.pelrivo.android.paloma.library.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelrivo.android.library.data.BaseDataObject;
import com.pelrivo.android.library.widget.util.TabsAndDetailsManager;
import com.pelrivo.android.paloma.library.R;
import com.pelrivo.android.paloma.library.activity.MainActivity;
import com.pelrivo.android.paloma.library.web.JSBridge;
import com.pelrivo.android.paloma.library.widget.util.DynamicTabHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import k.a.a.b.b;

import org.json.JSONObject;

public class WebviewFragment extends Fragment implements DynamicTabHelper.IDynamicFragmentConfig, View.OnClickListener, TabsAndDetailsManager.IFragmentData {


	/**
	 * Keys read from the JSON config in setFragmentConfig and from the BaseDataObject in setData;
	 * WEBVIEW_CONFIG_SHOW_BACK is read only by setData.
	 */
	public static final String WEBVIEW_CONFIG_URL = "URL";
	public static final String WEBVIEW_CONFIG_HIDE_NAVIGATION = "HideNavigation";
	public static final String WEBVIEW_CONFIG_RELOAD_EVERY_VIEW = "ReloadEveryView";
	public static final String WEBVIEW_CONFIG_TITLE = "Title";
	public static final String WEBVIEW_CONFIG_SHOW_BACK = "showBack";

	private WebView webView = null;
	private ProgressBar progressBar = null;
	private ImageButton backButton = null;
	private ImageButton forwardButton = null;
	private ImageButton startButton = null;
	private ImageButton refreshButton = null;
	/**
	 * True shows the control container. Both config paths set it and onCreateView applies it, so a
	 * value stored before the view exists takes effect once the layout is inflated.
	 */
	private Boolean webview_control_container_enabled = false;
	private ViewGroup webview_control_container = null;
	private TextView webview_title = null;
	private String url = null;
    private String title;

	private ImageView headerBackButton;
	/**
	 * Only setData sets this, and loadUrl applies it to headerBackButton.
	 */
	private boolean showHeaderBack;

	private static final String TAG = WebviewFragment.class.getSimpleName();

	private JSBridge bridge;


	/**
	 * Turns a flat JSON object into a string map, converting each value with String.valueOf, so
	 * numbers or nested objects become their text form. Any parse failure is printed and yields an
	 * empty map, which setFragmentConfig treats as not being JSON.
	 */
	private HashMap<String, String> JSONToHashMap(String json){
	    HashMap<String, String> result = new HashMap<String, String>();
	    try {
            JSONObject json_object = new JSONObject(json);
            Iterator iterator = json_object.keys();
            while (iterator.hasNext()) {
                String key = (String)iterator.next();
                result.put(key, String.valueOf(json_object.get(key)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

	private void loadUrl() {

		// url settings
		if(headerBackButton != null){
			if(showHeaderBack){
				headerBackButton.setVisibility(View.VISIBLE);
			} else {
				headerBackButton.setVisibility(View.GONE);
			}
		}

		// With no url nothing is loaded, but the header back button visibility above is still
		// applied. A fresh WebviewClient is set on each load, which keeps link handling and
		// progress hiding in place.
		if (url != null) {
			progressBar.setVisibility(View.VISIBLE);
			webView.setWebViewClient(new WebviewClient());
			URL sanitizedURL = null;
			// A malformed url leaves sanitizedURL null, and the url is still passed to
			// webView.loadUrl below.
			try {
				sanitizedURL = new URL(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			if (sanitizedURL != null
					&& (b.a(sanitizedURL.getHost(), "www.station-one.example")
					|| b.a(sanitizedURL.getHost(), "www.station-two.example")
					|| b.a(sanitizedURL.getHost(), "www.station-three.example")
					|| b.a(sanitizedURL.getHost(), "www.station-four.example")
			)) {
				url += "";
			}
			webView.loadUrl(url);
		}
	}

	//Listener
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.fragment_webview_backButton) {
			if (webView.canGoBack()) {
				webView.goBack();
			}
		} else if (id == R.id.fragment_webview_startButton) {
			loadUrl();
		} else if (id == R.id.fragment_webview_forwardButton) {
			if (webView.canGoForward()) {
				webView.goForward();
			}
		} else if (id == R.id.fragment_webview_refreshButton) {
			webView.reload();
		} else if (id == R.id.webview_header_back) {
			if (getActivity() != null) {
				final MainActivity activity = (MainActivity) getActivity();
				// The header button acts like the device back key by forwarding a back key event
				// to MainActivity.
				activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			}
		}
		// After any click, the selected state of the back and forward buttons mirrors whether the
		// WebView history allows moving that way.
		backButton.setSelected(webView.canGoBack());
		forwardButton.setSelected(webView.canGoForward());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_webview, container, false);

		webView = (WebView) layout.findViewById(R.id.fragment_webview_webview);
		progressBar = (ProgressBar) layout.findViewById(R.id.fragment_webview_progress);
		backButton = (ImageButton) layout.findViewById(R.id.fragment_webview_backButton);
		backButton.setOnClickListener(this);
		startButton = (ImageButton) layout.findViewById(R.id.fragment_webview_startButton);
		startButton.setOnClickListener(this);
		forwardButton = (ImageButton) layout.findViewById(R.id.fragment_webview_forwardButton);
		forwardButton.setOnClickListener(this);
		refreshButton = (ImageButton) layout.findViewById(R.id.fragment_webview_refreshButton);
		refreshButton.setOnClickListener(this);

		// BackButton in WebViewHeader
		headerBackButton = (ImageView) layout.findViewById(R.id.webview_header_back);
		headerBackButton.setOnClickListener(this);


		// WebView Controls
		webview_control_container = (ViewGroup) layout.findViewById(R.id.fragment_webview_control_container);
		if (webview_control_container_enabled) {
			webview_control_container.setVisibility(View.VISIBLE);
		} else {
			webview_control_container.setVisibility(View.GONE);
		}

		//Set Cookies for Apps older Android Version where cookies are disabled in default
		if (Build.VERSION.SDK_INT >= 21) {
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		} else {
			CookieManager.getInstance().setAcceptCookie(true);
		}

		// webview Title
		webview_title = (TextView)layout.findViewById(R.id.webview_title);
		if (title != null) {
			webview_title.setText(title);
		}

		// WebView Settings
		webView.getSettings().setJavaScriptEnabled(true);
		// With the app cache off and LOAD_NO_CACHE, every load fetches the page from the network
		// rather than from a stored copy.
		webView.getSettings().setAppCacheEnabled(false);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);


		// Bridge verbinden
		if(getActivity() instanceof MainActivity) {
			bridge = new JSBridge((MainActivity) getActivity());
			webView.addJavascriptInterface(bridge, "appBridge");
		}

		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();

		// On each resume the existing bridge is pointed at the current activity, or a bridge is
		// created if onCreateView made none.
		if(getActivity() instanceof MainActivity) {
			if(bridge == null) {
				bridge = new JSBridge((MainActivity) getActivity());
			} else {
				bridge.setActivityBase((MainActivity) getActivity());
			}
		}

		// Loads the stored url on every resume, which is needed because onStop replaced the page
		// with about:blank.
		loadUrl();
	}

	//region Inner Classes

	@Override
	public void onStop() {
		// Replacing the page with about:blank stops the running page while the fragment is not
		// visible.
		webView.loadUrl("about:blank");
		super.onStop();
	}

	private class WebviewClient extends WebViewClient {

		private final String PACKAGE_NAME_WHATSAPP = "com.whatsapp";

		/**
		 * Asking the PackageManager for the package info succeeds only when that package is
		 * installed. NameNotFoundException means it is not.
		 */
		private boolean checkIfWhatsappIsInstalled(){
			PackageManager pm = getActivity().getPackageManager();
			boolean app_installed = false;
			try {
				pm.getPackageInfo(PACKAGE_NAME_WHATSAPP, PackageManager.GET_ACTIVITIES);
				app_installed = true;
			} catch (PackageManager.NameNotFoundException e) {
				app_installed = false;
			}
			return app_installed;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(webView, url);
			progressBar.setVisibility(View.GONE);
			backButton.setSelected(view.canGoBack());
			forwardButton.setSelected(view.canGoForward());

			// Wenn HomeNavigation Enabled ist anzeigen; sonst Ausblenden
			try {
				final ApplicationInfo applicationInfo = getActivity().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
				// Reads the homeWebnav.enabled flag from the application manifest meta-data; a
				// missing key gives false.
				boolean homenav_enabled = applicationInfo.metaData.getBoolean("homeWebnav.enabled");

				// The control container is hidden after load only on the page titled HOME when
				// that flag is off. A null title or an absent meta-data bundle throws
				// NullPointerException, which is caught and only logged.
				boolean isOnHome = title.equals("HOME");

				if (!homenav_enabled && webview_control_container != null && isOnHome) {
					webview_control_container.setVisibility(View.GONE);
				}
			}catch (NullPointerException | PackageManager.NameNotFoundException e){
				Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
			try {
				Uri uri = Uri.parse(urlString);
				String scheme = uri.getScheme();
				// Links whose scheme clears this check are handed to another app, and true is
				// returned so the WebView does not load them. Otherwise, and when anything here
				// throws, false lets the WebView load the URL itself.
				if (b.f(scheme) && !b.a("http", scheme) && !b.a("https", scheme)) {

					if(b.a(scheme, "whatsapp") && !checkIfWhatsappIsInstalled()){
						// For a whatsapp link with the app missing, the Play Store app is opened
						// on its page. If no activity handles market links, the store web page is
						// opened instead.
						try {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=" + PACKAGE_NAME_WHATSAPP)));
						} catch (ActivityNotFoundException anfe) {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("https://play.google.com/store/apps/details?id="
											+ PACKAGE_NAME_WHATSAPP)));
						}
					} else {
						Intent additionalIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(urlString));
						// NEW_TASK starts the target app in its own task, and SINGLE_TOP reuses
						// its activity if it is already on top.
						additionalIntent
								.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
										| Intent.FLAG_ACTIVITY_NEW_TASK);

						getActivity().startActivity(additionalIntent);
					}
					return true;
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

		}
	}
	//endregion

	//region Interface IDynamicFragmentConfig
	@Override
	public void setFragmentConfig(String configString) {
		HashMap<String, String> config = JSONToHashMap(configString);
		// An empty map means the string was not a JSON object or had no keys. In that case a plain
		// string beginning with http is taken as the url itself.
		if(config != null && config.entrySet().size() > 0) {
			if (config.containsKey(WEBVIEW_CONFIG_HIDE_NAVIGATION)) {
				// Read Inverted ?
				webview_control_container_enabled = !b.a(config.get(WEBVIEW_CONFIG_HIDE_NAVIGATION), "1");
			} else {
				// Without the HideNavigation key the controls are shown.
				webview_control_container_enabled = true;
			}
			if (config.containsKey(WEBVIEW_CONFIG_URL)) {
				url = config.get(WEBVIEW_CONFIG_URL);
			}
			if (config.containsKey(WEBVIEW_CONFIG_TITLE)) {
				// webview Title
				if (webview_title != null) {
					webview_title.setText(config.get(WEBVIEW_CONFIG_TITLE));
				}
				title = config.get(WEBVIEW_CONFIG_TITLE);
			}

			// Applies the flag immediately if the view exists; otherwise onCreateView applies it
			// later.
			if (webview_control_container != null) {
				webview_control_container.setVisibility(webview_control_container_enabled ? View.VISIBLE : View.GONE);
			}

		} else if (configString.startsWith("http")) {
			url = configString;
		}
		// Wenn View != null dann führe loadUrl aus
		if (getView() != null)
			loadUrl();
	}
	//endregion

	@Override
	public void setData(final BaseDataObject baseDataObject) {
		if (baseDataObject != null) {
			// url
			if (b.f(baseDataObject.getValue(WEBVIEW_CONFIG_URL)))
				url = baseDataObject.getValue(WEBVIEW_CONFIG_URL);
			if (b.f(baseDataObject.getValue(WEBVIEW_CONFIG_TITLE))) {
				if (webview_title != null)
					webview_title.setText(baseDataObject.getValue(WEBVIEW_CONFIG_TITLE));
				title = baseDataObject.getValue(WEBVIEW_CONFIG_TITLE);
			}

			// The header back button is shown only when showBack passes both checks; otherwise
			// every setData call resets it to hidden.
			showHeaderBack = b.f(baseDataObject.getValue(WEBVIEW_CONFIG_SHOW_BACK)) && b.a(baseDataObject.getValue(WEBVIEW_CONFIG_SHOW_BACK), "true");

			// navigation
			if (b.f(baseDataObject.getValue(WEBVIEW_CONFIG_HIDE_NAVIGATION))) {
				// Read Inverted ?
				webview_control_container_enabled = !b.a(baseDataObject.getValue(WEBVIEW_CONFIG_HIDE_NAVIGATION), "1");
			} else {
				// Without a HideNavigation value the controls are shown. Unlike setFragmentConfig,
				// this method does not apply the flag to an existing container; only onCreateView
				// does.
				webview_control_container_enabled = true;
			}
		}
		// Wenn View != null dann führe loadUrl aus
		if (getView() != null)
			loadUrl();
	}
}
