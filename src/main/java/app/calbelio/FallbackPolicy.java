/*
 * One shared instance of an UpdateState subtype with no own members.
 */
package app.calbelio;

public final class FallbackPolicy extends UpdateState {
    public static final FallbackPolicy INSTANCE = new FallbackPolicy();
}
