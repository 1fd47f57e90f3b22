/*
 * Keeps a button's image, its grid position and its click listener in public fields; the
 * constructor sets them, but callers can change them later.
 */
package de.pelrivo.webapp.library.views.onboarding;

import android.view.View;

/**
 * A button on an onboarding page, placed in the page's grid: a column and a vertical percent.
 */
public class OnBoardingButton {
    /**
     * Each constant names its percent: 5, then 10 to 90 in steps of ten.
     */
    public enum VerticalPosition {
        PERCENT_05, PERCENT_10, PERCENT_20, PERCENT_30, PERCENT_40, PERCENT_50, PERCENT_60, PERCENT_70, PERCENT_80, PERCENT_90
    }

    public enum HorizontalPosition {
        LEFT, CENTER, RIGHT
    }

    public OnBoardingButtonImage buttonImage;
    public VerticalPosition verticalPosition;
    public HorizontalPosition horizontalPosition;
    public View.OnClickListener onClickListener;

    public OnBoardingButton(OnBoardingButtonImage buttonImage, VerticalPosition verticalPosition, HorizontalPosition horizontalPosition, View.OnClickListener onClickListener) {
        this.buttonImage = buttonImage;
        this.verticalPosition = verticalPosition;
        this.horizontalPosition = horizontalPosition;
        this.onClickListener = onClickListener;
    }
}
