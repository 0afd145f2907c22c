package unity.operators;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import unity.io.FileManager;
import unity.predicates.SortComparator;
import unity.relational.Tuple;

/**
 * External merge sort of its input. The memory holds bufferSize pages of
 * blockingFactor tuples. An input that fits is sorted in memory; a larger
 * input is cut into sorted runs written to temporary files, which are merged,
 * at most bufferSize-1 runs at a time (one page per run and one for output),
 * until one merge can produce the output.
 */
public class MergeSort extends Operator
{
	protected SortComparator sorter;

	// the sorted tuples when the input fits in memory, else null
	private Tuple[] run;
	private int runCount;
	private int runPos;

	// names of the sorted run files not yet merged
	private ArrayList runFiles;

	// the runs being merged and the first unread tuple of each (null at its end)
	private BufferedInputStream[] mergeFiles;
	private Tuple[] heads;

	/**
	 * @param in the input
	 * @param bsize number of pages of memory
	 * @param bfr number of tuples in a page
	 * @param s the order to sort in
	 */
	public MergeSort(Operator in, int bsize, int bfr, SortComparator s)
	{
		super(new Operator[] {in}, bfr, bsize);
		sorter = s;
		setOutputRelation(in.getOutputRelation());
	}

	/** Reads the whole input, sorts it, and prepares the last merge. */
	public void init() throws IOException
	{
		input[0].init();
		// At least one slot, so each pass takes a tuple; with zero slots a non-empty input would
		// never be read and runs would be written forever.
		run = new Tuple[Math.max(1, BUFFER_SIZE * BLOCKING_FACTOR)];
		runFiles = new ArrayList();
		runPos = 0;

		// Each pass starts with the tuple the previous pass had no room for, so no tuple is
		// skipped.
		Tuple t = input[0].next();
		do {
			runCount = 0;
			for (; t != null && runCount < run.length; t = input[0].next()) {
				run[runCount++] = t;
				incrementTuplesRead();
			}
			Arrays.sort(run, 0, runCount, sorter);
			// Only the first pass can stop here. An empty input stops with runCount 0, and next()
			// returns null at once.
			if (t == null && runFiles.isEmpty())
				return;		// all of the input is in memory
			String fileName = FileManager.createTempFileName("sortrun");
			BufferedOutputStream out = FileManager.openOutputFile(fileName);
			for (int i = 0; i < runCount; i++)
				write(run[i], out);
			FileManager.closeFile(out);
			runFiles.add(fileName);
		} while (t != null);
		run = null;

		// At least 2, so each merge shortens the list. Example: 10 runs with fanIn 4 leave 7, then
		// 4, then the final merge takes all 4.
		int fanIn = Math.max(2, BUFFER_SIZE - 1);
		while (runFiles.size() > fanIn) {
			openRuns(fanIn);
			String fileName = FileManager.createTempFileName("sortrun");
			BufferedOutputStream out = FileManager.openOutputFile(fileName);
			for (Tuple m = nextMerged(); m != null; m = nextMerged())
				write(m, out);
			FileManager.closeFile(out);
			closeRuns();
			// The merged run goes to the end, after the first fanIn names were removed, so older
			// runs are merged first.
			runFiles.add(fileName);
		}
		// This last merge stays open; next() reads from it and close() deletes its files.
		openRuns(runFiles.size());
	}

	public Tuple next() throws IOException
	{
		Tuple t;
		if (run != null)
			t = (runPos < runCount) ? run[runPos++] : null;
		else
			t = nextMerged();
		if (t != null)
			incrementTuplesOutput();
		return t;
	}

	public void close() throws IOException
	{
		if (mergeFiles != null)
			closeRuns();
		run = null;
		super.close();
	}

	public String toString()
	{
		return "MERGE SORT:   (BufferSizeInTuples=" + (BUFFER_SIZE * BLOCKING_FACTOR) + ")";
	}

	private void write(Tuple t, BufferedOutputStream out) throws IOException
	{
		t.write(out);
		incrementTupleIOs();
	}

	private Tuple read(BufferedInputStream in) throws IOException
	{
		// A new tuple for each read, because the one returned is handed out while the next is
		// read.
		Tuple t = new Tuple(outputRelation);
		if (!t.read(in))
			return null;
		incrementTupleIOs();
		return t;
	}

	// Opens the first n run files and reads the first tuple of each.
	private void openRuns(int n) throws IOException
	{
		mergeFiles = new BufferedInputStream[n];
		heads = new Tuple[n];
		for (int i = 0; i < n; i++) {
			mergeFiles[i] = FileManager.openInputFile((String) runFiles.get(i));
			heads[i] = read(mergeFiles[i]);
		}
	}

	// Closes and deletes the runs being merged.
	private void closeRuns() throws IOException
	{
		for (int i = 0; i < mergeFiles.length; i++) {
			FileManager.closeFile(mergeFiles[i]);
			// openRuns opened the first n names, so removing the front n times deletes exactly
			// those files.
			FileManager.deleteFile((String) runFiles.remove(0));
		}
		mergeFiles = null;
	}

	// Returns the smallest head of the runs being merged, or null when all are read.
	private Tuple nextMerged() throws IOException
	{
		int min = -1;
		for (int i = 0; i < heads.length; i++)
			if (heads[i] != null && (min < 0 || sorter.compare(heads[i], heads[min]) < 0))
				min = i;
		if (min < 0)
			return null;
		Tuple t = heads[min];
		heads[min] = read(mergeFiles[min]);
		return t;
	}
}
