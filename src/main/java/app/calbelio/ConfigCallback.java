/*
 * Holds the arguments of a toggle-button call and replays them into FeedbackScreens.ToggleButton
 * on each invoke.
 */
package app.calbelio;

public final class ConfigCallback implements C2.n_2 {
    public final boolean checked;
    public final boolean enabled;
    public final boolean highlighted;
    public final String label;
    public final int changed;
    /**
     * Passed to ToggleButton as given, while changed gets its low bit set. With changed 2 and
     * defaults 8, the call receives M.d_2.T(3) and 8.
     */
    public final int defaults;
    public final C2.a_2 onToggle;

    public ConfigCallback(String label, boolean checked, boolean enabled, boolean highlighted, C2.a_2 onToggle, int changed, int defaults) {
        this.checked = checked;
        this.enabled = enabled;
        this.highlighted = highlighted;
        this.label = label;
        this.changed = changed;
        this.defaults = defaults;
        this.onToggle = onToggle;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        M.q_2 composer = (M.q_2) p1;
        ((Integer) p2).intValue();
        // The second argument must be an Integer, or the cast before this call throws.
        FeedbackScreens.ToggleButton(this.label, this.checked, this.enabled, this.highlighted, this.onToggle, composer, M.d_2.T(this.changed | 1), this.defaults);
        return n2.D_2.a;
    }
}
