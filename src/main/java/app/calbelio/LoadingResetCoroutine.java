/*
 * Coroutine body that, if the loading state is true, calls b on the captured d0.p_2 and then sets
 * the state to false. A second run then does nothing until something sets the state true again.
 */
package app.calbelio;

public final class LoadingResetCoroutine extends t2.i_2 implements C2.n_2 {
    public final M.b0_2 $loading$delegate;
    public final d0.p_2 $owner;

    public LoadingResetCoroutine(d0.p_2 focusRequester, M.b0_2 mutableState, r2.c_2 continuation) {
        super(2, continuation);
        this.$owner = focusRequester;
        this.$loading$delegate = mutableState;
    }

    @Override
    public final r2.c_2 create(Object obj, r2.c_2 continuation) {
        return new LoadingResetCoroutine(this.$owner, this.$loading$delegate, continuation);
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        return ((LoadingResetCoroutine) create((b4.A_2) p1, (r2.c_2) p2)).invokeSuspend(n2.D_2.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        s2.a_2 coroutine_suspended = s2.a_2.COROUTINE_SUSPENDED;
        h2.l_2.p(obj);
        if ((Boolean) this.$loading$delegate.getValue()) {
            this.$owner.b();
            // Clearing happens after b, so if b throws, the state stays true and the next run
            // calls b again.
            this.$loading$delegate.setValue(Boolean.FALSE);
        }
        return n2.D_2.a;
    }
}
