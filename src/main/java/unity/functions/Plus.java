/*
 * Builds and evaluates an addition node that also serves as string concatenation. The constructor
 * fixes the result type from both operand types, preferring string, then double, then decimal,
 * then int. Evaluate unwraps any AttributeValueSource operands, adds or concatenates in that type,
 * and rewraps the result with one operand's source. Unlike subtraction, no operand type is
 * rejected.
 */
package unity.functions;

import java.math.BigDecimal;
import java.util.ArrayList;

import unity.annotation.AttributeValueSource;
import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 *   An expression of type <left expr> + <right expr>
 */
public class Plus extends Expression {

    /** The first attribute in the expression is taken as the
     *  leftmost attribute in the expression, and the second
     *  attribute is taken as the rightmost attribute.
     */
    public Plus(Expression leftExpr, Expression rightExpr) {
        // Child 0 is the left operand and child 1 the right; for concatenation this order decides
        // which text comes first.
        children = new ArrayList(2);
        children.add(leftExpr);
        children.add(rightExpr);
        
        int leftType = leftExpr.getReturnType();
        int rightType = rightExpr.getReturnType();
        boolean leftDouble = Attribute.isDoubleType(leftType);
        boolean rightDouble = Attribute.isDoubleType(rightType);
        boolean leftString = Attribute.isStringType(leftType);
        boolean rightString = Attribute.isStringType(rightType);
        
        // A single string operand turns the whole node into concatenation, so "ab" plus the int 5
        // gives "ab5".
        if (leftString || rightString){
            returnType = Attribute.TYPE_STRING;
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
        // A null on either side makes the sum null, and the right side is not evaluated when the
        // left is null.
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
        // If both operands are wrapped, this later assignment leaves sourceRef at 2, so the right
        // operand's source is kept.
        if (val2 instanceof AttributeValueSource){
            v2 = ((AttributeValueSource)val2).getValue();
            sourceRef = 2;
        }
        Object returnVal = null;
        
        // Int addition reads through Number and wraps on overflow: 2147483647 + 1 gives
        // -2147483648.
        if (returnType == Attribute.TYPE_INT){
            int i1 = ((Number)v1).intValue();
            int i2 = ((Number)v2).intValue();
            returnVal = new Integer(i1 + i2);
        }else if (returnType == Attribute.TYPE_DOUBLE){
            double d1 = ((Number)v1).doubleValue();
            double d2 = ((Number)v2).doubleValue();
            returnVal =  new Double(d1 + d2);
        }else if (returnType == Attribute.TYPE_DECIMAL){
            BigDecimal d1;
            if (leftExpr.getReturnType() == Attribute.TYPE_INT){
                d1 = new BigDecimal(((Integer)v1).intValue());
            }else if (leftExpr.getReturnType() == Attribute.TYPE_DOUBLE){
                d1 = new BigDecimal(((Double)v1).doubleValue());
            }else{
                d1 =  (BigDecimal) v1;
            }
            BigDecimal d2;
            if (rightExpr.getReturnType() == Attribute.TYPE_INT){
                d2 = new BigDecimal(((Integer)v2).intValue());
            }else if (leftExpr.getReturnType() == Attribute.TYPE_DOUBLE){
                d2 = new BigDecimal(((Double)v2).doubleValue());
            }else{
                d2 =  (BigDecimal) v2;
            }
            returnVal = d1.add(d2);
        }else{
            // Concatenation uses each value's toString, so numbers appear in their default Java
            // text; for example, a Double of 1 appears as 1.0.
            String s1 = v1.toString();
            String s2 = v2.toString();
            returnVal = new String(new StringBuffer(String.valueOf(s1)).append(s2).toString());
        }
        
        // Zero means neither operand was wrapped, so the plain result is returned; otherwise the
        // result keeps the recorded operand's source.
        if (sourceRef == 0) return returnVal;
        else if (sourceRef == 1) return new AttributeValueSource(returnVal, ((AttributeValueSource)val1).getSource());
        else return new AttributeValueSource(returnVal, ((AttributeValueSource)val2).getSource());
    }

    /**
     * Prints left + right without parentheses, so a nested sum prints flat.
     */
    public String toString(Relation relation){
        return new StringBuffer(String.valueOf(((Expression)children.get(0)).toString(relation))).append(" + ").append(((Expression)children.get(1)).toString(relation)).toString();
    }
    
}
