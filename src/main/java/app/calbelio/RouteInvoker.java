/*
 * Replays one of five calls from two stored objects, chosen by kind: 0 is ActionButtons, 1 is
 * HistoryContent, 2 is AuthCard, 3 is InfoRow, and any other value is UpdateDialog. Every branch
 * sets the low bit of changed before M.d_2.T.
 */
package app.calbelio;

public final class RouteInvoker implements C2.n_2 {
    public final int kind;
    /**
     * first and second must have the types that their kind's branch casts to. A mismatch fails
     * with ClassCastException only when invoke runs, not at construction.
     */
    public final Object first;
    public final Object second;
    public final int changed;

    /**
     * For example, new RouteInvoker(6, 3, "a", "b") makes invoke call InfoRow("a", "b", composer,
     * M.d_2.T(7)).
     */
    public RouteInvoker(int changed, int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        switch (this.kind) {
            case 0:
                M.q_2 composer = (M.q_2) p1;
                ((Integer) p2).intValue();
                HomeScreenKt.ActionButtons((C2.a_2) this.first, (C2.a_2) this.second, composer, M.d_2.T(this.changed | 1));
                break;
            case 1:
                M.q_2 composer2 = (M.q_2) p1;
                ((Integer) p2).intValue();
                HistoryComponents.HistoryContent((C2.a_2) this.first, (d0.p_2) this.second, composer2, M.d_2.T(this.changed | 1));
                break;
            case 2:
                M.q_2 composer3 = (M.q_2) p1;
                ((Integer) p2).intValue();
                AuthComposables.AuthCard((String) this.first, (U.a_2) this.second, composer3, M.d_2.T(this.changed | 1));
                break;
            case 3:
                M.q_2 composer4 = (M.q_2) p1;
                ((Integer) p2).intValue();
                AuthComposables.InfoRow((String) this.first, (String) this.second, composer4, M.d_2.T(this.changed | 1));
                break;
            default:
                M.q_2 composer5 = (M.q_2) p1;
                ((Integer) p2).intValue();
                FeedbackScreens.UpdateDialog((UpdateManager) this.first, (C2.k_2) this.second, composer5, M.d_2.T(this.changed | 1));
                break;
        }
        return n2.D_2.a;
    }
}
