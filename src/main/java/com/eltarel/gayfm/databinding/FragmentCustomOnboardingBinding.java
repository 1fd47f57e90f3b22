/*
 * Binds the views of the fragment_custom_onboarding layout to typed fields: a ConstraintLayout
 * root holding six guidelines, three image views, one text view and a start button. inflate
 * creates the view tree and hands it to bind. bind looks up every view by id and builds the
 * binding only when all are present; otherwise it throws a NullPointerException naming the first
 * missing id.
 */
package com.eltarel.gayfm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import com.eltarel.gayfm.R;

/**
 * A class that holds a reference to a view and a layout resource id.
 */
public final class FragmentCustomOnboardingBinding implements ViewBinding {
    /**
     * Private; callers reach the root only through getRoot.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Guideline guideLineOnboarding;

    @NonNull
    public final Guideline guideLineOnboarding0;

    @NonNull
    public final Guideline guideLineOnboarding1;

    @NonNull
    public final Guideline guideLineOnboarding2;

    @NonNull
    public final Guideline guideLineOnboarding3;

    @NonNull
    public final Guideline guideLineOnboarding4;

    @NonNull
    public final ImageView onboardingContent;

    @NonNull
    public final TextView onboardingExtraText;

    @NonNull
    public final ImageView onboardingImage;

    /**
     * The title is an image view, not a text view, in this layout.
     */
    @NonNull
    public final ImageView onboardingTitle;

    @NonNull
    public final Button startAppButton;

    /**
     * Private; instances come only from bind, which first checks that every argument was found.
     */
    private FragmentCustomOnboardingBinding(@NonNull ConstraintLayout rootView,
                                            @NonNull Guideline guideLineOnboarding, @NonNull Guideline guideLineOnboarding0,
                                            @NonNull Guideline guideLineOnboarding1, @NonNull Guideline guideLineOnboarding2,
                                            @NonNull Guideline guideLineOnboarding3, @NonNull Guideline guideLineOnboarding4,
                                            @NonNull ImageView onboardingContent, @NonNull TextView onboardingExtraText,
                                            @NonNull ImageView onboardingImage, @NonNull ImageView onboardingTitle,
                                            @NonNull Button startAppButton) {
        this.rootView = rootView;
        this.guideLineOnboarding = guideLineOnboarding;
        this.guideLineOnboarding0 = guideLineOnboarding0;
        this.guideLineOnboarding1 = guideLineOnboarding1;
        this.guideLineOnboarding2 = guideLineOnboarding2;
        this.guideLineOnboarding3 = guideLineOnboarding3;
        this.guideLineOnboarding4 = guideLineOnboarding4;
        this.onboardingContent = onboardingContent;
        this.onboardingExtraText = onboardingExtraText;
        this.onboardingImage = onboardingImage;
        this.onboardingTitle = onboardingTitle;
        this.startAppButton = startAppButton;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentCustomOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so nothing is attached and no parent layout params apply.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentCustomOnboardingBinding inflate(@NonNull LayoutInflater inflater,
                                                          @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attachToParent false and adds the view afterwards, so parent must be
        // non-null whenever attachToParent is true; a given parent still supplies layout params.
        View root = inflater.inflate(R.layout.fragment_custom_onboarding, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentCustomOnboardingBinding bind(@NonNull View rootView) {
        // id always holds the id of the most recent lookup, so after a break it names the view
        // that was missing.
        int id;
        // Lookups run in field order and the first null breaks out; the code after this block is
        // reached only through such a break, so later views are not checked.
        missingId: {
            id = R.id.guide_line_onboarding;
            Guideline guideLineOnboarding = rootView.findViewById(id);
            if (guideLineOnboarding == null) {
                break missingId;
            }

            id = R.id.guide_line_onboarding_0;
            Guideline guideLineOnboarding0 = rootView.findViewById(id);
            if (guideLineOnboarding0 == null) {
                break missingId;
            }

            id = R.id.guide_line_onboarding_1;
            Guideline guideLineOnboarding1 = rootView.findViewById(id);
            if (guideLineOnboarding1 == null) {
                break missingId;
            }

            id = R.id.guide_line_onboarding_2;
            Guideline guideLineOnboarding2 = rootView.findViewById(id);
            if (guideLineOnboarding2 == null) {
                break missingId;
            }

            id = R.id.guide_line_onboarding_3;
            Guideline guideLineOnboarding3 = rootView.findViewById(id);
            if (guideLineOnboarding3 == null) {
                break missingId;
            }

            id = R.id.guide_line_onboarding_4;
            Guideline guideLineOnboarding4 = rootView.findViewById(id);
            if (guideLineOnboarding4 == null) {
                break missingId;
            }

            id = R.id.onboardingContent;
            ImageView onboardingContent = rootView.findViewById(id);
            if (onboardingContent == null) {
                break missingId;
            }

            id = R.id.onboardingExtraText;
            TextView onboardingExtraText = rootView.findViewById(id);
            if (onboardingExtraText == null) {
                break missingId;
            }

            id = R.id.onboardingImage;
            ImageView onboardingImage = rootView.findViewById(id);
            if (onboardingImage == null) {
                break missingId;
            }

            id = R.id.onboardingTitle;
            ImageView onboardingTitle = rootView.findViewById(id);
            if (onboardingTitle == null) {
                break missingId;
            }

            id = R.id.startAppButton;
            Button startAppButton = rootView.findViewById(id);
            if (startAppButton == null) {
                break missingId;
            }

            // The root is cast to ConstraintLayout, and a root of another type throws
            // ClassCastException; the found views are passed in field order.
            return new FragmentCustomOnboardingBinding((ConstraintLayout) rootView, guideLineOnboarding,
                    guideLineOnboarding0, guideLineOnboarding1, guideLineOnboarding2, guideLineOnboarding3,
                    guideLineOnboarding4, onboardingContent, onboardingExtraText, onboardingImage,
                    onboardingTitle, startAppButton);
        }
        // getResourceName gives the package:type/entry form; e.g. a missing start button reports
        // its id/startAppButton entry.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
