/*
 * Single shared instance of an UpdateState subtype that adds no members.
 */
package app.calbelio;

public final class DefaultPolicy extends UpdateState {
    public static final DefaultPolicy INSTANCE = new DefaultPolicy();
}
