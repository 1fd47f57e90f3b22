/*
 * Each setter changes the inherited text or Paint and then calls invalidateSelf, so the view
 * holding the drawable redraws.
 */
package de.pelrivo.webapp.library.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;

/**
 * A TextDrawable whose text, size (sp), colour and typeface can be set.
 */
public class TextDrawableAdvanced extends TextDrawable {
    /**
     * Kept so that later setTextSize calls can convert sp to pixels.
     */
    private final Context context;

    public TextDrawableAdvanced(Context context) {
        super(context.getResources(), "");
        this.context = context;
    }

    public void setText(CharSequence text) {
        // Null becomes "", as in the constructor.
        this.text = text == null ? "" : text;
        invalidateSelf();
    }

    public void setTextSize(float sizeSp) {
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp, context.getResources().getDisplayMetrics()));
        invalidateSelf();
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        invalidateSelf();
    }
}
