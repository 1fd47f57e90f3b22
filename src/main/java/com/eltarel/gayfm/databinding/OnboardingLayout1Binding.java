/*
 * Binds the views of onboarding_layout_1 to typed fields: a ConstraintLayout root with one text
 * view, four image views and five guidelines. inflate builds the tree and passes it to bind. bind
 * resolves each id in turn and builds the binding only if every view exists; otherwise it throws a
 * NullPointerException naming the first id not found.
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

/**
 * A class that holds a reference to a view and a layout resource id.
 */
public final class OnboardingLayout1Binding implements ViewBinding {
    /**
     * Exposed only through getRoot.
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
     * text2 and tvHeading1 are image views, whatever their names suggest.
     */
    @NonNull
    public final AppCompatImageView text2;

    @NonNull
    public final Guideline text2Guideline;

    @NonNull
    public final AppCompatImageView tvHeading1;

    /**
     * Only bind calls this constructor, after every lookup has succeeded.
     */
    private OnboardingLayout1Binding(@NonNull ConstraintLayout rootView,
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

    @NonNull
    public static OnboardingLayout1Binding inflate(@NonNull LayoutInflater inflater) {
        // No parent, so nothing is attached and no parent layout params apply.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static OnboardingLayout1Binding inflate(@NonNull LayoutInflater inflater,
                                                   @Nullable ViewGroup parent, boolean attachToParent) {
        // The view is added by hand after inflation rather than by the inflater, so parent must be
        // non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.onboarding_layout_1, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static OnboardingLayout1Binding bind(@NonNull View rootView) {
        // Tracks the id being looked up, so the error after the block can name it.
        int id;
        // The first null breaks out; e.g. if ic_close is absent, id stays R.id.ic_close and
        // main_guideline_end onward are never looked up.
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

            // The root is cast to ConstraintLayout, so a root of another type throws
            // ClassCastException.
            return new OnboardingLayout1Binding((ConstraintLayout) rootView, appCompatTextView,
                    closeGuidelineHorizontal, closeGuidelineVertical, icClose, mainGuidelineEnd,
                    mainImage, text1GuidelineHorizontal, text2, text2Guideline, tvHeading1);
        }
        // Resolves the missing id to its resource name, in package:type/entry form, for the
        // exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
