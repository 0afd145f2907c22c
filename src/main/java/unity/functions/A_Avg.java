package unity.functions;

import unity.relational.Attribute;
import unity.relational.Tuple;

/**
 *  AVG(expr): the mean of the non-null values, as a double. Null when there
 *  are no such values.
 */
public class A_Avg extends Aggregate_Function {
    private double sum;
    private int count;

    public A_Avg(Expression expr) {
        super("AVG", expr);
        // Replaces the argument's type set by the superclass: the mean is always a double.
        returnType = Attribute.TYPE_DOUBLE;
    }

    public void add(Tuple t) {
        Object val = expr.evaluate(t);
        if (val != null) {
            // Every value is read as a double; e.g. 1, 2 and null give 3.0 / 2 = 1.5.
            sum += ((Number) val).doubleValue();
            count++;
        }
    }

    public Object compute() {
        if (count == 0)
            return null;
        return Double.valueOf(sum / count);
    }

    public void reset() {
        sum = 0;
        count = 0;
    }
}
