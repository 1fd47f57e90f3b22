/*
 * Binds the sync screen layout: a no-internet icon, a Lottie animation view, a progress bar and a
 * screen image inside a ConstraintLayout root. inflate creates the views and passes the root to
 * bind, which requires all four ids and throws a NullPointerException naming the first one
 * missing. Every field is final and non-null once the object exists.
 */
package de.pelrivo.webapp.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.airbnb.lottie.LottieAnimationView;

import de.pelrivo.webapp.library.R;

public final class IncludeSyncScreenBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView noInternetIcon;

  @NonNull
  public final LottieAnimationView syncAnimationView;

  @NonNull
  public final ProgressBar syncProgress;

  /**
   * Named like its id R.id.syncScreen, which is camelCase unlike most ids here. Renaming the id in
   * the layout means changing the lookup in bind as well.
   */
  @NonNull
  public final ImageView syncScreen;

  private IncludeSyncScreenBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView noInternetIcon, @NonNull LottieAnimationView syncAnimationView,
      @NonNull ProgressBar syncProgress, @NonNull ImageView syncScreen) {
    this.rootView = rootView;
    this.noInternetIcon = noInternetIcon;
    this.syncAnimationView = syncAnimationView;
    this.syncProgress = syncProgress;
    this.syncScreen = syncScreen;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeSyncScreenBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root's layout_ attributes get no LayoutParams until the view is added
    // to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeSyncScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.include_sync_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeSyncScreenBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // Checked in the order no_internet_icon, sync_animation_view, syncProgress, syncScreen. With a
    // layout that has none of them, the first lookup fails and the message names no_internet_icon.
    missingId: {
      id = R.id.no_internet_icon;
      ImageView noInternetIcon = rootView.findViewById(id);
      if (noInternetIcon == null) {
        break missingId;
      }

      id = R.id.sync_animation_view;
      LottieAnimationView syncAnimationView = rootView.findViewById(id);
      if (syncAnimationView == null) {
        break missingId;
      }

      id = R.id.syncProgress;
      ProgressBar syncProgress = rootView.findViewById(id);
      if (syncProgress == null) {
        break missingId;
      }

      id = R.id.syncScreen;
      ImageView syncScreen = rootView.findViewById(id);
      if (syncScreen == null) {
        break missingId;
      }

      // Reached only when all four views exist; the ConstraintLayout cast is the last check.
      return new IncludeSyncScreenBinding((ConstraintLayout) rootView, noInternetIcon,
          syncAnimationView, syncProgress, syncScreen);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
