/*
 * Coroutine body that, when enabled, calls b on the captured d0.p_2 once and then completes.
 * Invoke creates a fresh instance holding the scope object and runs it straight away.
 */
package app.calbelio;

public final class ConfigSuspendCoroutine extends t2.i_2 implements C2.n_2 {
    public final d0.p_2 $action;
    public final boolean $enabled;
    public Object scope;

    public ConfigSuspendCoroutine(boolean enabled, d0.p_2 focusRequester, r2.c_2 continuation) {
        super(2, continuation);
        this.$enabled = enabled;
        this.$action = focusRequester;
    }

    @Override
    public final r2.c_2 create(Object obj, r2.c_2 continuation) {
        ConfigSuspendCoroutine configSuspendCoroutine = new ConfigSuspendCoroutine(this.$enabled, this.$action, continuation);
        // The scope is stored on the new instance, so separate starts do not share it.
        configSuspendCoroutine.scope = obj;
        return configSuspendCoroutine;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        return ((ConfigSuspendCoroutine) create((b4.A_2) p1, (r2.c_2) p2)).invokeSuspend(n2.D_2.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        s2.a_2 coroutine_suspended = s2.a_2.COROUTINE_SUSPENDED;
        b4.A_2 coroutineScope = (b4.A_2) this.scope;
        h2.l_2.p(obj);
        // With enabled false, the body only returns n2.D_2.a.
        if (this.$enabled) {
            try {
                this.$action.b();
            } catch (Throwable th) {
                // The failure is captured and not rethrown.
                h2.l_2.h(th);
            }
        }
        // The result is n2.D_2.a whether or not b threw.
        return n2.D_2.a;
    }
}
