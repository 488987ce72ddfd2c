/*
 * Coroutine body that replaces an UpdateManager's state with a new DownloadingState built from a
 * captured manifest and count. It does so only while the manager is still in a DownloadingState.
 */
package app.calbelio;

public final class StateUpdateCoroutine extends t2.i_2 implements C2.n_2 {
    public final int $downloaded;
    public final UpdateManifest $manifest;
    public final UpdateManager manager;

    public StateUpdateCoroutine(UpdateManager updateManager, UpdateManifest updateManifest, int downloaded, r2.c_2 continuation) {
        super(2, continuation);
        this.manager = updateManager;
        this.$manifest = updateManifest;
        this.$downloaded = downloaded;
    }

    @Override
    public final r2.c_2 create(Object obj, r2.c_2 continuation) {
        return new StateUpdateCoroutine(this.manager, this.$manifest, this.$downloaded, continuation);
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        return ((StateUpdateCoroutine) create((b4.A_2) p1, (r2.c_2) p2)).invokeSuspend(n2.D_2.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        s2.a_2 coroutine_suspended = s2.a_2.COROUTINE_SUSPENDED;
        h2.l_2.p(obj);
        // If the state has moved to another type before this runs, the update is dropped. For
        // example, DownloadingState(m, 40) with downloaded 55 becomes DownloadingState(m, 55).
        if (this.manager.getState() instanceof DownloadingState) {
            this.manager.setState(new DownloadingState(this.$manifest, this.$downloaded));
        }
        return n2.D_2.a;
    }
}
