package app.calbelio;

public final class StrictPolicy extends PermissionRequest {
    /**
     * Single shared instance. The class adds no members.
     */
    public static final StrictPolicy INSTANCE = new StrictPolicy();
}
