/*
 * Strokes a rounded rectangle with corner radius half the bounds' height and, when shouldDrawText
 * is set and text is non-null, fills the text with that same paint, whose alpha and colour filter
 * the setters change.
 */
package app.chip;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import text.TextSizeDelegate;

/**
 * A chip's pill-shaped background, drawing the chip's text itself while shouldDrawText is set.
 */
public class ChipDrawable extends Drawable implements TextSizeDelegate {
    public boolean closeIconVisible;
    public boolean shouldDrawText;
    public CharSequence text;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int alpha = 255;

    // The text size changed: the view drawing this drawable measures again.
    public void onSizeChange() {
        Drawable.Callback callback = getCallback();
        if (callback instanceof View) {
            ((View) callback).requestLayout();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // For bounds 40 px high the radius is 20, so both ends are full semicircles and the text
        // starts 20 px in from the left edge.
        float radius = bounds.height() / 2f;
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(new RectF(bounds), radius, radius, paint);
        if (shouldDrawText && text != null) {
            paint.setStyle(Paint.Style.FILL);
            // The baseline is the vertical centre minus half of ascent plus descent; ascent is
            // negative, so the glyphs' box is centred on the bounds.
            canvas.drawText(text, 0, text.length(), bounds.left + radius, bounds.exactCenterY() - (paint.ascent() + paint.descent()) / 2f, paint);
        }
    }

    @Override
    public void getOutline(Outline outline) {
        Rect bounds = getBounds();
        outline.setRoundRect(bounds, bounds.height() / 2f);
        // Outline alpha is scaled to 0..1, e.g. 255 gives 1.0 and 128 about 0.5.
        outline.setAlpha(getAlpha() / 255f);
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
