/*
 * Represents a SELECT list as expression nodes. It renders them as comma-separated SQL and builds
 * a Projection whose expressions are compiled against the child's output relation. It also reports
 * which identifiers the list uses and estimates row count and width from the child and the listed
 * columns.
 */
package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.functions.Expression;
import unity.operators.Operator;
import unity.operators.Projection;
import unity.relational.Attribute;
import unity.relational.Relation;

public class LQProjNode extends LQNode {
	private ArrayList selList = new ArrayList();

	public LQProjNode() {
		type = PROJECTION;
	}

	public void addExpression(LQExprNode exprNode) {
		selList.add(exprNode);
	}

	/**
	 * Duplicates are found by object identity of the content, so two equal but distinct content
	 * objects are both kept.
	 */
	public void addNoDupExpression(LQExprNode newExprNode) {
		for (int i = 0; i < selList.size(); i++) {
			LQExprNode expr = (LQExprNode) selList.get(i);
			if (expr.getContent() == newExprNode.getContent()) {
				return;
			}
		}

		selList.add(newExprNode);
	}

	/**
	 * Returns true if any expression's SQL text occurs anywhere in st, e.g. the expression "a"
	 * matches "max(a)".
	 */
	public boolean hasExpression(String st) {

		for (int i = 0; i < selList.size(); i++) {
			String expr = ((LQExprNode) selList.get(i)).generateSQL();

			if (st.indexOf(expr) >= 0) {
				return true;
			}
		}

		return false;
	}

	public String generateSQL() {
		if (selList == null || (selList.size() == 0)) {
			return "";
		}

		LQExprNode child = (LQExprNode) selList.get(0);
		String result = child.generateSQL();
		for (int i = 1; i < selList.size(); i++) {
			child = (LQExprNode) selList.get(i);
			result += ", " + child.generateSQL();
		}

		return result;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer(50);
		buf.append("PROJECT: ");
		buf.append(generateSQL());

		return buf.toString();
	}

	/**
	 * Builds only the schema from the expressions, without compiling them into an operator.
	 */
	public Relation buildOutputRelation() {
		Attribute[] attr = new Attribute[selList.size()];

		for (int i = 0; i < selList.size(); i++) {
			attr[i] = ((LQExprNode) selList.get(i)).buildAttribute();
		}

		outputRelation = new Relation(attr);
		return outputRelation;
	}

	public Operator buildOperator(Operator[] opchildren) throws SQLException {
		Attribute[] attr = new Attribute[selList.size()];
		// The input schema comes from the logical child node, while opchildren supplies the
		// operator that feeds the rows.
		Relation inputRelation = ((LQNode) children.get(0)).getOutputRelation();
		Expression[] exprList = new Expression[selList.size()];
		for (int i = 0; i < selList.size(); i++) {
			attr[i] = new Attribute();
			// Each fresh Attribute is handed to buildExpression and then becomes that column of
			// the output schema.
			exprList[i] = ((LQExprNode) selList.get(i)).buildExpression(inputRelation, attr[i]);
		}

		outputRelation = new Relation(attr);

		Projection projOp = new Projection(opchildren[0], exprList, outputRelation);
		setOperator(projOp);
		return projOp;
	}

	/**
	 * Plain identifiers are added directly, and other expressions are walked for every identifier
	 * inside them; duplicates are kept.
	 */
	public ArrayList getProjectedFields(ArrayList projectFields) {
		for (int i = 0; i < selList.size(); i++) {
			LQExprNode child = (LQExprNode) selList.get(i);
			if (child.getType() == IDENTIFIER) {
				projectFields.add(child.getContent());
			} else {
				CollectIdentifierExpression(child, projectFields);
			}
		}

		return projectFields;
	}

	/**
	 * Recurses into all children, including those of an identifier node.
	 */
	public void CollectIdentifierExpression(LQExprNode lqNode, ArrayList projectFields) {
		if (lqNode.getType() == IDENTIFIER) {
			projectFields.add(lqNode.getContent());
		}

		for (int j = 0; j < lqNode.getNumChildren(); j++) {
			CollectIdentifierExpression((LQExprNode) lqNode.getChild(j), projectFields);
		}
	}

	public ArrayList getExpressions() {
		return selList;
	}

	public ArrayList getRequiredFields() {
		return getProjectedFields(new ArrayList());
	}

	public int numTuples() {
		if (getNumChildren() == 1) {
			return ((LQNode) children.get(0)).numTuples();
		} else {
			// Any child count other than one yields -9.
			return -9;
		}

	}

	/**
	 * Identifier columns count their field's column size and any other expression counts 10, e.g.
	 * columns of size 20 and 30 plus one function give 60.
	 */
	public int tupleSize() {
		int totalSize = 0;

		for (int i = 0; i < selList.size(); i++) {
			LQExprNode child = (LQExprNode) selList.get(i);
			if (child.getType() == IDENTIFIER) {
				// Identifier content is cast to GQFieldRef here, so other content fails with a
				// ClassCastException.
				GQFieldRef fref = (GQFieldRef) child.getContent();
				int size = fref.getField().getColumnSize();
				totalSize += size;
			} else {
				totalSize += 10;
			}
		}
		return totalSize;

	}
}
