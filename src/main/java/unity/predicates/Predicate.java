package unity.predicates;

/**
 *  A comparison of two values, as in a WHERE condition. Following SQL, the
 *  result is TRUE, FALSE, or null (unknown) when a value is null.
 */
public abstract class Predicate {
    /**
     * Callers read null as unknown, so only a TRUE result selects a tuple.
     */
    public abstract Boolean evaluate(Object left, Object right);
}
