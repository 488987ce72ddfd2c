/*
 * Value pair of two long fields, exp and iat, with field-wise equality and a matching hash.
 */
package app.calbelio;

public final class Session {
    public final long exp;
    public final long iat;

    public Session(long exp, long iat) {
        this.exp = exp;
        this.iat = iat;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof Session)) {
                return false;
            }
            Session session = (Session) obj;
            if (this.exp != session.exp || this.iat != session.iat) {
                return false;
            }
        }
        return true;
    }

    public final int hashCode() {
        // Equal sessions hash equally. For example, exp 1 and iat 2 give 31 * 1 + 2 = 33.
        return Long.hashCode(this.iat) + (Long.hashCode(this.exp) * 31);
    }

    public final String toString() {
        return "Session(exp=" + this.exp + ", iat=" + this.iat + ")";
    }
}
