package unity.predicates;

import unity.functions.Expression;
import unity.relational.Tuple;

/**
 *  Compares the values of two expressions with a predicate. A null predicate
 *  stands for not-equal ("!=" and "<>"), for which there is no Predicate class.
 */
public class SelectionExprPredicate extends SelectionPredicate {
    private Expression leftExpr;
    private Expression rightExpr;
    private Predicate pred;

    public SelectionExprPredicate(Expression left, Expression right, Predicate p) {
        leftExpr = left;
        rightExpr = right;
        pred = p;
    }

    public Boolean test(Tuple t) {
        Object left = leftExpr.evaluate(t);
        Object right = rightExpr.evaluate(t);
        // With a predicate, the handling of nulls is left to it.
        if (pred != null)
            return pred.evaluate(left, right);
        // Not-equal against a null is unknown, not TRUE.
        if (left == null || right == null)
            return null;
        // compareValues compares numbers of different classes by value, so 1 != 1.0 gives FALSE.
        return Boolean.valueOf(SortComparator.compareValues(left, right) != 0);
    }
}
