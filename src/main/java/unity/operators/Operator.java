package unity.operators;

import java.io.IOException;

import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * The base of every physical operator. An operator is used iterator-style:
 * init() once, next() until it returns null, then close().
 * <p>
 * It keeps the counters of tuples read and output and of the tuple and page
 * I/Os it makes to temporary files.
 */
public abstract class Operator
{
	/** The input operators */
	protected Operator[] input;

	/** Number of input operators */
	protected int numInputs;

	/** Schema of the tuples this operator returns */
	protected Relation outputRelation;

	/** Number of tuples in a page */
	protected int BLOCKING_FACTOR;

	/** Number of pages of memory the operator may use */
	protected int BUFFER_SIZE;

	/**
	 * These counters start at 0 and are only ever increased.
	 */
	private int tuplesRead;
	private int tuplesOutput;
	private int tupleIOs;
	private int pageIOs;

	/** An operator without inputs (a scan). */
	public Operator()
	{
		// A scan holds no pages, so blocking factor and buffer size are 0.
		this(null, 0, 0);
	}

	/**
	 * @param in the input operators
	 * @param blockingFactor number of tuples in a page
	 * @param bufferSize number of pages of memory
	 */
	public Operator(Operator[] in, int blockingFactor, int bufferSize)
	{
		input = in;
		// With no inputs the count is 0, so close() and printTree do nothing below a scan.
		numInputs = (in == null) ? 0 : in.length;
		BLOCKING_FACTOR = blockingFactor;
		BUFFER_SIZE = bufferSize;
	}

	public abstract void init() throws IOException;

	/** @return the next tuple, or null when there are no more */
	public abstract Tuple next() throws IOException;

	/** Closes the inputs. */
	public void close() throws IOException
	{
		// Closing works down the tree. A subclass that overrides close() calls this to reach its
		// inputs, as MergeSort does.
		for (int i = 0; i < numInputs; i++)
			input[i].close();
	}

	/** True only for an operator that buffers its input in another thread (BufferOperator). */
	public boolean isBuffered()
	{
		return false;
	}

	public Relation getOutputRelation()
	{
		return outputRelation;
	}

	public void setOutputRelation(Relation r)
	{
		outputRelation = r;
	}

	public int getTuplesRead()
	{
		return tuplesRead;
	}

	public void incrementTuplesRead()
	{
		tuplesRead++;
	}

	public void incrementTuplesRead(int n)
	{
		tuplesRead += n;
	}

	public int getTuplesOutput()
	{
		return tuplesOutput;
	}

	public void incrementTuplesOutput()
	{
		tuplesOutput++;
	}

	public int getTupleIOs()
	{
		return tupleIOs;
	}

	public void incrementTupleIOs()
	{
		tupleIOs++;
	}

	public void incrementTupleIOs(int n)
	{
		tupleIOs += n;
	}

	public int getPageIOs()
	{
		return pageIOs;
	}

	public void incrementPageIOs()
	{
		pageIOs++;
	}

	public void incrementPageIOs(int n)
	{
		pageIOs += n;
	}

	/** Prints the operator tree below root, one operator a line, indented by depth. */
	public static void printTree(Operator root, int depth)
	{
		// Each level adds two spaces, so an operator at depth 2 is indented by four.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < depth; i++)
			sb.append("  ");
		System.out.println(sb.append(root.toString()).toString());
		for (int i = 0; i < root.numInputs; i++)
			printTree(root.input[i], depth + 1);
	}
}
