package unity.predicates;

/**
 *  left < right; unknown (null) when either value is null.
 */
public class Less extends Predicate {
    public Boolean evaluate(Object left, Object right) {
        // A null on either side gives unknown, not FALSE.
        if (left == null || right == null)
            return null;
        return Boolean.valueOf(SortComparator.compareValues(left, right) < 0);
    }
}
