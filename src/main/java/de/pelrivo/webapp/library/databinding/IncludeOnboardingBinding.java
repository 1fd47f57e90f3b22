/*
 * Binds the onboarding container layout, which holds a ViewPager, a TabLayout and a close image
 * with its text under a ConstraintLayout root. inflate builds the views from the layout resource
 * and hands them to bind. bind looks up the four ids in turn and returns an instance only when all
 * are found. Any absent id ends bind with a NullPointerException carrying that id's resource name.
 */
package de.pelrivo.webapp.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.pelrivo.webapp.library.R;

public final class IncludeOnboardingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView articleGalleryCloseButton;

  @NonNull
  public final TextView articleGalleryCloseText;

  /**
   * An androidx ViewPager; nothing here sets an adapter or links it to tabLayout, since this class
   * only holds the references.
   */
  @NonNull
  public final ViewPager onboardingPager;

  @NonNull
  public final TabLayout tabLayout;

  private IncludeOnboardingBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView articleGalleryCloseButton, @NonNull TextView articleGalleryCloseText,
      @NonNull ViewPager onboardingPager, @NonNull TabLayout tabLayout) {
    this.rootView = rootView;
    this.articleGalleryCloseButton = articleGalleryCloseButton;
    this.articleGalleryCloseText = articleGalleryCloseText;
    this.onboardingPager = onboardingPager;
    this.tabLayout = tabLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Needs a non-null parent when attachToParent is true, since addView is called on it directly.
   */
  @NonNull
  public static IncludeOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.include_onboarding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeOnboardingBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // Lookups run in the order close button, close text, pager, tabs. If only tab_layout is
    // missing, the first three succeed and id is R.id.tab_layout when the block is left.
    missingId: {
      id = R.id.article_gallery_close_button;
      ImageView articleGalleryCloseButton = rootView.findViewById(id);
      if (articleGalleryCloseButton == null) {
        break missingId;
      }

      id = R.id.article_gallery_close_text;
      TextView articleGalleryCloseText = rootView.findViewById(id);
      if (articleGalleryCloseText == null) {
        break missingId;
      }

      id = R.id.onboarding_pager;
      ViewPager onboardingPager = rootView.findViewById(id);
      if (onboardingPager == null) {
        break missingId;
      }

      id = R.id.tab_layout;
      TabLayout tabLayout = rootView.findViewById(id);
      if (tabLayout == null) {
        break missingId;
      }

      return new IncludeOnboardingBinding((ConstraintLayout) rootView, articleGalleryCloseButton,
          articleGalleryCloseText, onboardingPager, tabLayout);
    }
    // Resolved only on failure, so the normal path never pays for the name lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
