package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.annotation.SourceTable;
import unity.jdbc.UnityDriver;
import unity.operators.BufferOperator;
import unity.operators.DistributedJoin;
import unity.operators.DynamicHashJoin;
import unity.operators.EarlyHashJoin;
import unity.operators.NestedLoopJoin;
import unity.operators.Operator;
import unity.operators.ResultSetScan;
import unity.predicates.EquiJoinPredicate;
import unity.relational.Relation;

/**
 *  Represents a join node in the logical query tree. It holds the join
 *  condition and the join algorithm used to build the physical operator.
 */
public class LQJoinNode extends LQNode {

	/**
	* Root node of the condition tree, this value will be
	* null for cross products.
	*/
	protected LQCondNode conditionRoot;
	/**
	 * Filled in by computeCost; stays 0 until it is called.
	 */
	protected double cost;
	protected int numTuples;
	protected int tupleSize;
	/**
	 * Set by numTuples: 10.0 for joins across databases, 1.0 otherwise. Cross products and a
	 * constant right operand keep the starting 1.0.
	 */
	protected double penaltyFactor = 1.0;

	/**
	 *  joinType contains the type of join algorithm to use.
	 */
	protected int joinType;

	/**
	 *  swapChildren is a flag used to indentify whether the children
	 *  have been swapped when building the operator tree.
	 */
	protected boolean swapChildren = false;

	/**
	 *  noDistributedJoin is a flag used to indicate if we want to perform distribution join
	 */
	protected boolean noDistributedJoin = false;

	/**
	 *  oneSideRelation is a flag used to indicate which relation is the "1 side" in a 1:N join
	 *  0 : for original expression: R1 JOIN R2 , the LQLeaf R1 is the "1 side" (default)
	 *  1 : for original expression: R1 JOIN R2 , the LQLeaf R2 is the "1 side"
	 */
	protected int oneSideRelation;

	/**
	 *  leftFields and rightFields are the fields on both sides of the join condition.
	 */
	protected ArrayList leftFields;
	protected ArrayList rightFields;

	/**
	 *  isRightOuterJoin and isLeftOuterJoin, used for Merge operator.
	 */
	protected boolean isRightOuterJoin;
	protected boolean isLeftOuterJoin;



	/**
	 *  Creates a join node that uses the non-buffered early hash join by default.
	 */
	public LQJoinNode() {
		type = JOIN;
		// Type 304 is the early hash join without input buffering.
		joinType = EARLYHASHJOIN_NOBUFFER;
	}

	/**
	 * Set the fields on the left side of the join.
	 */
	public void setLeftFields(ArrayList fields) {
		leftFields = fields;
	}

	/**
	 * Set the fields on the right side of the join.
	 */
	public void setRightFields(ArrayList fields) {
		rightFields = fields;
	}

	/**
	 * Get the indicator on which relation is the "1 side" in a 1:N join
	 */
	public int getOneSideRelation() {
		return oneSideRelation;
	}


	/**
	 * Set the flag to denote whether we want to perform distribution join
	 */
	public void setNoDistributedJoin(boolean value) {
		noDistributedJoin = value;
	}

	/**
	 * Get the flag to denote whether we want to perform distribution join
	 */
	public boolean getNoDistributedJoin() {
		return noDistributedJoin;
	}

	/**
	 * Set the flag to denote children have been swapped
	 */
	public void setSwap() {
		swapChildren = true;
	}


	/**
	 * Sets the type of join algorithm.
	 */
	public void setJoinType(int jtype) {
		joinType = jtype;
	}


	/**
	 * Sets the conditions of this join node
	 */
	public void setCondition(LQCondNode cond) {
		conditionRoot = cond;
	}


	/**
	 *  Gets the conditions of this join node
	 */
	public LQCondNode getCondition() {
		return conditionRoot;
	}


	/**
	 *  Converts this query node into its SQL (String) representation
	 */
	public String generateSQL()	{
		// Throws NullPointerException for a cross product, where the condition is null.
		return this.conditionRoot.generateSQL();
	}


	/**
	 *  Utility function that checks to see if the join is 1:N or M:N
	 */
	private boolean is1NJoin() {
		boolean is1NJoin = false;
		// check whether the fields on the left side form the primary key
		SourceTable leftRelation = ((GQFieldRef) leftFields.get(0)).getTable().getTable();
		ArrayList leftFieldsASF = new ArrayList(leftFields.size());
		for(int i = 0; i < leftFields.size(); i++) {
			leftFieldsASF.add(((GQFieldRef) leftFields.get(i)).getField());
		}
		// If the left side's join fields form its primary key, each right row matches at most one
		// left row, making the join 1:N, as EarlyHashJoin takes it: it drops a right row once
		// matched. A key on the right side alone leaves the join M:N, and so does a left input that
		// is not the table alone, such as a join that repeats its rows.
		LQNode left = getChild(0);
		while (left.getNumChildren() == 1)
			left = left.getChild(0);
		if (left.getType() == TABLE && leftRelation.isPrimaryKey(leftFieldsASF)) {
			is1NJoin = true;
			return is1NJoin;
		}
		return is1NJoin;
	}


	/**
	 *  Builds the Operator tree for the physical query plan implementation.
	 */
	public Operator buildOperator(Operator[] children) throws java.sql.SQLException {

		EquiJoinPredicate predicate = null;
		if (conditionRoot != null)
			predicate = conditionRoot.buildJoinPredicate(children, this);

		outputRelation = new Relation(((LQNode) this.children.get(0)).getOutputRelation());
		outputRelation.mergeRelation(((LQNode) this.children.get(1)).getOutputRelation());

		// chooosing an appropriate join algorithm.
		if (joinType == DYNAMICHASHJOIN) {

			int blockingFactor = 10;
			// Divided by the blocking factor, so a memory size of 50000 tuples gives 5000 buffered
			// blocks.
			int bufferSizeTuples = (int) memorySizeTuples / blockingFactor;
			// enforce a minimum buffer size
			if (bufferSizeTuples < MINIMUM_JOIN_BUFFER_SIZE/blockingFactor) {
				// The floor is 100 blocks (1000 tuples at factor 10); the debug line prints blocks
				// times 10 as tuples.
				bufferSizeTuples = MINIMUM_JOIN_BUFFER_SIZE/blockingFactor;
			}

			int numBuckets = 23;

			if (UnityDriver.DEBUG)
				System.out.println("Allocating join memory size of: "+(bufferSizeTuples*10));

			return new DynamicHashJoin(children, predicate, bufferSizeTuples,
				blockingFactor, numBuckets);
		}

		else if ((joinType == EARLYHASHJOIN) || (joinType == EARLYHASHJOIN_NOBUFFER)) {

			int blockingFactor = 10;
			int bufferSizeTuples = (int) (memorySizeTuples);
			if (bufferSizeTuples < MINIMUM_JOIN_BUFFER_SIZE)
				bufferSizeTuples = MINIMUM_JOIN_BUFFER_SIZE;

			// Requires leftFields and rightFields to be set for this join type, even when
			// predicate is null.
			boolean isMNJoin = !is1NJoin();
			int numPartitions = 23, leftReadPolicy = 1, rightReadPolicy = 1, leftReadPolicy2 = 10, rightReadPolicy2 = 1;
			boolean useBGTable = false;
			double tableScaleFactor = 1.0;

			if (UnityDriver.DEBUG)
				System.out.println("Allocating join memory size of: "+bufferSizeTuples+" 1:N join? "+(!isMNJoin));

			Operator[] childOps = children;
			// Type 303 wraps each input in a buffer of at most 5000 tuples; type 304 reads the
			// inputs directly.
			if (joinType == EARLYHASHJOIN) {
				final int MAX_BUF_SIZE = 5000;
				childOps = new Operator[2];
				childOps[0] = new BufferOperator(children[0], MAX_BUF_SIZE, MAX_BUF_SIZE/2, MAX_BUF_SIZE/3);
				childOps[1] = new BufferOperator(children[1], MAX_BUF_SIZE, MAX_BUF_SIZE/2, MAX_BUF_SIZE/3);
			}

			EarlyHashJoin ehj =
				new EarlyHashJoin(childOps, predicate, bufferSizeTuples, blockingFactor, numPartitions,
				isMNJoin, leftReadPolicy, rightReadPolicy, leftReadPolicy2, rightReadPolicy2, useBGTable, tableScaleFactor, isLeftOuterJoin, isRightOuterJoin);

			setOperator(ehj);
			return ehj;
		}
		else if (joinType == DISTRIBUTEDJOIN) {
			// The child that is not swapped to the driving side is the one shipped to its
			// database, and its scan must be a ResultSetScan held back until the join runs.
			GQDatabaseRef dbref = null;
			if (swapChildren) {
				dbref = (GQDatabaseRef) ((LQNode)this.children.get(0)).getReference();
				// set the flag to indicate this ResultSetScan need delayed execution
				((ResultSetScan)children[0]).setDelayedExecution(true);
			} else {
				dbref = (GQDatabaseRef) ((LQNode)this.children.get(1)).getReference();
				// set the flag to indicate this ResultSetScan need delayed execution
				((ResultSetScan)children[1]).setDelayedExecution(true);
			}
			DistributedJoin dhj = new DistributedJoin(children, predicate, dbref, swapChildren);
			setOperator(dhj);
			return dhj;
		}
		else if (joinType == NESTEDLOOPJOIN) {
			// Unlike the other branches, this operator is not registered with setOperator.
			int bufferSizeTuples = 50001;
			NestedLoopJoin nlj = new NestedLoopJoin(children, predicate, bufferSizeTuples);
			nlj.setOutputRelation(outputRelation);
			return nlj;
		}
		// An unknown join type yields null rather than an error.
		return null;
	}


	/**
	 *  toString creates a simple human readably string representation for
	 *  this logical node. This is used only for debugging.
	 */
	public String toString() {

		String joinString = "";

		if (joinType == DYNAMICHASHJOIN) {
			joinString = "Dynamic Hash";
		} else if (joinType == DISTRIBUTEDJOIN) {
			joinString = "Distributed";
		} else if (joinType == EARLYHASHJOIN) {
			joinString = "Early Hash";
		} else if (joinType == EARLYHASHJOIN_NOBUFFER) {
			joinString = "Early Hash (not buffered)";
		} else if (joinType == NESTEDLOOPJOIN) {
			joinString = "Nested Loop Join";
		}

		String conditionString = "";
		if (conditionRoot != null) {
			conditionString = conditionRoot.generateSQL();
		}

		return "JOIN:    " + conditionString + "type: "+joinString;
	}


	/**
	 *  getRequiredFields returns an ArrayList of GQFieldRefs that represents
	 *  the fields that the join condition requires.
	 */
	public ArrayList getRequiredFields() {
		// Throws NullPointerException for a cross product.
		return conditionRoot.getRequiredFields();
	}

	/**
	 Returns the cost of this JoinNode
	 */
	public double getCost() {
		return cost;
	}

	/**
	 *  Compute the cost of this join node
	 */

	public void computeCost() {
		numTuples = numTuples();
		tupleSize = tupleSize();
		// Depends on numTuples setting penaltyFactor first; on a cross product it stays 1.0.
		cost = penaltyFactor * numTuples * tupleSize;
	}

	/**
	 * Returns the number of tuples contributed by this node;
	 */
	public int getNumTuples() {
		return numTuples;
	}

	/**
	 * Returns the size of each resulting tuple
	 */
	public int getTupleSize() {
		return tupleSize;
	}

	/**
	 * Returns the estimated number of tuples contributed by this node, based
	 * on the number of distinct values of the join fields. Also sets the
	 * penalty factor and moves the smaller input to the left.
	 */
	public int numTuples() {
		int ltuples = ((LQNode) children.get(0)).numTuples();
		int rtuples = ((LQNode) children.get(1)).numTuples();

		// Without a condition every pair is output: 100 by 200 rows gives 20000.
		if (conditionRoot == null)		// cross product
			return (int) Math.min(Integer.MAX_VALUE, (long) ltuples * rtuples);

		LQNode lchild = conditionRoot.getChild(0);
		LQNode rchild = conditionRoot.getChild(1);
		// Type 114 wraps the comparison, so the compared operands are its two children.
		if (lchild.getType() == COMPARISON_OP) {
			lchild = conditionRoot.getChild(0).getChild(0);
			rchild = conditionRoot.getChild(0).getChild(1);
		}

		// A constant on the right gives no distinct-value statistics, so the full product is used.
		if (rchild.getContent() instanceof String)
			return (int) Math.min(Integer.MAX_VALUE, (long) ltuples * rtuples);

		GQFieldRef rfield = (GQFieldRef) rchild.getContent();
		GQFieldRef lfield = (GQFieldRef) lchild.getContent();
		// joins across different databases are penalized
		if (rfield.getTable().getParentDB() != lfield.getTable().getParentDB())
			penaltyFactor = 10.0;
		else
			penaltyFactor = 1.0;

		int ldistinct = lfield.getField().getNumDistinctValues();
		int rdistinct = rfield.getField().getNumDistinctValues();

		// Called for its estimate, but this also reorders both children and condition operands so
		// the smaller input is on the left.
		if (ltuples > rtuples) {
			// swap left and right
			LQNode tmp = getChild(1);		// right
			setChild(1, getChild(0));
			setChild(0, tmp);

			tmp = conditionRoot.getChild(1);
			conditionRoot.setChild(1, conditionRoot.getChild(0));
			conditionRoot.setChild(0, tmp);
		}

		double estimate;
		// With 1000 and 500 rows and 100 and 50 distinct values, the estimate is 1000*500/100 =
		// 5000.
		if (!(((ldistinct <=0) && (rdistinct <= 0))))
			// Assumption: smaller distinct side is almost contained in the
			//            larger distinct-value side
			estimate = ( (double) ltuples * (double) rtuples) / Math.max(ldistinct, rdistinct);
		else
		    estimate = Math.max(ltuples, rtuples) * 10;
		return (int) estimate;
	}

	/**
	 * Returns the size of each resulting tuple
	 */
	public int tupleSize() {
		return ((LQNode)children.get(0)).tupleSize()
					+ ((LQNode)children.get(1)).tupleSize();
	}

}
