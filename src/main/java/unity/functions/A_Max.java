package unity.functions;

import unity.predicates.SortComparator;
import unity.relational.Tuple;

/**
 *  MAX(expr), or MIN(expr) when built with max false: the largest (smallest)
 *  non-null value. Null when there are no such values.
 */
public class A_Max extends Aggregate_Function {
    private boolean max;
    private Object best;

    public A_Max(Expression expr, boolean max) {
        super(max ? "MAX" : "MIN", expr);
        this.max = max;
    }

    public void add(Tuple t) {
        Object val = expr.evaluate(t);
        if (val == null)
            return;
        int c = SortComparator.compareValues(val, best);   // a null best orders first
        // The first non-null value always becomes best. Later ones replace it only when strictly
        // larger (or smaller), so ties keep the earliest.
        if (best == null || (max ? c > 0 : c < 0))
            best = val;
    }

    public Object compute() {
        return best;
    }

    public void reset() {
        best = null;
    }
}
