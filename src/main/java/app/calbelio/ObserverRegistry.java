/*
 * Per-activity holder of a listener list and a current C2.a_2 callback, which starts as null. The
 * enabled field is fixed at true.
 */
package app.calbelio;

import com.calbelio.app.MainActivity;

import java.util.concurrent.CopyOnWriteArrayList;

public final class ObserverRegistry {
    public final MainActivity activity;
    public C2.a_2 current;
    public final boolean enabled = true;
    /**
     * A CopyOnWriteArrayList iterator walks a snapshot, so listeners can be added or removed
     * during iteration.
     */
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();

    public ObserverRegistry(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
