// Stand-in for Material Components' Chip (com.google.android.material:material is served by no
// registry here): a CheckBox drawn by a ChipDrawable, with an optional close icon; only the members
// the chip helpers in app.chip call. Like the library's Chip it hands on its check-change
// forwarder, outline provider and accessibility helper.
package com.google.android.material.chip;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.chip.CheckChangeForwarder;
import app.chip.ChipAccessibilityHelper;
import app.chip.ChipDrawable;
import app.chip.ChipOutlineProvider;

public class Chip extends CheckBox {
    public static final Rect EMPTY_BOUNDS = new Rect();
    public ChipDrawable chipDrawable;
    public Drawable closeIcon;
    public CharSequence closeIconContentDescription;
    public View.OnClickListener onCloseIconClickListener;
    public CompoundButton.OnCheckedChangeListener onCheckedChangeListenerInternal;

    public Chip(Context context) {
        super(context);
        super.setOnCheckedChangeListener(new CheckChangeForwarder(this));
        setOutlineProvider(new ChipOutlineProvider(this));
        setAccessibilityDelegate(new ChipAccessibilityHelper(this, this));
    }

    public boolean hasCloseIcon() {
        return closeIcon != null;
    }

    public CharSequence getCloseIconContentDescription() {
        return closeIconContentDescription;
    }

    // The close icon's bounds in the chip, empty without a close icon.
    public static Rect closeIconBounds(Chip chip) {
        return chip.closeIcon != null ? new Rect(chip.closeIcon.getBounds()) : new Rect();
    }
}
