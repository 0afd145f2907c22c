package unity.predicates;

import unity.relational.Tuple;

/**
 *  p1 AND p2: FALSE if either is FALSE, else unknown if either is unknown.
 */
public class And extends SelectionPredicate {
    private SelectionPredicate p1, p2;

    public And(SelectionPredicate p1, SelectionPredicate p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    public Boolean test(Tuple t) {
        Boolean v1 = p1.test(t);
        // p2 is not tested when p1 is FALSE, since the result is FALSE whatever p2 gives.
        if (Boolean.FALSE.equals(v1))
            return Boolean.FALSE;
        Boolean v2 = p2.test(t);
        if (Boolean.FALSE.equals(v2))
            return Boolean.FALSE;
        // Example: TRUE AND unknown gives unknown, and so does unknown AND unknown.
        return (v1 == null || v2 == null) ? null : Boolean.TRUE;
    }
}
