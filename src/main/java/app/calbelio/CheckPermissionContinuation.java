/*
 * Resumption object for RequestGuard.checkPermission. It holds the resumed value and a label, and
 * re-enters that method with itself as the last argument.
 */
package app.calbelio;

public final class CheckPermissionContinuation extends t2.c_2 {
    public int label;
    public Object result;

    public CheckPermissionContinuation(r2.c_2 continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the top bit of label before re-entry, so 1 becomes -2147483647. The other three
        // arguments are passed as null.
        this.label |= Integer.MIN_VALUE;
        return RequestGuard.checkPermission(null, null, null, this);
    }
}
