package unity.predicates;

import unity.relational.Tuple;

/**
 *  p1 XOR p2: TRUE when exactly one is TRUE; unknown if either is unknown.
 */
public class XOr extends SelectionPredicate {
    private SelectionPredicate p1, p2;

    public XOr(SelectionPredicate p1, SelectionPredicate p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    public Boolean test(Tuple t) {
        Boolean v1 = p1.test(t);
        Boolean v2 = p2.test(t);
        // Both sides are always tested, since one value alone cannot decide XOR.
        return (v1 == null || v2 == null) ? null : Boolean.valueOf(v1.booleanValue() != v2.booleanValue());
    }
}
