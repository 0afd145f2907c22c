/*
 * Holds an ORDER BY list as two parallel lists, filled together by addExpression: expression nodes
 * and their "ASC"/"DESC" strings. It renders the list back as SQL text. In buildOperator it
 * becomes a merge sort over the single child operator, using a column-position comparator when
 * every key is a plain identifier and an expression comparator otherwise. The sorted output has
 * the same schema and the same row count as its input.
 */
package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.functions.Expression;
import unity.jdbc.UnityDriver;
import unity.operators.MergeSort;
import unity.operators.Operator;
import unity.predicates.ExprSortComparator;
import unity.predicates.SortComparator;
import unity.relational.Attribute;
import unity.relational.Relation;

public class LQOrderByNode extends LQNode {
	private ArrayList orderList; // list of order by columns
	private ArrayList sortOrderList; // sort order for each column
	// only in effect if orderList is not empty
	// (contains strings "ASC" and "DESC")
	private boolean projectLast;

	public LQOrderByNode() {
		type = ORDERBY;
		orderList = new ArrayList();
		sortOrderList = new ArrayList();
		projectLast = false;
	}

	/**
	 * Both lists grow together, so index i in each one describes the same sort key.
	 */
	public void addExpression(LQExprNode exprNode, String direction) {
		orderList.add(exprNode);
		sortOrderList.add(direction);
	}

	/**
	 * Produces text such as "a ASC, b DESC"; an empty list gives the empty string.
	 */
	public String generateSQL() {
		if (orderList == null || (orderList.size() == 0)) {
			return "";
		}

		LQExprNode child = (LQExprNode) orderList.get(0);
		String result = child.generateSQL() + " " + sortOrderList.get(0);

		for (int i = 1; i < orderList.size(); i++) {
			child = (LQExprNode) orderList.get(i);
			result += ", " + child.generateSQL() + " " + sortOrderList.get(i);
		}

		return result;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer(50);
		buf.append("ORDER BY: ");
		buf.append(generateSQL());

		return buf.toString();
	}

	/**
	 * The flag is only stored and returned by this class.
	 */
	public boolean getProjectLast() {
		return projectLast;
	}

	public void setProjectLast(boolean b) {
		projectLast = b;
	}

	public Operator buildOperator(Operator[] children) throws SQLException {
		int[] fieldLocs = new int[orderList.size()];
		boolean[] ascDesc = new boolean[orderList.size()];
		boolean simpleFieldOnlySort = true;
		Relation inputRelation = children[0].getOutputRelation();
		for (int i = 0; i < orderList.size(); i++) {
			LQExprNode en = (LQExprNode) orderList.get(i);
			// Once any key is not a plain identifier, field positions stop being resolved, and the
			// expression path below is then used for all keys.
			if (en.getType() != IDENTIFIER) {
				simpleFieldOnlySort = false;
			} else if (simpleFieldOnlySort) {
				fieldLocs[i] = inputRelation.getAttributeIndex(en.getContent());
			}

			// build list of whether each attribute is asc/desc
			String direction = (String) sortOrderList.get(i);
			// Any string other than exactly "ASC" sorts that key descending.
			ascDesc[i] = direction.equals("ASC");
		}

		SortComparator sorter = null;
		if (!simpleFieldOnlySort) {
			Expression[] exprList = new Expression[orderList.size()];
			for (int i = 0; i < orderList.size(); i++) {
				LQExprNode en = (LQExprNode) orderList.get(i);
				exprList[i] = en.buildExpression(inputRelation, new Attribute());
			}

			sorter = new ExprSortComparator(exprList, ascDesc);
		} else {
			sorter = new SortComparator(fieldLocs, ascDesc);
		}

		// run size: the available memory divided by 10
		int bsize = (int) (memorySizeTuples / 10);
		// The printed figure is rebuilt from the truncated run size, e.g. 5005 tuples give runs of
		// 500 and print 5000.
		if (UnityDriver.DEBUG) {
			System.out.println("Allocating sort memory size of: " + (bsize * 10));
		}

		// Ten is passed to MergeSort as bfr together with the run size.
		int bfr = 10;

		MergeSort mergeSortOp = new MergeSort(children[0], bsize, bfr, sorter);
		setOperator(mergeSortOp);

		// Sorting reorders rows without changing columns, so the output schema copies the input's.
		outputRelation = new Relation(inputRelation);

		return mergeSortOp;
	}

	/**
	 * This is an overload rather than an override: it appends only identifier keys to the caller's
	 * list and returns that list, while a call with no argument still uses
	 * LQNode.getRequiredFields().
	 */
	public ArrayList getRequiredFields(ArrayList requiredFields) {
		for (int i = 0; i < orderList.size(); i++) {
			LQExprNode child = (LQExprNode) orderList.get(i);
			if (child.getType() == IDENTIFIER) {
				requiredFields.add(child.getContent());
			}
		}

		return requiredFields;
	}

	public String getDirection(int index) {
		if (sortOrderList != null) {
			return (String) sortOrderList.get(index);
		} else {
			return "ASC";
		}
	}

	public int getOrderNumChildren() {
		int numChildren = orderList.size();

		if (numChildren == 0) {
			return 0;
		} else {
			return numChildren;
		}
	}

	public LQNode getOrderChild(int index) {
		if (index >= getOrderNumChildren() || index < 0) {
			return null;
		}

		return (LQNode) orderList.get(index);
	}

	/**
	 * Sorting keeps every row, so the estimate is the child's estimate.
	 */
	public int numTuples() {
		return ((LQNode) children.get(0)).numTuples();
	}
}
