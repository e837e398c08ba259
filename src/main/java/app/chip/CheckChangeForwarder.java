/*
 * Forwards check-state changes from a compound button to the listener in a chip's internal
 * listener field.
 */
package app.chip;

import android.widget.CompoundButton;

import com.google.android.material.chip.Chip;

public final class CheckChangeForwarder implements CompoundButton.OnCheckedChangeListener {
    public final Chip chip;

    public CheckChangeForwarder(Chip chip) {
        this.chip = chip;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The field is read on every change, so a listener set or cleared later takes effect at
        // once; while it is null the change is dropped.
        CompoundButton.OnCheckedChangeListener listener = this.chip.onCheckedChangeListenerInternal;
        if (listener != null) {
            listener.onCheckedChanged(compoundButton, isChecked);
        }
    }
}
