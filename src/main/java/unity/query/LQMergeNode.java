package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.functions.Expression;
import unity.operators.MatchOperator;
import unity.operators.Operator;
import unity.operators.Selection;
import unity.predicates.MatchPredicate;
import unity.predicates.SelectionPredicate;
import unity.relational.Attribute;
import unity.relational.Relation;

/**
 *  LQMergeNode represents (for discrepency resolution) the combination
 *  of two subquery nodes.
 * <PRE>
 *                merge
 *               /     \
 *        subquery1 subquery2
 * </PRE>
 */
public class LQMergeNode extends LQJoinNode {
	private ArrayList matchFuncs;		// list of match_functions - in place of the projection list of a query node
	private LQCondNode whereCond;		// where clause specified as optional
	private SubQuery leftSubquery;
	private SubQuery rightSubquery;
	private boolean outputAllFields;

	/**
	 *  @param leftSQ left subquery
	 *  @param rightSQ right subquery
	 */
	public LQMergeNode(SubQuery leftSQ, SubQuery rightSQ) {
		// by default, merge is a left/right outer join
		super();
		// Type 200 marks a merge node; the early hash join is used with both outer-join flags set,
		// so rows unmatched on either side are kept.
		type = MERGE;
		joinType = EARLYHASHJOIN_NOBUFFER;
		isLeftOuterJoin  = true;
		isRightOuterJoin = true;
		matchFuncs = null;
		whereCond = null;
		leftSubquery = leftSQ;
		rightSubquery = rightSQ;
		outputAllFields = false;
	}


	/**
	 * 	setMatchFunctions
	 */
	public void setMatchFunctions(ArrayList funcs) {
		matchFuncs = funcs;
	}

	/**
	 * 	getMatchFunctions
	 */
	public ArrayList getMatchFunctions() {
		return matchFuncs;
	}


	/**
	 *  findMatchFunction searches a particular function that may be contained
	 *  in the merge node subtree
	 */
	public LQExprNode findMatchFunction(LQExprNode func) {
		String funcStr = func.toString();
		// Throws NullPointerException if no match functions have been set.
		for (int i = 0; i < matchFuncs.size(); i++) {
			LQExprNode en = (LQExprNode) matchFuncs.get(i);
			if(en.toString().equals(funcStr)) {
				return en;
			}
		}
		return null;
	}


	/**
	 *  setFilterCondition specifies the WHERE clause
	 */
	public void setFilterCondition(LQCondNode cond) {
		whereCond = cond;
	}


	/**
	 *  getFilterCondition returns the WHERE clause
	 */
	public LQCondNode getFilterCondition() {
		return whereCond;
	}


	/**
	 *  Converts this query node and its descendants into SQL format (String).
	 */
	public String generateSQL() {
		// A merge is evaluated by its own operators and contributes no SQL text.
		return "";
	}


	/**
	 *  Should the operator just print out all of the fields contained in the
	 *  two tables.
	 */
	public void setOutputAllFields(boolean outputAll) {
		outputAllFields = outputAll;
	}


	/**
	 *  Builds the Operator tree for the physical query plan implementation.
	 */
	 public Operator buildOperator(Operator[] children) throws java.sql.SQLException {

		// Fields of the right subquery start after all left fields in the joined row; a left side
		// of 4 columns puts the right side at offset 4.
		int q2Offset = children[0].getOutputRelation().getNumAttributes();

		if (conditionRoot == null) {
			// With no condition the merge falls back to a nested loop join, which pairs every row.
			joinType = NESTEDLOOPJOIN;
		} else {
			// Must run before the join is built, since the join predicate is built from this
			// condition.
			conditionRoot.validateMerge(leftSubquery, rightSubquery);
		}

		// Step 1 construct the appropriate join that corresponds to the
		//        join node implementation
		Operator joinOp = super.buildOperator(children);
		Relation joinOutputRelation = joinOp.getOutputRelation();

		// Step 2 determine the relations associated with the input subqueries
	    Relation leftRelation  = leftSubquery.getLogicalQueryTree().getRoot().getOutputRelation();
	    Relation rightRelation = rightSubquery.getLogicalQueryTree().getRoot().getOutputRelation();

		// Step 3 validate the fields referenced in the MATCH functions
		//        and construct the appropriate schemas.
		Expression[] funcs = null;
		Relation matchFuncRelation = null;

		if (matchFuncs != null) {
			funcs = new Expression[matchFuncs.size()];
			Attribute[] attrs = new Attribute[matchFuncs.size()];

			for (int i = 0; i < matchFuncs.size(); i++) {
				LQExprNode en = (LQExprNode) matchFuncs.get(i);

				ArrayList exprNodes = getAllExprNodes(en);
				// Every expression node inside the function is checked against both subqueries
				// using the offset.
				for (int j = 0; j < exprNodes.size(); j++)
					LQCondNode.validateExpression((LQExprNode) exprNodes.get(j),
						leftRelation, rightRelation, q2Offset, null);

				Attribute outputAttribute = new Attribute();
				// Functions are built against the joined row, not the separate subquery relations.
				funcs[i] = en.buildExpression(joinOutputRelation, outputAttribute);
				attrs[i] = outputAttribute;
			}
			matchFuncRelation  = new Relation(attrs);
		}

		// Step 4 generate the output schema that corresponds to the match predicate
		//        from the join output and the match functions
		MatchPredicate pred;		// encapsulate the extract fucntions

		// create the match predicate
		pred = new MatchPredicate(funcs);

		// what is the output relation? generated by concatenation
		outputRelation = pred.generateOutputRelation(joinOutputRelation, outputAllFields, matchFuncRelation);

		// create the new matchoperator for extracting the fields
		MatchOperator matchOp = new MatchOperator(joinOp, pred);
		matchOp.setOutputRelation(outputRelation);

		// Step 5 generate the selection section - if there is a WHERE clause
		if (whereCond != null) {
			// validate the where cond tree
			whereCond.validateFilter(leftSubquery, rightSubquery, outputRelation);
			// build the corresponding selection predicate for this where clause
			SelectionPredicate predicate = whereCond.buildSelectionPredicate(outputRelation);
			Selection filterOp = new Selection(matchOp, predicate);
			filterOp.setOutputRelation(outputRelation);
			return filterOp;
		}
		else
			return matchOp;
	}


	/**
	 *  toString creates a simple human readably string representation for
	 *  this logical node. This is used only for debugging.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer(1000);

		String conditionString = "";
		if (conditionRoot != null) {
			conditionString = conditionRoot.generateSQL();
		}
		buf.append("MERGE:    " + conditionString + " EXTRACT: ");
		if (matchFuncs != null) {
			if (matchFuncs.size() > 0)
				buf.append(((LQExprNode)matchFuncs.get(0)).generateSQL());
			for (int i = 1; i < matchFuncs.size(); i++) {
				LQExprNode en = (LQExprNode) matchFuncs.get(i);
				buf.append(", "+en.generateSQL());
			}
		} else
			buf.append(" (none) ");

		// add on the where clause if it exists
		if (whereCond != null) {
			buf.append(" WHERE "+whereCond.generateSQL());
		}
		return buf.toString();
	}
}
