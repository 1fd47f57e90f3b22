/*
 * Holds typed references to every view of the onboarding page layout that the code reads by id:
 * one ConstraintLayout root, ten Guideline objects, one background ImageView and thirty button
 * ImageViews. The two inflate methods turn the layout resource into a view tree and pass it to
 * bind. bind looks up each id under that root and stops at the first one it cannot find. Only when
 * all forty-one lookups succeed does bind call the private constructor, so a built instance never
 * holds a null view. The constructor is private and bind is its only caller, so every instance
 * comes from inflate or bind.
 */
package de.pelrivo.webapp.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import de.pelrivo.webapp.library.R;

/**
 * Implements ViewBinding, so code that only knows that interface can still reach the root through
 * getRoot. Every field is final and set once in the constructor, so the set of views cannot change
 * after bind returns.
 */
public final class FragmentOnboardingPageBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which narrows the return type to
   * ConstraintLayout. bind casts the given root to that type before it is stored here.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The ten Guideline fields from guideline05 to guideline90 are all checked in bind before any
   * ImageView, so a missing guideline is reported ahead of any missing image.
   */
  @NonNull
  public final Guideline guideline05;

  @NonNull
  public final Guideline guideline10;

  @NonNull
  public final Guideline guideline20;

  @NonNull
  public final Guideline guideline30;

  @NonNull
  public final Guideline guideline40;

  @NonNull
  public final Guideline guideline50;

  @NonNull
  public final Guideline guideline60;

  @NonNull
  public final Guideline guideline70;

  @NonNull
  public final Guideline guideline80;

  @NonNull
  public final Guideline guideline90;

  /**
   * bind looks this up right after the last guideline and before any button.
   */
  @NonNull
  public final ImageView onboardingBackgroundImage;

  /**
   * The thirty button fields form three groups of ten, declared here as the onboardingButton2,
   * onboardingButton3 and then onboardingButton1 groups. bind fetches them in the order 1, 2, 3,
   * so field order does not decide which missing view gets reported.
   */
  @NonNull
  public final ImageView onboardingButton205;

  @NonNull
  public final ImageView onboardingButton210;

  @NonNull
  public final ImageView onboardingButton220;

  @NonNull
  public final ImageView onboardingButton230;

  @NonNull
  public final ImageView onboardingButton240;

  @NonNull
  public final ImageView onboardingButton250;

  @NonNull
  public final ImageView onboardingButton260;

  @NonNull
  public final ImageView onboardingButton270;

  @NonNull
  public final ImageView onboardingButton280;

  @NonNull
  public final ImageView onboardingButton290;

  @NonNull
  public final ImageView onboardingButton305;

  @NonNull
  public final ImageView onboardingButton310;

  @NonNull
  public final ImageView onboardingButton320;

  @NonNull
  public final ImageView onboardingButton330;

  @NonNull
  public final ImageView onboardingButton340;

  @NonNull
  public final ImageView onboardingButton350;

  @NonNull
  public final ImageView onboardingButton360;

  @NonNull
  public final ImageView onboardingButton370;

  @NonNull
  public final ImageView onboardingButton380;

  @NonNull
  public final ImageView onboardingButton390;

  /**
   * First of the ten onboardingButton1 fields. Although this group is declared last, bind looks it
   * up first among the buttons.
   */
  @NonNull
  public final ImageView onboardingButton105;

  @NonNull
  public final ImageView onboardingButton110;

  @NonNull
  public final ImageView onboardingButton120;

  @NonNull
  public final ImageView onboardingButton130;

  @NonNull
  public final ImageView onboardingButton140;

  @NonNull
  public final ImageView onboardingButton150;

  @NonNull
  public final ImageView onboardingButton160;

  @NonNull
  public final ImageView onboardingButton170;

  @NonNull
  public final ImageView onboardingButton180;

  @NonNull
  public final ImageView onboardingButton190;

  /**
   * Private and reached only from bind, once every lookup has returned non-null. Its 41 view
   * parameters are positional and the 30 buttons share the type ImageView, so a call with two
   * buttons swapped would still compile and leave each field pointing at the wrong view.
   */
  private FragmentOnboardingPageBinding(@NonNull ConstraintLayout rootView,
      @NonNull Guideline guideline05, @NonNull Guideline guideline10, @NonNull Guideline guideline20,
      @NonNull Guideline guideline30, @NonNull Guideline guideline40, @NonNull Guideline guideline50,
      @NonNull Guideline guideline60, @NonNull Guideline guideline70, @NonNull Guideline guideline80,
      @NonNull Guideline guideline90, @NonNull ImageView onboardingBackgroundImage,
      @NonNull ImageView onboardingButton205, @NonNull ImageView onboardingButton210,
      @NonNull ImageView onboardingButton220, @NonNull ImageView onboardingButton230,
      @NonNull ImageView onboardingButton240, @NonNull ImageView onboardingButton250,
      @NonNull ImageView onboardingButton260, @NonNull ImageView onboardingButton270,
      @NonNull ImageView onboardingButton280, @NonNull ImageView onboardingButton290,
      @NonNull ImageView onboardingButton305, @NonNull ImageView onboardingButton310,
      @NonNull ImageView onboardingButton320, @NonNull ImageView onboardingButton330,
      @NonNull ImageView onboardingButton340, @NonNull ImageView onboardingButton350,
      @NonNull ImageView onboardingButton360, @NonNull ImageView onboardingButton370,
      @NonNull ImageView onboardingButton380, @NonNull ImageView onboardingButton390,
      @NonNull ImageView onboardingButton105, @NonNull ImageView onboardingButton110,
      @NonNull ImageView onboardingButton120, @NonNull ImageView onboardingButton130,
      @NonNull ImageView onboardingButton140, @NonNull ImageView onboardingButton150,
      @NonNull ImageView onboardingButton160, @NonNull ImageView onboardingButton170,
      @NonNull ImageView onboardingButton180, @NonNull ImageView onboardingButton190) {
    // Plain assignment with no checks; non-null values are ensured by bind, not here.
    this.rootView = rootView;
    this.guideline05 = guideline05;
    this.guideline10 = guideline10;
    this.guideline20 = guideline20;
    this.guideline30 = guideline30;
    this.guideline40 = guideline40;
    this.guideline50 = guideline50;
    this.guideline60 = guideline60;
    this.guideline70 = guideline70;
    this.guideline80 = guideline80;
    this.guideline90 = guideline90;
    this.onboardingBackgroundImage = onboardingBackgroundImage;
    this.onboardingButton205 = onboardingButton205;
    this.onboardingButton210 = onboardingButton210;
    this.onboardingButton220 = onboardingButton220;
    this.onboardingButton230 = onboardingButton230;
    this.onboardingButton240 = onboardingButton240;
    this.onboardingButton250 = onboardingButton250;
    this.onboardingButton260 = onboardingButton260;
    this.onboardingButton270 = onboardingButton270;
    this.onboardingButton280 = onboardingButton280;
    this.onboardingButton290 = onboardingButton290;
    this.onboardingButton305 = onboardingButton305;
    this.onboardingButton310 = onboardingButton310;
    this.onboardingButton320 = onboardingButton320;
    this.onboardingButton330 = onboardingButton330;
    this.onboardingButton340 = onboardingButton340;
    this.onboardingButton350 = onboardingButton350;
    this.onboardingButton360 = onboardingButton360;
    this.onboardingButton370 = onboardingButton370;
    this.onboardingButton380 = onboardingButton380;
    this.onboardingButton390 = onboardingButton390;
    this.onboardingButton105 = onboardingButton105;
    this.onboardingButton110 = onboardingButton110;
    this.onboardingButton120 = onboardingButton120;
    this.onboardingButton130 = onboardingButton130;
    this.onboardingButton140 = onboardingButton140;
    this.onboardingButton150 = onboardingButton150;
    this.onboardingButton160 = onboardingButton160;
    this.onboardingButton170 = onboardingButton170;
    this.onboardingButton180 = onboardingButton180;
    this.onboardingButton190 = onboardingButton190;
  }

  /**
   * Returns the same ConstraintLayout that bind received, so callers can use ConstraintLayout
   * methods without a cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut for inflating with no parent and no attach. Without a parent, LayoutInflater builds
   * no LayoutParams from the layout root's layout_ attributes, so they only take effect once the
   * view is added to a container.
   */
  @NonNull
  public static FragmentOnboardingPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the page layout and binds it in one call. Passing attachToParent as true with a null
   * parent throws NullPointerException at addView, so a parent is required whenever attaching.
   */
  @NonNull
  public static FragmentOnboardingPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attachToRoot, even when the caller asks to attach. The parent is
    // used only to generate LayoutParams, and inflate then returns the layout's own root rather
    // than the parent, which is what bind needs.
    View root = inflater.inflate(R.layout.fragment_onboarding_page, parent, false);
    // Attaching by hand after inflation keeps root pointing at the inflated view, so bind below
    // still receives the ConstraintLayout and not the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks the given tree for every required id in a fixed order and builds the binding only when
   * all are present; otherwise it throws a NullPointerException naming the first missing id. The
   * root must itself be a ConstraintLayout, or the cast at the end throws ClassCastException after
   * all lookups pass.
   */
  @NonNull
  public static FragmentOnboardingPageBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // A labeled block instead of nested ifs: each break skips the return and lands at the message
    // code with id still set. For example, if guideline_05 is found but guideline_10 is not, id
    // equals R.id.guideline_10 at the break, and that name appears in the exception.
    missingId: {
      // findViewById searches rootView itself and all its descendants, so a view with this id
      // anywhere in the tree counts as found; if the id repeats, the first match is used.
      id = R.id.guideline_05;
      Guideline guideline05 = rootView.findViewById(id);
      if (guideline05 == null) {
        break missingId;
      }

      id = R.id.guideline_10;
      Guideline guideline10 = rootView.findViewById(id);
      if (guideline10 == null) {
        break missingId;
      }

      id = R.id.guideline_20;
      Guideline guideline20 = rootView.findViewById(id);
      if (guideline20 == null) {
        break missingId;
      }

      id = R.id.guideline_30;
      Guideline guideline30 = rootView.findViewById(id);
      if (guideline30 == null) {
        break missingId;
      }

      id = R.id.guideline_40;
      Guideline guideline40 = rootView.findViewById(id);
      if (guideline40 == null) {
        break missingId;
      }

      id = R.id.guideline_50;
      Guideline guideline50 = rootView.findViewById(id);
      if (guideline50 == null) {
        break missingId;
      }

      id = R.id.guideline_60;
      Guideline guideline60 = rootView.findViewById(id);
      if (guideline60 == null) {
        break missingId;
      }

      id = R.id.guideline_70;
      Guideline guideline70 = rootView.findViewById(id);
      if (guideline70 == null) {
        break missingId;
      }

      id = R.id.guideline_80;
      Guideline guideline80 = rootView.findViewById(id);
      if (guideline80 == null) {
        break missingId;
      }

      id = R.id.guideline_90;
      Guideline guideline90 = rootView.findViewById(id);
      if (guideline90 == null) {
        break missingId;
      }

      // Reached only after all ten guidelines are found.
      id = R.id.onboarding_background_image;
      ImageView onboardingBackgroundImage = rootView.findViewById(id);
      if (onboardingBackgroundImage == null) {
        break missingId;
      }

      // Button lookups start with the onboarding_button_1_ ids, then the 2_ ids, then the 3_ ids,
      // ten each. This lookup order, not the field or constructor order, decides which id a
      // failure reports.
      id = R.id.onboarding_button_1_05;
      ImageView onboardingButton105 = rootView.findViewById(id);
      if (onboardingButton105 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_1_10;
      ImageView onboardingButton110 = rootView.findViewById(id);
      if (onboardingButton110 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_1_20;
      ImageView onboardingButton120 = rootView.findViewById(id);
      if (onboardingButton120 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_1_30;
      ImageView onboardingButton130 = rootView.findViewById(id);
      if (onboardingButton130 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_1_40;
      ImageView onboardingButton140 = rootView.findViewById(id);
      if (onboardingButton140 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_1_50;
      ImageView onboardingButton150 = rootView.findViewById(id);
      if (onboardingButton150 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_1_60;
      ImageView onboardingButton160 = rootView.findViewById(id);
      if (onboardingButton160 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_1_70;
      ImageView onboardingButton170 = rootView.findViewById(id);
      if (onboardingButton170 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_1_80;
      ImageView onboardingButton180 = rootView.findViewById(id);
      if (onboardingButton180 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_1_90;
      ImageView onboardingButton190 = rootView.findViewById(id);
      if (onboardingButton190 == null) {
        break missingId;
      }

      // Second group of ten; a miss here means every view of the first group was found.
      id = R.id.onboarding_button_2_05;
      ImageView onboardingButton205 = rootView.findViewById(id);
      if (onboardingButton205 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_2_10;
      ImageView onboardingButton210 = rootView.findViewById(id);
      if (onboardingButton210 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_2_20;
      ImageView onboardingButton220 = rootView.findViewById(id);
      if (onboardingButton220 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_2_30;
      ImageView onboardingButton230 = rootView.findViewById(id);
      if (onboardingButton230 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_2_40;
      ImageView onboardingButton240 = rootView.findViewById(id);
      if (onboardingButton240 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_2_50;
      ImageView onboardingButton250 = rootView.findViewById(id);
      if (onboardingButton250 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_2_60;
      ImageView onboardingButton260 = rootView.findViewById(id);
      if (onboardingButton260 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_2_70;
      ImageView onboardingButton270 = rootView.findViewById(id);
      if (onboardingButton270 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_2_80;
      ImageView onboardingButton280 = rootView.findViewById(id);
      if (onboardingButton280 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_2_90;
      ImageView onboardingButton290 = rootView.findViewById(id);
      if (onboardingButton290 == null) {
        break missingId;
      }

      // Third group; reaching this lookup means 31 of the 41 views were already found.
      id = R.id.onboarding_button_3_05;
      ImageView onboardingButton305 = rootView.findViewById(id);
      if (onboardingButton305 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_3_10;
      ImageView onboardingButton310 = rootView.findViewById(id);
      if (onboardingButton310 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_3_20;
      ImageView onboardingButton320 = rootView.findViewById(id);
      if (onboardingButton320 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_3_30;
      ImageView onboardingButton330 = rootView.findViewById(id);
      if (onboardingButton330 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_3_40;
      ImageView onboardingButton340 = rootView.findViewById(id);
      if (onboardingButton340 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_3_50;
      ImageView onboardingButton350 = rootView.findViewById(id);
      if (onboardingButton350 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_3_60;
      ImageView onboardingButton360 = rootView.findViewById(id);
      if (onboardingButton360 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_3_70;
      ImageView onboardingButton370 = rootView.findViewById(id);
      if (onboardingButton370 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_3_80;
      ImageView onboardingButton380 = rootView.findViewById(id);
      if (onboardingButton380 == null) {
        break missingId;
      }

      // Last lookup; if it succeeds, all 41 views exist and the return below runs.
      id = R.id.onboarding_button_3_90;
      ImageView onboardingButton390 = rootView.findViewById(id);
      if (onboardingButton390 == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order (the onboardingButton2,
      // onboardingButton3, then onboardingButton1 groups), not the lookup order above. The cast to
      // ConstraintLayout happens only here, after every lookup has passed.
      return new FragmentOnboardingPageBinding((ConstraintLayout) rootView, guideline05,
          guideline10, guideline20, guideline30, guideline40, guideline50, guideline60, guideline70,
          guideline80, guideline90, onboardingBackgroundImage, onboardingButton205,
          onboardingButton210, onboardingButton220, onboardingButton230, onboardingButton240,
          onboardingButton250, onboardingButton260, onboardingButton270, onboardingButton280,
          onboardingButton290, onboardingButton305, onboardingButton310, onboardingButton320,
          onboardingButton330, onboardingButton340, onboardingButton350, onboardingButton360,
          onboardingButton370, onboardingButton380, onboardingButton390, onboardingButton105,
          onboardingButton110, onboardingButton120, onboardingButton130, onboardingButton140,
          onboardingButton150, onboardingButton160, onboardingButton170, onboardingButton180,
          onboardingButton190);
    }
    // Turns the numeric id back into a readable name in the form package:type/entry. This runs
    // only on failure, and getResourceName throws Resources.NotFoundException if the id is unknown
    // to these resources, which would replace the intended message.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning null, so no caller ever receives a partly bound object. In the
    // case above, the message ends with id/guideline_10.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
