/*
 * Lets a FilterLambda, held as a C2.k_2, be used where a java.util.function.Predicate is expected.
 */
package app.calbelio;

import java.util.function.Predicate;

public final class PredicateAdapter implements Predicate {
    public final C2.k_2 function;

    public PredicateAdapter(FilterLambda filterLambda) {
        this.function = filterLambda;
    }

    @Override
    public final boolean test(Object obj) {
        // The result must be a non-null Boolean, or the cast or the unboxing throws.
        Object result = this.function.invoke(obj);
        return ((Boolean) result).booleanValue();
    }
}
