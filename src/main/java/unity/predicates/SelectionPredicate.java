package unity.predicates;

import unity.relational.Tuple;

/**
 *  A condition on a tuple, as in a WHERE or HAVING clause. Conditions follow
 *  SQL's three-valued logic: test gives TRUE, FALSE or null (unknown), and a
 *  tuple is selected only when the condition is TRUE.
 */
public abstract class SelectionPredicate {
    /** @return TRUE, FALSE, or null when the condition is unknown for t */
    public abstract Boolean test(Tuple t);

    /** @return whether t is selected */
    public boolean evaluate(Tuple t) {
        // Both FALSE and unknown reject the tuple; equals avoids unboxing a null.
        return Boolean.TRUE.equals(test(t));
    }
}
