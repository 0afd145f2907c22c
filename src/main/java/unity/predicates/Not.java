/*
 * Wraps one SelectionPredicate and inverts its test result, swapping TRUE and FALSE while passing
 * null through.
 */
package unity.predicates;

import unity.relational.Tuple;

/**
 *  NOT p: unknown stays unknown.
 */
public class Not extends SelectionPredicate {
    private SelectionPredicate p;

    public Not(SelectionPredicate p) {
        this.p = p;
    }

    public Boolean test(Tuple t) {
        Boolean v = p.test(t);
        return (v == null) ? null : Boolean.valueOf(!v.booleanValue());
    }
}
