package unity.functions;

import java.sql.SQLException;

import unity.relational.Relation;
import unity.relational.Tuple;

/**
 *  A constant: the same value for every tuple.
 */
public class ConstantValue extends Expression {
    private Object value;

    public ConstantValue(Object value, int type) {
        this.value = value;
        returnType = type;
    }

    /**
     * Converts the constant to the type of the value it is compared with, e.g. '5' to 5
     * for an int attribute.
     */
    public void changeType(int type) throws SQLException {
        try {
            // value is only replaced if conversion succeeds, so the message shows the original
            // constant.
            value = convert(value, type);
        } catch (NumberFormatException e) {
            throw new SQLException("Constant " + value + " cannot be converted to a number.");
        }
        // The type changes only after conversion has succeeded.
        returnType = type;
    }

    public Object evaluate(Tuple t) {
        return value;
    }

    public String toString(Relation relation) {
        if (value instanceof String)
            return "'" + value + "'";
        // A null constant prints as "null".
        return String.valueOf(value);
    }
}
