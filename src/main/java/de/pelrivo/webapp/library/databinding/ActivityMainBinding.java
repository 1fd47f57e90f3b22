/*
 * View binding for the main activity layout. inflate creates the layout and passes its root to
 * bind. bind looks up each required view by id, wraps included layouts in their own bindings, and
 * throws with the missing view's resource name as soon as any lookup returns null. The root must
 * be a ConstraintLayout, and rootLayout is the same object as the root view.
 */
package de.pelrivo.webapp.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.web.webview.WebView;

/**
 * Typed references to the views with ids in activity_main; the included layouts get their own
 * bindings. All are required.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The same object as rootLayout; this field backs getRoot().
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final IncludeAnimationSplashBinding animationSplash;

  @NonNull
  public final IncludeWebviewAlternativeBinding appBrowser;

  @NonNull
  public final FrameLayout cameraFragment;

  @NonNull
  public final IncludeSyncScreenBinding includeSync;

  @NonNull
  public final KonsoleCustomDialogBinding konsoleDialog;

  @NonNull
  public final DebugWebBridgeBinding layoutDebug;

  @NonNull
  public final WebView localWebview;

  @NonNull
  public final IncludeOnboardingBinding onboarding;

  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final FrameLayout userCentricsView;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull IncludeAnimationSplashBinding animationSplash,
      @NonNull IncludeWebviewAlternativeBinding appBrowser, @NonNull FrameLayout cameraFragment,
      @NonNull IncludeSyncScreenBinding includeSync,
      @NonNull KonsoleCustomDialogBinding konsoleDialog,
      @NonNull DebugWebBridgeBinding layoutDebug, @NonNull WebView localWebview,
      @NonNull IncludeOnboardingBinding onboarding, @NonNull ConstraintLayout rootLayout,
      @NonNull FrameLayout userCentricsView) {
    this.rootView = rootView;
    this.animationSplash = animationSplash;
    this.appBrowser = appBrowser;
    this.cameraFragment = cameraFragment;
    this.includeSync = includeSync;
    this.konsoleDialog = konsoleDialog;
    this.layoutDebug = layoutDebug;
    this.localWebview = localWebview;
    this.onboarding = onboarding;
    this.rootLayout = rootLayout;
    this.userCentricsView = userCentricsView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the layout_ attributes on the root element are not resolved
    // against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates without attaching and adds the root afterwards, so bind receives the
    // layout's own root and not the parent. Passing attachToParent true with a null parent throws
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block: each step stores its id before the lookup, so a break leaves id pointing at
    // the first view not found. For example, if camera_fragment is absent, id holds
    // R.id.camera_fragment and the exception names it.
    missingId: {
      id = R.id.animation_splash;
      // Included layouts are found as plain Views and handed to their own binding's bind below,
      // which checks their children.
      View animationSplash = rootView.findViewById(id);
      if (animationSplash == null) {
        break missingId;
      }

      id = R.id.app_browser;
      View appBrowser = rootView.findViewById(id);
      if (appBrowser == null) {
        break missingId;
      }

      id = R.id.camera_fragment;
      FrameLayout cameraFragment = rootView.findViewById(id);
      if (cameraFragment == null) {
        break missingId;
      }

      id = R.id.include_sync;
      View includeSync = rootView.findViewById(id);
      if (includeSync == null) {
        break missingId;
      }

      id = R.id.konsole_dialog;
      View konsoleDialog = rootView.findViewById(id);
      if (konsoleDialog == null) {
        break missingId;
      }

      id = R.id.layout_debug;
      View layoutDebug = rootView.findViewById(id);
      if (layoutDebug == null) {
        break missingId;
      }

      id = R.id.local_webview;
      // Assigned as the library's WebView subclass; a view of another type with this id throws
      // ClassCastException here.
      WebView localWebview = rootView.findViewById(id);
      if (localWebview == null) {
        break missingId;
      }

      id = R.id.onboarding;
      View onboarding = rootView.findViewById(id);
      if (onboarding == null) {
        break missingId;
      }

      id = R.id.user_centrics_view;
      FrameLayout userCentricsView = rootView.findViewById(id);
      if (userCentricsView == null) {
        break missingId;
      }

      // rootView is cast to ConstraintLayout for both rootView and rootLayout; a root of any other
      // type throws ClassCastException.
      return new ActivityMainBinding((ConstraintLayout) rootView,
          IncludeAnimationSplashBinding.bind(animationSplash),
          IncludeWebviewAlternativeBinding.bind(appBrowser), cameraFragment,
          IncludeSyncScreenBinding.bind(includeSync), KonsoleCustomDialogBinding.bind(konsoleDialog),
          DebugWebBridgeBinding.bind(layoutDebug), localWebview,
          IncludeOnboardingBinding.bind(onboarding), (ConstraintLayout) rootView, userCentricsView);
    }
    // Reached only through a break. getResourceName returns "package:type/name", which makes the
    // message readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
