package unity.predicates;

import unity.relational.Tuple;

/**
 *  p1 OR p2: TRUE if either is TRUE, else unknown if either is unknown.
 */
public class Or extends SelectionPredicate {
    private SelectionPredicate p1, p2;

    public Or(SelectionPredicate p1, SelectionPredicate p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    public Boolean test(Tuple t) {
        Boolean v1 = p1.test(t);
        // p2 is not tested when p1 is TRUE.
        if (Boolean.TRUE.equals(v1))
            return Boolean.TRUE;
        Boolean v2 = p2.test(t);
        if (Boolean.TRUE.equals(v2))
            return Boolean.TRUE;
        // TRUE wins over unknown, but FALSE OR unknown is unknown.
        return (v1 == null || v2 == null) ? null : Boolean.FALSE;
    }
}
