/*
 * Binds the splash animation layout: inflate turns the layout into views, and bind checks for a
 * progress bar and a Lottie animation view under a ConstraintLayout root before building the
 * object. A missing view stops bind with a NullPointerException naming the first absent id,
 * checked in the order animation_sync_progress, then animation_view.
 */
package de.pelrivo.webapp.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.airbnb.lottie.LottieAnimationView;

import de.pelrivo.webapp.library.R;

public final class IncludeAnimationSplashBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ProgressBar animationSyncProgress;

  @NonNull
  public final LottieAnimationView animationView;

  private IncludeAnimationSplashBinding(@NonNull ConstraintLayout rootView,
      @NonNull ProgressBar animationSyncProgress, @NonNull LottieAnimationView animationView) {
    this.rootView = rootView;
    this.animationSyncProgress = animationSyncProgress;
    this.animationView = animationView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeAnimationSplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeAnimationSplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here even when attaching; the addView below does the attaching, so
    // root stays the inflated layout.
    View root = inflater.inflate(R.layout.include_animation_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeAnimationSplashBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // If the progress bar is missing, id still holds R.id.animation_sync_progress at the break,
    // and the animation view is never looked up.
    missingId: {
      id = R.id.animation_sync_progress;
      ProgressBar animationSyncProgress = rootView.findViewById(id);
      if (animationSyncProgress == null) {
        break missingId;
      }

      id = R.id.animation_view;
      LottieAnimationView animationView = rootView.findViewById(id);
      if (animationView == null) {
        break missingId;
      }

      // The cast assumes the root is a ConstraintLayout and throws ClassCastException only after
      // both lookups pass.
      return new IncludeAnimationSplashBinding((ConstraintLayout) rootView,
          animationSyncProgress, animationView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
