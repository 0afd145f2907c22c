package unity.operators;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import unity.io.FileManager;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * This class implements a File Scan operator. This basically opens
 * up an input file and returns each tuple in the file one by one,
 * using the appropriate relation.
 *
 */
public class FileScan extends Operator
{
	protected String inFileName;
	protected BufferedInputStream inFile;
	protected Relation inputRelation;

	/**
	 * The output relation is r itself, since tuples pass through unchanged.
	 */
	public FileScan(String inName, Relation r)
	{
		super();
		inFileName = inName;
		inputRelation = r;
		setOutputRelation(r); /* output relation is equal to that of the input relation */
	}

	public void init() throws FileNotFoundException, IOException 
	{
		inFile = FileManager.openInputFile(inFileName);
	}

	public Tuple next() throws IOException 
	{
		// A new Tuple per call, so a tuple already returned is not overwritten by the next read.
		Tuple t = new Tuple(inputRelation);

		// A failed read marks end of file.
		if(!t.read(inFile))
			return null;

		incrementTuplesRead();
		return t;
	}

	public boolean hasNext() throws IOException
	{
		// Peeks one byte. reset() restores the position, so next() still sees that byte.
		inFile.mark(100);
		boolean hasMore = (inFile.read() == -1)?false:true;
		inFile.reset();

		return hasMore;
	}

	public void close() throws IOException 
	{
		FileManager.closeFile(inFile);
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer(250);

		sb.append(new StringBuffer("FILE SCAN: ").
			append("(FileName=").append(inFileName).append(")").toString());

		return sb.toString();
	}
}
