package unity.operators;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

import unity.io.FileManager;
import unity.predicates.EquiJoinPredicate;
import unity.relational.Relation;
import unity.relational.Tuple;
import unity.relational.TupleXJoin;

/**
 * XJoin implements the adaptive XJoin operator for Unity, an equijoin algorithm that handles delays in
 * input tuples.
 */
public class XJoin extends Operator
{
    private DualHashTable hashTable;
    private int numPartitions;
    
    /**
     * This is the departure timestamp given to each newly read tuple, so it compares later than
     * the running timestamps.
     */
    private static int MAX_INT = 999999999;
    
    private boolean OPTIMIZATION_ON = true;
    
    private boolean isMNJoin;
	
    private EquiJoinPredicate predicate;
    private Relation[] schemas;
    
    /** Internal variables **/
	private boolean[] bufferedInput;
	private boolean bothInputsBuffered;
	
	private Tuple currentTuple;
	private int currentInput;
	private boolean endLeft;
	private boolean endRight;
	/**
	 * Shared clock starting at 1. Each tuple read, each flush and each completed blocked-phase
	 * merge takes its own value.
	 */
	private int timestamp;

	private boolean processingProbe;
	private boolean processingTimestampProbe;
	private boolean processingInput;
	
	private ArrayList probeMatches;
	private int currentProbeIndex;

    private int currentPartitionIndex;
    private int partitionFileIndex;
    
    private boolean processingProbeInput;
    private BufferedInputStream probeFile;
    private boolean cleanupMemoryProbe;
    private ArrayList rightTuples;
    private int currentRightIndex;

    private LinkedList[][] timestampList;
    /**
     * Holds, per side and partition, the timestamp of the latest flush, or -1 if there has been
     * none.
     */
    private int[][] lastDepartures;

	private boolean blocked;
	private boolean midBlockProcessing;

	private int tester;
	
	private int ioCounter;
	
	/**
	 * Records one merge of flushed right files with memory-resident left tuples: the partition's
	 * last right flush at that moment and the merge's own timestamp.
	 */
	private class Timing{
		public int lastDeparture;
		public int probeTime;
		
		public Timing(int lastDeparture, int probeTime){
			this.lastDeparture = lastDeparture;
			this.probeTime = probeTime;
		}
	}
	

	/** Constructor */
	public XJoin(Operator[] in, EquiJoinPredicate p, int bsize, int bfr, int numpart, boolean MNJoin)
	{
		super(in, bfr, bsize);
		numPartitions = numpart;
		isMNJoin = MNJoin;
        predicate = p;

	}

	/** Initializes the XJoin operator: initializes both inputs, builds the output
	 *  schema and sets up the hash tables and timestamp lists.
	 */
	public void init() throws IOException
	{   
		input[0].init();
		input[1].init();
        
        /** Set the input and output schemas **/
		schemas = new Relation[2];
		schemas[0] = input[0].getOutputRelation();
		schemas[1] = input[1].getOutputRelation();

		Relation out = new Relation(schemas[0]);
		out.mergeRelation(schemas[1]);
		setOutputRelation(out);
		
		bufferedInput = new boolean[2];
		bufferedInput[0] = input[0].isBuffered();
		bufferedInput[1] = input[1].isBuffered();
		bothInputsBuffered = bufferedInput[0] && bufferedInput[1];
		
		/** Set-up internal hash tables **/
		hashTable = new DualHashTable(BUFFER_SIZE, numPartitions, BLOCKING_FACTOR,
										schemas[0], schemas[1], predicate, OPTIMIZATION_ON && !isMNJoin);
		
		endLeft = false;
		endRight = false;
		timestamp = 1;

		processingInput = true;
		processingProbe = false;
		processingTimestampProbe = false;

		tester = 0;
		
		blocked = false;
		midBlockProcessing = false;
	
		/** Initialize timestamps **/
        timestampList = new LinkedList[2][numPartitions];
		lastDepartures = new int[2][numPartitions];
		for (int i=0; i<numPartitions; i++){
			timestampList[0][i] = new LinkedList();
			timestampList[1][i] = new LinkedList();
			lastDepartures[0][i] = -1;
			lastDepartures[1][i] = -1;
		}
	}

	/** Clears the hash table and prints statistics. */
	public void close() throws IOException
	{
		hashTable.clear();
		
		System.out.println("Statistics:");
		int ia = hashTable.getInsertsAvoided();
		int td = hashTable.getTuplesDiscarded();
		// Each avoided insert or discarded tuple counts as two I/Os, so 30 and 20 report 100.
		System.out.println("Inserts avoided: " + ia + " Tuples discarded: " + td + " Total I/Os saved: " + (2*(ia + td)));
	}

	/**
	 * Returns true if a tuple should not be merged at this stage, which is determined if
	 * the tuple's timestamp range is overlaped with a merge range in the timestamp list.
	 */
	public boolean alreadyMerged(int arrive, int depart, int pArrive, int pDepart, int part, int source){
		Timing t;
		
		// Timings are appended in timestamp order, so scanning backwards visits the latest merges
		// first.
		for (int i=timestampList[source][part].size()-1; i>=0; --i){
			t = (Timing) timestampList[source][part].get(i);
			
			if (pDepart > t.lastDeparture) return false; //If the probe tuple has departed after this point in time
		
			if (t.probeTime > arrive && t.probeTime < depart) return true; //If this merge happened between probe tuple's arrival and departure
		}
		
		return false;
	}
	
	/**
	 * Returns the next joined tuple in this pipeline. Input tuples are read
	 * alternately from both inputs, probed against the other side and inserted
	 * into the hash table. While blocked, flushed right partitions are joined with
	 * the memory-resident left tuples; once all input is read, the disk-resident
	 * partitions are joined.
	 */
	public Tuple next() throws IOException
	{
		TupleXJoin probeTuple, match;
		int leftATS, leftDTS, rightATS, rightDTS;
		
		while (true){
		
			if (processingProbe){
				if (currentProbeIndex < probeMatches.size()){
					Tuple matched = (Tuple) probeMatches.get(currentProbeIndex++);
					// Keeps the left tuple's columns before the right tuple's, matching the output
					// relation.
					if (currentInput == 1) return outputJoinTuple(matched, currentTuple);  //order matters
					return outputJoinTuple(currentTuple, matched);
				}					
		
				processingProbe = false;
			}
			
			if (processingTimestampProbe){
				probeTuple = (TupleXJoin) currentTuple;
				while (currentProbeIndex < probeMatches.size()){
					match = (TupleXJoin) probeMatches.get(currentProbeIndex++);
					
					leftATS = match.getArrivalTimestamp();	
					rightATS = probeTuple.getArrivalTimestamp();
					leftDTS = match.getDepartureTimestamp();
					rightDTS = probeTuple.getDepartureTimestamp();
					
					// Example: left [5,20] and right [25,MAX_INT] were never in memory together,
					// so the pair is a candidate.
					if (rightDTS < leftATS || leftDTS < rightATS){ //Pairs that were in memory together have already been joined
						// While blocked, only right-side merges are checked. Once input has ended,
						// a merge recorded for either side excludes the pair.
						if (blocked &&
							!alreadyMerged(leftATS, leftDTS, rightATS, rightDTS, currentPartitionIndex, 1)){
							return outputJoinTuple(match, currentTuple);
						}
						
						if (!blocked &&
							!alreadyMerged(leftATS, leftDTS, rightATS, rightDTS, currentPartitionIndex, 1) &&
							!alreadyMerged(rightATS, rightDTS, leftATS, leftDTS, currentPartitionIndex, 0)){
							return outputJoinTuple(match, currentTuple);
						}
					}
				}
				
				processingTimestampProbe = false;
			}
			
			// A blocked step suspends input reading until the cleanup below finishes or finds
			// nothing to do.
			if (blocked) processingInput = false;

			/**
			 * Input reading stage
			 */
			if (processingInput){
				if (!readInputTuple()){  //No more input tuples
					processingInput = false;
					blocked = false;
					// All input is read, so what remains is flushed and the join proceeds
					// partition by partition. The index starts at -1 because initPartition
					// increments it first.
					int numOutput = hashTable.close(DualHashTable.IS_FROZEN, timestamp);
					incrementTupleIOs(numOutput);
					// Pages round up, so 25 tuples with blocking factor 10 count as 3.
					incrementPageIOs((int) Math.ceil((double)numOutput / BLOCKING_FACTOR));

					currentPartitionIndex = -1;
					if (!initPartition()) return null;

					continue;					
				}
			
				probeMatches = hashTable.probe(currentTuple, currentInput); 
				currentProbeIndex = 0;
				processingProbe = (probeMatches != null);

				// The duplicate-avoiding flag is set only when optimization is on, this tuple
				// found matches and isMNJoin is false.
				int numOutput = hashTable.insert(currentTuple, currentInput, OPTIMIZATION_ON && processingProbe && !isMNJoin);

				incrementTupleIOs(numOutput); //Output tuples that were potential duplicates
				incrementPageIOs(numOutput / BLOCKING_FACTOR);

				if (hashTable.hasOverflow()){
					// Memory is full, so the largest partition is spilled to disk.
					largestFlush();
				}
				
				continue;
			}

			/**
			 * Memory cleanup phase
			 */
			if (blocked){
				if (midBlockProcessing){

					// In the blocked phase, the chosen partition's right files are read in order
					// and each tuple is probed against the memory-resident left tuples.
					if (!currentTuple.read(probeFile)){
						partitionFileIndex++;
						FileManager.closeFile(probeFile);		
						
						ArrayList fileList = hashTable.getPartitionFileNames(1, currentPartitionIndex);
						if (partitionFileIndex < fileList.size()){
							String fileName = (String) fileList.get(partitionFileIndex);
							
							probeFile = FileManager.openInputFile(fileName);	
							currentTuple = new TupleXJoin(schemas[1]);

							ioCounter = BLOCKING_FACTOR-1; 
							continue;
						} else{
							midBlockProcessing = false;
							blocked = false;
							processingInput = true;

							/** Update timestamps **/
							Timing timing = new Timing(lastDepartures[1][currentPartitionIndex], timestamp++);
							timestampList[1][currentPartitionIndex].add(timing);
							
							continue;
						}
					}
					
					incrementTupleIOs();
					// One page is charged per BLOCKING_FACTOR tuples. With factor 10 the counter
					// runs from 9 down to 0, and every tenth tuple charges a page.
					if (ioCounter-- == 0){
						ioCounter = BLOCKING_FACTOR-1; 
						incrementPageIOs();					
					}
	
					probeMatches = hashTable.probe(currentTuple, 1);
					currentProbeIndex = 0;
					processingTimestampProbe = (probeMatches != null);
					continue;
				}
				
				currentPartitionIndex = choosePartition();
				// No partition has both left tuples in memory and right files on disk, so input
				// reading resumes.
				if (currentPartitionIndex == -1){
					blocked = false;
					processingInput = true;
					continue;
				}

				currentTuple = new TupleXJoin(schemas[1]);
				midBlockProcessing = true;
				partitionFileIndex = 0;
				ArrayList fileList = hashTable.getPartitionFileNames(1, currentPartitionIndex);
				String fileName = (String) fileList.get(partitionFileIndex);
				probeFile = FileManager.openInputFile(fileName);

				continue;
			}

			/**
			 * Memory cleanup for next partition
			 */
            if (cleanupMemoryProbe){
				// After a partition's left files are loaded, its memory-resident right tuples are
				// probed first, then its right files.
				probeMatches = null;				
				while (currentRightIndex < rightTuples.size()){
					currentTuple = (Tuple) rightTuples.get(currentRightIndex++);
					probeMatches = hashTable.probe(currentTuple, 1);

					if (probeMatches != null)
						break;
				}

				if (probeMatches != null){
					processingTimestampProbe = true;
					currentProbeIndex = 0;
					continue;
				}
				
				cleanupMemoryProbe = false;
			}
			
			if (processingProbeInput){
				if (currentTuple.read(probeFile)){
					incrementTupleIOs();
					if (ioCounter-- == 0){
						ioCounter = BLOCKING_FACTOR-1; 
						incrementPageIOs();					
					}

					probeMatches = hashTable.probe(currentTuple, 1);
					currentProbeIndex = 0;
					processingTimestampProbe = (probeMatches != null);
					continue;
				}
				
				processingProbeInput = false;
				partitionFileIndex++;
				FileManager.closeFile(probeFile);		
			}			
			
			// All right files of this partition are done, so processing moves to the next
			// partition and ends when none remain.
			if (partitionFileIndex >= hashTable.getNumFiles(1, currentPartitionIndex)){
				if (!initPartition()) return null;
			}

			ArrayList fileList = hashTable.getPartitionFileNames(1, currentPartitionIndex);

			if (partitionFileIndex < fileList.size()){
				String fileName = (String) fileList.get(partitionFileIndex);					

				probeFile = FileManager.openInputFile(fileName);
				processingProbeInput = true;
				currentTuple = new TupleXJoin(schemas[1]);
	
				ioCounter = BLOCKING_FACTOR-1; //Assume we loaded the first page
			}	
		}
	}
	
	public int choosePartition(){
		int max = 0;
		int maxIndex = -1;
		int i;
		
		/* Choose the partition with the largest product of left tuples in memory and
		 * right partition files, as long as there is something to join.
		 */
		for (i=0; i<numPartitions; i++) {
			// The product is zero if either side is empty. The strict comparison keeps the lowest
			// index on ties, and 40 tuples with 2 files (80) beats 50 tuples with 1 file.
			if (hashTable.getPartitionTupleCount(0, i)*hashTable.getNumFiles(1, i) > max) {
				max = hashTable.getPartitionTupleCount(0, i)*hashTable.getNumFiles(1, i);
				maxIndex = i;
			}
		}
		
		return maxIndex;
	}
	
    /** Initialize the processing of a partition for the probe phase: loads the left side of 
      * the join into memory from disk partition files.
      * This method returns false if we've finished all partitions and true otherwise.
      */
    private boolean initPartition() throws IOException{
    	currentPartitionIndex++;

    	while ((currentPartitionIndex < numPartitions) &&
    			(hashTable.getNumFiles(0, currentPartitionIndex) == 0) &&
    			(hashTable.getNumFiles(1, currentPartitionIndex) == 0)){
    		// With no files on either side, every pair in this partition was joined in memory, so
    		// its tuples are dropped.
    		hashTable.clear(0,currentPartitionIndex);
    		hashTable.clear(1,currentPartitionIndex);
    		currentPartitionIndex++;
    	}
    	
    	if (currentPartitionIndex >= numPartitions){
    		return false;
    	}
    	
        TupleXJoin leftT;
		ArrayList fileList = hashTable.getPartitionFileNames(0, currentPartitionIndex);
		leftT = new TupleXJoin(schemas[0]);
		
		for (int i=0; i<fileList.size(); i++) { 
			String fileName = (String) fileList.get(i);
			BufferedInputStream buildFile = FileManager.openInputFile(fileName); 
			
			int count = 0;
			while (leftT.read(buildFile)){
				count++;
				// leftT is the read buffer reused for every tuple, so each insert gets its own
				// copy.
				hashTable.insert(new TupleXJoin(leftT), 0, false); 
			}

			FileManager.closeFile(buildFile);

			incrementTupleIOs(count); //Load tuples
			incrementPageIOs((int)Math.ceil((double)count / BLOCKING_FACTOR));
		}
        
        processingProbeInput = false;
        cleanupMemoryProbe = true;
        rightTuples = hashTable.getPartitionTuples(1, currentPartitionIndex);
        currentRightIndex = 0;
        partitionFileIndex = 0;
        
        return true;
    }
    
	private void largestFlush() throws IOException{
		DualHashTable.PartitionInfo[] partitions = hashTable.getPartitionInfo();
		
		int flushSize = 1; //Only partitions with more than one tuple are flushed
		int flushIndex = -1;
		int i, partIndex, source = -1;
		
		for (i=0; i<numPartitions; i++) {
			// Partition info holds left partitions at 0..n-1 and right partitions at n..2n-1. On
			// equal sizes the left side and the lower index win.
			partIndex = i + numPartitions;
			
			if (partitions[i].getNumTuples() > flushSize){
				flushSize = partitions[i].getNumTuples();
				flushIndex = i;
				source = 0;
			}

			if (partitions[partIndex].getNumTuples() > flushSize){
				flushSize = partitions[partIndex].getNumTuples();
				flushIndex = i;
				source = 1;
			}
		}
		
		hashTable.flush(source, flushIndex, DualHashTable.IS_EXPANDING,
						timestamp, false, null, true);
		// The flush timestamp becomes the partition's last departure, which later Timing entries
		// record.
		lastDepartures[source][flushIndex] = timestamp++;
		
		incrementTupleIOs(flushSize);
		incrementPageIOs((int)Math.ceil(flushSize / (double)BLOCKING_FACTOR));
	}
	
	/** Reads another tuple from the input and prepares to join it to
	 *  the tuples currently in the hash table.
	 */
	private boolean readInputTuple() throws IOException
	{
		tester++;
		// blocked is recomputed on every call and holds only on reads whose count equals one of
		// these values.
		blocked = (tester == 150000 || tester == 160001 || tester == 160002 || tester == 170000);
		
		// Inputs alternate, and an input that has ended is skipped.
		currentInput = (currentInput + 1) % 2;
		if ((currentInput == 0) && endLeft) currentInput = 1;
		if ((currentInput == 1) && endRight) currentInput = 0;
		
		if (bothInputsBuffered){
			BufferOperator op = (BufferOperator) input[currentInput];
			int otherInput = (currentInput + 1) % 2;
			BufferOperator op2 = (BufferOperator) input[otherInput];

			// With both inputs buffered, this switches to the other input rather than waiting on
			// an empty buffer, and yields while neither has a tuple ready.
			while (op.endInput() || !op.hasNext()){
				if (!op2.endInput() && op2.hasNext()){
					currentInput = otherInput;
					break;
				}
					
				if (op.endInput() && op2.endInput())
					return false;
				
				Thread.yield();
			}
		}
		
		currentTuple = input[currentInput].next();

		if (currentTuple == null)  
		{
			if (currentInput == 0){
				System.out.println("Finished left input at: " + timestamp);
				endLeft = true; 
				
				if (OPTIMIZATION_ON){
					hashTable.setLeftInputFinished(true);
					int tuplesRemoved = hashTable.clearLeftFinished();
					System.out.println("After left input finished removed tuples from hash table (right-side): " + tuplesRemoved);
				}
			} else{
				System.out.println("Finished right input at: " + timestamp);
				endRight = true;
			}
			
			if (endLeft && endRight){
				System.out.println("Finished all input at: " + timestamp);
				return false;
			}
			
			// Retries on the other input. Once one side has ended, this recurses at most one
			// level.
			return readInputTuple();
		}
		
		// Stamps the arrival time, and the departure stays MAX_INT.
		currentTuple = new TupleXJoin(currentTuple, timestamp, MAX_INT); //To store in hash table with timestamps
		timestamp++;

		incrementTuplesRead();
		return true;
	}


	/** Returns the join of the given left and right tuples as a tuple of
	 *  this operator's output relation.
	 */
	private Tuple outputJoinTuple(Tuple left, Tuple right)
	{
		Tuple t = new Tuple(left, right, getOutputRelation());
		
		incrementTuplesOutput();
		return t;
	}

    /** Constructs a string representation of this operator. */
	public String toString()
	{
		 StringBuffer sb = new StringBuffer(250);
		 sb.append("XJOIN: ");
		 sb.append(predicate.toString(schemas[0], schemas[1]));
		 // Reported in tuples, so a BUFFER_SIZE of 100 with blocking factor 10 shows 1000.
		 sb.append("   (BufferSizeInTuples=" + (BUFFER_SIZE*BLOCKING_FACTOR) + ")");
		 return sb.toString();
	}

 }
