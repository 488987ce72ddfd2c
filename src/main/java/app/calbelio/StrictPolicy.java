package app.calbelio;

public final class StrictPolicy extends UpdateState {
    /**
     * Single shared instance. The class adds no members.
     */
    public static final StrictPolicy INSTANCE = new StrictPolicy();
}
