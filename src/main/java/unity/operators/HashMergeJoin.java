/*
 * Joins two inputs on an equality predicate in two phases. While input arrives, readInputTuple
 * alternates between the two buffered inputs, and next inserts each tuple into its own side's
 * table in DualHashTable and probes the other side's matching bucket, so matches stream out at
 * once. When the tables exceed the memory budget, one partition of buckets is sorted and written
 * as a pair of run files, one per side. When neither input has had a tuple ready for over 40 ms,
 * runs of one partition are merged to produce results in the meantime. After both inputs end, the
 * left and right runs of each flushed partition are sort-merged, skipping pairs already joined in
 * memory; the tables, run lists and merge cursors are shared state, so init must precede next and
 * close deletes the runs.
 */
package unity.operators;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.ListIterator;

import unity.io.FileManager;
import unity.predicates.EquiJoinPredicate;
import unity.predicates.SortComparator;
import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;
import unity.util.HashFunc;

/**
 * This class implements the Hash-Merge Join
 */
public class HashMergeJoin extends Operator {

    /******************************************************************************
     * The number of hash table buckets
     */
    private int NUM_BUCKETS;

    /******************************************************************************
     * The number of hash table buckets per partition
     */
    private int PARTITION_SIZE;

    /******************************************************************************
     * The equi-join predicate
     */
    private EquiJoinPredicate pred;

    /******************************************************************************
     * The schemas of the input relations
     */
    private Relation leftSchema;
    private Relation rightSchema;

    /******************************************************************************
     * A pair of comparators for partition merging
     */
    private SortComparator[] sorter;

    /******************************************************************************
     * Partition merge buffer size, doubled when a group of equal left tuples outgrows it
     */
    private int MERGE_BUFFER_SIZE = 10000;

    /******************************************************************************
     * The join attribute types, and locations in the relations
     */
    private int keyType;
    /**
     * Column positions of the join key in each side's tuples, taken from the predicate; hash uses
     * the left array for source 0 and the right array for source 1, so equal keys give the same
     * bucket number on both sides.
     */
    private int[] keyIdxLeft;
    private int[] keyIdxRight;
    /**
     * More than one key column selects the multi-attribute key type, which hash turns into an
     * Object array.
     */
    private int numAttrs;
    
    /******************************************************************************
     * The dual hash table manager
     */
    private DualHashTable dualHashTable;

    /******************************************************************************
     * Control variables for the input processing
     */
    private int currentInput;
    /**
     * Side (0 left, 1 right) of the most recent successful read; next passes it to insert and
     * initProbe as the tuple's source.
     */
    private int lastInput;
    /**
     * Once a side is marked ended, readInputTuple stops flipping turns and reads only from the
     * side still open.
     */
    private boolean endLeft;
    private boolean endRight;
    private Tuple currentTuple;

    /******************************************************************************
     * Control variables for the hash table processing
     */
    private boolean processingProbe;
    /**
     * processingProbe is true while a probe may still have bucket entries to check;
     * processingInput is false during a blocked merge and during the final merge;
     * midBlockProcessing is true once beginBlockedMerge found a partition and merge is producing
     * its tuples.
     */
    private boolean processingInput;
    private boolean blocked;
    private boolean midBlockProcessing;

    /**
     * Counts of results produced by blocked merges, overall and for the current blockage.
     */
    public int totalBlockTuples;
    public int thisBlockTuples;
    
    /**
     * Counts readInputTuple calls; it is only printed.
     */
    private int tester;

    /**
     * Largest number of runs per side that one merge pass opens at the same time.
     */
    private int FAN_IN;
    
    /********************************************************************************
     * Constructs the Hash-Merge Join with the specified NUM_BUCKETS values
     */    
    public HashMergeJoin(Operator [] in, EquiJoinPredicate p, int bsize, int bfr, int numb, int a, int b, int fan, int partitionSize) {
		super(in, bfr, bsize);

		NUM_BUCKETS = numb;
		PARTITION_SIZE = partitionSize;
		FAN_IN = fan;
		pred = p;
		// One ascending comparator per input over that input's key columns; flush sorts runs with
		// them and getSmallestTuple picks run heads with them.
		sorter = new SortComparator[numInputs];

		for(int i = 0; i < numInputs; i++) {
	    	int[] locs;
	    
	    	// Input 0 is the left side and takes the predicate's first-relation locations.
	    	if(i == 0) {
				locs = pred.getRelation1Locs();
	    	}
	    	else {
				locs = pred.getRelation2Locs();
	    	}
	    
	    	boolean[] sortAsc = new boolean[locs.length];
	    	Arrays.fill(sortAsc, true);
	    	sorter[i] = new SortComparator(locs, sortAsc);
		}
	
		leftSchema = input[0].getOutputRelation();
		rightSchema = input[1].getOutputRelation();
		// Output tuples hold the left columns followed by the right ones, matching the (left,
		// right) order of outputJoinTuple.
		Relation out = new Relation(leftSchema);
		out.mergeRelation(rightSchema);
        
		setOutputRelation(out);
    }

    /******************************************************************************
     * Initializes the code
     * @exception java.io.IOException Unable to initialize an input
     */
    public void init() throws IOException {
        
        input[0].init();
        input[1].init();

        numAttrs = pred.getNumAttr();
        keyIdxLeft = pred.getRelation1Locs();
        keyIdxRight = pred.getRelation2Locs();
        
        // Key type: 1 = integer, 2 = string, 3 = multiple attributes
        if(numAttrs > 1) {
            // A composite key is hashed as an array of its values.
            keyType = EquiJoinPredicate.OBJECT_KEY;
        }
        else {
	    // With a single key column the type is read from the left schema only.
	    if(leftSchema.getAttributeType(keyIdxLeft[0]) == Attribute.TYPE_INT) {
		keyType = EquiJoinPredicate.INT_KEY;
	    }
	    else if(leftSchema.getAttributeType(keyIdxLeft[0]) == Attribute.TYPE_STRING) {
		keyType = EquiJoinPredicate.STRING_KEY;
	    }
	}
        
	// The memory budget is BUFFER_SIZE * BLOCKING_FACTOR tuples across both sides; for example 100
	// pages of 10 tuples allow 1000 in-memory tuples.
	dualHashTable = new DualHashTable(NUM_BUCKETS, BUFFER_SIZE * BLOCKING_FACTOR, PARTITION_SIZE);
        // currentInput starts at 0 and readInputTuple flips it before the first read, so the right
        // input gets the first turn.
        currentInput = 0;
        lastInput = 0;
        endLeft = false;
        endRight = false;
        processingProbe = false;
        processingInput = true;
        blocked = false;
        midBlockProcessing = false;
	
        thisBlockTuples = 0;
        totalBlockTuples = 0;
        tester = 0;
    }
 
    /******************************************************************************
     * Returns the next available result tuple or null.
     */
    public Tuple next() throws IOException {
        Tuple result = null;
	
        // Each pass does one unit of work (finish a probe, read and probe one tuple, or merge) and
        // the loop exits only with a result or at the end of output.
        while(true) {
            if(processingProbe) {
                // Each probe call yields at most one match, so the probe stays active across next
                // calls until its bucket is exhausted.
                result = dualHashTable.probe();
				
                if(result != null) {
                    break;
                }
                else {
                    // Flushing waits until the probe is done because flush clears buckets that the
                    // probe iterator may still be walking.
                    dualHashTable.checkFlush();
                    processingProbe = false;
                }
            }

            // readInputTuple sets blocked when neither input had a tuple ready in time.
            if(blocked) {
	    	processingInput = false;
            }		
            
            if(processingInput) {
                if(readInputTuple()) {
                    int probeSource = lastInput;
                    // The tuple goes into its own side's table and is then matched against the
                    // other side's table, so each cross pair is produced once, when the later of
                    // its two tuples arrives.
                    dualHashTable.insert(currentTuple, probeSource);
                    dualHashTable.initProbe(currentTuple, probeSource);
                    processingProbe = true;
                }
                else if(!blocked) {
                    // checkFlush only flushes when in-memory tuples exceed the budget, so if no
                    // more tuples than that were read nothing is on disk, every match was produced
                    // by probing, and the null result ends the output.
                    if(getTuplesRead() > BUFFER_SIZE * BLOCKING_FACTOR) {     
			processingInput = false;
			// Writes the in-memory remainder of flushed partitions and opens the first partition,
			// so the next loop pass takes the final merge branch.
			dualHashTable.initMerge();
                    }
                    else {
                        break;
                    }
                }
            }	    
	    else if(blocked) {
		if(midBlockProcessing) {
                    Tuple t = dualHashTable.merge();
										
                    if(t != null) {
			totalBlockTuples++;
			thisBlockTuples++;
			result = t;
			break;
                    }
                    else {
			// Prints how many merged results this blockage produced once its partition merge ends.
			System.out.println("tuples output this blockage: " + thisBlockTuples);
			// setupPartitionMerge has already folded the merged runs into one before merge
			// returned null, so reading input can resume.
			blocked = false;
			processingInput = true;
			midBlockProcessing = false;
                    }
		}
		else {
                    thisBlockTuples = 0;
                    // Returns -1 when no partition has at least two runs to merge.
                    int runsToMerge = dualHashTable.beginBlockedMerge();
					
                    if(runsToMerge == -1) {
			System.out.println("found no partition to merge during blocking");
			blocked = false;
			processingInput = true;
                    }
                    else {
			System.out.println("found a partition to merge during blocking");
			midBlockProcessing = true;
                    }
		}
                
            }
            else if(!processingInput) {
                // merge moves through the partitions itself, so null here means all partitions are
                // done and ends the output.
                result = dualHashTable.merge();
                break;
            }
        }


        return result;
    }
		       
    /******************************************************************************
     * Closes the input streams and output stream
     * @exception java.io.IOException Unable to close an input or output stream
     */
    public void close() throws IOException {
        super.close();
        // Deletes every run file still listed, including those of a merge stopped midway.
        dualHashTable.close();
    }

    /**********************************************************************************
     * Reads the next tuple from one of the input streams alternating between them,
     * just be aware of if one of the streams is empty and then do the correct thing
     *
     * @return  True if an input value was read, and false if both the input streams
     * at the end.
     * @exception java.io.IOException Could not get the next tuple from an input
     */
    private boolean readInputTuple() throws IOException {
	tester++;
	
        // While both inputs are open each call starts on the side opposite the last turn; once one
        // side ends the turn stays put and the wait loop below switches sides when needed.
        if(!(endLeft || endRight)) {
            currentInput = (currentInput + 1) % 2;
        }

        BufferOperator op = (BufferOperator)input[currentInput];
	int otherInput = (currentInput + 1) % 2;
        BufferOperator op2 =  (BufferOperator)input[otherInput];
	
        long startTime = System.currentTimeMillis();
        long currentTime;
        long elapsedTime;
	
	// Waits for a ready tuple, marking sides ended as they report it, preferring the side whose
	// turn it is and falling back to the other.
	while(true) {
	    // First check for end of input
	    if(!endLeft && otherInput == 1 && op.endInput()) {
		// Reached only when op is the left input, since otherInput is then 1.
		System.out.println("HFinished left input at: " + tester);
		endLeft = true;
	    }
	    if(!endRight && otherInput == 0 && op.endInput()) {
		System.out.println("HFinished right input at: " + tester);
		endRight = true;
                op.close();
	    }
	    if(endLeft && endRight) {
		System.out.println("HFinished all input at: " + tester);
		return false;
	    }
	    
	    // Next, if current input has a completed block ready, break from loop and process it
	    if(!op.endInput() && op.hasNext()) {
		break;
	    }
	    // If other input has a block ready, switch to it and break from loop
        else if(!op2.endInput() && op2.hasNext()) {
            currentInput = otherInput;
	    break;
	    }
            
	    // If neither operator is ready and neither is at the end, check for blocking condition
	   currentTime = System.currentTimeMillis();
	   elapsedTime = currentTime - startTime;
            
	   // More than 40 ms with no ready tuple counts as a blockage: returning false with blocked
	   // set makes next spend the idle time merging runs instead of ending the input.
	   if(elapsedTime > 40) {
	   	blocked = true;
				System.out.println("Blocked Elapsed time: " + elapsedTime);
	    	return false;
	    }
        else{
            Thread.yield();
        }
	}
        
        // A null here marks that side ended and the read is retried by recursion; a second null
        // ends the other side too, so the recursion returns false by then at the latest.
        currentTuple = input[currentInput].next();            

        if(currentTuple == null) {
	   if(currentInput == 0) {
	    	System.out.println("Finished left input at: " + tester);
                endLeft = true;
	   }
           else {
	    	System.out.println("Finished right input at: " + tester);            
                endRight = true;
           }
        
            if(endLeft && endRight) {
	        System.out.println("Finished all input at: " + tester);
                return false;
            }
            else {
                return readInputTuple();
            }
        }
        else {
            lastInput = currentInput;
            // This count drives the check in next that decides whether a merge phase is needed.
            incrementTuplesRead();
            return true;
        }
    }

    /**********************************************************************************
     * Creates the output tuple
     */
    private Tuple outputJoinTuple(Tuple left, Tuple right) {
        // Every join result, from probing or merging, passes through here, so the output count
        // covers both.
        Tuple t = new Tuple(left, right, getOutputRelation());
        incrementTuplesOutput();
        return t;
    }
    
    /**********************************************************************************
     * Manages the dual hash table
     */
    private class DualHashTable {

	private int NUM_BUCKETS; // Number of buckets
	private int NUM_PARTITIONS; // Number of partitions in one hash table (left or right)
	/**
	 * Set to the outer budget; checkFlush compares the combined count of both sides against it.
	 */
	private int MAX_SIZE; // Max number of tuples in memory
	/**
	 * buckets[0] holds left tuples and buckets[1] right tuples; bucket b belongs to partition b /
	 * PARTITION_SIZE.
	 */
	private LinkedList [][] buckets; // The actual hash table buckets
	private int [] tupleCount; // Stores tuple counts per left and right tables
	/**
	 * In-memory tuple count per side and partition; flush zeroes both sides of the partition it
	 * writes.
	 */
	private int [][] partitionCount;
	/**
	 * Number of run pairs written per partition; a blocked merge of k runs lowers it by k - 1
	 * since k runs become one.
	 */
	private int [] flushCount;
	/**
	 * A partition's left and right lists grow in step, so index i names a matching pair of runs.
	 */
	private ArrayList [][] partitionFileName; // Stores the flushed file names per partition
	private int tuplesPerBucket; // Dynamic max bucket size
	private int balanceThreshold; // Threshold to maintain the left-right balance

        /**
         * State of the active probe: the cursor in the other side's bucket, the probing tuple and
         * whether it is a left tuple.
         */
        private ListIterator iterator;
        private Tuple probeTuple;
        private boolean leftProbe;

	private int currentPartition;
	/**
	 * Current head tuple of each open run, per side; read refills these objects in place, so a
	 * head kept past the next read must be copied.
	 */
	private Tuple [][] buffer;
        /**
         * Tuples left before the next page is counted for each open run.
         */
        private int [][] readCount;
	private BufferedInputStream [][] inputFile;
	private boolean [][] endInput;
	private int [] numFilesSource; // stores num of files parallel to buffer[][i]
	/**
	 * smallestLeft and smallestRight are the buffer slots of the current minimum heads, not
	 * copies; their indexes are -1 when no head exists.
	 */
	private Tuple smallestLeft;
	private Tuple smallestRight;
        private int smallestLeftIndex;
        private int smallestRightIndex;
	/**
	 * Copies of a group of equal left tuples, with the run slot each came from in sourceIndex.
	 */
	private Tuple [] mergeBuffer;
        private int [] sourceIndex;
	private boolean inBuffer;
	private int numInBuffer;
	private int curBufferPosition;
        /**
         * Set when the left runs of the partition run out while a group is being gathered.
         */
        private boolean endPartitionInput;
        /**
         * Only initMerge and the non-blocked path of setupPartitionMerge assign it, so during
         * input it keeps its default false and blocked merges always write a merged run.
         */
        private boolean lastMergePass;
        /**
         * Window of file indexes merged in this pass; buffer slot = file index - startFileIndex.
         */
        private int startFileIndex;
        private int endFileIndex;

	/**
	 * Merged output run per side, written only on non-final passes.
	 */
	private BufferedOutputStream [] mergeOutFile;
	
	/**********************************************************************************
	 * Constructs the dual hash table with the specified NUM_BUCKETS values
	 */    
	public DualHashTable(int numb, int maxsize, int partitionSize){
	    NUM_BUCKETS = numb;
	    MAX_SIZE = maxsize;

	    PARTITION_SIZE = partitionSize;
	    // For example 100 buckets with PARTITION_SIZE 30 give 4 partitions, the last covering only
	    // buckets 90 to 99.
	    NUM_PARTITIONS = (int)Math.ceil((NUM_BUCKETS * 1.00) / PARTITION_SIZE);
            buckets = new LinkedList[2][NUM_BUCKETS];

	    for(int i = 0; i < NUM_BUCKETS; i++){
		buckets[0][i] = new LinkedList();
		buckets[1][i] = new LinkedList();
	    }

	    partitionCount = new int[2][NUM_PARTITIONS];
	    flushCount = new int[NUM_PARTITIONS];
	    partitionFileName = new ArrayList[2][NUM_PARTITIONS];
	    
	    for(int i = 0; i < NUM_PARTITIONS; i++) {
		partitionCount[0][i] = 0;
		partitionCount[1][i] = 0;
		flushCount[i] = 0;
		partitionFileName[0][i] = new ArrayList();
		partitionFileName[1][i] = new ArrayList();
	    }

	    tupleCount = new int[2];
	    tupleCount[0] = 0;
	    tupleCount[1] = 0;
	    tuplesPerBucket = (MAX_SIZE)/NUM_BUCKETS;
	    // For example MAX_SIZE 1000 gives 200: sides whose in-memory counts differ by less than
	    // 200 count as balanced.
	    balanceThreshold = (MAX_SIZE)/5;
	}

        /******************************************************************************
	 * Initialize scheduling data structures
         * @exception java.io.IOException Unable to initialize the merger
	 */
	public int beginBlockedMerge() throws IOException{
	    // Find a partition to merge
	    int max = -1;
	    
	    // Takes the lowest-numbered partition with at least two runs; a single run needs no
	    // merging.
	    for(int i = 0; i < NUM_PARTITIONS; i++){
		if(flushCount[i] > 1){
		    max = flushCount[i];
		    currentPartition = i;
		    break;
		}
	    }

	    if(max == -1){ // No partition to be merged
		    return max;
	    }

	    if(max > FAN_IN){
		max = FAN_IN;
	    }

	    // max runs per side become one, so for example 5 runs with FAN_IN 3 leave 5 - 2 = 3.
	    flushCount[currentPartition] = flushCount[currentPartition] - (max - 1);
	    buffer = new Tuple[2][max];
	    inputFile = new BufferedInputStream[2][max];
	    endInput = new boolean[2][max];
	    numFilesSource = new int[2];
            readCount = new int[2][max];

	    for(int i = 0; i < max; i++){
		buffer[0][i] = new Tuple(leftSchema);
		buffer[1][i] = new Tuple(rightSchema);
                readCount[0][i] = 0;
                readCount[1][i] = 0;
	    }
	    
	    smallestLeft = new Tuple(leftSchema);
	    smallestRight = new Tuple(rightSchema);
            smallestLeftIndex = -1;
            smallestRightIndex = -1;
	    inBuffer = false;
	    mergeBuffer = new Tuple[MERGE_BUFFER_SIZE];
            sourceIndex = new int[MERGE_BUFFER_SIZE];
	    mergeOutFile = new BufferedOutputStream[2];

	    // Merges the oldest max runs (indexes 0 to max-1); the merged output is appended last to
	    // each list and setupPartitionMerge later removes the consumed names.
	    startFileIndex = 0;
	    endFileIndex = max;
	    String fileName = FileManager.createTempFileName("mergeLeft");
	    mergeOutFile[0] = FileManager.openOutputFile(fileName);
            partitionFileName[0][currentPartition].add(fileName);
	    fileName = FileManager.createTempFileName("mergeRight");
	    mergeOutFile[1] = FileManager.openOutputFile(fileName);
            partitionFileName[1][currentPartition].add(fileName);
            
            ArrayList fileNameList;

	    // Here sourceIndex is the side (0 left, 1 right), shadowing the field of the same name.
	    for(int sourceIndex = 0; sourceIndex <= 1; sourceIndex++){
                fileNameList = partitionFileName[sourceIndex][currentPartition];
		
		for(int i = startFileIndex; i < endFileIndex; i++){
                    int bufferIdx = i - startFileIndex;
		    inputFile[sourceIndex][bufferIdx] = FileManager.openInputFile((String)fileNameList.get(i));
		    endInput[sourceIndex][bufferIdx] = false;
		
		    // An empty run is marked ended at once and never becomes a head.
		    if(!buffer[sourceIndex][bufferIdx].read(inputFile[sourceIndex][bufferIdx])){
			endInput[sourceIndex][bufferIdx] = true;
		    }
		    else{
		    	// The opening read counts a page; readCount then allows BLOCKING_FACTOR - 1 more
		    	// reads before the next page is counted.
		    	incrementPageIOs();
                    	incrementTupleIOs();
                        readCount[sourceIndex][bufferIdx] = BLOCKING_FACTOR - 1;			
		    }
		}

                // A last index of -1 consumes nothing; this only picks this side's first head.
                getSmallestTuple(sourceIndex, -1);
	    }
            
            endPartitionInput = false;
	    return max;
        }

        /******************************************************************************
	 * Insert a tuple into the hash table
         * @exception java.io.IOException Unable to insert the tuple
	 */
	public void insert(Tuple cur, int source) throws IOException{
	    // For example with PARTITION_SIZE 30 a tuple hashed to bucket 65 is counted in partition
	    // 2.
	    int hv = hash(cur, source);
	    int partNum = hv / PARTITION_SIZE;
	    buckets[source][hv].add(new Tuple(cur));
	    tupleCount[source]++;
	    partitionCount[source][partNum]++;
	}

        /******************************************************************************
	 * Flush if necessary, called intermittently during on-the-fly probe phase
         * @exception java.io.IOException Unable to flush the data
	 */
	public void checkFlush() throws IOException{
	    if(tupleCount[0] + tupleCount[1] > MAX_SIZE){
		// One partition is flushed per call, so memory can stay over budget until later calls
		// flush more.
		int flushBucketIndex = adaptiveIndex();
		flush(flushBucketIndex);
	    }
	}

        /******************************************************************************
	 * Initialize an on-the-fly probe
	 */
        public void initProbe(Tuple prTuple, int probeSource) {
            probeTuple = prTuple;
            leftProbe = (probeSource == 0);
	    int bucket = hash(probeTuple, probeSource);
            // Scans the other side's bucket with the same number; equal keys share that number,
            // but unequal keys can too, hence the isEqual test in probe.
            iterator = buckets[(probeSource + 1) % 2][bucket].listIterator();
        }

        /******************************************************************************
	 * Probe the hash table for on-the-fly join
         * @exception java.io.IOException Unable to complete the probe
	 */
	public Tuple probe() throws IOException{
            Tuple t;
	    // The iterator keeps its position between calls, so each call resumes after the previous
	    // match.
	    while(iterator.hasNext()) {
	    	t = (Tuple) iterator.next();
		// The predicate and output take the left tuple first, so argument order depends on which
		// side is probing.
		if (leftProbe) {
		    if(pred.isEqual(probeTuple, t)) {
			return outputJoinTuple(probeTuple, t);
		    }
		}
		else {
		    if(pred.isEqual(t, probeTuple)) {
			return outputJoinTuple(t, probeTuple);
		    }
		}
            }
	    return null;
	}

        /******************************************************************************
	 * Closes the files of a merge left unfinished and deletes the partition files
         * @exception java.io.IOException Unable to close a file
	 */
        public void close() throws IOException {

            for(int sourceIndex = 0; sourceIndex <= 1; sourceIndex++) {
                // inputFile and mergeOutFile stay null if no merge ever began.
                for(int i = 0; inputFile != null && i < inputFile[sourceIndex].length; i++)
                    FileManager.closeFile(inputFile[sourceIndex][i]);
                if(mergeOutFile != null)
                    FileManager.closeFile(mergeOutFile[sourceIndex]);
                for(int partitionNum = 0; partitionNum < NUM_PARTITIONS; partitionNum++) {
                    ArrayList fileNameList = partitionFileName[sourceIndex][partitionNum];
                    for(int i = 0; i < fileNameList.size(); i++) {
                        File f = new File((String)fileNameList.get(i));
                        f.delete();
                    }
                }
            }
        }


        /******************************************************************************
	 * Begin merge phase.  Flush in-memory data to disk
         * @exception java.io.IOException Unable to complete the initialization
	 */
	public void initMerge() throws IOException{
            System.out.println("Init merge phase.  Results produced: " + getTuplesOutput());
	    // Partitions with runs get their in-memory remainder written as one more run; partitions
	    // never flushed stay in memory, since both sides were there together and probing already
	    // produced all their matches.
	    for(int i = 0; i < NUM_PARTITIONS; i++){
		if(flushCount[i] > 0){
		    flush(i);
		}
	    }

                System.out.println("Phase I IOs Tuples: " + getTupleIOs() + " Pages: " + getPageIOs());

	    int max = -1;
	    
	    // The largest run count, capped at FAN_IN, sizes the per-run arrays reused by every
	    // partition's passes.
	    for(int i = 0; i < NUM_PARTITIONS; i++){
		if(flushCount[i] > max){
		    max = flushCount[i];
		}
	    }

	    if(max > FAN_IN){
		max = FAN_IN;
	    }

	    buffer = new Tuple[2][max];
	    inputFile = new BufferedInputStream[2][max];
	    endInput = new boolean[2][max];
	    numFilesSource = new int[2];
            readCount = new int[2][max];

	    for(int i = 0; i < max; i++){
		buffer[0][i] = new Tuple(leftSchema);
		buffer[1][i] = new Tuple(rightSchema);
                readCount[0][i] = 0;
                readCount[1][i] = 0;
	    }
	    
	    smallestLeft = new Tuple(leftSchema);
	    smallestRight = new Tuple(rightSchema);
            smallestLeftIndex = -1;
            smallestRightIndex = -1;
            // currentPartition -1 with lastMergePass true makes setupPartitionMerge skip cleanup
            // and advance to the first partition that has runs.
            currentPartition = -1;
	    inBuffer = false;
	    mergeBuffer = new Tuple[MERGE_BUFFER_SIZE];
            sourceIndex = new int[MERGE_BUFFER_SIZE];
	    mergeOutFile = new BufferedOutputStream[2];   
            lastMergePass = true;          
            setupPartitionMerge();

        }

        /******************************************************************************
	 * Perform the merge phase
         * @exception java.io.IOException Unable to complete the merge
	 */
	public Tuple merge() throws IOException{
	    while(true){
		// Replays a group: each buffered equal left tuple is joined with the current right head,
		// then the right side advances and the group is replayed while the right key still
		// matches.
		if(inBuffer){	// Get smaller or equal to left from buffer and right from disk
		    while(true){
			if(curBufferPosition >= numInBuffer){
			    curBufferPosition = 0;
			    int returnCode = getSmallestTuple(1, smallestRightIndex);
                            
			    if(returnCode == -1) { // Reached the end of the partition
				inBuffer = false;
                                return nextPartition();
			    }
			    else if(pred.isEqual(mergeBuffer[0], smallestRight)) { // continue to read
				// mergeBuffer[0] stands for the group's key, so a next right head equal to it is
				// joined with the whole group again.
				continue;
			    }
			    else { // stop reading
				inBuffer = false;
				break;
			    }
			}

			// Left and right runs with the same index were flushed together or merged together, so
			// their pairs were already produced by probing or by an earlier pass and are skipped.
			if(smallestRightIndex != sourceIndex[curBufferPosition]) { 
			    return outputJoinTuple(mergeBuffer[curBufferPosition++], smallestRight);
			}
			else {
			    curBufferPosition++;
			}
		    }
		}

                // A side whose runs in this partition are all empty has no head tuple: nothing
                // can join, so the partition ends.
                if(endPartitionInput || smallestLeft == null || smallestRight == null) {
                    return nextPartition();
                }

		// Sort-merge step: the side with the smaller head advances; on equal heads all left tuples
		// with that key are gathered.
		while(true){
		    if(pred.isLessThan(smallestLeft, smallestRight)){ // include <, <=
			int returnCode = getSmallestTuple(0, smallestLeftIndex);
                        if(returnCode == -1) { // Reached the end of the partition
                            return nextPartition();
                        }
		    }
		    else if(pred.isGreaterThan(smallestLeft, smallestRight)) { // include >, >=
			int returnCode = getSmallestTuple(1, smallestRightIndex);
			if(returnCode == -1) { // Reached the end of the partition
                            return nextPartition();
                        }
		    }
		    else if(pred.isEqual(smallestLeft, smallestRight)) {
			// left == right
			numInBuffer = 0;

			while(true){
			    // The arrays start at MERGE_BUFFER_SIZE and double when full, for example 10000 to
			    // 20000, so a group of any size fits; the field itself keeps its value.
			    if(numInBuffer == mergeBuffer.length) {
				mergeBuffer = Arrays.copyOf(mergeBuffer, 2 * numInBuffer);
				sourceIndex = Arrays.copyOf(sourceIndex, 2 * numInBuffer);
			    }
			    // Copied because smallestLeft is a run's buffer slot, which the next read
			    // overwrites.
			    mergeBuffer[numInBuffer] = new Tuple(smallestLeft);
                            sourceIndex[numInBuffer] = smallestLeftIndex;
			    numInBuffer++;
			    int returnCode = getSmallestTuple(0, smallestLeftIndex);
                            
			    if(returnCode == -1) { 
				// The left runs are exhausted; the group is still replayed against the right side
				// before the partition ends.
				endPartitionInput = true;
				break;
			    }  
			    if(!pred.isEqual(smallestLeft, smallestRight)) {
				break;
			    }
			}

		        inBuffer = true;
		        curBufferPosition = 0;
		        break;
		    }
		}
	    }
	}

        /**
         * Moves on to the next pass or partition and keeps merging there; null means nothing is
         * left, or that a blocked merge has finished.
         */
        private Tuple nextPartition() throws IOException {
            if(!setupPartitionMerge()) {
                return null;
            }
            else {
                return merge();
            }
        }

        /******************************************************************************
	 * Find the smallest tuple from a set of buffers
         * @exception java.io.IOException Unable to complete the operation
	 */
	private int getSmallestTuple(int sourceIndex, int lastSmallestIndex) throws IOException{
            // Read new tuple into the buffer at lastSmallestIndex
            int fileIndex = startFileIndex;
            int bufferIdx;
	    int smallestIndex = -1;
	    Tuple smallest = null;

	    // A non-negative index names the head just consumed: on non-final passes it is copied to
	    // the merged run, then replaced by the next tuple of its run.
	    if(lastSmallestIndex >= 0){
                if(!lastMergePass) {
                    buffer[sourceIndex][lastSmallestIndex].write(mergeOutFile[sourceIndex]);
                    incrementTupleIOs();
                    if(readCount[sourceIndex][lastSmallestIndex]-- == 0) {
                        incrementPageIOs();
                    }
                }

		endInput[sourceIndex][lastSmallestIndex] = !buffer[sourceIndex][lastSmallestIndex].read(inputFile[sourceIndex][lastSmallestIndex]);
                if(!endInput[sourceIndex][lastSmallestIndex]) {
                    incrementTupleIOs();
                    // On a final pass with BLOCKING_FACTOR 4, the opening read counts page 1 and
                    // sets 3, reads 2 to 4 count down to 0, and read 5 counts page 2 and resets to
                    // 3.
                    if(readCount[sourceIndex][lastSmallestIndex]-- == 0) {
                        incrementPageIOs();
                        readCount[sourceIndex][lastSmallestIndex] = BLOCKING_FACTOR - 1;
                    }
                }

	    }

	    // The first run not at its end seeds the minimum.
	    for(; fileIndex < endFileIndex; fileIndex++ ) { // Find the first one not at end
	        bufferIdx = fileIndex - startFileIndex;
		if(!endInput[sourceIndex][bufferIdx]){
		    smallest = buffer[sourceIndex][bufferIdx];
		    smallestIndex = bufferIdx;
		    break;
		}
	    }

	    for(fileIndex++; fileIndex < endFileIndex; fileIndex++){ // Find the smallest one not at end
	        bufferIdx = fileIndex - startFileIndex;
		// Strict less-than keeps the lowest slot among equal heads.
		if(!endInput[sourceIndex][bufferIdx] && (sorter[sourceIndex].compare(buffer[sourceIndex][bufferIdx], smallest) < 0)){
		    smallest = buffer[sourceIndex][bufferIdx];
		    smallestIndex = bufferIdx;
		}
	    }

	    if(sourceIndex == 0){
	    	smallestLeftIndex = smallestIndex;
		smallestLeft = smallest;
	    }
	    else{
		smallestRightIndex = smallestIndex;
		smallestRight = smallest;
	    }
	    
	    // -1 means every run of this side has ended, leaving that side's head null.
	    return smallestIndex;
	}

        /******************************************************************************
	 * Prepares a partition for merging
         * @exception java.io.IOException Unable to complete the partition merge setup
	 */
        private boolean setupPartitionMerge() throws IOException{
            ArrayList fileNameList;
            int bufferIdx;
            
            if(currentPartition != -1) {
                if(!lastMergePass) {

                    // A pass can stop when one side runs out while the other still has heads; on a
                    // non-final pass those are drained into the merged run so it holds every tuple
                    // of its inputs.
                    if(smallestLeftIndex != -1) {
                        while(getSmallestTuple(0, smallestLeftIndex) != -1);
                    }
                    
                    if(smallestRightIndex != -1) {
                        while(getSmallestTuple(1, smallestRightIndex) != -1);
                    }

                }
                
                
                for(int sourceIndex = 0; sourceIndex <= 1; sourceIndex++){
                    fileNameList = partitionFileName[sourceIndex][currentPartition];
                    
                    // Consumed runs are deleted but their names stay listed, so later file indexes
                    // do not shift during this partition's passes.
                    for(int i = startFileIndex; i < endFileIndex; i++){
                        bufferIdx = i - startFileIndex;
                        FileManager.closeFile(inputFile[sourceIndex][bufferIdx]);
                        File f = new File((String)fileNameList.get(i));
                        f.delete();
                    }
                }
                
                // A blocked merge does a single pass: the consumed names are removed from the
                // front, since the window starts at 0, leaving the new merged run last, and false
                // ends the merge so next resumes input.
                if(blocked) {
                    for(int sourceIndex = 0; sourceIndex <= 1; sourceIndex++){
                        fileNameList = partitionFileName[sourceIndex][currentPartition];
                        for(int i = startFileIndex; i < endFileIndex; i++){
                            fileNameList.remove(startFileIndex);
                        }
                    }
                    FileManager.closeFile(mergeOutFile[0]);
                    FileManager.closeFile(mergeOutFile[1]);
                    return false;
                }
            }
            
            
            if(lastMergePass) { 
                currentPartition++;

                // Left and right lists have equal length, so checking the left list is enough.
                while(currentPartition < NUM_PARTITIONS && partitionFileName[0][currentPartition].size() == 0){
                    currentPartition++;
                }
            
                if(currentPartition == NUM_PARTITIONS){
                    return false;
                }
                
                startFileIndex = 0;
                int numFiles = partitionFileName[0][currentPartition].size();
                endFileIndex = numFiles;
                // More than FAN_IN runs need several passes, each merging FAN_IN runs into a new
                // run appended to the lists.
                lastMergePass = numFiles <= FAN_IN;

                if(!lastMergePass) {
                    endFileIndex = FAN_IN;
                }
            }
            else {
                FileManager.closeFile(mergeOutFile[0]);
                FileManager.closeFile(mergeOutFile[1]);
                // For example 5 runs with FAN_IN 2 are read as 0-1, 2-3 and 4-5, writing runs 5, 6
                // and 7, then a final pass merges runs 6 and 7.
                startFileIndex += FAN_IN;
                endFileIndex = startFileIndex + FAN_IN;
                int numFiles = partitionFileName[0][currentPartition].size();
                lastMergePass = endFileIndex >= numFiles;

                if(lastMergePass) {
                    endFileIndex = numFiles;
                }
            }
            
            if(!lastMergePass) {
                String fileName = FileManager.createTempFileName("mergeLeft");
                mergeOutFile[0] = FileManager.openOutputFile(fileName);
                partitionFileName[0][currentPartition].add(fileName);
                fileName = FileManager.createTempFileName("mergeRight");
                mergeOutFile[1] = FileManager.openOutputFile(fileName);
                partitionFileName[1][currentPartition].add(fileName);
            }

            System.out.println("Merging files in a partition starting: " + startFileIndex + " End: " + endFileIndex + " Total files: " + partitionFileName[0][currentPartition].size());

            for(int sourceIndex = 0; sourceIndex <= 1; sourceIndex++){
                fileNameList = partitionFileName[sourceIndex][currentPartition];
		
		for(int i = startFileIndex; i < endFileIndex; i++){
                    bufferIdx = i - startFileIndex;
		    inputFile[sourceIndex][bufferIdx] = FileManager.openInputFile((String)fileNameList.get(i));
		    endInput[sourceIndex][bufferIdx] = false;
		
		    if(!buffer[sourceIndex][bufferIdx].read(inputFile[sourceIndex][bufferIdx])){
			endInput[sourceIndex][bufferIdx] = true;
		    }
		    else{
		    	incrementPageIOs();
                    	incrementTupleIOs();
                        readCount[sourceIndex][bufferIdx] = BLOCKING_FACTOR - 1;
		    }
		}

                getSmallestTuple(sourceIndex, -1);
	    }
            
            endPartitionInput = false;

            return true;
        }

        /******************************************************************************
	 * Hash a tuple
	 */
	private int hash(Tuple t, int source) {
            int [] currentIdx;
            if(source == 0) {
                currentIdx = keyIdxLeft;
            }
            else {
                currentIdx = keyIdxRight;
            }

	    int loc;

	    if(keyType == EquiJoinPredicate.INT_KEY) {
		loc = HashFunc.hash(t.getInt(currentIdx[0]), NUM_BUCKETS); 
	    }
	    else if(keyType == EquiJoinPredicate.STRING_KEY) {
		loc = HashFunc.hash(t.getString(currentIdx[0]), NUM_BUCKETS);
	    }
	    else {
		// Composite key values are gathered in key-column order so equal keys on both sides give
		// equal arrays.
		Object [] vals = new Object[numAttrs];
        
		for(int k = 0; k < numAttrs; k++) {
		    vals[k] = t.getObject(currentIdx[k]);
		}
        
		loc = HashFunc.hash(vals, NUM_BUCKETS);
	    }

	    return loc;
	}

        /******************************************************************************
	 * Flush data to disk
         * @exception java.io.IOException Unable to complete the flush
	 */
	private void flush(int flushIndex) throws IOException{
	    
	    // One array sized for both sides' tuples of the partition is reused for each side, with
	    // count restarting per side.
	    int maxFlushSize = partitionCount[0][flushIndex] + partitionCount[1][flushIndex];

	    if((partitionCount[0][flushIndex] + partitionCount[1][flushIndex]) > maxFlushSize) {
		maxFlushSize = partitionCount[0][flushIndex] + partitionCount[1][flushIndex];
	    }

	    Tuple [] buffer = new Tuple[maxFlushSize];
            
            for(int sourceIndex = 0; sourceIndex <= 1; sourceIndex++) {
                int count = 0;
                // Buckets from flushIndex * PARTITION_SIZE up to the next partition's start,
                // capped at NUM_BUCKETS for the shorter last partition.
                for(int bucketNum = flushIndex * PARTITION_SIZE; bucketNum < (flushIndex + 1) * PARTITION_SIZE && bucketNum < NUM_BUCKETS; bucketNum++) {
                    ListIterator it = buckets[sourceIndex][bucketNum].listIterator();
		    while(it.hasNext()) {
                        buffer[count++] = (Tuple) it.next(); 
                    }
                    buckets[sourceIndex][bucketNum].clear();
                }
                
		// Each run is sorted by its side's key so the merge can read runs in key order.
		Arrays.sort(buffer, 0, count, sorter[sourceIndex]);

		// A file is written for each side even when its count is zero, keeping left and right run
		// indexes paired.
		String fileName = FileManager.createTempFileName(sourceIndex + "." + flushIndex + "." + flushCount[flushIndex]);
		BufferedOutputStream outFile = FileManager.openOutputFile(fileName);
                partitionFileName[sourceIndex][flushIndex].add(fileName);

		for(int i = 0; i < count; i++) {
		    buffer[i].write(outFile);
		}

		FileManager.closeFile(outFile);
		incrementTupleIOs(count);
		// Pages are rounded up, for example 25 tuples with BLOCKING_FACTOR 10 count as 3 pages.
		incrementPageIOs((int)Math.ceil((1.0*count)/BLOCKING_FACTOR));
		partitionCount[sourceIndex][flushIndex] = 0;
		tupleCount[sourceIndex] -= count;
	    }
	    
	    flushCount[flushIndex]++;
	}

        /******************************************************************************
	 * Find the index corresponding to the biggest partition
	 */
	private int maximumIndex(){
	    // Ties keep the lowest partition, and since every sum exceeds -1 a partition is always
	    // chosen when any exist.
	    int max = -1;
	    int maxIndex = -1;

	    for(int i = 0; i < NUM_PARTITIONS; i++){
		int sum = partitionCount[0][i] + partitionCount[1][i];

		if(sum > max){
		    max = sum;
		    maxIndex = i;
		}
	    }
	    
	    return maxIndex;
	}

        /******************************************************************************
	 * Find the index corresponding to a good partition using adaptive logic
	 */
	private int adaptiveIndex(){
	    // For example with threshold 200, 520 left and 490 right in-memory tuples differ by 30 and
	    // count as balanced.
	    boolean memoryBalanced = Math.abs(tupleCount[0] - tupleCount[1]) < balanceThreshold;

	    if(memoryBalanced){
		int max = -1;
		int maxIndex = -1;
		int maxPB = -1;
		int maxPBIndex = -1;

		for(int i = 0; i < NUM_PARTITIONS; i++) {
		    int sum = partitionCount[0][i] + partitionCount[1][i];

		    if(sum > max){
			max = sum;
			maxIndex = i;
		    }
		    
		    // A partition qualifies if removing its tuples keeps the left-right gap under the
		    // threshold; with the numbers above, flushing 300 left and 10 right leaves 220 against
		    // 480, which fails, while 150 and 140 leave 370 against 350, which qualifies.
		    if(sum > maxPB && Math.abs(tupleCount[0] - partitionCount[0][i] - (tupleCount[1] - partitionCount[1][i])) < balanceThreshold){
			maxPB = sum;
			maxPBIndex = i;
		    }
		}
		
		// If no partition keeps the balance, maxPBIndex is -1 and the biggest partition is used.
		if(maxPBIndex != maxIndex && maxPBIndex != -1){
		    // The largest qualifying partition wins over the overall largest.
		    return maxPBIndex;
		}
		    
		return maxIndex;
	    }

	    else{
		int max = -1;
		int maxIndex = -1;
		// When the sides are unbalanced, only partitions holding more tuples of the smaller side
		// qualify, and the largest of them by total is taken.
		boolean leftBigger = tupleCount[0] > tupleCount[1];

		for(int i = 0; i < NUM_PARTITIONS; i++){
		    int sum = partitionCount[0][i] + partitionCount[1][i];

		    if(sum > max && 
		       ((leftBigger && (partitionCount[0][i] < partitionCount[1][i])) || 
			(!leftBigger && (partitionCount[0][i] > partitionCount[1][i])))){  
			
			max = sum;
			maxIndex = i;
		    }
		}

                // With no qualifying partition the overall largest is flushed.
                if(maxIndex == -1) {
                    return maximumIndex();
                }
                else {
                    return maxIndex;
                }
	    }
	}
    }
	
    /******************************************************************************
     * Converts this operator to a string
     * @return A string describing this operator
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(250);
        sb.append("HASH MERGE JOIN: ");
        sb.append(pred.toString(leftSchema, rightSchema));
        // Reports the memory budget in tuples, the same value used as the hash table's maximum
        // size.
        sb.append("   (BufferSizeInTuples=" + (BUFFER_SIZE * BLOCKING_FACTOR) + ")");
        return sb.toString();
    }
}
