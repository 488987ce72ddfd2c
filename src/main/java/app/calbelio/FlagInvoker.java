/*
 * Replays a HomeScreenKt.ParticleField call with a stored int on each invoke.
 */
package app.calbelio;

public final class FlagInvoker implements C2.n_2 {
    public final int changed;

    public FlagInvoker(int changed) {
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        M.q_2 composer = (M.q_2) p1;
        ((Integer) p2).intValue();
        // Argument order is the adjusted int first, then the M.q_2.
        HomeScreenKt.ParticleField(M.d_2.T(this.changed | 1), composer);
        return n2.D_2.a;
    }
}
