package de.pelrivo.webapp.library.views.onboarding;

/**
 * An onboarding page's background: the image sources of a button image, or a colour.
 */
public class OnBoardingBackgroundImage extends OnBoardingButtonImage {
    private Integer backgroundColor;

    public OnBoardingBackgroundImage() {
    }

    public OnBoardingBackgroundImage(int imageResource) {
        super(imageResource);
    }

    public OnBoardingBackgroundImage setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public Integer getBackgroundColor() {
        return backgroundColor;
    }
}
