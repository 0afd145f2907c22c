package unity.functions;

import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 *  Represents the Sum of two match attributes
 */
public class M_Sum extends MatchFunction {
    /**
     * Decided once from the first operand's type, made double when an int is summed with a
     * fractional second operand; when true, both values are summed as int, otherwise both as
     * double.
     */
    protected boolean isIntType;
    
    public M_Sum(Expression exp1, Expression exp2) {
        super(exp1, exp2);
        returnType = exp1.getReturnType();
        if (returnType == Attribute.TYPE_INT && (Attribute.isDoubleType(exp2.getReturnType())
                || exp2.getReturnType() == Attribute.TYPE_DECIMAL))
            returnType = Attribute.TYPE_DOUBLE;
        isIntType = (returnType == Attribute.TYPE_INT);
    }
    
    public Object evaluate(Tuple t){
        int intSum = 0;
        
        Object val1 =  attr1Expr.evaluate(t);
        Object val2 =  attr2Expr.evaluate(t);
        
        // Only when both sides are null is the result null; a single null counts as zero, so 3 and
        // null gives 3.
        if (val1 == null && val2 == null) return null;      

        if (isIntType) {
            if (val1 != null)
                intSum += ((Number)val1).intValue();
            if (val2 != null)
                intSum += ((Number)val2).intValue();
            return new Integer(intSum);
        }
        // Every non-int return type is summed as double, so a decimal operand loses BigDecimal
        // precision here.
        double doubleSum = 0;
        if (val1 != null)
            doubleSum += ((Number)val1).doubleValue();
        if (val2 != null)
            doubleSum += ((Number)val2).doubleValue();
        return new Double(doubleSum);
        
    }
    
    public String toString(Relation relation, Attribute outputAttribute) {
        String st = new StringBuffer("SUM(").append(attr1Expr.toString(relation)).append(", ").append(attr2Expr.toString(relation)).append(")").toString();
        if (outputAttribute != null){
            st = new StringBuffer(st).append(" AS ").append(outputAttribute.getName()).toString();
        }
        return st;
    }
    
    
}
