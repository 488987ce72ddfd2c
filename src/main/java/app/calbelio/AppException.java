/*
 * Checked exception carrying only a message, which is handed unchanged to Exception.
 */
package app.calbelio;

public final class AppException extends Exception {
    public AppException(String displayMessage) {
        super(displayMessage);
    }
}
