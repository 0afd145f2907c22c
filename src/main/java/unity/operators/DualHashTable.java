package unity.operators;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import unity.io.FileManager;
import unity.io.Page;
import unity.predicates.EquiJoinPredicate;
import unity.predicates.SortComparator;
import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;
import unity.relational.TupleTS;
import unity.relational.TupleXJoin;
import unity.util.HashFunc;

/*
 * Dual Hash Table Class
 *  - for use in Hash joins for key retrieval
 *  - allows 2 hash tables to be stored at once (1 for left,
 *    and one for right relations).  This allows a symmetric flavor
 *    of join (e.g., DHJ, XJoin, ADPCJ, RPJ)
 */
public class DualHashTable {
    
    // the number of buckets in the hash table
    // (size of each hash table = NUM_BUCKETS)
    private int NUM_BUCKETS;
    
    // the number of partitions that the hash table will be divided into
    private int NUM_PARTITIONS;
    
    // the maximum number of tuples in the table
    // (for both left + right tables)
    private int MAX_SIZE;
    
    // number of buckets in a single partition 
    private int PARTITION_SIZE;
    
    // what is the blocking factor when flushing tuples
    private int BLOCKING_FACTOR;
    
    // defaults
    public static int DEFAULT_LIST_SIZE = 5;
    /**
     * Partition states. A partition starts EXPANDING, and flush() moves it to whatever state the
     * caller passes.
     */
    public static int IS_EXPANDING = 1;
    public static int IS_FROZEN = 2;
    public static int IS_REBUILDING = 3;
    
    // schema for DB being joined...
    private Relation[] schemas;
    private EquiJoinPredicate[] predicates;
        
    // the type of the join key
    private int keyType;
    
    // the number and locations of join attributes
    private int numJoinAttrs;
    private int[][] joinAttrLocs;
    
    private boolean EARLY_PURGE;
    
    // True when input i has finished
    // (used to detect to discard / flush non-joining tuples
    //  without incurring disk writes in some cases)
    private boolean leftInputFinished;
    private boolean rightInputFinished;

    // hash table of tuples
    // (first NUM_BUCKETS buckets are for left tuples, the rest are for right)
    private Object[] buckets;
    private boolean[] isArray; // is bucket an array, or a single tuple?
    // partition description objects...
    private PartitionInfo[] partitions;
    
    // tuples in this hash table
    // (for use to find which is smaller when doing insert)
    private int[] tupleCount;
    
    // number of tuples discarded via early purge
    private int tuplesDiscarded;
    // number of inserts avoided because the tuple could not join later
    private int insertsAvoided;
    
    /**
     * Creates a Hash Table with the given maximum size 
     *   and number of partitions requested
     * @param maxsize Maximum number of tuples in the hash table (total)
     * @param numPart Number of Partitions for hash table
     * @param bfr Blocking Factor (used when flushing tuples)
     */
    public DualHashTable(int maxsize, int numPart, int bfr, Relation left, Relation right,
						 EquiJoinPredicate p, boolean earlyDelete) {
						 
        // Scale 1.0 makes the bucket count equal to maxsize before prime rounding.
        this(maxsize, numPart, bfr, left, right, p, earlyDelete, 1.0);
    }
    
    public DualHashTable(int maxsize, int numPart, int bfr, Relation left, Relation right,
						 EquiJoinPredicate p, boolean earlyDelete,
						 double scale) {
		// maxsize should be prime #.
		//  (if no scale is specified, then the hash table itself
		//  will be that size.  Otherwise, it is maxsize * scale)
		//  e.g., if maxsize = 101, and scale=2, the hash table will
		//	  be over 200 positions big...
        NUM_PARTITIONS = numPart;
        MAX_SIZE = maxsize;
        BLOCKING_FACTOR = bfr;
		NUM_BUCKETS = (int) (MAX_SIZE * scale);
        
        // calculate partition size (and make partition sizes prime numbers)
        // (this guarantees the hash buckets are all prime #s, which
        //  will hopefully make the hash buckets more evenly distributed)
        PARTITION_SIZE = NUM_BUCKETS / NUM_PARTITIONS;
        // A table smaller than its partition count gives one bucket per partition.
        if(PARTITION_SIZE <= 1) {
            PARTITION_SIZE = 1;
        } else {
            PARTITION_SIZE = HashFunc.nextPrime(PARTITION_SIZE);
        }

        // force total table size to be based on partition sizing
        NUM_BUCKETS = PARTITION_SIZE * NUM_PARTITIONS;
            
        // left, right input schemas
        schemas = new Relation[2];
        schemas[0] = left;
        schemas[1] = right;
        
        // equijoin predicate
        predicates = new EquiJoinPredicate[2];
        predicates[0] = p;
        // Indexed by the table being probed. isEqual is always called with the stored tuple first
        // and the probe tuple second, so the right table needs the inverted predicate.
        predicates[1] = p.inversePredicate();
        
        // key type
        keyType = p.getKeyType();
        
        // join attribute loc(s)
        joinAttrLocs = new int[2][];
        joinAttrLocs[0] = p.getRelation1Locs();
        joinAttrLocs[1] = p.getRelation2Locs();
        numJoinAttrs = joinAttrLocs[0].length;
        
        // early purge only applies to non-blocked situations (e.g., PMJ)
        EARLY_PURGE = earlyDelete;
        
        // initialize hash map of tuples
        // *2 because we have 1 hash table for left + right relations
        buckets = new Object[2*NUM_BUCKETS];
        Arrays.fill(buckets, null);
        isArray = new boolean[2*NUM_BUCKETS];
        Arrays.fill(isArray, false);
        
        // initialize tuple counter for left + right hash tables
        tupleCount = new int[2];
        tupleCount[0] = 0;
        tupleCount[1] = 0;
        
        // initialize partition info holders for left + right tables
        partitions = new PartitionInfo[2*NUM_PARTITIONS];
        for(int i = 0; i < NUM_PARTITIONS; i++) {
            int startIndex = i*PARTITION_SIZE;
            int endIndex = ((i+1)*PARTITION_SIZE)-1;
            partitions[i] = new PartitionInfo(i, startIndex, endIndex);
            // Right-table partitions use the same bucket ranges shifted by NUM_BUCKETS. E.g. with
            // 23 buckets per partition, left partition 0 covers 0..22 and right partition 0 covers
            // 253..275.
            partitions[NUM_PARTITIONS+i] = new PartitionInfo(i, NUM_BUCKETS+startIndex, NUM_BUCKETS+endIndex);
        }
        
        tuplesDiscarded = 0;
        insertsAvoided = 0;
        leftInputFinished = false;
        rightInputFinished = false;
    }
    
    /*
     * Inserts a tuple into either the left or right hash table
     * @param t The tuple
     * @param source The hash table to add to (0 or 1 for R1 or R2)
     * 
     * Returns number of tuples flushed to disk by this insert
     */
    public int insert(Tuple t, int source, boolean NProbeMatch) throws IOException {
        
        // first, compute desired hash bucket for tuple
        // Note: the following code is highly dependent on the decision
        //  to make hash table sizes prime via HashFunc.nextPrime().
        int bucket = getTupleLocation(t, source);
        
        int index = (source*NUM_BUCKETS) + bucket; 
        // Partitions are contiguous runs of PARTITION_SIZE buckets. E.g. bucket 47 with
        // PARTITION_SIZE 23 is partition 2; for the right table (source 1) that is index 253+47 =
        // 300 and partitionIndex 11+2 = 13.
        int partIndex = bucket / PARTITION_SIZE;   // determine partition (index)
        int partitionIndex = (source*NUM_PARTITIONS) + partIndex;

        // make sure that we dont have to insert tuple into frozen partition
        // if the other hash table is empty (impossible to match, so discard).
        // also, if the other table is being flushed to disk for the last time
        // and the tuple is definitely not a match, then there is no point in
        // writing it only to have to recall / expire the tuple from disk.
        if( (source == 1 && EARLY_PURGE && NProbeMatch) ||
			(source == 1 && leftInputFinished && partitions[partIndex].numFlushes == 0) ||
			(source == 0 && rightInputFinished && partitions[NUM_PARTITIONS+partIndex].numFlushes == 0) ) {
            insertsAvoided++;
            return 0;
        } else {
			// A frozen partition gets no new in-memory tuples; the tuple is buffered in the
			// partition's output page and written when the page fills. Memory counts are not
			// changed.
			if(partitions[partitionIndex].state == DualHashTable.IS_FROZEN) {
				// frozen partition, so the tuple goes to its output page on disk
				return partitions[partitionIndex].addTupleToOutputPage(t);
			}
        }
        
        if(buckets[index] == null) {
            // if table empty, just add tuple in open position
            // (common case during build phase of PMJ / HJ)
            buckets[index] = t;
        } else {
            if(isArray[index]) {
                // already stored an array in this hash table bucket,
                // so just insert into the array.
                ArrayList list = (ArrayList) buckets[index];
                list.add(t);
            } else {
                // already stored a tuple in the table for this bucket location
                // convert the table entry to an ArrayList, and add the tuple
                Tuple oldTuple = (Tuple) buckets[index];
                ArrayList list = new ArrayList(DEFAULT_LIST_SIZE);
                list.add(oldTuple);
                list.add(t);
                buckets[index] = list;
                isArray[index] = true;
            }
        }

        tupleCount[source]++;
        partitions[partitionIndex].numTuples++;
        return 0;
    }

	// True if hash table is over maximum size specified
	public boolean hasOverflow() {
		// Strictly greater, so a table holding exactly MAX_SIZE tuples is not in overflow. Both
		// tables count toward the limit.
		if( (tupleCount[0] + tupleCount[1]) > MAX_SIZE) {
			return true;
		}
		
		return false;
	}
    
    /*
     * Probes one of the hash tables for matching tuples
     * @param probeTuple The tuple to match
     * @param probeSource The hash table to probe (0 or 1 for R1 or R2)
     */
    public ArrayList probe(Tuple probeTuple, int probeSource) throws IOException {
        
        int bucket = getTupleLocation(probeTuple, probeSource);
        
        int otherSource = (probeSource + 1) % 2;
        int index = otherSource*NUM_BUCKETS + bucket;
        int partitionIndex = (otherSource*NUM_PARTITIONS) + (bucket / PARTITION_SIZE);
        
        // do not probe frozen partition until it is rebuilt
        if(partitions[partitionIndex].state == DualHashTable.IS_FROZEN) {
            // Tuples of a frozen partition are on disk or in its output page, so an in-memory
            // probe would miss matches; callers get null, the same as "no match".
            return null;
        }
        
        // probe the other relation.
        // (which, based on probeSource value, could be 0 or 1)
        EquiJoinPredicate joinPred = predicates[otherSource];

        // return an arraylist of matches (or null if no matches)
        ArrayList matches = null;
        if(buckets[index] == null) {   
            return null;
        } else {   
            if(isArray[index]) {   
                // determine if list has any matching tuples...
                ArrayList a = (ArrayList) buckets[index];
                matches = new ArrayList(a.size());
                for(int i = 0; i < a.size(); i++) {
                    Tuple otherTuple = (Tuple) a.get(i);
                    if(joinPred.isEqual(otherTuple, probeTuple)) {
                        // found a match!
                        // add it to the MATCH array-list for return
                        matches.add(otherTuple);
                        
                        // Early purge only removes right-table tuples, and only when a left tuple
                        // probes; the left table is never purged here.
                        if(EARLY_PURGE && probeSource == 0) {
                            // remove it from the hash table
                            // (as one-time join only wants matching tuples)
                            a.remove(i);
                            // The next element shifts into slot i after remove, so step back to
                            // avoid skipping it.
                            i--;  // fix the index after removing the element
                            tuplesDiscarded++;
                            tupleCount[otherSource]--;
                            partitions[partitionIndex].numTuples--;
                        }
                    }
				}
				
				// only return array-list if it has matches
				if(matches.size() == 0) {
					return null;
				} else {
					return matches;
				}
            } else {
                // determine if bucket has a matching tuple
                if(joinPred.isEqual((Tuple) buckets[index], probeTuple)) {
                    // found a match!
                    // add it to the MATCH array-list for return
                    matches = new ArrayList(1);
                    matches.add(buckets[index]);
                    
                    if(EARLY_PURGE && probeSource == 0) {
                        // set table bucket entry to null, as this is a 
                        // one-time join where we only want matching tuples
                        buckets[index] = null;
                        tuplesDiscarded++;
                        tupleCount[otherSource]--;
                        partitions[partitionIndex].numTuples--;
                    }
					return matches;
				} else {
					// no match found... and value not a list, so return null
					return null;
				}
            }            
        }
    }
    
    /**
     * Will flush the contents of one partition to disk
     *
     * @param source The table (0 or 1) to flush
     * @param partitionIndex The partition to flush
     * @param newState The new state of the partition after it has been flushed
     * @param timestamp The timestamp to be recorded for the flush and frozen time
     */
	public void flush(int source, int partitionIndex, int newState, int timestamp) throws IOException {
		flush(source, partitionIndex, newState, timestamp, false, null, false);
	}
    public void flush(int source, int partitionIndex, int newState, int timestamp,
					  boolean flushSorted, SortComparator sorter, boolean departTS) throws IOException {
        String fileName = "";
		
        PartitionInfo partInfo = partitions[(source*NUM_PARTITIONS) + partitionIndex];
        
        // open output file based on current partition state
        BufferedOutputStream out;
        // Only an expanding partition gets a fresh file; the name includes numFlushes so every
        // flush of a partition gets a distinct file. A frozen or rebuilding partition keeps
        // appending to its open file.
        if(partInfo.state == IS_EXPANDING) {
            // open a new temp file
            fileName = FileManager.createTempFileName(source + "_" + partitionIndex + "_" + partInfo.numFlushes);
            out = FileManager.openOutputFile(fileName);
            // The page counter is reset only when a new file is opened; later flushes to the same
            // file keep the current count.
            partInfo.outputCounter = BLOCKING_FACTOR-1;
            partInfo.fileNames.add(fileName);
        } else {
            // otherwise, use existing file
            out = partInfo.outputFile;
        }
        
        // determine which hash buckets to flush to disk        
        int startBucketIndex = partInfo.startIndex;
        int endBucketIndex = partInfo.endIndex;
        
        // get the number of tuples to be flushed
        int flushedTuples = partInfo.numTuples;
        
        // flush tuples to disk
        if(flushSorted) {
            // sort the tuples in memory before flushing partition to disk
            // (may reduce cost when they are later read).
            // create a temporary buffer of tuples to sort
            Tuple[] buffer = new Tuple[partInfo.numTuples];
            int count = 0;
            
            // add used hash table tuples to temp buffer
            for(int i = startBucketIndex; i <= endBucketIndex; i++) {
                if(buckets[i] != null) {
                    if(isArray[i]) {
                        ArrayList a = (ArrayList) buckets[i];
                        for(int j = 0; j < a.size(); j++) {
                            Tuple t = (Tuple) a.get(j);
                            buffer[count++] = t;
                        }
                    } else {
                        buffer[count++] = (Tuple) buckets[i];
                    }
                    
                    // mark bucket as no longer used
                    buckets[i] = null;
                    isArray[i] = false;
                }
            }
            
            // sort the temporary buffer of tuples
            Arrays.sort(buffer, 0, count, sorter);
            
            // write out sorted tuple buffer
            for(int i = 0; i < count; i++) {
                buffer[i].write(out);
            }
        } else {            
            // no sorting, so just flush the hash buckets
            if(!departTS) {   
                // simply flush tuples to disk (in place)
                //  i.  to a temporary file, if EXPANDING (i.e., part never flushed)
                //  ii. to the existing file for the partition
                for(int i = startBucketIndex; i <= endBucketIndex; i++) {
                    if(buckets[i] != null) {
                        if(isArray[i]) {
                            ArrayList a = (ArrayList) buckets[i];
                            for(int j = 0; j < a.size(); j++) {
                                Tuple t = (Tuple) a.get(j);
                                t.write(out);
                            }
                        } else {
							((Tuple) buckets[i]).write(out);
                        }
                        
                        // mark this hash bucket as unused
                        buckets[i] = null;
                        isArray[i] = false;
                    }
                }
            } else {
                // set the departure times for all tuples
                for(int i = startBucketIndex; i <= endBucketIndex; i++) {
                    if(buckets[i] != null) {
                        if(isArray[i]) {
                            ArrayList a = (ArrayList) buckets[i];
                            for(int j = 0; j < a.size(); j++) {
                                // Departure timestamps need TupleXJoin tuples; any other tuple
                                // type here throws ClassCastException.
                                TupleXJoin t = (TupleXJoin) a.get(j);
                                t.setDepartureTimestamp(timestamp);
                                t.write(out);
                            }
                        } else {
							TupleXJoin t = (TupleXJoin) buckets[i];
							t.setDepartureTimestamp(timestamp);
							t.write(out);
                        }
                        
                        // mark this hash bucket as unused
                        buckets[i] = null;
                        isArray[i] = false;
                    }
                }
            }
        }
        
        // Going back to EXPANDING ends this file; any other state keeps it open so later inserts
        // can go through addTupleToOutputPage.
        if(newState == IS_EXPANDING) {
            FileManager.closeFile(out);
        } else {
            // (otherwise, leave it open for writes)
            partInfo.outputFile = out;
        }
        
        tupleCount[source] -= flushedTuples;
        partInfo.numTuples -= flushedTuples;
        partInfo.state = newState;
        partInfo.numFlushes++;
        partInfo.currentPartitionSize += flushedTuples;
        // A new file starts with an empty output page; a partition that keeps its file keeps its
        // page too, and the tuples buffered there are written when it fills or at close.
        if(!fileName.equals("")) {
            partInfo.outputPage = new Page(BLOCKING_FACTOR, schemas[source]);
        }
        partInfo.flushTimes.add(new Integer(timestamp));
        // A flush counts as a probe time, so a new file is not picked as the longest unprobed one
        // right away.
        partInfo.probeTimes.add(new Integer(timestamp));
    }
    
    /**
     * Closes all left / right partitions of a given state.
     * 
     * @param state The state of the file(s) to be closed
     */
    public int close(int state, int timestamp) throws IOException {
        int total = 0;
        
        for(int i = 0; i < NUM_PARTITIONS; i++) {
            if(partitions[i].state == state) {
                // A rebuilding partition may still have tuples in memory; they are flushed into
                // its open file before the file is closed.
                if(partitions[i].state == IS_REBUILDING) {
                   flush(0, i, IS_REBUILDING, timestamp); 
               }
               // Sums the tuples in partial pages written at close.
               total += partitions[i].close();    
           }
           
            if(partitions[i+NUM_PARTITIONS].state == state) {
               if(partitions[i+NUM_PARTITIONS].state == IS_REBUILDING) {
                   flush(1, i, IS_REBUILDING, timestamp); 
               }
               total += partitions[i+NUM_PARTITIONS].close();    
            }
        }
        
        return total;
    }
    
    /**
     * Clears the hash table from memory.
     * (e.g., to resume a blocked hash-based operation
     *  such as the second phase of PMJ, or the build phase
     *  of symmetric join operations like DHJ, XJoin
     */
    public void empty() {
        Arrays.fill(buckets, null);
        Arrays.fill(isArray, false);
        tupleCount[0] = 0;
        tupleCount[1] = 0;
    }
    
    /**
     * Clears all partitions from memory (both on disk
     * and in the hash table)
     */
    public void clear () throws IOException {        
        empty();
        for(int i = 0; i < 2*NUM_PARTITIONS; i++) {
            // clear partition info (including disk partitions)
            partitions[i].clear();
        }
    }
    
    /*
     * Clears partition (both on disk and in the hash table)
     * @param source which hash table
     * @param partitionIndex The partition to clear (0, 1, 2, etc.)
     */
    public void clear (int source, int partitionIndex) throws IOException {
        PartitionInfo part = partitions[(source*NUM_PARTITIONS) + partitionIndex];
        Arrays.fill(buckets, part.startIndex, part.endIndex + 1, null);
        Arrays.fill(isArray, part.startIndex, part.endIndex + 1, false);
        tupleCount[source] -= part.numTuples;
        part.clear();
    }
    
    public String toString() {
        String st = "";
        
        st += "Max_size: " + MAX_SIZE + " Partition size: " + PARTITION_SIZE + 
              " Table Size: " + NUM_BUCKETS + "\n";
        
        // print left table
        st += "Left table: \n";
        for(int i = 0; i < NUM_BUCKETS; i++) {
            if(buckets[i] != null) {
                st += "Bucket "+i+": " + (buckets[i].toString()) + "\n";
            } else {
                st += "Bucket "+i+": (empty)\n";
            }
        }
        
        // print right table
        st += "Right table: \n";
        for(int i = 0; i < NUM_BUCKETS; i++) {
            int idx = NUM_BUCKETS+i;
            if(buckets[idx] != null) {
                st += "Bucket "+i+": " + (buckets[idx].toString()) + "\n";
            } else {
                st += "Bucket "+i+": (empty)\n";
            }
        }
        
        // print partition statistics
        st += "\nTable Statistics:\n";
        for(int i = 0; i < NUM_PARTITIONS; i++) {
            st += "Partition: " + i + "\t" + partitions[i].toString() + "\t" +
                        partitions[NUM_PARTITIONS+i].toString() + "\n";
        }
        
        st += "\nTotal Left Tuples (memory): " + tupleCount[0] + "\n";
        st += "Total Right Tuples (memory): " + tupleCount[1] + "\n";
        
        return st;
    }
    
    public String printTupleCounts() {
        String st = "\nTotal Left Tuples (memory): " + tupleCount[0] + "\n";
        st += "Total Right Tuples (memory): " + tupleCount[1] + "\n";
        
        return st;
    }
    
    /**
	 * Is the left table smaller than the right table?
     * (to keep them balanced when deciding which to flush)
     *
     * True if smaller, else false.
     */
    public boolean leftSmaller() {
        // Ties count as left smaller.
        if(tupleCount[0] <= tupleCount[1]) {
            return true;
        } else {
            return false;
        }        
    }
    
    // get partition info data segment (for tuning)
    public PartitionInfo[] getPartitionInfo() {
        return partitions;
    }
    
    // return # of tuples in memory for given source
    public int getTupleCount(int source) {
        return tupleCount[source];
    }

    // return # of tuples in memory for given source, & partition
	public int getPartitionTupleCount(int source, int partIndex) {
		return partitions[(source*NUM_PARTITIONS) + partIndex].numTuples;
	}
    
    // return current state of given partition
    //  (returns one of: IS_FROZEN, IS_EXPANDING, or IS_REBUILDING)
    public int getPartitionState(int source, int partIndex) {
		return partitions[(source*NUM_PARTITIONS) + partIndex].state;
    }
    
    // set current state of given partition
    //  (state should be one of: IS_FROZEN, IS_EXPANDING, or IS_REBUILDING)
    public void setPartitionState(int source, int partIndex, int state) {
		partitions[(source*NUM_PARTITIONS) + partIndex].state = state;
    }
    
    // return list of partition file names
    public ArrayList getPartitionFileNames(int source, int partIndex) {
		return partitions[(source*NUM_PARTITIONS) + partIndex].fileNames;
    }
    
	// add temp file name to partition
	public void addPartitionFileNames(int source, int partIndex, String fname) {
		partitions[(source*NUM_PARTITIONS) + partIndex].fileNames.add(fname);
	}

	// return list of partition flush timestamps
    public ArrayList getPartitionFlushTimes(int source, int partIndex) {
		return partitions[(source*NUM_PARTITIONS) + partIndex].flushTimes;
    }
    
 	// return list of partition last probed timestamps
	public ArrayList getPartitionProbeTimes(int source, int partIndex) {
		return partitions[(source*NUM_PARTITIONS) + partIndex].probeTimes;
	}
     
	// return array list of all in memory partition tuples
	public ArrayList getPartitionTuples(int source, int partIndex) {
		PartitionInfo part = partitions[(source*NUM_PARTITIONS) + partIndex];
		ArrayList res = new ArrayList(part.numTuples);

		for(int i = part.startIndex; i <= part.endIndex; i++) {
			if(buckets[i] != null) {
				if(isArray[i]) {
					res.addAll((ArrayList) buckets[i]);
				} else {
					res.add(buckets[i]);
				}
			}
		}
		
		return res;
	}
    
    public void setLeftInputFinished(boolean b) {
        leftInputFinished = b;
    }
    
    public void setRightInputFinished(boolean b) {
        rightInputFinished = b;
    }
    
    // return number of partition files on disk
    public int getNumFiles(int source, int partIndex) {
		return partitions[(source*NUM_PARTITIONS) + partIndex].getNumFiles();
    }
    
    public int clearLeftFinished() throws IOException {
        // once left input is finished, we can remove any
        // end of stream tuples from the right table in memory
        // as they cannot join with anything later
        int tuplesRemoved = 0;
        for(int i = 0; i < NUM_PARTITIONS; i++) {   
            PartitionInfo leftPartInfo = partitions[i];
            PartitionInfo rightPartInfo = partitions[NUM_PARTITIONS+i];
            
            // A right partition is dropped only if neither side was ever flushed: then no left
            // tuple for it can come back from disk. Every left partition is closed regardless.
            if(rightPartInfo.numFlushes == 0 && leftPartInfo.numFlushes == 0) {
                // count how many tuples are in the partition
                tuplesRemoved += rightPartInfo.numTuples;
                
                // clear the hash table tuple entries
                Arrays.fill(buckets, rightPartInfo.startIndex, rightPartInfo.endIndex + 1, null);
                Arrays.fill(isArray, rightPartInfo.startIndex, rightPartInfo.endIndex + 1, false);
                partitions[NUM_PARTITIONS+i].clear();
            }
            
            partitions[i].close();
        }
        
        tupleCount[1] -= tuplesRemoved;
        return tuplesRemoved;
    }
    
    public int clearRightFinished() throws IOException {
        // once right input is finished, we can remove any
        // end of stream tuples from the left table in memory
        // as they cannot join with anything later
        int tuplesRemoved = 0;
        for(int i = 0; i < NUM_PARTITIONS; i++) {   
            PartitionInfo leftPartInfo = partitions[i];
            PartitionInfo rightPartInfo = partitions[NUM_PARTITIONS+i];
            
            // Mirror of clearLeftFinished: left tuples are dropped only when both partitions of
            // the pair stayed in memory.
            if(leftPartInfo.numFlushes == 0 && rightPartInfo.numFlushes == 0) {
                // count how many tuples are in the partition
                tuplesRemoved += leftPartInfo.numTuples;
                
                // clear the hash table tuple entries
                Arrays.fill(buckets, leftPartInfo.startIndex, leftPartInfo.endIndex + 1, null);
                Arrays.fill(isArray, leftPartInfo.startIndex, leftPartInfo.endIndex + 1, false);
                partitions[i].clear();
            }
            
            partitions[NUM_PARTITIONS+i].close();
        }
        
        tupleCount[0] -= tuplesRemoved;
        return tuplesRemoved;
    }
    
    public int getTuplesDiscarded() {
        return tuplesDiscarded;
    }
    
    public int getInsertsAvoided() {
        return insertsAvoided;
    }
    
    /*
     * Helper function which returns the hash bucket
     *  which holds data related to a given tuple t,
     *  determined based upon the values of the join
     *  attribute(s) for the tuple
     */
    private int getTupleLocation(Tuple t, int source) {
        int[] currentIdx = joinAttrLocs[source];

        if(keyType == EquiJoinPredicate.INT_KEY) {
            // integer key: treat in optimized manner
            // (simple hash (keyvalue % #buckets))
            if(t.isNull(currentIdx[0])) {
                // for null values, hash to position 0
                return 0;
            } else {
                int key = t.getInt(currentIdx[0]);
                // HashFunc also maps a negative key to a bucket.
                return HashFunc.hash(key, NUM_BUCKETS);
            }
        } else if(keyType == EquiJoinPredicate.STRING_KEY) {
            // string key: hashed via HashFunc
            if(t.isNull(currentIdx[0])) {
                // for null values, hash to position 0
                return 0;
            } else {
                String key = t.getString(currentIdx[0]);
                return HashFunc.hash(key, NUM_BUCKETS);
            }
        } else {
            // for tuple-based (multiple attribute) comparisons
            // hash the values of all join attributes together.
            Object[] vals = new Object[numJoinAttrs];

            for(int k = 0; k < numJoinAttrs; k++) {
                vals[k] = t.getObject(currentIdx[k]);
            }

            return HashFunc.hash(vals, NUM_BUCKETS);
        }
    }
    
    /**
     * Helper class for the hash table.  Provides partition level
     * size and disk I/O information about the hash table (helpful
     * when deciding which partition to flush).
     */
    public class PartitionInfo {
        public int numTuples;      // total number of tuples in partition
        public int state;          // current state (FROZEN, EXPANDING, REBUILDING)
        public int startIndex;     // start hash bucket of partition
        public int endIndex;       // end hash bucket of partition
        public int partitionNum;   // partition index (starting at zero)
        public int numFlushes;     // times partition has been flushed
        public ArrayList fileNames; // partition file names
        public BufferedOutputStream outputFile;  // output file for partition (if still EXPANDING)
        public ArrayList flushTimes;    // times the partition was flushed
        public ArrayList partitionSizes;  // how many tuples have been flushed from this partition
        public int currentPartitionSize;  // if expanding, current number of partition tuples in memory
        public ArrayList probeTimes;  // times the partition was last probed for.
        private int fileIdx;
        private int outputCounter;    // blocking factor tuple counter
        public Page outputPage;
        
        public PartitionInfo(int num, int si, int ei) {
            startIndex = si;
            endIndex = ei;
            partitionNum = num;
            init();
        }
        
        // how many tuples currently frozen in this partition?
        public int getNumTuples() {
            return numTuples;
        }
        
        // current partition state?
        public int getState() {
            return state;
        }

		// for temp file to read for tuples in part...        
        public int getFileIdx() {
            return fileIdx;
        }
        
        public int getNumFiles() {
            return fileNames.size();
        }
        
        /**
         * partitionSizes gains an entry only when a file is closed, so the entry for the newest
         * file (the last flush) comes from currentPartitionSize.
         */
        public int getPartitionSize(int idx) {
            // the current state
            if(idx == flushTimes.size()-1) {
                return currentPartitionSize;
            } else {
                return ((Integer) partitionSizes.get(idx)).intValue();
            }
        }
        
        /**
         * Picks the file with the smallest probe time among files holding strictly more than
         * minSize tuples, and records its index in fileIdx. If none qualifies, fileIdx is -1 and
         * 999999999 is returned.
         */
        public int getLongestProbeTime(int minSize) {
            // return longest probe time for frozen partition. 
            // can choose those at least minSize tuples
            if(state == DualHashTable.IS_FROZEN) {
               int idx = -1;
               int longestTime = 999999999;

               for(int i = 0; i < probeTimes.size(); i++) {
                   int probeTime = ((Integer) probeTimes.get(i)).intValue();
					if(probeTime < longestTime) {
						int partSize;
						if(i == flushTimes.size() - 1) {
							partSize = currentPartitionSize;
						} else {
							partSize = ((Integer) partitionSizes.get(i)).intValue();
						}

						if(partSize > minSize) {
							longestTime = probeTime;
							idx = i;
						}
					}
               }
			   
			   fileIdx = idx;
               return longestTime;
            } else {
               // sentinal value, cant be selected for probing
               return -1;
            }
        }
        
        /**
         * Every partition starts EXPANDING, with no files, no output page and no open output file.
         */
        public void init() {
            numTuples = 0;
            outputCounter = 0;
            state = DualHashTable.IS_EXPANDING;
            numFlushes = 0;
            currentPartitionSize = 0;
            fileNames = new ArrayList();
            flushTimes = new ArrayList();
            probeTimes = new ArrayList();
            partitionSizes = new ArrayList();
            outputFile = null;
            outputPage = null;
        }
        
        /**
         * Closes the open output file, deletes every file the partition ever wrote, then resets all
         * counters and the state to EXPANDING.
         */
        public void clear() throws IOException {
            FileManager.closeFile(outputFile);
            // clear partition by deleting file(s) if on disk
            for(int i = 0; i < fileNames.size(); i++) {
                String fileName = (String) fileNames.get(i);
                FileManager.deleteFile(fileName);
            }
            
            // reinit partition info
            init();
        }
        
        public int close() throws IOException {
            if(outputFile != null) {
                // if there is leftover data in the output page, flush it
                if(outputPage != null) {
                    outputPage.write(outputFile);
                }
                
                FileManager.closeFile(outputFile);
                partitionSizes.add(new Integer(currentPartitionSize));
                outputFile = null;
                // Counts the tuples left in the partial page just written. E.g. with
                // BLOCKING_FACTOR 10 and 3 tuples added since the last full page, the counter is 6
                // and this returns 9 - 6 = 3.
                return BLOCKING_FACTOR-1 - outputCounter;
            }
            
            return 0;
        }
        
        public int addTupleToOutputPage(Tuple t) throws IOException {
            outputPage.addTuple(t);
            
            // Post-decrement test: with BLOCKING_FACTOR 10 the counter starts at 9 and reaches 0
            // on the 10th tuple, so a full page of exactly BLOCKING_FACTOR tuples is written and
            // the counter resets to 9.
            if(outputCounter-- == 0) {
                // if page full, then flush it to disk
                outputCounter = BLOCKING_FACTOR-1;
                outputPage.flush(outputFile);
                return BLOCKING_FACTOR;
            }
            
            return 0;
        }
        
        public String toString() {
            return "Tuples: " + numTuples;
        }
		
		/**
		 * Closes the current file, which records its size in partitionSizes, and opens a new one.
		 * The last flush time is repeated so fileNames, flushTimes and partitionSizes stay aligned
		 * by file index.
		 */
		public boolean createNewOutputFile(int source, int timestamp) throws IOException {
			if(outputFile == null) {
				// no open output file for this partition, so don't
				// try to create one
				return false;
			}
			
			close();
			String fileName = FileManager.createTempFileName(source + "_" + partitionNum + "_" + numFlushes);
			numFlushes++;
			int prevFlushTime = ((Integer) flushTimes.get(flushTimes.size()-1)).intValue();
			flushTimes.add(new Integer(prevFlushTime));
			outputFile = FileManager.openOutputFile(fileName);
			outputPage = new Page(BLOCKING_FACTOR, schemas[source]);
			outputCounter = BLOCKING_FACTOR-1;
			fileNames.add(fileName);
			currentPartitionSize = 0;
			return true;
		}
    }
    
	/**
	 * Test code for hash table class (various operations)
	 */
    public static void main(String[] args) throws IOException {
        // Seeded from the clock, so each run inserts different keys.
        long seed = System.currentTimeMillis();
        Random generator = new Random(seed);
        
        Relation rLeft = new Relation(new Attribute[] {new Attribute("key",  Attribute.TYPE_STRING, 0),
                                                       new Attribute("name",  Attribute.TYPE_STRING, 35)});

        Relation rRight = new Relation(new Attribute[] {new Attribute("value",  Attribute.TYPE_STRING, 20),
                                                        new Attribute("vkey",  Attribute.TYPE_STRING, 0)});

        EquiJoinPredicate p = new EquiJoinPredicate(new int[1], new int[] {1}, EquiJoinPredicate.INT_KEY);
        
        // 250 tuples, 11 partitions, blocking factor 10: the table gets 253 buckets per side, 23
        // per partition.
        DualHashTable H = new DualHashTable(250, 11, 10, rLeft, rRight, p, false);

        for(int i = 0; i < 200; i++) {
            int key = generator.nextInt(50)+1;
            ArrayList v = new ArrayList();
            TupleTS t;
            String st = "" + key;

            if(i%2 == 0) {
                v.add(st);
                v.add("Test" + st);
                t = new TupleTS(v.toArray(), rLeft, i);
            } else {
                v.add("Value" + st);
                v.add(st);
                t = new TupleTS(v.toArray(), rRight, i);
            }

            H.insert(t, i%2, false);
            
            if(H.hasOverflow()) {
                System.out.println("Insert failed.  Key: " + key);
            }
        }

        System.out.println("Hash table:\n" + H);

        System.out.println("\nProbing left table...");
        for(int i = 1; i <= 10; i++) {
            int key = i;
            ArrayList v = new ArrayList();

            String st = "" + key;
            v.add("ValueProbe" + st);
            v.add(st);
            TupleTS t = new TupleTS(v.toArray(), rRight, 200+i);

            ArrayList resultList = H.probe(t, 1);
            if(resultList != null) {
                System.out.println("Probe for key on left: " + t.getInt(1) + " found # tuples: " + resultList.size());
            } else {
                System.out.println("Probe for key on left: " + t.getInt(1) + " found # tuples: 0");
            }
        }

        System.out.println("\nProbing right table...");
        for(int i = 1; i <= 10; i++) {
            int key = i;
            ArrayList v = new ArrayList();

            String st = "" + key;
            v.add(st);
            v.add("Test" + st);
            TupleTS t = new TupleTS(v.toArray(), rLeft, 200+i);

            ArrayList resultList = H.probe(t, 0);
            if(resultList != null) {
                System.out.println("Probe for key on right: " + t.getInt(0) + " found # tuples: " + resultList.size());
            } else {
                System.out.println("Probe for key on right: " + t.getInt(0) + " found # tuples: 0");
            }
        }
    }
	
	// return arraylist of non-joined in-memory left table tuples
	public ArrayList getNonJoinedLeft() {
		ArrayList res = new ArrayList();
		
		// we can return in-memory tuples with timestamps > 0 and 
		// partitions which have never been flushed (as if so, they will
		// show up again in 2nd phase)
		for(int i = 0; i < NUM_PARTITIONS; i++) {
			PartitionInfo leftPartInfo = partitions[i];

			// Flushed partitions are skipped, since their tuples will be read again from disk
			// later, and so are those whose right partition has tuples on disk still to join with
			// them. Tuples here must be TupleTS.
			if(leftPartInfo.numFlushes == 0 && partitions[NUM_PARTITIONS+i].numFlushes == 0) {
				for(int j = leftPartInfo.startIndex; j <= leftPartInfo.endIndex; j++) {
					if(buckets[j] != null) {
						if(isArray[j]) {
							ArrayList a = (ArrayList) buckets[j];
							for(int k = 0; k < a.size(); k++) {
								// skip tuples with a timestamp <= 0 (ie, they joined)
								TupleTS t = (TupleTS) a.get(k);
								if(t.getTimestamp() > 0) {
									res.add(t);
								}
							}
						} else {
							// skip tuple with a timestamp <= 0 (ie, it joined)
							TupleTS t = (TupleTS) buckets[j];
							if(t.getTimestamp() > 0) {
								res.add(t);
							}
						}
					}
				}        
			}
		}

		return res;
	}

	// return arraylist of non-joined in-memory right table tuples
	public ArrayList getNonJoinedRight() {
		ArrayList res = new ArrayList();
		
		// we can return in-memory tuples with timestamps > 0 and 
		// partitions which have never been flushed (as if so, they will
		// show up again in 2nd phase)
		for(int i = 0; i < NUM_PARTITIONS; i++) {
			PartitionInfo rightPartInfo = partitions[i+NUM_PARTITIONS];

			// Same as getNonJoinedLeft for the right table; startIndex already includes the
			// NUM_BUCKETS offset.
			if(rightPartInfo.numFlushes == 0) {
				for(int j = rightPartInfo.startIndex; j <= rightPartInfo.endIndex; j++) {
					if(buckets[j] != null) {
						if(isArray[j]) {
							ArrayList a = (ArrayList) buckets[j];
							for(int k = 0; k < a.size(); k++) {
								// skip tuples with a timestamp <= 0 (ie, they joined)
								TupleTS t = (TupleTS) a.get(k);
								if(t.getTimestamp() > 0) {
									res.add(t);
								}
							}
						} else {
							// skip tuple with a timestamp <= 0 (ie, it joined)
							TupleTS t = (TupleTS) buckets[j];
							if(t.getTimestamp() > 0) {
								res.add(t);
							}
						}
					}
				}        
			}
		}

		return res;
	}
}
