/*
 * Binds the views of the include_webview_alternative layout to typed fields, so callers reach the
 * header, navigation buttons, progress bar and WebView without doing their own lookups. Callers
 * get an instance in one of two ways: an inflate method, which inflates the layout and hands its
 * root to bind, or a direct call to bind on a view tree that is already inflated. bind resolves
 * each view by id under the root and fails on the first required one that is absent. Otherwise it
 * passes every reference to the private constructor, and the instance then only holds those
 * references.
 */
package de.pelrivo.webapp.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import de.pelrivo.webapp.library.R;

public final class IncludeWebviewAlternativeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton webAltBack;

  @NonNull
  public final Barrier webAltBarrierNav;

  @NonNull
  public final ImageButton webAltClose;

  /**
   * Refers to the same object as the root, since bind casts the root itself rather than looking up
   * a child.
   */
  @NonNull
  public final ConstraintLayout webAltConstraintLayout;

  @NonNull
  public final ImageButton webAltForward;

  @NonNull
  public final View webAltHeader;

  @NonNull
  public final TextView webAltHeaderText;

  @NonNull
  public final ImageButton webAltLaunch;

  @NonNull
  public final View webAltNavBg;

  /**
   * May be null because bind does not require this view or the right limiter, so code using either
   * must check for null first.
   */
  @Nullable
  public final View webAltNavLimiterLeft;

  @Nullable
  public final View webAltNavLimiterRight;

  @NonNull
  public final ProgressBar webAltProgress;

  @NonNull
  public final ImageButton webAltRefresh;

  @NonNull
  public final ImageButton webAltShare;

  @NonNull
  public final WebView webAltWebview;

  private IncludeWebviewAlternativeBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton webAltBack, @NonNull Barrier webAltBarrierNav,
      @NonNull ImageButton webAltClose, @NonNull ConstraintLayout webAltConstraintLayout,
      @NonNull ImageButton webAltForward, @NonNull View webAltHeader,
      @NonNull TextView webAltHeaderText, @NonNull ImageButton webAltLaunch,
      @NonNull View webAltNavBg, @Nullable View webAltNavLimiterLeft,
      @Nullable View webAltNavLimiterRight, @NonNull ProgressBar webAltProgress,
      @NonNull ImageButton webAltRefresh, @NonNull ImageButton webAltShare,
      @NonNull WebView webAltWebview) {
    this.rootView = rootView;
    this.webAltBack = webAltBack;
    this.webAltBarrierNav = webAltBarrierNav;
    this.webAltClose = webAltClose;
    this.webAltConstraintLayout = webAltConstraintLayout;
    this.webAltForward = webAltForward;
    this.webAltHeader = webAltHeader;
    this.webAltHeaderText = webAltHeaderText;
    this.webAltLaunch = webAltLaunch;
    this.webAltNavBg = webAltNavBg;
    this.webAltNavLimiterLeft = webAltNavLimiterLeft;
    this.webAltNavLimiterRight = webAltNavLimiterRight;
    this.webAltProgress = webAltProgress;
    this.webAltRefresh = webAltRefresh;
    this.webAltShare = webAltShare;
    this.webAltWebview = webAltWebview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeWebviewAlternativeBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the returned root is left detached from
    // any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeWebviewAlternativeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, and attaching is done by addView afterwards, so the view
    // handed to bind is the layout root rather than the parent. parent may only be null when
    // attachToParent is false, because otherwise addView is called on null.
    View root = inflater.inflate(R.layout.include_webview_alternative, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeWebviewAlternativeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each required lookup first stores its id in id, so a break out of this labelled block leaves
    // id naming the view that was missing. For example, if web_alt_close is absent, the block
    // breaks at that check, later ids are never looked up, and the exception below names
    // web_alt_close.
    missingId: {
      id = R.id.web_alt_back;
      ImageButton webAltBack = rootView.findViewById(id);
      if (webAltBack == null) {
        break missingId;
      }

      id = R.id.web_alt_barrier_nav;
      Barrier webAltBarrierNav = rootView.findViewById(id);
      if (webAltBarrierNav == null) {
        break missingId;
      }

      id = R.id.web_alt_close;
      ImageButton webAltClose = rootView.findViewById(id);
      if (webAltClose == null) {
        break missingId;
      }

      // The root itself serves as this view. The cast throws ClassCastException if rootView is not
      // a ConstraintLayout, before the remaining ids are checked.
      ConstraintLayout webAltConstraintLayout = (ConstraintLayout) rootView;

      id = R.id.web_alt_forward;
      ImageButton webAltForward = rootView.findViewById(id);
      if (webAltForward == null) {
        break missingId;
      }

      id = R.id.web_alt_header;
      View webAltHeader = rootView.findViewById(id);
      if (webAltHeader == null) {
        break missingId;
      }

      id = R.id.web_alt_header_text;
      TextView webAltHeaderText = rootView.findViewById(id);
      if (webAltHeaderText == null) {
        break missingId;
      }

      id = R.id.web_alt_launch;
      ImageButton webAltLaunch = rootView.findViewById(id);
      if (webAltLaunch == null) {
        break missingId;
      }

      id = R.id.web_alt_nav_bg;
      View webAltNavBg = rootView.findViewById(id);
      if (webAltNavBg == null) {
        break missingId;
      }

      // The nav limiters are optional in this layout.
      View webAltNavLimiterLeft = rootView.findViewById(R.id.web_alt_nav_limiter_left);

      // Neither limiter lookup updates id or breaks, so a null here passes straight through to the
      // constructor.
      View webAltNavLimiterRight = rootView.findViewById(R.id.web_alt_nav_limiter_right);

      id = R.id.web_alt_progress;
      ProgressBar webAltProgress = rootView.findViewById(id);
      if (webAltProgress == null) {
        break missingId;
      }

      id = R.id.web_alt_refresh;
      ImageButton webAltRefresh = rootView.findViewById(id);
      if (webAltRefresh == null) {
        break missingId;
      }

      id = R.id.web_alt_share;
      ImageButton webAltShare = rootView.findViewById(id);
      if (webAltShare == null) {
        break missingId;
      }

      id = R.id.web_alt_webview;
      WebView webAltWebview = rootView.findViewById(id);
      if (webAltWebview == null) {
        break missingId;
      }

      return new IncludeWebviewAlternativeBinding((ConstraintLayout) rootView, webAltBack,
          webAltBarrierNav, webAltClose, webAltConstraintLayout, webAltForward, webAltHeader,
          webAltHeaderText, webAltLaunch, webAltNavBg, webAltNavLimiterLeft, webAltNavLimiterRight,
          webAltProgress, webAltRefresh, webAltShare, webAltWebview);
    }
    // Reached only by a break. getResourceName turns the last stored id into its full resource
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
