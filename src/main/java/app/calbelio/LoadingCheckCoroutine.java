/*
 * Coroutine body that calls b on the captured d0.p_2 when the loading state is true. It leaves the
 * state unchanged.
 */
package app.calbelio;

public final class LoadingCheckCoroutine extends t2.i_2 implements C2.n_2 {
    public final M.b0_2 $loading$delegate;
    public final d0.p_2 $owner;

    public LoadingCheckCoroutine(d0.p_2 focusRequester, M.b0_2 mutableState, r2.c_2 continuation) {
        super(2, continuation);
        this.$owner = focusRequester;
        this.$loading$delegate = mutableState;
    }

    @Override
    public final r2.c_2 create(Object obj, r2.c_2 continuation) {
        // The scope argument is discarded, and each start shares the same owner and state object
        // as this one.
        return new LoadingCheckCoroutine(this.$owner, this.$loading$delegate, continuation);
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        return ((LoadingCheckCoroutine) create((b4.A_2) p1, (r2.c_2) p2)).invokeSuspend(n2.D_2.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        s2.a_2 coroutine_suspended = s2.a_2.COROUTINE_SUSPENDED;
        h2.l_2.p(obj);
        // A null state value would throw NullPointerException when it is unboxed here.
        if ((Boolean) this.$loading$delegate.getValue()) {
            this.$owner.b();
        }
        return n2.D_2.a;
    }
}
