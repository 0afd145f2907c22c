/*
 * Builds a set union of two inputs. It first makes their schemas union-compatible and wraps a side
 * that needs conversion in a Projection. It then merge-sorts each side on all columns and hands
 * both sorted streams, with the same comparator, to a SortSetOp tagged UNION.
 */
package unity.query;

import java.sql.SQLException;

import unity.functions.Expression;
import unity.operators.MergeSort;
import unity.operators.Operator;
import unity.operators.Projection;
import unity.operators.SortSetOp;
import unity.predicates.SortComparator;
import unity.relational.Relation;

public class LQUnionNode extends LQNode {
	public LQUnionNode() {
		type = UNION;
	}

	/**
	 * No SQL text is produced for a union.
	 */
	public String generateSQL() {
		return "";
	}

	public Operator buildOperator(Operator[] children) throws SQLException {

		Relation leftRelation = children[0].getOutputRelation();
		Relation rightRelation = children[1].getOutputRelation();

		// convert the inputs to use the output relation.
		Expression[] leftExpr = new Expression[leftRelation.getNumAttributes()];
		Expression[] rightExpr = new Expression[rightRelation.getNumAttributes()];
		boolean[] typeConvert = new boolean[2];

		// unionCompatible fills the two expression arrays and sets typeConvert[0] or
		// typeConvert[1] when that side's values need converting.
		outputRelation = Relation.unionCompatible(leftRelation, rightRelation, leftExpr, rightExpr, typeConvert);

		// This replaces the entry in the caller's array, so the caller sees the wrapped operator.
		if (typeConvert[0]) {
			// add a conversion
			children[0] = new Projection(children[0], leftExpr, leftRelation);
		}
		if (typeConvert[1]) {
			children[1] = new Projection(children[1], rightExpr, rightRelation);
		}

		// make sure that all attributes are ascending
		boolean[] ascDesc = new boolean[outputRelation.getNumAttributes()];
		int[] locs = new int[ascDesc.length];
		// Positions map to themselves, e.g. three columns give locs {0, 1, 2}, all ascending, so
		// both sides are sorted in one shared order.
		for (int i = 0; i < ascDesc.length; i++) {
			ascDesc[i] = true;
			locs[i] = i;
		}
		SortComparator sorter = new SortComparator(locs, ascDesc);

		int bfr = 2;
		int numInputTuples = getChild(0).numTuples();
		// Each side's run size is its own estimated row count, and bfr is 2.
		int bsize = numInputTuples;

		MergeSort mergeSortOpLeft = new MergeSort(children[0], bsize, bfr, sorter);
		bsize = getChild(1).numTuples();
		MergeSort mergeSortOpRight = new MergeSort(children[1], bsize, bfr, sorter);
		return new SortSetOp(new Operator[] { mergeSortOpLeft, mergeSortOpRight }, sorter, outputRelation,
				UNION);
	}

	public String toString() {
		StringBuffer buf = new StringBuffer(50);
		buf.append("UNION    ");

		return buf.toString();
	}
}
