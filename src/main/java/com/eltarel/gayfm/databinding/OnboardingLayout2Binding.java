/*
 * Wraps one inflated onboarding screen layout and keeps direct references to ten of its child
 * views, so callers avoid repeated findViewById lookups. Both inflate overloads turn the
 * onboarding_layout_2 resource into a view tree and pass its root to bind. bind looks up every
 * required child in a fixed order and builds an instance only when all of them are found. The
 * resulting object is immutable, and getRoot returns the tree's root for display.
 */
package com.eltarel.gayfm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import com.eltarel.gayfm.R;

public final class OnboardingLayout2Binding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, as the ViewBinding interface requires.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatTextView appCompatTextView;

  @NonNull
  public final Guideline closeGuidelineHorizontal;

  @NonNull
  public final Guideline closeGuidelineVertical;

  @NonNull
  public final AppCompatImageView icClose;

  @NonNull
  public final Guideline mainGuidelineEnd;

  @NonNull
  public final AppCompatImageView mainImage;

  @NonNull
  public final Guideline text1GuidelineHorizontal;

  /**
   * Declared as an image view, so the view under this ID must be an AppCompatImageView or a
   * subclass, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final AppCompatImageView text2;

  @NonNull
  public final Guideline text2Guideline;

  @NonNull
  public final AppCompatImageView tvHeading1;

  private OnboardingLayout2Binding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatTextView appCompatTextView, @NonNull Guideline closeGuidelineHorizontal,
      @NonNull Guideline closeGuidelineVertical, @NonNull AppCompatImageView icClose,
      @NonNull Guideline mainGuidelineEnd, @NonNull AppCompatImageView mainImage,
      @NonNull Guideline text1GuidelineHorizontal, @NonNull AppCompatImageView text2,
      @NonNull Guideline text2Guideline, @NonNull AppCompatImageView tvHeading1) {
    this.rootView = rootView;
    this.appCompatTextView = appCompatTextView;
    this.closeGuidelineHorizontal = closeGuidelineHorizontal;
    this.closeGuidelineVertical = closeGuidelineVertical;
    this.icClose = icClose;
    this.mainGuidelineEnd = mainGuidelineEnd;
    this.mainImage = mainImage;
    this.text1GuidelineHorizontal = text1GuidelineHorizontal;
    this.text2 = text2;
    this.text2Guideline = text2Guideline;
    this.tvHeading1 = tvHeading1;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Produces a detached tree with no parent, so the root's layout attributes are not resolved
   * against any container.
   */
  @NonNull
  public static OnboardingLayout2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OnboardingLayout2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false lets the inflater build layout parameters suited to that
    // parent without attaching; attachment, if wanted, happens separately below.
    View root = inflater.inflate(R.layout.onboarding_layout_2, parent, false);
    // A true attachToParent needs a non-null parent, since the root is added to it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OnboardingLayout2Binding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    // Every failed lookup breaks out of this labeled block and skips the return. Because id is set
    // before each lookup, on exit it holds the ID that came back null.
    missingId: {
      id = R.id.appCompatTextView;
      AppCompatTextView appCompatTextView = rootView.findViewById(id);
      if (appCompatTextView == null) {
        break missingId;
      }

      id = R.id.close_guideline_horizontal;
      Guideline closeGuidelineHorizontal = rootView.findViewById(id);
      if (closeGuidelineHorizontal == null) {
        break missingId;
      }

      id = R.id.close_guideline_vertical;
      Guideline closeGuidelineVertical = rootView.findViewById(id);
      if (closeGuidelineVertical == null) {
        break missingId;
      }

      id = R.id.ic_close;
      AppCompatImageView icClose = rootView.findViewById(id);
      if (icClose == null) {
        break missingId;
      }

      id = R.id.main_guideline_end;
      Guideline mainGuidelineEnd = rootView.findViewById(id);
      if (mainGuidelineEnd == null) {
        break missingId;
      }

      id = R.id.main_image;
      AppCompatImageView mainImage = rootView.findViewById(id);
      if (mainImage == null) {
        break missingId;
      }

      id = R.id.text1_guideline_horizontal;
      Guideline text1GuidelineHorizontal = rootView.findViewById(id);
      if (text1GuidelineHorizontal == null) {
        break missingId;
      }

      id = R.id.text2;
      AppCompatImageView text2 = rootView.findViewById(id);
      if (text2 == null) {
        break missingId;
      }

      id = R.id.text2_guideline;
      Guideline text2Guideline = rootView.findViewById(id);
      if (text2Guideline == null) {
        break missingId;
      }

      id = R.id.tv_heading1;
      AppCompatImageView tvHeading1 = rootView.findViewById(id);
      if (tvHeading1 == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a ConstraintLayout; binding a view of another type
      // throws ClassCastException here.
      return new OnboardingLayout2Binding((ConstraintLayout) rootView, appCompatTextView,
          closeGuidelineHorizontal, closeGuidelineVertical, icClose, mainGuidelineEnd, mainImage,
          text1GuidelineHorizontal, text2, text2Guideline, tvHeading1);
    }
    // For example, if main_image is absent, the first five lookups succeed, id holds
    // R.id.main_image, and the message names a resource of the form package:id/main_image.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
