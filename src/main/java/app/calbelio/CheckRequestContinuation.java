/*
 * Resumption object for RequestGuard.checkRequest, holding the resumed value and a label.
 */
package app.calbelio;

public final class CheckRequestContinuation extends t2.c_2 {
    public int label;
    public Object result;

    public CheckRequestContinuation(r2.c_2 continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // Label gains its top bit, so 2 becomes -2147483646, and the first argument is passed as
        // null.
        return RequestGuard.checkRequest(null, this);
    }
}
