package unity.functions;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;

import unity.annotation.AttributeValueSource;
import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 *   An expression of type <left expr> * <right expr>
 */
public class Multiply extends Expression {

    /** The first attribute in the expression is taken as the
     *  leftmost attribute in the expression, and the second
     *  attribute is taken as the rightmost attribute.
     */
    public Multiply(Expression leftExpr, Expression rightExpr) throws SQLException{
        children = new ArrayList(2);
        children.add(leftExpr);
        children.add(rightExpr);

        int leftType = leftExpr.getReturnType();
        int rightType = rightExpr.getReturnType();
        boolean leftDouble = Attribute.isDoubleType(leftType);
        boolean rightDouble = Attribute.isDoubleType(rightType);
        boolean leftString = Attribute.isStringType(leftType);
        boolean rightString = Attribute.isStringType(rightType);

        // Strings are rejected. Double outranks decimal, which outranks int; for example, INT *
        // DECIMAL yields DECIMAL.
        if (leftString || rightString)    {
            throw new SQLException("Cannot multiply strings around: "+leftExpr.toString()+" and "+rightExpr.toString());
        }else if (leftDouble || rightDouble){
            returnType = Attribute.TYPE_DOUBLE;
        }else if (leftType == Attribute.TYPE_DECIMAL || rightType == Attribute.TYPE_DECIMAL){
            returnType = Attribute.TYPE_DECIMAL;
        }else{
            returnType = Attribute.TYPE_INT;
        }
        
    }

    public Object evaluate(Tuple t){
        Expression leftExpr = (Expression)children.get(0);
        Expression rightExpr = (Expression)children.get(1);
        Object val1 =  leftExpr.evaluate(t);
        // A null on either side yields null. The right side is evaluated only when the left is
        // non-null.
        if (val1 == null) return null;
        Object val2 =  rightExpr.evaluate(t);
        if (val2 == null) return null;

        Object v1 = val1;
        Object v2 = val2;
        int sourceRef = 0;
        // Wrapped values are unwrapped for the arithmetic. When both are wrapped, the right
        // operand's source is the one kept.
        if (val1 instanceof AttributeValueSource){
            v1 = ((AttributeValueSource)val1).getValue();
            sourceRef = 1;
        }
        if (val2 instanceof AttributeValueSource){
            v2 = ((AttributeValueSource)val2).getValue();
            sourceRef = 2;
        }
        Object returnVal = null;

        // Going through Number accepts any integral class, a BIGINT's Long too. Overflow wraps
        // silently.
        if (returnType == Attribute.TYPE_INT){
            int i1 = ((Number)v1).intValue();
            int i2 = ((Number)v2).intValue();
            returnVal = new Integer(i1 * i2);
        }else if (returnType == Attribute.TYPE_DOUBLE){
            double d1;
            // An int operand is widened to double; any other operand, a decimal too, is taken as a
            // Number.
            if (leftExpr.getReturnType() == Attribute.TYPE_INT){
                d1 = ((Integer)v1).intValue();
            }else{
                d1 =  ((Number) v1).doubleValue();
            }
            double d2;
            if (rightExpr.getReturnType() == Attribute.TYPE_INT){
                d2 = ((Integer)v2).intValue();
            }else{
                d2 =  ((Number) v2).doubleValue();
            }
            returnVal =  new Double(d1 * d2);
        }else if (returnType == Attribute.TYPE_DECIMAL){
            // Each side is converted by its own declared type before multiplying; a decimal or
            // another integral value is read from its text. BigDecimal.multiply gives an exact
            // product whose scale is the sum of both scales.
            BigDecimal d1;
            if (leftExpr.getReturnType() == Attribute.TYPE_INT){
                d1 = new BigDecimal(((Integer)v1).intValue());
            }else if (leftExpr.getReturnType() == Attribute.TYPE_DOUBLE){
                d1 = new BigDecimal(((Double)v1).doubleValue());
            }else{
                d1 =  new BigDecimal(v1.toString());
            }
            BigDecimal d2;
            if (rightExpr.getReturnType() == Attribute.TYPE_INT){
                d2 = new BigDecimal(((Integer)v2).intValue());
            }else if (leftExpr.getReturnType() == Attribute.TYPE_DOUBLE){
                d2 = new BigDecimal(((Double)v2).doubleValue());
            }else{
                d2 =  new BigDecimal(v2.toString());
            }
            returnVal = d1.multiply(d2);
        }

        // The result is rewrapped with the recorded source so callers still see where the value
        // came from.
        if (sourceRef == 0) return returnVal;
        else if (sourceRef == 1) return new AttributeValueSource(returnVal, ((AttributeValueSource)val1).getSource());
        else return new AttributeValueSource(returnVal, ((AttributeValueSource)val2).getSource());
    }
    
    public String toString(Relation relation){
        return new StringBuffer(String.valueOf(((Expression)children.get(0)).toString(relation))).append(" * ").append(((Expression)children.get(1)).toString(relation)).toString();
    }
}
