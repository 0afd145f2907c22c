/*
 * Holds the root of a logical query tree and a join list. It prints the tree either as plain
 * structure or with each node's progress, which compares the tuples its operator has output with
 * the node's size estimate.
 */
package unity.query;

import java.util.ArrayList;

import unity.operators.Operator;
import unity.util.StringFunc;

public class LQTree implements LQTreeConstants {
	private LQNode lqtroot;
	private ArrayList joinList;

	public LQTree(LQNode root) {
		lqtroot = root;
		joinList = new ArrayList();
	}

	public LQNode getRoot() {
		return lqtroot;
	}

	public ArrayList getJoinList() {
		return joinList;
	}

	public void setJoinList(ArrayList a) {
		joinList = a;
	}

	public void setRoot(LQNode newRoot) {
		lqtroot = newRoot;
	}

	public static void printProgressTree(LQNode root) {
		printPTree(root, 1);
	}

	public static void printPTree(LQNode root, int depth) {
		Operator op = root.getOperator();
		// A node without an operator is skipped, together with everything below it.
		if (op == null) {
			return;
		}

		int sizeEst = root.numTuples();
		int tupOutput = root.getOperator().getTuplesOutput();
		int perc = 0;
		// For example, 250 tuples out of an estimated 1000 give 25%; a non-positive estimate
		// leaves the figure at 0%.
		if (sizeEst > 0) {
			perc = (100 * tupOutput) / sizeEst;
		}
		System.out.println(StringFunc.spaces(depth * 4) + root.toString() + " Progress: " + tupOutput + " / " + sizeEst
				+ " (" + perc + "%)");
		int newDepth = depth;
		// Depth grows only below nodes with several children, so a chain of single-child nodes
		// prints at one indent.
		if (root.getNumChildren() > 1) {
			newDepth++;
		}
		for (int i = 0; i < root.getNumChildren(); i++) {
			printPTree(root.getChild(i), newDepth);
		}

	}

	public void print() {
		printTree(lqtroot, 0);
	}

	public static void printTree(LQNode root, int depth) {
		System.out.println(StringFunc.spaces(depth * 4) + root.toString());
		depth++;

		for (int i = 0; i < root.getNumChildren(); i++) {
			printTree(root.getChild(i), depth);
		}
	}
}
