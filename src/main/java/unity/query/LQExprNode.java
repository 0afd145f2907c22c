package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.annotation.AnnotatedSourceField;
import unity.functions.A_Avg;
import unity.functions.A_Count;
import unity.functions.A_Max;
import unity.functions.A_Sum;
import unity.functions.ConstantValue;
import unity.functions.Expression;
import unity.functions.ExtractAttribute;
import unity.functions.M_Sum;
import unity.functions.Minus;
import unity.functions.Modulus;
import unity.functions.Multiply;
import unity.functions.Plus;
import unity.operators.Operator;
import unity.relational.Attribute;
import unity.relational.Relation;

/**
 * Expression node of the logical query tree: a table (type 6, the leaf of the plan), a field
 * (100), a constant (101 string or "*", 104 integer, 105 real, 117 LIKE pattern), a function (102),
 * an AS renaming (103), a reference to a saved aggregate or match function (120), an aggregate
 * (125), an arithmetic operator (126) or a match function (128). The content of each type is
 * described where LQTreeBuilder sets it; string literals and patterns keep their quotes.
 */
public class LQExprNode extends LQNode implements Cloneable {

	/**
	 * The SQL text of the expression, as local queries are built from it: tables and fields by
	 * their local names, literals as written, nested arithmetic in parentheses.
	 */
	public String generateSQL() {
		return text(false);
	}

	/**
	 * The text of generateSQL with each field's database before its local name, so that equal
	 * tables of two databases differ where aggregates and match functions are looked up by their
	 * text. "TABLE: " goes before a table's name.
	 */
	public String toString() {
		if (type == TABLE)
			return "TABLE: " + generateSQL();
		return text(true);
	}

	private String text(boolean withDatabase) {
		switch (type) {
		case TABLE:
			// A table is always written by its local name, with or without database.
			return ((GQTableRef) content).getLocalName();
		case IDENTIFIER:
			// Content that is not a GQFieldRef is written as it stands.
			if (!(content instanceof GQFieldRef))
				return String.valueOf(content);
			GQFieldRef fref = (GQFieldRef) content;
			// A field salary of database db1 gives "db1.salary" in toString and "salary" in
			// generateSQL.
			return (withDatabase ? fref.getTable().getParentDB().getName() + "." : "") + fref.getLocalName();
		case AS_IDENTIFIER:
			return operand(0, withDatabase) + " AS " + operand(1, withDatabase);
		case EXPRESSION:
			// The content is another node, whose text stands for this one.
			return ((LQExprNode) content).text(withDatabase);
		case FUNCTION:
		case AGGREGATEFUNCTION:
		case MATCHFUNCTION:
			// The content is the name, and the children are the arguments in order.
			StringBuffer buf = new StringBuffer(content + "(");
			for (int i = 0; i < getNumChildren(); i++)
				buf.append((i > 0 ? ", " : "") + operand(i, withDatabase));
			return buf.append(")").toString();
		case ARITHMETICFUNCTION:
			// An arithmetic node always has exactly two children, left and right.
			return operand(0, withDatabase) + " " + content + " " + operand(1, withDatabase);
		default:
			return String.valueOf(content);
		}
	}

	/** The text of child i, in parentheses when it is an arithmetic operator under another. */
	private String operand(int i, boolean withDatabase) {
		LQExprNode child = (LQExprNode) getChild(i);
		// Only an arithmetic child under an arithmetic parent is wrapped, so a - (b - c) keeps its
		// grouping; function arguments need no parentheses.
		if (type == ARITHMETICFUNCTION && child.getType() == ARITHMETICFUNCTION)
			return "(" + child.text(withDatabase) + ")";
		return child.text(withDatabase);
	}

	/**
	 * A table node is always inside a local query, which the Optimizer reads through a
	 * ResultSetScan, so it builds no operator of its own.
	 */
	public Operator buildOperator(Operator[] children) {
		return null;
	}

	/**
	 * Builds the Expression that computes this node over tuples of inputRelation, and describes
	 * its value in outputAttribute. Fields and references (120) are found in inputRelation as the
	 * attribute whose reference is the node's content; a computed value's attribute is named by
	 * its text and refers to this node.
	 */
	public Expression buildExpression(Relation inputRelation, Attribute outputAttribute) throws SQLException {
		Expression expr;
		switch (type) {
		case IDENTIFIER:
		case EXPRESSION:
			// The lookup goes by reference, not by name, so a renamed column is still found.
			int index = inputRelation.getAttributeIndex(content);
			if (index < 0)
				throw new SQLException("Invalid attribute specified: " + generateSQL());
			Attribute attr = inputRelation.getAttribute(index);
			// The output copies the input attribute, so a later node finds it by the same
			// reference. Returning here skips the renaming at the end of the method.
			outputAttribute.setName(attr.getName());
			outputAttribute.setType(attr.getType());
			outputAttribute.setReference(attr.getReference());
			return new ExtractAttribute(index, attr.getType());
		case AS_IDENTIFIER:
			// Child 0 fills outputAttribute first; only its name is replaced.
			expr = ((LQExprNode) getChild(0)).buildExpression(inputRelation, outputAttribute);
			outputAttribute.setName((String) getChild(1).getContent());
			// Only a computed value's reference, child 0 itself, moves to the AS node; a field
			// keeps its GQFieldRef and can still be looked up by it.
			if (outputAttribute.getReference() == getChild(0))
				outputAttribute.setReference(this);
			return expr;
		case FUNCTION:
			// GetValue(x) is the value of x; other functions are only sent to sources as SQL
			if (((String) content).equalsIgnoreCase("GetValue") && getNumChildren() == 1)
				return ((LQExprNode) getChild(0)).buildExpression(inputRelation, outputAttribute);
			throw new SQLException("Function " + content + " cannot be computed outside its source database.");
		case STRING:
		case SQLPATTERN:
			// The value has its quotes removed, while the attribute name set below keeps them, as
			// generateSQL does.
			expr = new ConstantValue(unquote((String) content), Attribute.TYPE_STRING);
			break;
		case INTEGER:
			expr = new ConstantValue(content, Attribute.TYPE_INT);
			break;
		case REAL:
			expr = new ConstantValue(content, Attribute.TYPE_DOUBLE);
			break;
		case ARITHMETICFUNCTION:
			// The operands' attributes are thrown away; only the operator's own attribute is
			// reported.
			Expression left = ((LQExprNode) getChild(0)).buildExpression(inputRelation, new Attribute());
			Expression right = ((LQExprNode) getChild(1)).buildExpression(inputRelation, new Attribute());
			if (content.equals("+"))
				expr = new Plus(left, right);
			else if (content.equals("-"))
				expr = new Minus(left, right);
			else if (content.equals("*"))
				expr = new Multiply(left, right);
			else if (content.equals("%"))
				expr = new Modulus(left, right);
			else
				throw new SQLException("Operator " + content + " cannot be computed outside its source database.");
			break;
		case AGGREGATEFUNCTION:
			LQExprNode arg = (LQExprNode) getChild(0);
			Expression argExpr = null;		// COUNT(*)
			if (arg != null && !"*".equals(arg.getContent()))
				argExpr = arg.buildExpression(inputRelation, new Attribute());
			// Upper-casing makes the names case-insensitive. Any name other than COUNT, SUM or AVG
			// builds A_Max, and its flag is true only for MAX.
			String fn = ((String) content).toUpperCase();
			if (fn.equals("COUNT"))
				expr = new A_Count(argExpr);
			else if (fn.equals("SUM"))
				expr = new A_Sum(argExpr);
			else if (fn.equals("AVG"))
				expr = new A_Avg(argExpr);
			else
				expr = new A_Max(argExpr, fn.equals("MAX"));
			break;
		case MATCHFUNCTION:
			// Only SUM with exactly two arguments is accepted.
			if (!((String) content).equalsIgnoreCase("SUM") || getNumChildren() != 2)
				throw new SQLException("Unknown match function: " + generateSQL());
			expr = new M_Sum(((LQExprNode) getChild(0)).buildExpression(inputRelation, new Attribute()),
					((LQExprNode) getChild(1)).buildExpression(inputRelation, new Attribute()));
			break;
		default:
			throw new SQLException("Not an expression: " + toString());
		}
		// A computed value has the same name and reference as the one buildAttribute gives for a
		// local query's column.
		outputAttribute.setName(generateSQL());
		outputAttribute.setType(expr.getReturnType());
		outputAttribute.setReference(this);
		return expr;
	}

	/** The value of a quoted SQL literal: 'it''s' gives it's. */
	private static String unquote(String literal) {
		return literal.substring(1, literal.length() - 1).replace("''", "'");
	}

	/**
	 * The attribute of this expression's column in the result of a local query: a field is named
	 * by its column and refers to its GQFieldRef, AS renames, and a computed value is named by its
	 * text and refers to this node (a reference, to the saved node).
	 */
	public Attribute buildAttribute() {
		if (type == IDENTIFIER && content instanceof GQFieldRef) {
			AnnotatedSourceField asf = ((GQFieldRef) content).getField();
			// A field is named by its column name, not its local name.
			return new Attribute(asf.getColumnName(), asf.getDataType(), asf.getColumnSize(), content);
		}
		if (type == AS_IDENTIFIER) {
			Attribute attr = ((LQExprNode) getChild(0)).buildAttribute();
			attr.setName((String) getChild(1).getContent());
			// As in buildExpression, a field keeps its GQFieldRef and only a computed value's
			// reference moves to the AS node.
			if (attr.getReference() == getChild(0))
				attr.setReference(this);
			return attr;
		}
		if (type == EXPRESSION)
			return ((LQExprNode) content).buildAttribute();
		// The length of a computed value is unknown and is given as 0.
		return new Attribute(generateSQL(), valueType(), 0, this);
	}

	/** The type of this expression's values, by the rules of the functions that compute them. */
	private int valueType() {
		switch (type) {
		case IDENTIFIER:
			if (content instanceof GQFieldRef)
				return ((GQFieldRef) content).getField().getDataType();
			return Attribute.TYPE_STRING;
		case AS_IDENTIFIER:
		case FUNCTION:
			// AS and functions take their first argument's type, and string when they have none.
			return getNumChildren() > 0 ? ((LQExprNode) getChild(0)).valueType() : Attribute.TYPE_STRING;
		case EXPRESSION:
			return ((LQExprNode) content).valueType();
		case INTEGER:
			return Attribute.TYPE_INT;
		case REAL:
			return Attribute.TYPE_DOUBLE;
		case AGGREGATEFUNCTION:
			String fn = ((String) content).toUpperCase();
			if (fn.equals("COUNT"))
				return Attribute.TYPE_INT;
			if (fn.equals("AVG"))
				return Attribute.TYPE_DOUBLE;
			// SUM, MAX and any other aggregate take their argument's type.
			return ((LQExprNode) getChild(0)).valueType();
		case ARITHMETICFUNCTION:
			// as in Plus, Minus, Multiply and Modulus
			int left = ((LQExprNode) getChild(0)).valueType();
			int right = ((LQExprNode) getChild(1)).valueType();
			// The order of the tests gives the precedence string, double, decimal, int, so INT +
			// DOUBLE is DOUBLE.
			if (Attribute.isStringType(left) || Attribute.isStringType(right))
				return Attribute.TYPE_STRING;
			if (Attribute.isDoubleType(left) || Attribute.isDoubleType(right))
				return Attribute.TYPE_DOUBLE;
			if (left == Attribute.TYPE_DECIMAL || right == Attribute.TYPE_DECIMAL)
				return Attribute.TYPE_DECIMAL;
			return Attribute.TYPE_INT;
		default:
			return Attribute.TYPE_STRING;
		}
	}

	/**
	 * The GQFieldRefs this expression reads. A reference (120) reads none here: its aggregate is
	 * computed by the group by node, which requires the fields.
	 */
	public ArrayList getRequiredFields() {
		ArrayList fields = new ArrayList();
		if (type == IDENTIFIER && content instanceof GQFieldRef)
			fields.add(content);
		for (int i = 0; i < getNumChildren(); i++)
			fields.addAll(getChild(i).getRequiredFields());
		return fields;
	}

	/**
	 * Copies the child nodes too, so a field can be replaced in the copy of a condition without
	 * changing the original.
	 */
	public Object clone() {
		LQExprNode node = (LQExprNode) super.clone();
		if (children != null) {
			node.children = new ArrayList(children.size());
			// Each child is cloned in turn, which copies the whole subtree.
			for (int i = 0; i < children.size(); i++)
				node.children.add(((LQNode) children.get(i)).clone());
		}
		return node;
	}
}
