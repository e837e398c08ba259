/*
 * Maps start, end and available space onto left and right or onto top and bottom, so calling code
 * can handle either axis without branching.
 */
package layout;

import android.view.View;
import android.view.ViewGroup;

import escpos.raster.PrintCommandSet;

/**
 * Measures the host's children along one axis: orientation 0 is horizontal, 1 vertical. A child
 * spans its bounds plus its margins; the host's space lies inside its padding.
 */
public final class OrientedHelper extends PrintCommandSet {
    public final int orientation;

    public OrientedHelper(LayoutHost host, int orientation) {
        super(host);
        this.orientation = orientation;
    }

    @Override
    public int startOf(View view) {
        // Each child's params must be MarginLayoutParams, or this cast throws ClassCastException.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // Horizontal example: a left of 40 with a leftMargin of 8 gives 32.
        return orientation == 0 ? view.getLeft() - params.leftMargin : view.getTop() - params.topMargin;
    }

    @Override
    public int endOf(View view) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        return orientation == 0 ? view.getRight() + params.rightMargin : view.getBottom() + params.bottomMargin;
    }

    @Override
    public int startBound() {
        // The inherited store is cast to LayoutHost, so it must hold one.
        LayoutHost host = (LayoutHost) store;
        return orientation == 0 ? host.getPaddingLeft() : host.getPaddingTop();
    }

    @Override
    public int endBound() {
        LayoutHost host = (LayoutHost) store;
        // Example: a width of 300 with paddingRight 16 gives 284, and with paddingLeft 16 space
        // returns 268.
        return orientation == 0 ? host.getWidth() - host.getPaddingRight() : host.getHeight() - host.getPaddingBottom();
    }

    @Override
    public int space() {
        return endBound() - startBound();
    }
}
