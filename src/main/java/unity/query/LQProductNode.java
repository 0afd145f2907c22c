/*
 * Logical cross product of two children, built as a nested-loop join with no join predicate and a
 * fixed buffer of 50001 tuples. Its output schema lists the left child's attributes followed by
 * the right child's.
 */
package unity.query;

import unity.operators.NestedLoopJoin;
import unity.operators.Operator;
import unity.relational.Relation;

public class LQProductNode extends LQNode {
	public LQProductNode() {
		type = CROSSPRODUCT;
	}

	public String generateSQL() {
		return null;
	}

	public String toString() {
		return "CROSS-PRODUCT: ";
	}

	public Operator buildOperator(Operator[] children) {

		// Schemas come from the logical children, whose buildOperator must already have set them;
		// the operator array only supplies the inputs.
		outputRelation = new Relation(((LQNode) this.children.get(0)).getOutputRelation());
		outputRelation.mergeRelation(((LQNode) this.children.get(1)).getOutputRelation());

		int bufferSizeTuples = 50001;

		NestedLoopJoin nlj = new NestedLoopJoin(children, null, bufferSizeTuples);
		setOperator(nlj);
		return nlj;
	}

	public int numTuples() {
		// E.g. 1000 x 500 = 500000. A product beyond the int range gives Integer.MAX_VALUE.
		long product = (long) ((LQNode) children.get(0)).numTuples() * ((LQNode) children.get(1)).numTuples();
		return (int) Math.min(Integer.MAX_VALUE, product);
	}

	/**
	 * The width adds both sides, since each output row pairs one row from each side.
	 */
	public int tupleSize() {
		return ((LQNode) children.get(0)).tupleSize() + ((LQNode) children.get(1)).tupleSize();
	}
}
