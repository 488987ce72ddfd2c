/*
 * Static pass-throughs to Android window-insets APIs that exist only from API level 30, so callers
 * must check the SDK level before using them.
 */
package app.calbelio;

import android.graphics.Insets;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.animation.Interpolator;

public abstract class InsetsCompat {
    public static final void noop() {
    }

    public static final WindowInsetsAnimation.Bounds newBounds(Insets lower, Insets upper) {
        return new WindowInsetsAnimation.Bounds(lower, upper);
    }

    /**
     * durationMillis is the animation length in milliseconds, and typeMask selects which inset
     * types the animation covers.
     */
    public static final WindowInsetsAnimation newAnimation(int typeMask, Interpolator interpolator, long durationMillis) {
        return new WindowInsetsAnimation(typeMask, interpolator, durationMillis);
    }

    public static final void setInsets(WindowInsets.Builder builder, int typeMask, Insets insets) {
        builder.setInsets(typeMask, insets);
    }
}
