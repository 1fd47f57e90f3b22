/*
 * Draws its text centred in its bounds with one anti-aliased Paint, and the same Paint measures
 * the intrinsic width and height. Alpha and colour filter go straight to that Paint.
 */
package de.pelrivo.webapp.library.utils;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * A line of text drawn centred, in white at 16sp.
 */
public class TextDrawable extends Drawable {
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected CharSequence text;

    public TextDrawable(Resources resources, String text) {
        // Null becomes "", so draw and measure never see a null text.
        this.text = text == null ? "" : text;
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        // 16 sp is converted to pixels through the display metrics, so it follows screen density
        // and font scale.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, resources.getDisplayMetrics()));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Ascent is negative, so this centres the box from ascent to descent. With ascent -30 and
        // descent 8, the baseline sits 11 px below the centre.
        float y = bounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2;
        canvas.drawText(text, 0, text.length(), bounds.exactCenterX(), y, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) Math.ceil(paint.measureText(text, 0, text.length()));
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) Math.ceil(paint.getFontSpacing());
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Only glyph pixels are painted and the rest stays transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
