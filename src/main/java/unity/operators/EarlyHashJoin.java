package unity.operators;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import unity.io.FileManager;
import unity.jdbc.UnityDriver;
import unity.predicates.EquiJoinPredicate;
import unity.relational.Relation;
import unity.relational.Tuple;
import unity.relational.TupleTS;

/**
 * Symmetric hash join that outputs results as tuples arrive from either input, spilling partitions
 * to disk on overflow and joining spilled data in two cleanup passes once both inputs end.
 */
public class EarlyHashJoin extends Operator {
	private DualHashTable hashTable;
	private int numPartitions;
	
	private boolean useBGProcess;

	private static int MAX_INT = 999999999;
	private static int MIN_FLUSH_SIZE = 500;
	private static int END_LEFT_TIME_NO_RIGHT_INPUT = 1;
	private static int TIME_NO_INPUT = 1;
	private static int TIME_NO_RIGHT_INPUT = 1;
	private static int MIN_BG_PART_SIZE = 500;
	private static int MIN_TIME_DIFF_PROBE = 50000;
	private long lastSRead = 0;

	private int BGJoinResults;
	private int BGIOs;
	private EquiJoinPredicate predicate;
	private Relation[] schemas; 		// Schemas of input tuples (TupleTS)
	private boolean isMNJoin;			// Whether it is an M:N or M:1 equijoin.
	private boolean usingTupleTS;		// Whether we need timestamps (like for M:N join)
	private boolean isLeftOuterJoin;	// Whether this is a left outer join.
	private boolean isRightOuterJoin;	// Whether this is a right outer join.
	private Tuple nullLeftTuple;		// Left null tuple for right outer join.
	private Tuple nullRightTuple;		// Right null tuple for left outer join.
	private boolean[] bufferedInput;	// Whether the left and right inputs are buffered.
	private boolean bothInputsBuffered;	// Whether both inputs are buffered.

	private int leftSampleRate;			// Sampling read order from each input relation
									//  (total left reads before reading right)
	private int rightSampleRate;
	private int leftSampleRatePhase1;			// Values during first phase
	private int rightSampleRatePhase1;
	private int leftSampleRatePhase2;			// Values during second phase
	private int rightSampleRatePhase2;
	private boolean inPhaseOne;			//  Whether this is phase one of processing.

	private Tuple currentTuple;			// The current tuple read from input
	private int currentInput;			// The input number (0 or 1) of the tuple in currentTuple
	private boolean endLeft;			// Whether we've seen end of left input
	private boolean endRight;			// Whether we've seen end of right input
	private int timestamp;
	
	private int leftReadCounter;
	private int rightReadCounter;	// left and right read counters

	
	private boolean processingProbe;	// Whether we are processing a probe due to input tuple.
	private boolean processingInput;	// Whether we are processing the input
	private boolean BGThreadActive;		// Whether BG thread is active
	private int BGPartitionIndex;
	private List BGresults;				// Results from BG thread
	private ArrayList probeMatches;		// Matches result from probeing the table.
	private int currentProbeIndex;		// The loop counter when processing probe matches.
	
	// Vars for cleanup
	private boolean firstCleanupPass;	// true if on first pass of partition cleanup.
	private int currentPartitionIndex;	// index to current partition we're processing.
	private int partitionFileIndex;		// index to current frozen partition file we're processing.
	private boolean processingProbeInput;	// true while reading probe tuples from a partition file after input has been exhausted.
	private BufferedInputStream probeFile;
	private boolean processingTimestampProbe;	// true if processing probe by timestamp 
	private int leftPartitionFlushTS;
	private int rightPartitionFlushTS;
	private int lastRightProbe;
	
	private int ioCounter;
	
	private int[] partCleanup;			// Cleanup type per partition: 0 = none, 1 = first pass, 2 = second pass
	private double tableScaleFactor;
	
	private boolean probeRightTable;	// Whether we try routing matching tuples from right stream.

	public EarlyHashJoin(Operator[] in, EquiJoinPredicate p, int bsize, int bfr,
			int numpart, boolean MNJoin, boolean useBGProcess) {
		this(in, p, bsize, bfr, numpart, MNJoin,
				1, 1, 1, 1,	// leftRate1, rightRate1, leftRate2, rightRate2,
				useBGProcess, 1.0, false, false);	// scale, isLeftOuter, isRightOuter
	}

	public EarlyHashJoin(Operator[] in, EquiJoinPredicate p, int bsize, int bfr,
			int numpart, boolean MNJoin, int numLeftRead1,
			int numRightRead1, int numLeftRead2, int numRightRead2,
			boolean useBGProcess,
			double scale, boolean leftJoin, boolean rightJoin) {
		super(in, bfr, bsize);

		numPartitions = numpart;
		isMNJoin = MNJoin;
		predicate = p;
		leftSampleRatePhase1 = numLeftRead1;
		rightSampleRatePhase1 = numRightRead1;
		leftSampleRatePhase2 = numLeftRead2;
		rightSampleRatePhase2 = numRightRead2;
		leftSampleRate = numLeftRead1;
		rightSampleRate = numRightRead1;

		this.useBGProcess = useBGProcess;
		tableScaleFactor = scale;
		isLeftOuterJoin = leftJoin;
		isRightOuterJoin = rightJoin;
		usingTupleTS = isMNJoin || isLeftOuterJoin || isRightOuterJoin;
		
		schemas = new Relation[2];
		schemas[0] = input[0].getOutputRelation();
		schemas[1] = input[1].getOutputRelation();

		// Merge two relations and set as output relation.
		Relation out = new Relation(schemas[0]);
		out.mergeRelation(schemas[1]);
		setOutputRelation(out);
	}

	public void setSamplingRate(int left, int right) {
		leftSampleRate = left;
		rightSampleRate = right;
	}
	
	public void init() throws IOException {
		input[0].init();
		input[1].init();

		bufferedInput = new boolean[2];
		bufferedInput[0] = input[0].isBuffered();
		bufferedInput[1] = input[1].isBuffered();
		bothInputsBuffered = bufferedInput[0] && bufferedInput[1];

		if (isLeftOuterJoin) {
			Object[] vals = new Object[schemas[1].getNumAttributes()];
			Arrays.fill(vals, null);
			nullRightTuple = new TupleTS(vals, schemas[1], 0);
		}
		if (isRightOuterJoin) {
			Object[] vals = new Object[schemas[0].getNumAttributes()];
			Arrays.fill(vals, null);
			nullLeftTuple = new TupleTS(vals, schemas[0], 0);
		}

		hashTable = new DualHashTable(BUFFER_SIZE, numPartitions,
				BLOCKING_FACTOR, schemas[0], schemas[1], predicate, !isMNJoin, tableScaleFactor);

		inPhaseOne = true;
		endLeft = false;
		endRight = false;
		timestamp = 0;
		processingInput = true;
		processingProbe = false;
		processingTimestampProbe = false;
		BGThreadActive = false;
		leftReadCounter = leftSampleRate;		// Start off reading left only
		rightReadCounter = rightSampleRate;
		BGPartitionIndex = -1;
		BGJoinResults = 0;
		BGIOs = 0;
		BGresults = null;
		
		// A left rate of 10000000 or more turns off left-side probing from the start.
		if (leftSampleRate >= 10000000)
			probeRightTable = false;
		else
			probeRightTable = true;
	}

	public void close() throws IOException {
		hashTable.clear();
	}

	public Tuple next() throws IOException {
		while (true) {
			// Return any background results before doing anything else.
			if (BGresults!= null && BGresults.size() > 0) {
				Tuple t = (Tuple)BGresults.get(0);
				BGresults.remove(0);
				BGJoinResults++;
				return t;
			}
			
			if (processingProbe) {
				if (currentProbeIndex < probeMatches.size()) {
					Tuple match = (Tuple)probeMatches.get(currentProbeIndex++);
					if (currentInput == 1)
						return outputJoinTuple(match, currentTuple);
					else
						return outputJoinTuple(currentTuple, match);
				}
				// Done processing probe.  Drop into code below and get new input.
				processingProbe = false;
			} else if (processingTimestampProbe) {
				TupleTS probeTuple = (TupleTS)currentTuple;
				TupleTS match;
				do {
					if (currentProbeIndex >= probeMatches.size())
						break;	// Done probing.
					match = (TupleTS)probeMatches.get(currentProbeIndex++);
					// Make sure this probe is one we have not done yet.
					// True if right was flushed, and right probed after left tuple arrived.
					int leftTS = Math.abs(match.getTimestamp());
					int rightTS = Math.abs(probeTuple.getTimestamp());
					// A match is emitted only if it was not already produced while both tuples
					// were in memory or by an earlier probe of this right file; either timestamp
					// past the left flush time means the pair never met in memory.
					if ((rightTS > rightPartitionFlushTS && rightTS <= leftPartitionFlushTS && leftTS > rightTS && !(leftTS <= lastRightProbe && leftTS <= leftPartitionFlushTS))
							// True if right was flush after right probed and left tuple arrived.
						|| (rightTS <= rightPartitionFlushTS && leftTS > rightPartitionFlushTS && leftTS > rightTS && !(leftTS <= lastRightProbe && leftTS <= leftPartitionFlushTS))
						|| rightTS > leftPartitionFlushTS || leftTS > leftPartitionFlushTS)
						return outputJoinTuple(match, currentTuple);
				} while (true);
				processingTimestampProbe = false;
			}
			
			if (processingInput) {
				// Get input tuple and process
				if (readInputTuple()) {
					// Read a tuple from currentInput
					if (currentInput == 1 || probeRightTable) {
						probeMatches = hashTable.probe(currentTuple, currentInput);
						currentProbeIndex = 0;
						processingProbe = (probeMatches != null);
					}
					// For M:1, a right tuple that already found its match is passed with the flag
					// set so the table need not keep it; the result counts tuples written to disk.
					int avoided = hashTable.getInsertsAvoided();
					int numOutput = hashTable.insert(currentTuple, currentInput, processingProbe && !isMNJoin);
					// An outer join's tuple without a match that the table did not keep, as the other
					// input has ended and nothing of it for this key is on disk, gets its null row now.
					if (!processingProbe && hashTable.getInsertsAvoided() > avoided
							&& (currentInput == 0 ? isLeftOuterJoin : isRightOuterJoin)) {
						probeMatches = new ArrayList(1);
						probeMatches.add(currentInput == 0 ? nullRightTuple : nullLeftTuple);
						currentProbeIndex = 0;
						processingProbe = true;
					}

					incrementTupleIOs(numOutput);
					incrementPageIOs(numOutput / BLOCKING_FACTOR);
					
					if (hashTable.hasOverflow()) {
						// The first overflow ends phase one, switching to the phase-two read ratio
						// for the rest of the input.
						if (inPhaseOne) {	// First time we flush, switch to phase 2 sample rates.
							inPhaseOne = false;
							leftSampleRate = leftSampleRatePhase2;
							rightSampleRate = rightSampleRatePhase2;
						}
						biasedFlush();
					}
					continue;
				} else {	// End of input.
					// Do cleanup of in-memory stuff, will write to disk.
					processingInput = false;
					currentInput = 1;	// Cleanup probes with right tuples read from partition files.
					// At end of input every in-memory partition is written out frozen, stamped
					// with the last timestamp.
					int numOutput = hashTable.close(DualHashTable.IS_FROZEN, timestamp);
					incrementTupleIOs(numOutput);
					incrementPageIOs((int)Math.ceil(numOutput/(double)BLOCKING_FACTOR));

					// Now start second phase, going through all frozen partitions and probing (from each file version)
					firstCleanupPass = true;
					partitionFileIndex = 0;
					currentPartitionIndex = 0;
					processingProbeInput = false;
					// 0 = both sides still in memory, nothing left to do; 1 = left side in memory,
					// so its right files are probed in the first pass; 2 = left side frozen, so it
					// is reloaded from disk in the second pass.
					partCleanup = new int[numPartitions];
					int phase1 = 0, phase2 = 0;
					for (int i = 0; i < numPartitions; i++) {
						if (hashTable.getPartitionState(0, i) == DualHashTable.IS_EXPANDING &&
								hashTable.getPartitionState(1, i) == DualHashTable.IS_EXPANDING)
							partCleanup[i] = 0;
						else if (hashTable.getPartitionState(0, i) == DualHashTable.IS_EXPANDING) {
							partCleanup[i] = 1;
							phase1++;
						}
						else {
							partCleanup[i] = 2;
							phase2++;
						}
					}
					if (UnityDriver.DEBUG == true)
						System.out.println("Number of partitions: " + numPartitions + " Total frozen: " + (phase1 + phase2) + " Phase1: " + phase1 + " Phase 2: " + phase2);

					continue;
				}
			} else if (processingProbeInput) {
				if (currentTuple.read(probeFile)) {
					incrementTupleIOs();
					if (ioCounter-- == 0) {
						ioCounter = BLOCKING_FACTOR - 1;
						incrementPageIOs();
					}
					probeMatches = hashTable.probe(currentTuple, 1);
					processingProbe = false;
					processingTimestampProbe = false;
					if (probeMatches == null && isRightOuterJoin) {
						probeMatches = new ArrayList(1);
						probeMatches.add(nullLeftTuple);
						processingProbe = true;
					} else if (probeMatches != null &&  usingTupleTS)
						processingTimestampProbe = true;
					else if (probeMatches != null)
						processingProbe = true;
					currentProbeIndex = 0;
					continue;
				} else {
					// Close the right partition, and switch file.
					processingProbeInput = false;
					currentInput = 1;
					FileManager.closeFile(probeFile);
				}
			}

			// Otherwise, we need to do cleanup.
			if (firstCleanupPass) {
				// If we are done processing current file, look for next
				if (partCleanup[currentPartitionIndex] != 1 || partitionFileIndex >= hashTable.getNumFiles(1,currentPartitionIndex)) {
					currentPartitionIndex++;
					while (currentPartitionIndex < numPartitions && partCleanup[currentPartitionIndex] != 1)
						currentPartitionIndex++;
					partitionFileIndex = 0;
				}

				if (currentPartitionIndex >= numPartitions) {
					// Done first cleanup pass.
					// Output unmatched left tuples for a left outer join.
					firstCleanupPass = false;
					if (isLeftOuterJoin) {
						ArrayList tmp = hashTable.getNonJoinedLeft();
						// The left partitions whose right files this pass probed give theirs too.
						for (int i = 0; i < numPartitions; i++)
							if (partCleanup[i] == 1)
								tmp.addAll(hashTable.getPartitionTuples(0, i));
						if (BGresults == null)
							BGresults = new ArrayList(tmp.size());
						for (int x = 0; x < tmp.size(); x++)
							if (((TupleTS)tmp.get(x)).getTimestamp() > 0)
								BGresults.add(outputJoinTuple((Tuple)tmp.get(x), nullRightTuple));
					}
					/* Clear the table.  No need to clear right side, since we did
					 * that when we probed left purge tuple.
					 */			
					hashTable.empty();
					currentPartitionIndex = 0;
					partitionFileIndex = 0;
					continue;
				}
				
				ArrayList fileList = hashTable.getPartitionFileNames(1,currentPartitionIndex);
				if (fileList.size() == 0) {
					currentPartitionIndex++;
					continue;
				}
				String fileName = (String)fileList.get(partitionFileIndex);
				probeFile = FileManager.openInputFile(fileName);
				processingProbeInput = true;
				if (usingTupleTS)
					currentTuple = new TupleTS(schemas[1], 0);
				else
					currentTuple = new Tuple(schemas[1]);
				
				ArrayList flushTimes = hashTable.getPartitionFlushTimes(1,currentPartitionIndex);
				rightPartitionFlushTS = ((Integer)flushTimes.get(partitionFileIndex)).intValue();
				// In the first pass the left partition never went to disk, so its flush time is
				// treated as infinite.
				leftPartitionFlushTS = MAX_INT;
				ArrayList probeTimes = hashTable.getPartitionProbeTimes(1,currentPartitionIndex);
				lastRightProbe = ((Integer)probeTimes.get(partitionFileIndex)).intValue();
				partitionFileIndex++;	// Move to next file for next pass.
				ioCounter = BLOCKING_FACTOR - 1;
				continue;
			} else {
				// Second pass: load the left partition into memory and probe it with the right partition files.
				if (currentPartitionIndex >= numPartitions)
					return null;	// Done with join!!!
				
				// Handle next partition if need to.
				boolean newPartition = (currentPartitionIndex == 0 && partitionFileIndex == 0);
				if (partCleanup[currentPartitionIndex] != 2 || partitionFileIndex >= hashTable.getNumFiles(1,currentPartitionIndex)) {
					currentPartitionIndex++;
					while (currentPartitionIndex < numPartitions && partCleanup[currentPartitionIndex] != 2)
						currentPartitionIndex++;
					partitionFileIndex = 0;
					newPartition = true;
				}
				if (currentPartitionIndex >= numPartitions) {
					// A left outer join's unmatched left tuples reloaded in this pass get their null rows.
					for (int i = 0; isLeftOuterJoin && i < numPartitions; i++) {
						if (partCleanup[i] != 2)
							continue;
						ArrayList tmp = hashTable.getPartitionTuples(0, i);
						for (int x = 0; x < tmp.size(); x++)
							if (((TupleTS)tmp.get(x)).getTimestamp() > 0)
								BGresults.add(outputJoinTuple((Tuple)tmp.get(x), nullRightTuple));
					}
					if (BGresults != null && BGresults.size() > 0)
						continue;
					return null;
				}

				if (newPartition) {
					// Load all files of the left partition into memory.
					ArrayList fileList = hashTable.getPartitionFileNames(0,currentPartitionIndex);
					Tuple leftT;
					if (usingTupleTS) {
						leftT = new TupleTS(schemas[0], 0);
						currentTuple = new TupleTS(schemas[1], 0);
					} else {
						leftT = new Tuple(schemas[0]);
						currentTuple = new Tuple(schemas[1]);
					}
					for (int i = 0; i < fileList.size(); i++) {
						String fileName = (String)fileList.get(i);
						BufferedInputStream buildFile = FileManager.openInputFile(fileName);
						hashTable.setPartitionState(0, currentPartitionIndex, DualHashTable.IS_EXPANDING);
						int count = 0;
						if (usingTupleTS) {
							while (leftT.read(buildFile)) {
								count++;
								hashTable.insert(new TupleTS((TupleTS)leftT), 0, false);
							}
						} else {
							while (leftT.read(buildFile)) {
								count++;
								hashTable.insert(new Tuple(leftT), 0, false);
							}
						}
						FileManager.closeFile(buildFile);
						incrementTupleIOs(count);
						incrementPageIOs((int)Math.ceil(count/(double)BLOCKING_FACTOR));
					}
					ArrayList flushTimes = hashTable.getPartitionFlushTimes(0,currentPartitionIndex);
					// Only the first left flush time is used as the flush time for the whole
					// reloaded partition.
					leftPartitionFlushTS = ((Integer)flushTimes.get(0)).intValue();
				}
				
				ArrayList fileList = hashTable.getPartitionFileNames(1,currentPartitionIndex);
				String fileName = (String)fileList.get(partitionFileIndex);
				probeFile = FileManager.openInputFile(fileName);
				processingProbeInput = true;
				ArrayList flushTimes = hashTable.getPartitionFlushTimes(1,currentPartitionIndex);
				ArrayList probeTimes = hashTable.getPartitionProbeTimes(1,currentPartitionIndex);
				rightPartitionFlushTS = ((Integer)flushTimes.get(partitionFileIndex)).intValue();
				lastRightProbe = ((Integer)probeTimes.get(partitionFileIndex)).intValue();
				partitionFileIndex++;
				ioCounter = BLOCKING_FACTOR - 1;
			}
		}
	}

	// Flushes the largest non-frozen right partition, or if there is none,
	// a left partition (preferring the smallest one above MIN_FLUSH_SIZE).
	private void biasedFlush() throws IOException {
		DualHashTable.PartitionInfo[] partitions = hashTable.getPartitionInfo();
		
		int flushSize = -1;
		int flushIndex = -1;
		int source = 1;
		
		for (int i = 0; i < numPartitions; i++) {
			// Right partitions sit at indices numPartitions..2*numPartitions-1 of the info array;
			// left ones at 0..numPartitions-1.
			int partIndex = numPartitions + i;
			if (partitions[partIndex].getState() != DualHashTable.IS_FROZEN)
				if (partitions[partIndex].getNumTuples() > flushSize) {
					flushSize = partitions[partIndex].getNumTuples();
					flushIndex = i;
				}
		}

		// With no right partition left to flush, a left partition is flushed instead, preferring
		// the smallest holding more than MIN_FLUSH_SIZE tuples so small ones stay in memory; the
		// partition under background probe is never chosen.
		if (flushIndex == -1) {		// We have a minimum size we need to keep in
			// memory to reduce disk IO.
			probeRightTable = false;
			flushSize = MAX_INT;
			source = 0;
			for (int i = 0; i < numPartitions; i++) {
				if (i == BGPartitionIndex)
					continue;	// Don't flush background partition.
				if (partitions[i].getState() != DualHashTable.IS_FROZEN
						&& partitions[i].getNumTuples() < flushSize
						&& partitions[i].getNumTuples() > MIN_FLUSH_SIZE) {
					flushSize = partitions[i].getNumTuples();
					flushIndex = i;
				}
			}
			
			// Falls back to the largest unfrozen left partition when none exceeds MIN_FLUSH_SIZE.
			if (flushIndex == -1) {
				flushSize = 0;
				// Just flush largest left partition.
				for (int i = 0; i < numPartitions; i++) {
					if (i == BGPartitionIndex)
						continue;	// Don't flush background partition.
					if (partitions[i].getState() != DualHashTable.IS_FROZEN
							&& partitions[i].getNumTuples() > flushSize) {
						flushSize = partitions[i].getNumTuples();
						flushIndex = i;
					}
				}
			}
		}
		
		hashTable.flush(source, flushIndex, DualHashTable.IS_FROZEN, timestamp);
		incrementTupleIOs(flushSize);
		incrementPageIOs((int)Math.ceil(flushSize/(double)BLOCKING_FACTOR));
	}

	// Starts the background process, choosing a partition to process.
	// May change state of a processing partition, or leave as frozen.
	private void startBGProcess() throws IOException {
		DualHashTable.PartitionInfo[] partitions = hashTable.getPartitionInfo();
		int longestTime = MAX_INT;
		int partIndex = -1;
		int fileIndex = -1;
		boolean doDelete = false;

		// Find a frozen right partition whose left partition is not frozen, with the
		// earliest probe time that is at least MIN_TIME_DIFF_PROBE in the past.
		if (partIndex == -1) {
			for (int i = 0; i < numPartitions; i++) {
				int pIdx = numPartitions + i;
				int lProbeTime = partitions[pIdx].getLongestProbeTime(MIN_BG_PART_SIZE);
				if (partitions[pIdx].getState() == DualHashTable.IS_FROZEN
						&& partitions[i].getState() != DualHashTable.IS_FROZEN
						&& lProbeTime < longestTime &&
						timestamp - lProbeTime >= MIN_TIME_DIFF_PROBE) {
					longestTime = lProbeTime;
					partIndex = pIdx;
					fileIndex = partitions[pIdx].getFileIdx();
				}
			}
		}

		if (partIndex != -1) {
			BGThreadActive = true;
			BGPartitionIndex = partIndex;
			// Here, if last file, create a new one for probes.
			if (fileIndex == partitions[partIndex].fileNames.size()-1) {
				if (partitions[partIndex].createNewOutputFile(1, timestamp))
					partitions[partIndex].probeTimes.add(new Integer(timestamp));
			}

			String fileName = (String)partitions[partIndex].fileNames.get(fileIndex);
			BufferedInputStream BGProbeFile = FileManager.openInputFile(fileName);
			ArrayList flushTimes = hashTable.getPartitionFlushTimes(1,partIndex - numPartitions);
			rightPartitionFlushTS = ((Integer)flushTimes.get(fileIndex)).intValue();

			// Set probe time for this partition in main hashjoin
			partitions[partIndex].probeTimes.set(fileIndex, new Integer(timestamp));
			if (doDelete) {
				partitions[partIndex].probeTimes.remove(fileIndex);
				partitions[partIndex].flushTimes.remove(fileIndex);
				partitions[partIndex].fileNames.remove(fileIndex);
			}
			// For M:N newFname stays empty and the original file name is kept, because matched
			// tuples may still match later left tuples.
			String newFname = "";
			if (!isMNJoin) {
				// Create a new temp file and replace this active one for the
				//   partition.  We'll write back all the non-matching tuples.
				newFname = FileManager.createTempFileName(fileName.substring(0, 6));
				partitions[partIndex].fileNames.set(fileIndex, newFname);
			}

			BGThread bgthread = new BGThread(this, BGProbeFile, rightPartitionFlushTS, longestTime, doDelete, fileName, newFname);
			// run() is called directly, not start(), so the background work runs on the calling
			// thread before startBGProcess returns.
			bgthread.run();
		}
	}

	/** Reads the next tuple from the input operators.  Stores the tuple
	 *   in currentTuple and sets currentInput to the correct source.
	 * While waiting for buffered input, may start the background
	 *   operation.
	 */
	private boolean readInputTuple() throws IOException {
		// Reads left until leftReadCounter reaches 0, then right until rightReadCounter reaches 0;
		// each counter is refilled when the other hits 0. E.g. rates 3 and 1 give L,L,L,R,L,L,L,R.
		currentInput = 0;
		if (endLeft)
			currentInput = 1;
		else if (leftReadCounter <= 0 && rightReadCounter > 0 && !endRight)
			currentInput = 1;
 
		if (bothInputsBuffered) {
			BufferOperator op = (BufferOperator)input[currentInput];
			int otherInput = (currentInput + 1) % 2;
			BufferOperator op2 = (BufferOperator)input[otherInput];

			long startTime = System.currentTimeMillis();
			while (true) {
				// Here, we have nothing to do.  So try a background process, then yield.
				if (useBGProcess == true && BGThreadActive == false
						&& (endLeft || endRight) && !(endLeft && endRight)) {
					startBGProcess();
				}
				// The end of either input is noticed whichever one is scheduled; a finished left
				// stream triggers a full right purge before continuing.
				if (endLeft == false && ((BufferOperator)input[0]).endInput()) {
					endLeft = true;
					hashTable.setLeftInputFinished(true);
					// Do a complete right-purge, joining any outstanding
					// right tuples on disk with in-memory left partitions.
					doRightPurge();
					// Unmatched right tuples held in memory get their null rows, as when the
					// left input's end is read.
					if (isRightOuterJoin) {
						ArrayList tmp = hashTable.getNonJoinedRight();
						for (int x = 0; x < tmp.size(); x++)
							BGresults.add(outputJoinTuple(nullLeftTuple, (Tuple)tmp.get(x)));
					}
				}
				if (endRight == false && ((BufferOperator)input[1]).endInput()) {
					hashTable.setRightInputFinished(true);
					if (isLeftOuterJoin) {
						ArrayList tmp = hashTable.getNonJoinedLeft();
						if (BGresults == null)
							BGresults = new ArrayList(tmp.size());
						for (int x = 0; x < tmp.size(); x++)
							BGresults.add(outputJoinTuple((Tuple)tmp.get(x), nullRightTuple));
					}
					hashTable.clearRightFinished();
					endRight = true;
				}
				
				if (endLeft && endRight)
					return false;	// Both inputs done, and all memory cleared.

				// Prefer the scheduled input; if it has nothing ready, take whatever the other
				// input has rather than wait.
				if (op.endInput() == false && op.hasNext()) {
					// Read from the selected input
					break;
				} else if (op2.endInput() == false && op2.hasNext()) {
					// Switch to the other input.
					currentInput = otherInput;
					break;
				}
				
				// We've got nothing to do, now for some background tasks.
				long currentTime = System.currentTimeMillis();
				long elapsedTime = currentTime - startTime;
				
				if (useBGProcess == true && BGThreadActive == false
						&& inPhaseOne == false
						&& !(endLeft && endRight)
						// Check input timeout
						&& (elapsedTime > TIME_NO_INPUT ||
								(endLeft && elapsedTime > END_LEFT_TIME_NO_RIGHT_INPUT) ||
								currentTime - lastSRead > TIME_NO_RIGHT_INPUT)) {
					startBGProcess();
				}
				// Neither input has a tuple ready; after an optional background probe the thread
				// yields and polls again.
				Thread.yield();
			}
		}

		if (currentInput == 0) {
			leftReadCounter--;
			if (leftReadCounter == 0)
				rightReadCounter = rightSampleRate;
		} else {
			rightReadCounter--;
			if (rightReadCounter == 0)
				leftReadCounter = leftSampleRate;

			lastSRead = System.currentTimeMillis();
		}

		currentTuple = input[currentInput].next();

		if (currentTuple == null) {
			// Have we finished one of the streams?
			if (currentInput == 0) {
				endLeft = true;
				hashTable.setLeftInputFinished(true);
				if (isRightOuterJoin) {
					ArrayList tmp = hashTable.getNonJoinedRight();
					if (BGresults == null)
						BGresults = new ArrayList(tmp.size());
					for (int x = 0; x < tmp.size(); x++)
						BGresults.add(outputJoinTuple(nullLeftTuple, (Tuple)tmp.get(x)));
				}
				hashTable.clearLeftFinished();
			} else {
				hashTable.setRightInputFinished(true);
				if (isLeftOuterJoin) {
					ArrayList tmp = hashTable.getNonJoinedLeft();
					if (BGresults == null)
						BGresults = new ArrayList(tmp.size());
					for (int x = 0; x < tmp.size(); x++)
						BGresults.add(outputJoinTuple((Tuple)tmp.get(x), nullRightTuple));
				}
				hashTable.clearRightFinished();
				endRight = true;
			}
			if (endLeft && endRight)
				return false;		// Both streams done.
			// One stream just ended; reading again takes the other stream, since endLeft or
			// endRight now forces the choice.
			return readInputTuple();
		}

		// The timestamp counts tuples read from both inputs, so it orders arrivals across streams
		// starting at 1.
		timestamp++;
		if (usingTupleTS)
			currentTuple = new TupleTS(currentTuple, timestamp);
		incrementTuplesRead();
		return true;
	}

	// Joins the right partition files on disk with their left partitions
	// held entirely in memory.  This will be run after the left input stream
	// has been exhausted.
	private void doRightPurge() {
		DualHashTable.PartitionInfo[] partitions = hashTable.getPartitionInfo();
		int outputCount = 0;
		if (BGresults == null)
			BGresults = Collections.synchronizedList(new LinkedList());
		Tuple probeT;
		if (usingTupleTS)
			probeT = new TupleTS(schemas[1], 0);
		else
			probeT = new Tuple(schemas[1]);

		try {
			for (int p = 0; p < numPartitions; p++) {
				int probePartIndex = p + numPartitions;
				// Only partitions whose left side never went to disk are purged here, since the
				// whole left side is in memory.
				if (partitions[p].getNumFiles() == 0 && partitions[probePartIndex].getNumFiles() != 0) {
					// Flush current set for probe partition, before reading
					// them from disk.  Keeps things simple.
					partitions[probePartIndex].close();
					ArrayList probeFiles = partitions[probePartIndex].fileNames;
					// Right files are read newest first; each file's probe time is updated to now
					// so later probes skip these pairs.
					for (int i = probeFiles.size()-1; i >= 0; i--) {
						String fileName = (String)probeFiles.get(i);
						BufferedInputStream BGProbeFile = FileManager.openInputFile(fileName);
						ArrayList flushTimes = partitions[probePartIndex].flushTimes;
						rightPartitionFlushTS = ((Integer)flushTimes.get(i)).intValue();
						int lastProbe = ((Integer)partitions[probePartIndex].probeTimes.get(i)).intValue();
						// Set probe time for this partition in main hashjoin
						partitions[probePartIndex].probeTimes.set(i, new Integer(timestamp));
						int count = 0;
						
						while (probeT.read(BGProbeFile)) {
							count++;
							
							ArrayList probeMatches = hashTable.probe(probeT, 1);
							if (probeMatches == null) {
								if (!isRightOuterJoin)
									continue;
								// With timestamps, a right tuple with no match gets a null-padded
								// row only if its timestamp is still positive, so one already
								// joined is not also output as unmatched.
								if (!usingTupleTS || ((TupleTS)probeT).getTimestamp() > 0) {
									BGresults.add(outputJoinTuple(nullLeftTuple, probeT));
									outputCount++;
									continue;
								}
								continue;
							}
							for (int j = 0; j < probeMatches.size(); j++) {
								if (isMNJoin) {
									TupleTS match = (TupleTS)probeMatches.get(j);
									// A joined tuple's timestamp is negated, so compare absolute values.
									int buildTS = Math.abs(match.getTimestamp());
									int probeTS = Math.abs(((TupleTS)probeT).getTimestamp());
									// For M:N, left tuples at or before the last probe of this
									// file were already joined with it; only later arrivals can
									// give new results.
									if (buildTS > lastProbe) {
										// True if the time of p >= time written to disk && p.t >= s.t) || (p.t < written to disk && s.t > last_probe)
										boolean notGenerated = false;
										// A right tuple written to disk before its flush time
										// missed every later left tuple; one arriving after the
										// flush already met the left tuples older than itself in
										// memory, so only newer left tuples are new.
										notGenerated = (probeTS > rightPartitionFlushTS && (buildTS > probeTS)) || probeTS <= rightPartitionFlushTS;
										if (notGenerated) {
											BGresults.add(outputJoinTuple(match, probeT));
											outputCount++;
										}
									}
								} else {
									// m-1, just add match
									Tuple match = (Tuple)probeMatches.get(j);
									BGresults.add(outputJoinTuple(match, probeT));
									outputCount++;
								}
							}
						}
						FileManager.closeFile(BGProbeFile);
						incrementTupleIOs(count);
						incrementPageIOs((int)Math.ceil(count/(double)BLOCKING_FACTOR));
						BGIOs += count;
					}
					// The right partition is cleared after the purge, so its files are not probed
					// again in cleanup.
					partitions[probePartIndex].clear();
				}
			}
		} catch (IOException e) {System.out.println(e);}
	}

	private Tuple outputJoinTuple(Tuple left, Tuple right) {
		Tuple t = new Tuple(left, right, getOutputRelation());
		// Negate timestamps if a TupleTS.
		if (left instanceof TupleTS)
			((TupleTS)left).negateTimestamp();
		if (right instanceof TupleTS)
			((TupleTS)right).negateTimestamp();
		incrementTuplesOutput();
		return t;
	}
	
	private static class BGThread extends Thread {
		final EarlyHashJoin owner;
		private Tuple probeTuple;
		private BufferedInputStream BGProbeFile;
		private int lastProbeRight;
		private int rightPartitionFlushTS;
		private boolean deleteFile;
		private String fileName;
		private String newFileName;
		private BufferedOutputStream BGOutputFile;
	
		public BGThread(EarlyHashJoin join,
				BufferedInputStream file, int rightFlushTS,
				int rightProbeTS, boolean delFile, String fname, String newFname) {
			owner = join;
			if (join.usingTupleTS)
				probeTuple = new TupleTS(join.schemas[1], 0);
			else
				probeTuple = new Tuple(join.schemas[1]);
			// Results still queued from an earlier step stay in the owner's list, ahead of these.
			if (join.BGresults == null)
				join.BGresults = Collections.synchronizedList(new LinkedList());
			BGProbeFile = file;
			lastProbeRight = rightProbeTS;
			rightPartitionFlushTS = rightFlushTS;
			deleteFile = delFile;
			fileName = fname;
			newFileName = newFname;
		}
		
		public void run() {
			int count = 0;
			int inNewFile = 0;
			try {
				// For M:1 the probed file is rewritten with only non-matching tuples, since a
				// right tuple that found its single left match never needs to be probed again.
				if (!owner.isMNJoin && !deleteFile)
					BGOutputFile = FileManager.openOutputFile(newFileName);

				while (probeTuple.read(BGProbeFile)) {
					owner.incrementTupleIOs();
					owner.BGIOs++;
					ArrayList probeMatches = owner.hashTable.probe(probeTuple, 1);
					
					if (!owner.isMNJoin) {
						// M-1, write back non-matching tuples
						if (probeMatches == null) {
							probeTuple.write(BGOutputFile);
							owner.BGIOs++;
							inNewFile++;
							continue;
						}
						for (int i = 0; i < probeMatches.size(); i++) {
							Tuple match = (Tuple)probeMatches.get(i);
							owner.BGresults.add(owner.outputJoinTuple(match, probeTuple));
							count++;
						}
					} else {
						if (probeMatches == null)
							continue;
						for (int i = 0; i < probeMatches.size(); i++) {
							TupleTS match = (TupleTS)probeMatches.get(i);
							// For M-M join only output timetamps of last probe, and this probe.
							int leftTS = Math.abs(match.getTimestamp());
							int rightTS = Math.abs(((TupleTS)probeTuple).getTimestamp());

							if (leftTS > lastProbeRight) {
								// Same rule as in doRightPurge: skip pairs produced in memory or
								// by an earlier probe of this file.
								boolean notGenerated = (rightTS > rightPartitionFlushTS && leftTS > rightTS) || rightTS <= rightPartitionFlushTS;
								if (notGenerated) {
									owner.BGresults.add(owner.outputJoinTuple(match, probeTuple));
									count++;
								}
							}
						}
					}
				}
				FileManager.closeFile(BGProbeFile);
				if (!owner.isMNJoin && !deleteFile)
					FileManager.closeFile(BGOutputFile);
				// For M:1 the rewritten file has replaced the probed one in the partition's list.
				if (deleteFile || !owner.isMNJoin)
					FileManager.deleteFile(fileName);
			} catch (Exception e) {
				System.out.println("BGThread exception: " + e);
			}
			// Cleared even after an exception so another background probe can be started.
			owner.BGThreadActive = false;
		}
	}
	
	public int getLeftSampleRatePhase1() { return leftSampleRatePhase1; }
	
	public int getRightSampleRatePhase1() { return rightSampleRatePhase1; }
	
	public boolean isLeftOuterJoin() {
		return isLeftOuterJoin;
	}
	
	public boolean isRightOuterJoin() {
		return isRightOuterJoin;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer(250);
		sb.append("EARLY HASH JOIN: ");
		sb.append(predicate.toString(input[0].getOutputRelation(), input[1].getOutputRelation()));
		sb.append("   (BufferSizeInTuples=" + BUFFER_SIZE + " ; ISMNJoin=" + isMNJoin + " ; IsLeftOuter=" + isLeftOuterJoin + " ; IsRightOuter=" + isRightOuterJoin + ")");
		return sb.toString();
	}
}
