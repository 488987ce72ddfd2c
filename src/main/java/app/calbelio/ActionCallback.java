/*
 * Adapts a text-button call into a two-argument invoke: the constructor captures a label, an
 * enabled flag, a click callback and an int, and each invoke replays them into
 * FeedbackScreens.TextButton.
 */
package app.calbelio;

public final class ActionCallback implements C2.n_2 {
    public final boolean enabled;
    public final String label;
    public final int changed;
    public final C2.a_2 onClick;

    public ActionCallback(String label, boolean enabled, C2.a_2 onClick, int changed) {
        this.enabled = enabled;
        this.label = label;
        this.changed = changed;
        this.onClick = onClick;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        M.q_2 composer = (M.q_2) p1;
        ((Integer) p2).intValue();
        FeedbackScreens.TextButton(this.label, this.enabled, this.onClick, composer, M.d_2.T(this.changed | 1));
        return n2.D_2.a;
    }
}
