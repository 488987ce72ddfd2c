/*
 * Replays a panel call or a toggle-button call from stored fields each time invoke runs, choosing
 * the call by kind.
 */
package app.calbelio;

public final class ActionInvoker implements C2.n_2 {
    /**
     * Kinds 0, 1 and 2 all take the FeedbackPanel branch, and any other value takes the
     * ToggleIconButton branch.
     */
    public final int kind;
    /**
     * Its runtime type must match the kind: an UpdateManager for kinds 0 to 2, a C2.a_2 otherwise.
     * A mismatch throws ClassCastException in invoke, not at construction.
     */
    public final Object target;
    public final int changed;

    /**
     * Arguments come in the order changed, kind, target, which differs from the field order.
     */
    public ActionInvoker(int changed, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // Every branch sets the low bit of changed before M.d_2.T, so 4 becomes 5.
        switch (this.kind) {
            case 0:
                M.q_2 composer = (M.q_2) p1;
                ((Integer) p2).intValue();
                FeedbackScreens.FeedbackPanel((UpdateManager) this.target, composer, M.d_2.T(this.changed | 1));
                break;
            case 1:
                M.q_2 composer2 = (M.q_2) p1;
                ((Integer) p2).intValue();
                FeedbackScreens.FeedbackPanel((UpdateManager) this.target, composer2, M.d_2.T(this.changed | 1));
                break;
            case 2:
                M.q_2 composer3 = (M.q_2) p1;
                ((Integer) p2).intValue();
                FeedbackScreens.FeedbackPanel((UpdateManager) this.target, composer3, M.d_2.T(this.changed | 1));
                break;
            default:
                M.q_2 composer4 = (M.q_2) p1;
                ((Integer) p2).intValue();
                HistoryComponents.ToggleIconButton((C2.a_2) this.target, composer4, M.d_2.T(this.changed | 1));
                break;
        }
        return n2.D_2.a;
    }
}
