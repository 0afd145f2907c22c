package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Stack;

import unity.functions.Aggregate_Function;
import unity.functions.Expression;
import unity.operators.MergeSort;
import unity.operators.Operator;
import unity.operators.SortGrouper;
import unity.predicates.ExprSortComparator;
import unity.predicates.SortComparator;
import unity.relational.Attribute;
import unity.relational.Relation;

/**
 *  Represents an GROUP BY clause.  It contains two groups of expressions:
 *  the grouping expressions and the aggregate functions computed per group.
 *  Each LQExprNode is partially resolved.
 */
public class LQGroupByNode extends LQNode {

	private ArrayList groupList;
	private ArrayList functionList;


	public LQGroupByNode() {
		super();
		groupList = new ArrayList();
		functionList = new ArrayList();
		// Marks this node as a GROUP BY node in the logical tree; other code branches on this type
		// code.
		type = GROUPBY;
	}
	/**
	 *  addGroupByExpression adds an expression to the group list
	 */
	public void addGroupByExpression(LQExprNode exprNode) {
		groupList.add(exprNode);
	}
	/**
	 *  findAggregateFunction searches a particular aggregate function
	 *  that may be contained in the groupby subtree
	 */
	public LQExprNode findAggregateFunction(LQExprNode func) {
		// Matching is by printed text, so two aggregates that print the same are treated as one
		// and the first added wins.
		String funcStr = func.toString();
		for (int i = 0; i < functionList.size(); i++) {
			LQExprNode en = (LQExprNode) functionList.get(i);
			if(en.toString().equals(funcStr)) {
				return en;
			}
		}
		return null;
	}

	/**
	 *  addAggregateFunction adds an aggregatefunction to the aggregateList
	 */
	public void addAggregateFunction(LQExprNode func) {
		functionList.add(func);
	}
	/**
	 *  The node is empty if there are neither grouping expressions nor aggregate functions
	 */
	public boolean isEmpty() {
		// Both lists empty means there is neither a GROUP BY list nor any aggregate, so no
		// grouping operator is needed.
		if (groupList.size() == 0 &&  functionList.size() == 0)
			return true;
		return false;
	}
	/**
	 *  The query has an empty grouping if the GROUP BY section is
	 *  actually empty (only aggregates)
	 */
	public boolean isEmptyGrouping() {
		if (groupList.size() == 0)
			return true;
		return false;
	}
	/**
	 *  validateField returns if the field is allowed to be printed out.
	 *  The field must be part of a group by statement or an aggregate function
	 */
	public void validateField(LQExprNode exprNode) throws java.sql.SQLException {
		// if the field is itself in the GROUP BY clause then it appears in the
		// output
		for (int i = 0; i < groupList.size(); i++) {
			LQExprNode en = (LQExprNode) groupList.get(i);
			// An output expression that prints exactly like a grouping expression is accepted
			// whole, before any field inside it is inspected.
			if(en.toString().equals(exprNode.toString())) {
				return;
			}
		}
		// collect the field references outside of aggregate functions

		Stack nodeStack = new Stack();		
		nodeStack.push(exprNode);
		ArrayList fieldRefs = new ArrayList();
		while(!nodeStack.empty()) {
			LQExprNode en = (LQExprNode) nodeStack.pop();
			// Type 100 holds a field reference as its content; it is collected and not descended
			// into.
			if(en.getType() == IDENTIFIER) {
				fieldRefs.add(en.getContent());
				continue;
			}
			// For type 103 only the first child is walked, so any further children are never
			// checked.
			if(en.getType() == AS_IDENTIFIER) {
				nodeStack.push(en.getChild(0));
				continue;
			}
			// Type 125 subtrees are skipped entirely, so fields under them never count as
			// ungrouped.
			if(en.getType() == AGGREGATEFUNCTION) {
				continue;
			}
			for (int j = 0; j < en.getNumChildren(); j++) {
				nodeStack.push(en.getChild(j));
			}
		}
		// each field reference is checked against the GROUP BY list
		if (fieldRefs.size() == 0)
			return;
		nextField:
		for (int k = 0; k < fieldRefs.size(); k++) {
			GQFieldRef fref = (GQFieldRef) fieldRefs.get(k);
			for(int j =0; j < groupList.size(); j++) {
				LQExprNode en = (LQExprNode) groupList.get(j);
				// Compares by identity, so it only matches when the grouping node holds the very same
				// field reference object, not an equal copy.
				if(en.getContent() == fref) {
					continue nextField;
				}
			}
			throw new SQLException("Field: "+fref.getName()+" is not in GROUP BY or aggregate function in a GROUPING query.");
		}
	}


	/**
	 *  Determines whether the function name corresonds to an
	 *  aggregate function.  Currently, the system supports:
	 *  COUNT,AVG,SUM,MIN,MAX.
	 */
	public static boolean isAggregateFunction(String fn) {

		// Case-insensitive: "count" and "Count" both match. A null name throws
		// NullPointerException.
		fn = fn.toUpperCase();
		if (fn.equals("COUNT") || fn.equals("AVG") ||
			fn.equals("SUM") || fn.equals("MAX") || fn.equals("MIN"))
			return true;

		return false;
	}


	/**
	 *  Generates SQL code for this query node in the logical query tree.
	 *  @return a string, which is a valid SQL code
	 */  
	public String generateSQL() {

		// No grouping expressions yields an empty string rather than null, which toString relies
		// on.
		if (groupList == null || groupList.size() == 0)
			return "";

		if (groupList.size() > 0) {
			String result = ((LQExprNode)groupList.get(0)).generateSQL();
			for (int i = 1; i < groupList.size(); i++) {
				LQExprNode child = (LQExprNode) groupList.get(i);
				result += ", " + child.generateSQL();
			}
			return result;
		}

		// Not reached, since every list size is caught by one of the two earlier branches.
		return null;
	}


	/**
	 *  toString creates a simple human readably string representation for
	 *  this logical node. This is used only for debugging.
	 */
	public String toString() {

		String groupByListStr = generateSQL();

		if (groupByListStr.equals(""))
			groupByListStr = "(no grouping attributes)";

		String functionListStr = "";
		for (int i = 0; i < functionList.size(); i++) {
			LQExprNode en = (LQExprNode) functionList.get(i);
			functionListStr += en.generateSQL() + " ";
		}
		return "GROUPBY: " + groupByListStr + " Computed functions: " + functionListStr;
	}


	/**
	 *  Builds the Operator tree for the physical query plan implementation.
	 */
	public Operator buildOperator(Operator[] children) throws java.sql.SQLException {

		// we need to convert groupList and functionList to attributes
		Attribute[] attr = new Attribute[groupList.size() + functionList.size()];
		// Expressions are resolved against the logical child's output relation, so that child must
		// already have built its operator.
		Relation inputRelation = ((LQNode) this.children.get(0)).getOutputRelation();

		// first process grouplist expressions as attributes
		Expression[] exprList = new Expression[groupList.size()];
		// Output columns are ordered with grouping expressions first, then aggregates: with 2
		// groups and 3 functions, aggregates fill slots 2 to 4.
		for (int i = 0; i < groupList.size(); i++) {
			attr[i] = new Attribute();
			exprList[i] = ((LQExprNode) groupList.get(i)).buildExpression(inputRelation, attr[i]);
		}

		// and then process the function list
		Aggregate_Function[] aggFuncList = new Aggregate_Function[functionList.size()];
		for (int i = 0; i < functionList.size(); i++) {
			attr[i+groupList.size()] = new Attribute();
			aggFuncList[i] = (Aggregate_Function) ((LQExprNode) functionList.get(i)).buildExpression(inputRelation, attr[i+groupList.size()]);
		}

		outputRelation = new Relation(attr);
		SortGrouper grouper;

		// Grouping by sort needs equal keys adjacent, so the input is first sorted on the grouping
		// expressions.
		if (groupList.size() > 0) {

			boolean[] ascDesc = new boolean[groupList.size()];
			for (int i = 0; i < groupList.size(); i++)		// use ascending
				ascDesc[i] = true;
			SortComparator sorter = new ExprSortComparator(exprList, ascDesc);

			int bfr = 2;	// blocking factor
			// assume whole input table(s) fits
			int numInputTuples = getChild(0).numTuples();
			// The sort buffer is sized to the estimated input row count, so a low estimate gives a
			// sort buffer too small to hold the whole input.
			int bsize = numInputTuples;
			MergeSort mergeSortOp = new MergeSort(children[0], bsize, bfr, sorter);

			grouper = new SortGrouper(
				mergeSortOp, sorter, exprList, aggFuncList, outputRelation);
		} else {
			// Empty set grouping
			grouper = new SortGrouper(
				children[0], null, exprList, aggFuncList, outputRelation);
		}

		setOperator(grouper);
		return grouper;
	}


	/**
	 *  getProjectedFields returns an ArrayList of fields that should be included
	 *  in the output of the projection
	 */
	public ArrayList getProjectedFields(ArrayList projectFields) {
		for (int i = 0; i < groupList.size(); i++) {
			LQExprNode child = (LQExprNode) groupList.get(i);
			if(child.getType() == IDENTIFIER) {
				// Only bare field references (type 100) are projected; computed grouping
				// expressions add nothing here.
				projectFields.add(child.getContent());
			}
		}
		return projectFields;
	}

	/**
	 *  getProjectedFunctionExpr returns an ArrayList of fields required by
	 *  the aggregate functions
	 */
	public ArrayList getProjectedFunctionExpr(ArrayList projectFunctionFields) {
		for (int i = 0; i < functionList.size(); i++) {
			LQExprNode child = (LQExprNode) functionList.get(i);
			projectFunctionFields.addAll(child.getRequiredFields());
		}
		return projectFunctionFields;
	}

	/**
	 *  getExpressions returns the grouping expressions
	 */
	public ArrayList getExpressions() {
		// Returns the live list, so callers that modify it change this node.
		return groupList;
	}

	/**
	 *  getRequiredFields returns a list of fields
	 */
	public ArrayList getRequiredFields() {
		ArrayList fields = new ArrayList();
		// Both calls fill the same list: grouping fields first, then the aggregates' fields.
		getProjectedFunctionExpr(getProjectedFields(fields));
		return fields;
	}


	/**
	 * Returns the number of tuples of the single child, or 0 if this node
	 * does not have exactly one child.
	 */
	public int numTuples() {
		if (getNumChildren() == 1) {
			return ((LQNode)children.get(0)).numTuples();
		}
		return 0;
	}

	/**
	 * Returns the size of each resulting tuple.
	 */
	public int tupleSize() {
		ArrayList fields = getRequiredFields();
		int totalSize = 0;
		for (int i = 0; i < fields.size(); i++) {
			GQFieldRef fref = (GQFieldRef) fields.get(i);
			int size = fref.getField().getColumnSize();
			totalSize += size;
		}
		return totalSize;
	}


}
