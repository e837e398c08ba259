/*
 * Reacts to asynchronous font loading for chip text in two ways chosen by kind. For a chip target,
 * a retrieved font makes the chip set its text again and then relayout and redraw, while a failure
 * is ignored. For a text-measure helper target, the helper's size is marked dirty and the owning
 * chip drawable, if still reachable, recomputes its size and redraws.
 */
package app.chip;

import android.graphics.Typeface;

import com.google.android.material.chip.Chip;

import font.FontCallback;

import text.TextMeasureHelper;
import text.TextSizeDelegate;

public final class ChipFontCallback extends FontCallback {
    // 0: target is a Chip; otherwise: target is a TextMeasureHelper
    public final int kind;
    public final Object target;

    public ChipFontCallback(Object target, int kind) {
        super(0);
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onFontRetrievalFailed(int reason) {
        switch (this.kind) {
            case 0:
                return;
            default:
                TextMeasureHelper helper = (TextMeasureHelper) this.target;
                // For this kind a failure is handled the same way as an asynchronous success, so
                // the drawable still resizes and redraws.
                helper.sizeDirty = true;
                // The delegate reference can yield null, in which case only the flag is set.
                TextSizeDelegate delegate = helper.delegate.get();
                if (delegate != null) {
                    ChipDrawable drawable = (ChipDrawable) delegate;
                    drawable.onSizeChange();
                    drawable.invalidateSelf();
                    return;
                }
                return;
        }
    }

    @Override
    public final void onFontRetrieved(Typeface typeface, boolean synchronous) {
        switch (this.kind) {
            case 0:
                Chip chip = (Chip) this.target;
                ChipDrawable drawable = chip.chipDrawable;
                // When the drawable draws the text itself, its stored text is pushed into the
                // view; otherwise the view's own text is set again unchanged.
                chip.setText(drawable.shouldDrawText ? drawable.text : chip.getText());
                chip.requestLayout();
                chip.invalidate();
                return;
            default:
                // When synchronous is true the helper is left untouched.
                if (!synchronous) {
                    TextMeasureHelper helper = (TextMeasureHelper) this.target;
                    helper.sizeDirty = true;
                    TextSizeDelegate delegate = helper.delegate.get();
                    if (delegate != null) {
                        ChipDrawable drawable2 = (ChipDrawable) delegate;
                        drawable2.onSizeChange();
                        drawable2.invalidateSelf();
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
