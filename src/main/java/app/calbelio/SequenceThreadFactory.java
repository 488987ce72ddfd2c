/*
 * Thread factory that gives every thread one fixed name chosen by kind: the sequence name for kind
 * 0 and the history-writer name for any other kind.
 */
package app.calbelio;

import java.util.concurrent.ThreadFactory;

public final class SequenceThreadFactory implements ThreadFactory {
    public final int kind;

    public SequenceThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0:
                Thread thread = new Thread(runnable, "demoapp-seq");
                // Daemon threads do not keep the JVM running, so work left on them can stop at
                // exit. Every thread from one factory shares the same name.
                thread.setDaemon(true);
                return thread;
            default:
                Thread thread2 = new Thread(runnable, "demoapp-history-writer");
                thread2.setDaemon(true);
                return thread2;
        }
    }
}
