/*
 * Binds the listitem_gallery layout, whose root is a RelativeLayout, to fields for an overlay box
 * and for page and text labels. inflate creates the view tree and delegates to bind, which
 * requires all three child views. The root is exposed both as listitemGalleryImage and through
 * getRoot.
 */
package de.pelrivo.webapp.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.pelrivo.webapp.library.R;

public final class ListitemGalleryBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Same object as the root returned by getRoot.
   */
  @NonNull
  public final RelativeLayout listitemGalleryImage;

  @NonNull
  public final LinearLayout listitemGalleryOverlayBox;

  @NonNull
  public final TextView listitemGalleryPage;

  @NonNull
  public final TextView listitemGalleryText;

  private ListitemGalleryBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout listitemGalleryImage,
      @NonNull LinearLayout listitemGalleryOverlayBox, @NonNull TextView listitemGalleryPage,
      @NonNull TextView listitemGalleryText) {
    this.rootView = rootView;
    this.listitemGalleryImage = listitemGalleryImage;
    this.listitemGalleryOverlayBox = listitemGalleryOverlayBox;
    this.listitemGalleryPage = listitemGalleryPage;
    this.listitemGalleryText = listitemGalleryText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemGalleryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attachToRoot false, so inflate does not attach the root itself.
    // Attaching happens by addView, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.listitem_gallery, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListitemGalleryBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // This cast runs before any lookup, so a root that is not a RelativeLayout throws
      // ClassCastException even when all ids exist.
      RelativeLayout listitemGalleryImage = (RelativeLayout) rootView;

      // From here each id is stored before its lookup, so a missing overlay box, page or text view
      // ends the block with id naming it for the message below.
      id = R.id.listitem_gallery_overlay_box;
      LinearLayout listitemGalleryOverlayBox = rootView.findViewById(id);
      if (listitemGalleryOverlayBox == null) {
        break missingId;
      }

      id = R.id.listitem_gallery_page;
      TextView listitemGalleryPage = rootView.findViewById(id);
      if (listitemGalleryPage == null) {
        break missingId;
      }

      id = R.id.listitem_gallery_text;
      TextView listitemGalleryText = rootView.findViewById(id);
      if (listitemGalleryText == null) {
        break missingId;
      }

      return new ListitemGalleryBinding((RelativeLayout) rootView, listitemGalleryImage,
          listitemGalleryOverlayBox, listitemGalleryPage, listitemGalleryText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
