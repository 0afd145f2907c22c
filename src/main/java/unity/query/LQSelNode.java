package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.operators.Operator;
import unity.operators.Selection;
import unity.predicates.SelectionPredicate;
import unity.relational.Relation;

/**
 * This class represents a selection predicate branch top node.
 * 
 */
public class LQSelNode extends LQNode implements Cloneable {
	private LQCondNode conditionRoot;
	/**
	 * This flag only changes the label that toString prints.
	 */
	public boolean bHavingCondition = false;

	public LQSelNode() {
		type = SELECTION;
	}

	public LQCondNode getCondition() {
		return conditionRoot;
	}

	public void setCondition(LQCondNode cond) {
		conditionRoot = cond;
	}

	public String generateSQL() {
		// In parentheses, as the local query joins the selections with AND.
		return "(" + genCondition(conditionRoot) + ")";
	}

	public ArrayList getTableRefs() {
		LQNode ln = conditionRoot;

		ArrayList a = new ArrayList();

		// Assumes the condition root has at least two children, as a binary comparison does.
		if (ln.getChild(0).getType() == IDENTIFIER) {

			a.add(ln.getChild(0).getReference());

		}

		if (ln.getChild(1).getType() == IDENTIFIER) {
			a.add(ln.getChild(1).getReference());
		}

		return a;
	}

	private String genCondition(LQNode ln) {
		// The condition's nodes write its text, keeping the grouping of AND, OR and NOT.
		return ln.generateSQL();
	}

	public String genConditionStringOnly() {
		return genCondition(conditionRoot);
	}

	public String toString() {
		if (!bHavingCondition) {
			return new StringBuffer("SELECT:  ").append(genCondition(conditionRoot)).toString();
		} else {
			return new StringBuffer("HAVING:  ").append(genCondition(conditionRoot)).toString();
		}
	}

	public Operator buildOperator(Operator[] children) throws SQLException {
		// build the predicate
		SelectionPredicate predicate = conditionRoot.buildSelectionPredicate(children[0].getOutputRelation());
		Selection selOp = new Selection(children[0], predicate);
		// Selection keeps the schema, so the output copies the input relation.
		outputRelation = new Relation(children[0].getOutputRelation());
		setOperator(selOp);
		return selOp;
	}

	public ArrayList getRequiredFields() {
		return conditionRoot.getRequiredFields();
	}

	public int numTuples() {
		double selectivity = conditionRoot.getSelectivity();
		int numTuples = (((LQNode) children.get(0)).numTuples());
		// E.g. 1000 tuples at selectivity 0.25 give 250; fractions are truncated.
		return (int) (numTuples * selectivity);
	}

	public int tupleSize() {
		if (getNumChildren() == 1) {
			return (((LQNode) children.get(0)).tupleSize());
		} else {
			return 0;
		}

	}

	// marks this node as a HAVING condition and returns the previous flag
	public boolean setHavingCondition(boolean bHaving) {
		boolean bPrevValue = bHavingCondition;
		bHavingCondition = bHaving;

		return bPrevValue;
	}
}
