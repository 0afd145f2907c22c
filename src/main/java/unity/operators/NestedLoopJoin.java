package unity.operators;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Arrays;

import unity.io.FileManager;
import unity.predicates.EquiJoinPredicate;
import unity.predicates.SortComparator;
import unity.relational.Relation;
import unity.relational.Tuple;

/**

 The Nested Loop Join operator joins input1 (1st child operator) to input2 
 (2nd child operator).  If an EquiJoinPredicate is specified, then only tuples 
 that satisfy the predicate are allowed in the output. If an EquiJoinPredicate 
 is not specified, then this operator performs a cross-product.
 
 <p>At most one join predicate is allowed for this operator.
 
 <p>In order to process the join of two input relations in one pass, this 
 operator buffers bufferSize tuples from input1 (1st child operator). It then 
 reads the input2 tuple-at-a-time, and joins the tuple with all buffered input1-
 tuples.

 <p>If not all of the tuples from input1 can be buffered in the specified buffer 
 size, a two-pass algorithm is used for the join. In this case the left-input is 
 still read bufferSize tuples at a time. The entire right-input is read in a temporary 
 file on disk. For every buffer load, 
 each tuple in the temporary file is joined with the buffered tuples.
 */
public class NestedLoopJoin extends Operator {

	// the two-way equi-join predicate
	private EquiJoinPredicate pred;

	// current tuple from input1
	private Tuple tupleLeft;

	// current tuple from input2
	private Tuple tupleRight;

	// buffer for tuples from input1, capacity is specified by user
	private Tuple[] bufferLeft;

	// actual buffer size
	private int bufferCapacity;

	// number of tuples in the left buffer
	private int bufferCount;

	// current location in the left buffer
	private int locationLeftInput;

	// Sorts input with respect to equi-join predicate attributes of the left input
	private SortComparator sorter;

	// set to true if input1 tuples are always in the buffer
	private boolean onePass;

	// set to true during the first pass of a two-pass algorithm
	private boolean firstPass;

	// output file used for a two-pass algorithm
	private BufferedOutputStream outFile;

	// file name for the right input
	private String rightFileName;

	// input file used for a two-pass algorithm
	private BufferedInputStream inFile;

	/**
	 Creates the nested loop join operator and its output relation.
	 @param in input operators to join
	 @param p the equi-join predicate, or null for a cross-product
	 @param bufferSize number of tuples to be buffered from the input1
	 */
	public NestedLoopJoin(Operator[] in, EquiJoinPredicate p, int bufferSize) {
		super(in, 0, 0);
		pred = p;
		bufferCapacity = bufferSize;
		// The output schema lists every input1 attribute followed by every input2 attribute,
		// matching the order in which outputJoinTuple concatenates left and right.
		Relation out = new Relation(input[0].getOutputRelation());
		out.mergeRelation(input[1].getOutputRelation());
		setOutputRelation(out);
	}

	/**
	 Initializes the NestedLoopJoin operator.  Also initializes the two
	 child operators, allocates the buffer and creates the sorter object.
	 */
	public void init() throws IOException {
		input[0].init();
		input[1].init();
		locationLeftInput = 0;
		// The buffer is allocated once and reused for every load; bufferSize must be at least 1,
		// since a zero capacity leaves bufferCount at 0 and ends the join before any output.
		bufferLeft = new Tuple[bufferCapacity];
		if (pred != null) {
			// all attributes must be sorted in ascending order
			boolean[] ascending = new boolean[pred.getNumAttr()];
			Arrays.fill(ascending, true);
			sorter =
				new SortComparator(pred.getRelation1Locs(), ascending);
		}
		// get first tuple from right file
		tupleRight = input[1].next();

		// With an empty right input no buffer is filled and next returns null straight away, so
		// the left input is never read.
		if (tupleRight != null) {
			// an empty input is possible
			onePass = fillLeftBuffer();
			// fillLeftBuffer returns true only when input1 ran out within the first load, so every
			// input1 tuple stays in memory and input2 needs no temporary file.
			if (!onePass) {
				// create a file to hold the right input tuples
				rightFileName = FileManager.createTempFileName("nlj_rightfile");
				outFile = FileManager.openOutputFile(rightFileName);
			}
			firstPass = true;
			if (pred == null) {
				// cross product
				locationLeftInput = 0;
			} else
				locationLeftInput = findLoc(tupleRight);
		}
	}

	/**
	 Returns the next join tuple that satisfies the EquiJoinPredicate.
	 @return join tuple or null if no more tuples are available
	 */
	public Tuple next() throws IOException {
		while (tupleRight != null) {
			// The buffer is exhausted for the current right tuple, so advance to the next right
			// tuple, and in two-pass mode possibly to the next buffer load.
			while (locationLeftInput == bufferCount) {
				if (onePass) { // nothing on disk; get new tuple right
					tupleRight = input[1].next();
					if (tupleRight == null)
						return null;
				} else {
					// right side tuples are kept on disk
					boolean resetRight = false;
					if (firstPass) {
						// while input[1] is not at the end
						// we must write the current tuple<right> to file to
						// reprocess it for the next buffer load
						// else we simply obtain another tuple from the operator
						tupleRight.write(outFile);
						tupleRight = input[1].next();
						if (tupleRight == null) {
							input[1].close();
							FileManager.closeFile(outFile);
							resetRight = true;
							firstPass = false;
							// A fresh empty tuple is used as the read target because tupleRight is
							// null here and read fills an existing tuple.
							tupleRight =
								new Tuple(input[1].getOutputRelation());
						}
					} else {
						// not first pass, read the next input from input file
						if(!tupleRight.read(inFile)) {
							FileManager.closeFile(inFile);
							resetRight = true;
						}
					}
					if (resetRight) {
						// open the file with right input
						// we are at the end of the file, which is the end of all input[1] tuples
						inFile = FileManager.openInputFile(rightFileName);
						// we now fill buffers with tuple from the LEFT input
						fillLeftBuffer();
						// if buffer is still empty after filling it from left input
						// no more tuples from left input
						if (bufferCount == 0) {
							FileManager.closeFile(inFile);
							return null;
						}
						// we just closed file and re opened and rewound to top of file
						// hence, we will get the "new" tuple from each buffer load
						tupleRight.read(inFile);
					}
				}
				// if cross product, start again from beginning of buffer
				// otherwise make sure we are in the correct join range
				if (pred == null)
					locationLeftInput = 0;
				else
					locationLeftInput = findLoc(tupleRight);
			}
			// Get the next tuple in the left buffer
			tupleLeft = bufferLeft[locationLeftInput];
			// The position advances before returning so the next call continues with the following
			// buffered tuple.
			locationLeftInput++;
			if (pred == null || pred.isEqual(tupleLeft, tupleRight)) {
				// output join tuple
				return outputJoinTuple(tupleLeft, tupleRight);
			}
			// The buffer is sorted on the join attributes and findLoc starts at the first match,
			// so the first non-matching tuple ends the run of matches for this right tuple.
			if (pred != null)  // no equal tuple for current left input
				// all joinable tuples have been seen, start with the new right
				locationLeftInput = bufferCount;
		}
		return null;
	}

	// Returns the location of the first left buffer tuple that joins with
	// the right tuple, or bufferCount if there is none.
	// The input is an equi-join predicate and tupleRight
	private int findLoc(Tuple tupleRight) throws IOException {
		// Binary search over the sorted buffer, using the predicate's ordering of left against
		// right tuples. For an empty buffer, last is -1 and the loop is skipped.
		int mid = 0;
		boolean found = false;
		int loc = -1;
		int first = 0;
		int last = bufferCount - 1;
		while (!found && first <= last) {
			mid = (first + last) / 2;
			if (pred.isEqual(bufferLeft[mid], tupleRight))
				found = true;
			else if (pred.isGreaterThan(bufferLeft[mid], tupleRight))
				last = mid - 1;
			else
				first = mid + 1;
		}
		if (found)
			loc = mid;
		// be sure that we are at the top match in the left (or loc = 0)
		for (; loc > 0 && pred.isEqual(bufferLeft[loc], tupleRight); --loc) {
		}
		// The backward scan stops one place above the run unless it reached index 0, so step
		// forward again when that tuple does not match.
		if (loc >= 0 && !pred.isEqual(bufferLeft[loc], tupleRight))
			++loc;
		if (!found)
			return bufferCount;  // beyond any item in the left buffer
		return loc;
	}

	/**
	 Closes the operator, and the temporary file of a two-pass join, which it deletes.
	 */
	public void close() throws IOException {
		super.close();
		FileManager.closeFile(outFile);
		FileManager.closeFile(inFile);
		if (rightFileName != null)
			FileManager.deleteFile(rightFileName);
	}

	/**
	 Concatenates the two input tuples into one tuple using the output relation.
	 @return the joined tuple
	 */
	private Tuple outputJoinTuple(Tuple left, Tuple right) {
		// create a Tuple with specified size
		Tuple t = new Tuple(left, right, getOutputRelation());
		incrementTuplesOutput();
		return t;
	}

	// Fills the buffer for the left input
	// Returns true if we are at end of left input
	private boolean fillLeftBuffer() throws IOException {
		// Returns true when input1 returns null before the buffer is full, including a load that
		// ends exactly at capacity only if the next call returns null.
		boolean retVal = false;
		bufferCount = 0;
		while (bufferCount < bufferCapacity) {
			Tuple t = input[0].next();
			if (t == null) {
				retVal = true;
				break;
			}
			bufferLeft[bufferCount++] = t;
		}
		// Sorting on the left join attributes is what makes findLoc's binary search and the early
		// stop in next valid; a cross-product needs no order.
		if (pred != null)
			Arrays.sort(bufferLeft, 0, bufferCount, sorter);
		return retVal;
	}

	/**
	 Formats a string representation for the operator.
	 @return String representation
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(250);
		sb.append("NESTED LOOP JOIN: ");
		if (pred != null)
			sb.append(pred.toString(
				input[0].getOutputRelation(),
				input[1].getOutputRelation()));
		else
			sb.append("CROSS-PRODUCT");
		sb.append(
			new StringBuffer("   (BufferSizeInTuples=").append(
				bufferCapacity).append(
				")").toString());
		return sb.toString();
	}
}
