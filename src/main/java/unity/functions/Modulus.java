/*
 * Builds and evaluates an integer remainder node. The constructor accepts only int operands and
 * fixes the result as int. Evaluate unwraps any AttributeValueSource operands, applies Java's %
 * operator, and rewraps the result with one operand's source.
 */
package unity.functions;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.annotation.AttributeValueSource;
import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 *   An expression of type <left expr> % <right expr>
 */
public class Modulus extends Expression {

    /** The first attribute in the expression is taken as the
     *  leftmost attribute in the expression, and the second
     *  attribute is taken as the rightmost attribute.
     */
    public Modulus(Expression leftExpr, Expression rightExpr) throws SQLException{
        children = new ArrayList(2);
        children.add(leftExpr);
        children.add(rightExpr);

        int leftType = leftExpr.getReturnType();
        int rightType = rightExpr.getReturnType();
        boolean leftOK = (leftType == Attribute.TYPE_INT);
        boolean rightOK = (rightType == Attribute.TYPE_INT);


        // A non-int type on either side, including decimal or double, fails here, which is what
        // lets evaluate cast both values straight to Integer.
        if (!leftOK || !rightOK)    {
            throw new SQLException("Modulus (%) operator defined only for integer division.  Error around: "+leftExpr.toString()+" and "+rightExpr.toString());
        }
        returnType = Attribute.TYPE_INT;

    }

    public Object evaluate(Tuple t){
        Expression leftExpr = (Expression)children.get(0);
        Expression rightExpr = (Expression)children.get(1);
        Object val1 =  leftExpr.evaluate(t);
        // A null on either side yields null, and the right side is skipped when the left is null.
        if (val1 == null) return null;
        Object val2 =  rightExpr.evaluate(t);
        if (val2 == null) return null;

        Object v1 = val1;
        Object v2 = val2;
        int sourceRef = 0;
        if (val1 instanceof AttributeValueSource){
            v1 = ((AttributeValueSource)val1).getValue();
            sourceRef = 1;
        }
        // With two wrapped operands the right one's source wins, because this check runs last and
        // overwrites sourceRef.
        if (val2 instanceof AttributeValueSource){
            v2 = ((AttributeValueSource)val2).getValue();
            sourceRef = 2;
        }
        Object returnVal = null;

        if (returnType == Attribute.TYPE_INT){
            int i1 = ((Integer)v1).intValue();
            int i2 = ((Integer)v2).intValue();
            // Java's remainder takes the sign of the dividend, so -7 % 3 is -1 and 7 % -3 is 1. A
            // right value of zero throws ArithmeticException.
            returnVal = new Integer(i1 % i2);
        }else {
            returnVal = null;
        }

        // Zero means neither value was wrapped, so the bare Integer is returned; otherwise it is
        // rewrapped with the recorded operand's source.
        if (sourceRef == 0) return returnVal;
        else if (sourceRef == 1) return new AttributeValueSource(returnVal, ((AttributeValueSource)val1).getSource());
        else return new AttributeValueSource(returnVal, ((AttributeValueSource)val2).getSource());
    }
    
    /**
     * Prints left % right without parentheses.
     */
    public String toString(Relation relation){
        return new StringBuffer(String.valueOf(((Expression)children.get(0)).toString(relation))).append(" % ").append(((Expression)children.get(1)).toString(relation)).toString();
    }
}
