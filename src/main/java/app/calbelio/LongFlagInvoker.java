/*
 * Replays a HomeScreenKt.Clock call with a stored long and a stored int on each invoke.
 */
package app.calbelio;

public final class LongFlagInvoker implements C2.n_2 {
    public final long time;
    public final int changed;

    public LongFlagInvoker(long time, int changed) {
        this.time = time;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        M.q_2 composer = (M.q_2) p1;
        ((Integer) p2).intValue();
        // The time is passed unchanged, while changed gets its low bit set, so 0 becomes 1.
        HomeScreenKt.Clock(this.time, composer, M.d_2.T(this.changed | 1));
        return n2.D_2.a;
    }
}
