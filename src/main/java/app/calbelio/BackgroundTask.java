/*
 * Runnable that carries a Context and runs the job chosen by kind on whatever thread executes it.
 */
package app.calbelio;

import android.content.Context;

public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Context context;

    /**
     * For any kind other than 0, run returns without doing anything.
     */
    public BackgroundTask(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void run() {
        // Kind 0 registers the NSD service.
        switch (this.kind) {
            case 0:
                AppContext.registerNsdService(this.context);
                return;
        }
    }
}
