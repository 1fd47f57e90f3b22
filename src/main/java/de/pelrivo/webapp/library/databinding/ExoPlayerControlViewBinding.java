/*
 * Binds the views of the exo_player_control_view layout to typed final fields: a LinearLayout root
 * with an inner LinearLayout, position and duration labels, a DefaultTimeBar and seven
 * ImageButtons. inflate hands the newly inflated view to bind, and bind also works on a view
 * inflated elsewhere. An instance is created only when all eleven lookups succeed, so its public
 * fields are never null.
 */
package de.pelrivo.webapp.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.google.android.exoplayer2.ui.DefaultTimeBar;

import de.pelrivo.webapp.library.R;

public final class ExoPlayerControlViewBinding implements ViewBinding {
    /**
     * Kept private and returned by getRoot with the narrower LinearLayout type.
     */
    private final LinearLayout rootView;

    public final LinearLayout allControlsLayout;

    public final TextView exoDuration;

    public final ImageButton exoFfwd;

    public final ImageButton exoFullscreen;

    public final ImageButton exoPause;

    public final ImageButton exoPlay;

    public final TextView exoPosition;

    public final DefaultTimeBar exoProgress;

    public final ImageButton exoRepeatToggle;

    public final ImageButton exoRew;

    public final ImageButton exoShuffle;

    private ExoPlayerControlViewBinding(LinearLayout rootView, LinearLayout allControlsLayout,
        TextView exoDuration, ImageButton exoFfwd, ImageButton exoFullscreen, ImageButton exoPause,
        ImageButton exoPlay, TextView exoPosition, DefaultTimeBar exoProgress,
        ImageButton exoRepeatToggle, ImageButton exoRew, ImageButton exoShuffle) {
      this.rootView = rootView;
      this.allControlsLayout = allControlsLayout;
      this.exoDuration = exoDuration;
      this.exoFfwd = exoFfwd;
      this.exoFullscreen = exoFullscreen;
      this.exoPause = exoPause;
      this.exoPlay = exoPlay;
      this.exoPosition = exoPosition;
      this.exoProgress = exoProgress;
      this.exoRepeatToggle = exoRepeatToggle;
      this.exoRew = exoRew;
      this.exoShuffle = exoShuffle;
    }

    @Override
    public LinearLayout getRoot() {
      return rootView;
    }

    public static ExoPlayerControlViewBinding inflate(LayoutInflater inflater) {
      return inflate(inflater, null, false);
    }

    public static ExoPlayerControlViewBinding inflate(LayoutInflater inflater,
        ViewGroup parent, boolean attachToParent) {
      // The view is inflated without attaching and then added by hand when attachToParent is true,
      // in which case parent must be non-null. Passing parent still gives the root layout params
      // fitting that parent.
      View root = inflater.inflate(R.layout.exo_player_control_view, parent, false);
      if (attachToParent) {
        parent.addView(root);
      }
      return bind(root);
    }

    /**
     * Views are searched under rootView in the order below, and only the first absent one is
     * reported.
     */
    public static ExoPlayerControlViewBinding bind(View rootView) {
      // Stops at the first missing view and reports its ID.
      int id;
      missingId: {
        id = R.id.all_controls_layout;
        // The generic findViewById result is cast to the declared type on assignment, so a view of
        // the wrong class under an ID throws ClassCastException here instead of being reported as
        // missing.
        LinearLayout allControlsLayout = rootView.findViewById(id);
        if (allControlsLayout == null) {
          break missingId;
        }

        id = R.id.exo_duration;
        TextView exoDuration = rootView.findViewById(id);
        if (exoDuration == null) {
          break missingId;
        }

        id = R.id.exo_ffwd;
        ImageButton exoFfwd = rootView.findViewById(id);
        if (exoFfwd == null) {
          break missingId;
        }

        id = R.id.exo_fullscreen;
        ImageButton exoFullscreen = rootView.findViewById(id);
        if (exoFullscreen == null) {
          break missingId;
        }

        id = R.id.exo_pause;
        ImageButton exoPause = rootView.findViewById(id);
        if (exoPause == null) {
          break missingId;
        }

        id = R.id.exo_play;
        ImageButton exoPlay = rootView.findViewById(id);
        if (exoPlay == null) {
          break missingId;
        }

        id = R.id.exo_position;
        TextView exoPosition = rootView.findViewById(id);
        if (exoPosition == null) {
          break missingId;
        }

        id = R.id.exo_progress;
        // The view under exo_progress must be the ExoPlayer UI library's DefaultTimeBar or a
        // subclass of it.
        DefaultTimeBar exoProgress = rootView.findViewById(id);
        if (exoProgress == null) {
          break missingId;
        }

        id = R.id.exo_repeat_toggle;
        ImageButton exoRepeatToggle = rootView.findViewById(id);
        if (exoRepeatToggle == null) {
          break missingId;
        }

        id = R.id.exo_rew;
        ImageButton exoRew = rootView.findViewById(id);
        if (exoRew == null) {
          break missingId;
        }

        id = R.id.exo_shuffle;
        ImageButton exoShuffle = rootView.findViewById(id);
        if (exoShuffle == null) {
          break missingId;
        }

        // The cast requires the inflated root to be a LinearLayout; any other root type throws
        // ClassCastException after every lookup has passed.
        return new ExoPlayerControlViewBinding((LinearLayout) rootView, allControlsLayout,
            exoDuration, exoFfwd, exoFullscreen, exoPause, exoPlay, exoPosition, exoProgress,
            exoRepeatToggle, exoRew, exoShuffle);
      }
      // id still holds the failed lookup's ID. For example, a layout missing exo_shuffle passes
      // the first ten checks and then fails with a message ending in id/exo_shuffle.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
  }
