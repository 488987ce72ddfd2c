/*
 * Runs MainActivity.refreshVisibility once as a two-argument coroutine body, then completes with
 * n2.D_2.a.
 */
package app.calbelio;

import com.calbelio.app.MainActivity;

public final class ActivityStartupCoroutine extends t2.i_2 implements C2.n_2 {
    public final MainActivity $activity;

    public ActivityStartupCoroutine(MainActivity mainActivity, r2.c_2 continuation) {
        super(2, continuation);
        this.$activity = mainActivity;
    }

    @Override
    public final r2.c_2 create(Object obj, r2.c_2 continuation) {
        // Each start gets a fresh instance bound to the same activity, and the incoming object is
        // not kept.
        return new ActivityStartupCoroutine(this.$activity, continuation);
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // The first argument must be a b4.A_2 and the second an r2.c_2, or the casts throw.
        return ((ActivityStartupCoroutine) create((b4.A_2) p1, (r2.c_2) p2)).invokeSuspend(n2.D_2.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        s2.a_2 coroutine_suspended = s2.a_2.COROUTINE_SUSPENDED;
        h2.l_2.p(obj);
        this.$activity.refreshVisibility();
        return n2.D_2.a;
    }
}
