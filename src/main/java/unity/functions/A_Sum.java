package unity.functions;

import java.math.BigDecimal;

import unity.relational.Attribute;
import unity.relational.Tuple;

/**
 *  SUM(expr) over the non-null values: summed as int, as double or as decimal
 *  by the type of expr (as in Plus). Null when there are no such values.
 */
public class A_Sum extends Aggregate_Function {
    private BigDecimal sum;
    private double dsum;
    private int isum;
    private boolean found;

    public A_Sum(Expression expr) {
        // returnType stays the argument's type from the superclass and picks the accumulator used
        // below.
        super("SUM", expr);
    }

    public void add(Tuple t) {
        Object val = expr.evaluate(t);
        if (val == null)
            return;
        found = true;
        // Only one of sum, dsum and isum is used, chosen by returnType.
        if (returnType == Attribute.TYPE_DECIMAL)
            sum = (sum == null) ? (BigDecimal) convert(val, returnType) : sum.add((BigDecimal) convert(val, returnType));
        else if (Attribute.isDoubleType(returnType))
            dsum += ((Number) val).doubleValue();
        else
            isum += ((Number) val).intValue();
    }

    public Object compute() {
        // found tells no values (null) apart from values that sum to zero.
        if (!found)
            return null;
        if (returnType == Attribute.TYPE_DECIMAL)
            return sum;
        if (Attribute.isDoubleType(returnType))
            return Double.valueOf(dsum);
        return Integer.valueOf(isum);
    }

    public void reset() {
        found = false;
        sum = null;
        dsum = 0;
        isum = 0;
    }
}
