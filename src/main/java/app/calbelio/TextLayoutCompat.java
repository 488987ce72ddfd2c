/*
 * Static pass-throughs to Android text-layout builders that exist only from API level 28.
 */
package app.calbelio;

import android.text.PrecomputedText;
import android.text.StaticLayout;
import android.text.TextPaint;

public abstract class TextLayoutCompat {
    public static final PrecomputedText.Params.Builder newParamsBuilder(TextPaint textPaint) {
        return new PrecomputedText.Params.Builder(textPaint);
    }

    public static final void buildParams(PrecomputedText.Params.Builder builder) {
        builder.build();
    }

    /**
     * With useFallbacks true, line height also respects the ascent and descent of fallback fonts
     * used in the text.
     */
    public static final void setFallbacks(StaticLayout.Builder builder, boolean useFallbacks) {
        builder.setUseLineSpacingFromFallbacks(useFallbacks);
    }
}
