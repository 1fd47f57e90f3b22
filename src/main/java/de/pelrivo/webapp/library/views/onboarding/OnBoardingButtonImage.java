/*
 * Collects image sources through setters that return this so calls can be chained, and exposes
 * each source through a getter. Several sources may be set at once; the reader decides which one
 * to use.
 */
package de.pelrivo.webapp.library.views.onboarding;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * What an onboarding button shows; OnBoardingPage uses the first source that is set: image URL
 * (with placeholder and error images), bitmap, drawable, resource, text, styled text.
 */
public class OnBoardingButtonImage {
    private String imageURL;
    /**
     * The resource id fields default to 0, which Android never uses as a resource id, so 0 reads
     * as unset.
     */
    private int placeholderImage;
    private int errorImage;
    private Bitmap imageBitMap;
    private Drawable imageDrawable;
    /**
     * Only the constructor sets this; there is no setter for it.
     */
    private int imageResource;
    private String text;
    private OnBoardingText onBoardingText;

    public OnBoardingButtonImage() {
    }

    /**
     * A shortcut for a resource-only image, with every other source left null or 0.
     */
    public OnBoardingButtonImage(int imageResource) {
        this.imageResource = imageResource;
    }

    /**
     * The URL, the placeholder and the error image are set together because the two ids belong to
     * the URL source.
     */
    public OnBoardingButtonImage setImageURL(String imageURL, int placeholderImage, int errorImage) {
        this.imageURL = imageURL;
        this.placeholderImage = placeholderImage;
        this.errorImage = errorImage;
        return this;
    }

    public OnBoardingButtonImage setImageBitMap(Bitmap imageBitMap) {
        this.imageBitMap = imageBitMap;
        return this;
    }

    public OnBoardingButtonImage setImageDrawable(Drawable imageDrawable) {
        this.imageDrawable = imageDrawable;
        return this;
    }

    public OnBoardingButtonImage setText(String text) {
        this.text = text;
        return this;
    }

    public OnBoardingButtonImage setOnBoardingText(OnBoardingText onBoardingText) {
        this.onBoardingText = onBoardingText;
        return this;
    }

    public String getImageURL() {
        return imageURL;
    }

    public int getPlaceholderImage() {
        return placeholderImage;
    }

    public int getErrorImage() {
        return errorImage;
    }

    public Bitmap getImageBitMap() {
        return imageBitMap;
    }

    public Drawable getImageDrawable() {
        return imageDrawable;
    }

    public int getImageResource() {
        return imageResource;
    }

    public String getText() {
        return text;
    }

    public OnBoardingText getOnBoardingText() {
        return onBoardingText;
    }

    /** Styled text for a button. */
    public static class OnBoardingText {
        /**
         * All four fields are final, so a styled text can't change after it is built.
         */
        private final String text;
        private final float textSize;
        private final int color;
        private final Typeface typeFace;

        public OnBoardingText(String text, float textSize, int color, Typeface typeFace) {
            this.text = text;
            this.textSize = textSize;
            this.color = color;
            this.typeFace = typeFace;
        }

        public String getText() {
            return text;
        }

        public float getTextSize() {
            return textSize;
        }

        public int getColor() {
            return color;
        }

        public Typeface getTypeFace() {
            return typeFace;
        }
    }
}
