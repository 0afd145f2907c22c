package unity.functions;

import unity.relational.Attribute;
import unity.relational.Tuple;

/**
 *  COUNT(expr) counts the tuples whose expr is not null; COUNT(*) (a null
 *  expression) counts every tuple.
 */
public class A_Count extends Aggregate_Function {
    private int count;

    public A_Count(Expression expr) {
        super("COUNT", expr);
        // Replaces the argument's type set by the superclass; a count is always an int.
        returnType = Attribute.TYPE_INT;
    }

    public void add(Tuple t) {
        // For COUNT(*) the null check short-circuits, so nothing is evaluated.
        if (expr == null || expr.evaluate(t) != null)
            count++;
    }

    public Object compute() {
        // With no tuples added this is 0, never null.
        return Integer.valueOf(count);
    }

    public void reset() {
        count = 0;
    }
}
