/*
 * Runnable that sets a WebView's text zoom when kind is 0. Other kinds do nothing.
 */
package app.calbelio;

import android.webkit.WebView;

public final class TextZoomTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int value;

    /**
     * value is a percentage, so 100 is normal size and 150 makes text half again larger. Run must
     * execute on the WebView's thread.
     */
    public TextZoomTask(int value, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((WebView) this.target).getSettings().setTextZoom(this.value);
                return;
        }
    }
}
