/*
 * Binds the konsole_custom_dialog layout, whose root is a ConstraintLayout, to typed fields for a
 * background view, close button, link, main button, text and title, plus one further plain view.
 * inflate builds the view tree and delegates to bind. bind looks up all seven child views by id
 * and constructs the instance only when every one of them is present.
 */
package de.pelrivo.webapp.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import de.pelrivo.webapp.library.R;

public final class KonsoleCustomDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View invisibleViewForVirtualBottomMarginOfBlackBg;

  @NonNull
  public final View konsoleDialogBgView;

  @NonNull
  public final ImageButton konsoleDialogCloseBtn;

  @NonNull
  public final TextView konsoleDialogLink;

  @NonNull
  public final TextView konsoleDialogMainBtn;

  @NonNull
  public final TextView konsoleDialogText;

  @NonNull
  public final TextView konsoleDialogTitle;

  private KonsoleCustomDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull View invisibleViewForVirtualBottomMarginOfBlackBg, @NonNull View konsoleDialogBgView,
      @NonNull ImageButton konsoleDialogCloseBtn, @NonNull TextView konsoleDialogLink,
      @NonNull TextView konsoleDialogMainBtn, @NonNull TextView konsoleDialogText,
      @NonNull TextView konsoleDialogTitle) {
    this.rootView = rootView;
    this.invisibleViewForVirtualBottomMarginOfBlackBg = invisibleViewForVirtualBottomMarginOfBlackBg;
    this.konsoleDialogBgView = konsoleDialogBgView;
    this.konsoleDialogCloseBtn = konsoleDialogCloseBtn;
    this.konsoleDialogLink = konsoleDialogLink;
    this.konsoleDialogMainBtn = konsoleDialogMainBtn;
    this.konsoleDialogText = konsoleDialogText;
    this.konsoleDialogTitle = konsoleDialogTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KonsoleCustomDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the returned root is not added to any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KonsoleCustomDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, and attaching happens through addView, so bind receives
    // the root view and not the parent. A null parent with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.konsole_custom_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KonsoleCustomDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in field order, and each one sets id before its check, so the first absent view
    // ends the block. If konsole_dialog_link is missing, the main button, text and title are never
    // looked up, and the message names konsole_dialog_link.
    missingId: {
      id = R.id.invisible_view_for_virtual_bottom_margin_of_black_bg;
      View invisibleViewForVirtualBottomMarginOfBlackBg = rootView.findViewById(id);
      if (invisibleViewForVirtualBottomMarginOfBlackBg == null) {
        break missingId;
      }

      id = R.id.konsole_dialog_bg_view;
      View konsoleDialogBgView = rootView.findViewById(id);
      if (konsoleDialogBgView == null) {
        break missingId;
      }

      id = R.id.konsole_dialog_close_btn;
      ImageButton konsoleDialogCloseBtn = rootView.findViewById(id);
      if (konsoleDialogCloseBtn == null) {
        break missingId;
      }

      id = R.id.konsole_dialog_link;
      TextView konsoleDialogLink = rootView.findViewById(id);
      if (konsoleDialogLink == null) {
        break missingId;
      }

      id = R.id.konsole_dialog_main_btn;
      TextView konsoleDialogMainBtn = rootView.findViewById(id);
      if (konsoleDialogMainBtn == null) {
        break missingId;
      }

      id = R.id.konsole_dialog_text;
      TextView konsoleDialogText = rootView.findViewById(id);
      if (konsoleDialogText == null) {
        break missingId;
      }

      id = R.id.konsole_dialog_title;
      TextView konsoleDialogTitle = rootView.findViewById(id);
      if (konsoleDialogTitle == null) {
        break missingId;
      }

      // The root is cast only after all seven lookups succeed, so a root of another type yields
      // ClassCastException here instead of the missing-id exception.
      return new KonsoleCustomDialogBinding((ConstraintLayout) rootView,
          invisibleViewForVirtualBottomMarginOfBlackBg, konsoleDialogBgView,
          konsoleDialogCloseBtn, konsoleDialogLink, konsoleDialogMainBtn, konsoleDialogText,
          konsoleDialogTitle);
    }
    // Builds the message from the id left in place by the break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
