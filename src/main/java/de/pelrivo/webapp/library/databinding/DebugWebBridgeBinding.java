/*
 * Binds the views of the debug_web_bridge layout to typed final fields: a ConstraintLayout root
 * holding ten player buttons, a skip-seconds text field, a seek bar and two text labels. Callers
 * either inflate the layout through one of the inflate methods, which both end in bind, or pass an
 * already inflated view straight to bind. bind looks up each view by ID under the given root and
 * builds an instance only when all fourteen are found. So every public field is non-null once an
 * instance exists, and a lookup that fails throws before construction.
 */
package de.pelrivo.webapp.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import de.pelrivo.webapp.library.R;

public final class DebugWebBridgeBinding implements ViewBinding {
    /**
     * Root of the inflated layout, kept private and returned by getRoot, which narrows the
     * ViewBinding return type to ConstraintLayout.
     */
    private final ConstraintLayout rootView;

    public final Button debugBtnPlayerCanSeek;

    public final Button debugBtnPlayerGetLength;

    public final Button debugBtnPlayerGetPosition;

    public final Button debugBtnPlayerGetStatus;

    public final Button debugBtnPlayerPause;

    public final Button debugBtnPlayerPlay;

    public final Button debugBtnPlayerPlayVideo;

    public final Button debugBtnPlayerSeek;

    public final Button debugBtnPlayerSkipSec;

    public final Button debugBtnPlayerStop;

    public final EditText debugEditPlayerSkipSec;

    public final TextView debugHeaderPlayer;

    public final SeekBar debugSeekbarPlayerSeekto;

    public final TextView debugTitle;

    /**
     * Private so that instances come only from bind, which has already checked every argument for
     * null.
     */
    private DebugWebBridgeBinding(ConstraintLayout rootView, Button debugBtnPlayerCanSeek,
        Button debugBtnPlayerGetLength, Button debugBtnPlayerGetPosition,
        Button debugBtnPlayerGetStatus, Button debugBtnPlayerPause, Button debugBtnPlayerPlay,
        Button debugBtnPlayerPlayVideo, Button debugBtnPlayerSeek, Button debugBtnPlayerSkipSec,
        Button debugBtnPlayerStop, EditText debugEditPlayerSkipSec, TextView debugHeaderPlayer,
        SeekBar debugSeekbarPlayerSeekto, TextView debugTitle) {
      this.rootView = rootView;
      this.debugBtnPlayerCanSeek = debugBtnPlayerCanSeek;
      this.debugBtnPlayerGetLength = debugBtnPlayerGetLength;
      this.debugBtnPlayerGetPosition = debugBtnPlayerGetPosition;
      this.debugBtnPlayerGetStatus = debugBtnPlayerGetStatus;
      this.debugBtnPlayerPause = debugBtnPlayerPause;
      this.debugBtnPlayerPlay = debugBtnPlayerPlay;
      this.debugBtnPlayerPlayVideo = debugBtnPlayerPlayVideo;
      this.debugBtnPlayerSeek = debugBtnPlayerSeek;
      this.debugBtnPlayerSkipSec = debugBtnPlayerSkipSec;
      this.debugBtnPlayerStop = debugBtnPlayerStop;
      this.debugEditPlayerSkipSec = debugEditPlayerSkipSec;
      this.debugHeaderPlayer = debugHeaderPlayer;
      this.debugSeekbarPlayerSeekto = debugSeekbarPlayerSeekto;
      this.debugTitle = debugTitle;
    }

    @Override
    public ConstraintLayout getRoot() {
      return rootView;
    }

    public static DebugWebBridgeBinding inflate(LayoutInflater inflater) {
      // Inflates with no parent, so the root gets no parent-specific layout params and stays
      // detached.
      return inflate(inflater, null, false);
    }

    public static DebugWebBridgeBinding inflate(LayoutInflater inflater,
        ViewGroup parent, boolean attachToParent) {
      // attachToRoot is always passed as false, and the view is attached by hand below. Passing
      // parent still lets the inflater build layout params suited to that parent. If
      // attachToParent is true, parent must be non-null, or addView throws NullPointerException.
      View root = inflater.inflate(R.layout.debug_web_bridge, parent, false);
      if (attachToParent) {
        parent.addView(root);
      }
      return bind(root);
    }

    /**
     * rootView must be a ConstraintLayout that has all fourteen IDs on itself or its descendants,
     * because findViewById searches that subtree.
     */
    public static DebugWebBridgeBinding bind(View rootView) {
      // Stops at the first missing view and reports its ID.
      int id;
      // Each break leaves this labelled block and skips the return at its end, so control falls
      // through to the throw below.
      missingId: {
        id = R.id.debug_btn_player_can_seek;
        Button debugBtnPlayerCanSeek = rootView.findViewById(id);
        if (debugBtnPlayerCanSeek == null) {
          break missingId;
        }

        id = R.id.debug_btn_player_get_length;
        Button debugBtnPlayerGetLength = rootView.findViewById(id);
        if (debugBtnPlayerGetLength == null) {
          break missingId;
        }

        id = R.id.debug_btn_player_get_position;
        Button debugBtnPlayerGetPosition = rootView.findViewById(id);
        if (debugBtnPlayerGetPosition == null) {
          break missingId;
        }

        id = R.id.debug_btn_player_get_status;
        Button debugBtnPlayerGetStatus = rootView.findViewById(id);
        if (debugBtnPlayerGetStatus == null) {
          break missingId;
        }

        id = R.id.debug_btn_player_pause;
        Button debugBtnPlayerPause = rootView.findViewById(id);
        if (debugBtnPlayerPause == null) {
          break missingId;
        }

        id = R.id.debug_btn_player_play;
        Button debugBtnPlayerPlay = rootView.findViewById(id);
        if (debugBtnPlayerPlay == null) {
          break missingId;
        }

        id = R.id.debug_btn_player_play_video;
        Button debugBtnPlayerPlayVideo = rootView.findViewById(id);
        if (debugBtnPlayerPlayVideo == null) {
          break missingId;
        }

        id = R.id.debug_btn_player_seek;
        Button debugBtnPlayerSeek = rootView.findViewById(id);
        if (debugBtnPlayerSeek == null) {
          break missingId;
        }

        id = R.id.debug_btn_player_skip_sec;
        Button debugBtnPlayerSkipSec = rootView.findViewById(id);
        if (debugBtnPlayerSkipSec == null) {
          break missingId;
        }

        id = R.id.debug_btn_player_stop;
        Button debugBtnPlayerStop = rootView.findViewById(id);
        if (debugBtnPlayerStop == null) {
          break missingId;
        }

        id = R.id.debug_edit_player_skip_sec;
        EditText debugEditPlayerSkipSec = rootView.findViewById(id);
        if (debugEditPlayerSkipSec == null) {
          break missingId;
        }

        id = R.id.debug_header_player;
        TextView debugHeaderPlayer = rootView.findViewById(id);
        if (debugHeaderPlayer == null) {
          break missingId;
        }

        id = R.id.debug_seekbar_player_seekto;
        SeekBar debugSeekbarPlayerSeekto = rootView.findViewById(id);
        if (debugSeekbarPlayerSeekto == null) {
          break missingId;
        }

        id = R.id.debug_title;
        TextView debugTitle = rootView.findViewById(id);
        if (debugTitle == null) {
          break missingId;
        }

        // The cast throws ClassCastException if rootView is not a ConstraintLayout, even when
        // every child lookup succeeded.
        return new DebugWebBridgeBinding((ConstraintLayout) rootView, debugBtnPlayerCanSeek,
            debugBtnPlayerGetLength, debugBtnPlayerGetPosition, debugBtnPlayerGetStatus,
            debugBtnPlayerPause, debugBtnPlayerPlay, debugBtnPlayerPlayVideo, debugBtnPlayerSeek,
            debugBtnPlayerSkipSec, debugBtnPlayerStop, debugEditPlayerSkipSec, debugHeaderPlayer,
            debugSeekbarPlayerSeekto, debugTitle);
      }
      // getResourceName gives the qualified name of the missing ID. For example, in a layout
      // without debug_btn_player_get_length, the first lookup succeeds and the second returns
      // null. The message then ends in id/debug_btn_player_get_length, and the remaining views are
      // never looked up.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
  }
