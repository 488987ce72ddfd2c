package app.calbelio;

import android.content.Context;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Context context;

    public BackgroundTask(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void run() {
        // Kind 0 registers the NSD service, kind 1 hands kind 2 to a new pool, and any other kind
        // runs w1.e_2.s.
        switch (this.kind) {
            case 0:
                ServerHost.registerNsdService(this.context);
                return;
            case 1:
                // With zero core threads and zero keep-alive, the single worker ends as soon as
                // the queue is empty.
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue())
                        .execute(new BackgroundTask(this.context, 2));
                return;
            default:
                w1.c_2 config = new w1.c_2();
                p1.g_2 source = w1.e_2.a;
                w1.e_2.s(this.context, config, source, false);
                return;
        }
    }
}
