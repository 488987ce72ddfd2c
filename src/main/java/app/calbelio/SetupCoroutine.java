/*
 * Coroutine body that applies fixed steps, in order, to the L1.b_2 object it is started with. It
 * adds an entry for U1.d_2.b with ConfigBlock(9), registers a SetupInterceptor under L1.d_2.t, and
 * then handles the key X1.K_2.D with ConfigBlock(10).
 */
package app.calbelio;

public final class SetupCoroutine extends t2.i_2 implements C2.n_2 {
    /**
     * Only create sets this field. An instance made straight from the constructor still has it
     * null when invokeSuspend runs.
     */
    public Object config;

    @Override
    public final Object invoke(Object p1, Object p2) {
        // The first argument must be an L1.b_2, which becomes the config of a new instance.
        return ((SetupCoroutine) create((L1.b_2) p1, (r2.c_2) p2)).invokeSuspend(n2.D_2.a);
    }

    public SetupCoroutine(int arity, r2.c_2 continuation) {
        super(arity, continuation);
    }

    @Override
    public final r2.c_2 create(Object obj, r2.c_2 continuation) {
        SetupCoroutine setupCoroutine = new SetupCoroutine(2, continuation);
        setupCoroutine.config = obj;
        return setupCoroutine;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        h2.e_2 config = (L1.b_2) this.config;
        s2.a_2 coroutine_suspended = s2.a_2.COROUTINE_SUSPENDED;
        h2.l_2.p(obj);
        L1.k_2.d(config, U1.d_2.b, new ConfigBlock(9));
        SetupInterceptor interceptor = new SetupInterceptor(3, null, 0);
        config.n(L1.d_2.t, interceptor);
        ConfigBlock block = new ConfigBlock(10);
        A.e_2 key = X1.K_2.D;
        // Configure the entry already present for the key, otherwise add it with the block.
        X1.K_2 existing = (X1.K_2) L1.k_2.e(config, key);
        if (existing != null) {
            block.invoke(existing);
        } else {
            L1.k_2.d(config, key, block);
        }
        return n2.D_2.a;
    }
}
