package constraints;

import com.mobilepos.pro.R;

public final class Styleables {
    // A constraint state's attributes: index 0 android:id, index 1 constraints (a layout).
    public static final int[] stateAttrs = R.styleable.State;
}
