package unity.operators;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import unity.io.FileManager;
import unity.io.Page;
import unity.predicates.EquiJoinPredicate;
import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 *
 *  This class implements the Dynamic Hash Join algorithm.
 *
 */
public class DynamicHashJoin extends Operator
{
	/*
	 * The number of hash buckets used to partition the relations
	 */
	private int numBuckets;
	
	/*
	 * The join predicate to evaluate
	 */
	private EquiJoinPredicate pred;

	/*
	 * The relations being joined
	 */
	private Relation inner, outer;

	/**
	 * Outer-join flags. For a left outer join, inner tuples with no match are output padded with
	 * nullRightTuple. For a right outer join, outer tuples with no match are padded with
	 * nullLeftTuple.
	 */
	private boolean isLeftOuterJoin, isRightOuterJoin;

	/**
	 * All-null tuples shaped like the other side. Each is built only when its outer-join flag is
	 * set; otherwise it stays null.
	 */
	private Tuple nullLeftTuple, nullRightTuple;
	
	/*
	 * The hash table for the inner relation
	 */
	private PageHashTable innerHashTable;
	
	/*
	 * The number of frozen buckets (buckets 0 to frozen-1 are frozen)
	 */
	private int frozen;

	/*
	 * The hash table for the outer relation
	 */
	private PageHashTable outerHashTable;

	/*
	 * The type of the keys that we are hashing on for both relations
	 * (1 = int, 2 = string, 3 = complex key)
	 */
	private int keyType;

	/**
	 * The indices of the key attributes in the two relations
	 */
	private int[] keyIdxInner, keyIdxOuter;

	/**
	 * The number of attributes in the inner and the outer indices
	 */
	private int numAttrs;
	
	/*
	 * Are we processing frozen tuples yet?
	 */
	private boolean processingFrozen;

	/*
	 * The probe file buffer
	 */
	private Page probePage;

	/*
	 * The current probe tuple
	 */
	private Tuple probeTuple;

	/*
	 * The current bucket we are processing
	 */
	private int bucketNum;

	/*
	 * Is the probe key set?
	 */
	private boolean processingProbe;

	/*
	 * The matching set to iterate over
	 */
	private ArrayList matches;

	/*
	 * The current location in the matching set
	 */
	private int curLoc;

	/*
	 * Has the inner relation been set as the build relation?
	 */
	private boolean leftBuild;
	
	/*
	 * The current hash table we are dealing with
	 */
	private ChainedHashTable hashTable;

	/**
	 * Probe-side file of the frozen bucket being processed. It is opened in setupBucket and closed
	 * when its pages run out or when the join is closed.
	 */
	private BufferedInputStream probeFile;

	/**
	 * Counts outer tuples probed directly against an in-memory inner bucket instead of being
	 * written to a frozen bucket.
	 */
	private int insertsAvoided;

	/**
	 * Makes the left-outer pass over unmatched inner tuples of unfrozen buckets happen once. The
	 * next end-of-input then moves on to the frozen buckets. For a frozen bucket it makes the
	 * outer-join pass over unmatched build tuples happen once; setupBucket clears it.
	 */
	private boolean clearedHashTable;	

	/*
	 * Initializes the HashJoin
	 *
	 * @param in The two input operators (inner, outer)
	 * @param p The equijoin predicate
	 * @param bsize The buffer size
	 * @param bfr The blocking factor
	 * @param numb The number of hash buckets
	 */
	public DynamicHashJoin(Operator[] in, EquiJoinPredicate p, int bsize, int bfr, int numb)
	{
		// Plain inner join: both outer-join flags are false.
		this(in, p, bsize, bfr, numb, false, false);
	}

	public DynamicHashJoin(Operator[] in, EquiJoinPredicate p, int bsize, int bfr, int numb, boolean leftJoin, boolean rightJoin)
	{
		super(in, bfr, bsize);
		/* Set the number of buckets of the hash table we are going to create */
		numBuckets = numb;

		pred=p;
		inner = input[0].getOutputRelation();
		outer = input[1].getOutputRelation();
		// Output schema is the inner attributes followed by the outer ones. outputJoinTuple always
		// passes tuples in that order.
		Relation out = new Relation(inner);
		out.mergeRelation(outer);
		setOutputRelation(out);

		isLeftOuterJoin = leftJoin;
		isRightOuterJoin = rightJoin;

		if(isLeftOuterJoin){
			Object[] vals = new Object[outer.getNumAttributes()];
			Arrays.fill(vals,null);
			
			nullRightTuple = new Tuple(vals,outer);
		}

		if(isRightOuterJoin){
			Object[] vals = new Object[inner.getNumAttributes()];
			Arrays.fill(vals,null);

			nullLeftTuple = new Tuple(vals,inner);
		}
	}

	/**
	 * Initializes the dynamic hash join operator, particularly the state. In
	 * addition, partitions the inner relation into hash buckets.
	 */	
	public void init() throws IOException
	{
		/* Open up input[0] */
		input[0].init();
		
		numAttrs = pred.getNumAttr();
		
		/* Build the hash table. Hash based on the type of the join attribute. Support Int and String datatype */
		keyIdxInner = pred.getRelation1Locs();
		keyIdxOuter = pred.getRelation2Locs();
		
		if(numAttrs > 1) //then it must be a complex key
			keyType = EquiJoinPredicate.OBJECT_KEY;
		else if(inner.getAttributeType(keyIdxInner[0]) == Attribute.TYPE_INT)
			keyType = EquiJoinPredicate.INT_KEY;
		else if(inner.getAttributeType(keyIdxInner[0]) == Attribute.TYPE_STRING)
			keyType = EquiJoinPredicate.STRING_KEY;

		/* Create and initialize the hash table */
		innerHashTable = new PageHashTable(numBuckets, BLOCKING_FACTOR, BUFFER_SIZE, input[0].getOutputRelation());
		
		// Must be zero before partitionInner, because purge() increments it for each bucket
		// frozen.
		frozen = 0;

		/* Partition the inner relation into this hash table */
		partitionInner(input[0]);
		
		/* Open outer input and setup the hash table */
		input[1].init();
		
		/* Create and initialize the hash table */
		outerHashTable = new PageHashTable(numBuckets, BLOCKING_FACTOR, BUFFER_SIZE, input[1].getOutputRelation());

		// Bucket i of both tables covers the same hash values. Freezing the outer buckets that
		// match frozen inner buckets makes outer tuples hashing there get written out, not probed.
		for(int i=0;i<frozen;i++)
			outerHashTable.initBucket(i, PageHashTable.IS_FROZEN);

		processingFrozen = false;
		
		// In the unfrozen phase the inner side is always the build side, so matches hold inner
		// tuples.
		leftBuild = true;
		probeTuple = new Tuple(outer);
		probePage = new Page(BLOCKING_FACTOR,outer);

		insertsAvoided = 0;

		clearedHashTable = false;
	}

	public void close() throws IOException
	{
		FileManager.closeFile(probeFile);
		cleanup();
	}

	public Tuple next() throws IOException
	{
		/* 
		 * Loop until we find a tuple that matches the inner relation or we run out of
		 * tuples
		 * Case 1: processingProbe is true
		 *			There is a join key set, we are running through all matches
		 *
		 * Case 2: processingProbe is false
		 *			Either processFrozen or we need to hash the key and figure out if we have a match
		 */
		while(true)
		{
			/* Case 1: <processingProbe> == true 
			 * Return a new join tuple and reset state*/
			if(processingProbe)
			{
				// All matches have been returned; the list is cleared so it can be reused.
				if(curLoc == matches.size()) /* done going through all the matches */
				{
					processingProbe = false;
					matches.clear();
				}
				else
				{
					/* return next join tuple and increment the counter */
					curLoc++;
					// matches always holds build-side tuples. The argument order keeps the inner
					// tuple first whichever side was built.
					if(leftBuild)
						return outputJoinTuple((Tuple)matches.get(curLoc-1),probeTuple);
					else
						return outputJoinTuple(probeTuple, (Tuple)matches.get(curLoc-1));
				}
			}
			else /* Case 2: <processingProbe> == False */
			{
				if(processingFrozen) /* Process frozen tuples */
				{
					/* Probe the hash table with the next tuple of the probe page */
					if(probePage.hasNext())
					{
						/* No matches loaded, get the next probe tuple */
						probeTuple = probePage.next();
						/* construct a key to find in hash table */
						int[] currentIdx = null;
						// When the outer side was built, inner tuples are the probe tuples, so the
						// inner key indices are used.
						if(!leftBuild)
							currentIdx = keyIdxInner;
						else
							currentIdx = keyIdxOuter;

						if(keyType == EquiJoinPredicate.INT_KEY){ /* a null key matches nothing */
							matches = probeTuple.isNull(currentIdx[0]) ? new ArrayList() : hashTable.find(probeTuple.getInt(currentIdx[0]));
						}
						else if(keyType == EquiJoinPredicate.STRING_KEY){
							matches = hashTable.find(probeTuple.getString(currentIdx[0]));
						}
						else{
							Object[] vals = new Object[numAttrs];

							for(int k=0;k<numAttrs;k++)
								vals[k] = probeTuple.getObject(currentIdx[k]);
							matches = hashTable.find(vals);
						}

						// A probe tuple with no match is paired once with the all-null
						// tuple of the build side.
						if(isLeftOuterJoin && !leftBuild){
							if(matches.size() == 0)
								matches.add(nullRightTuple);
						}
						else if(isRightOuterJoin && leftBuild){
							if(matches.size() == 0)
								matches.add(nullLeftTuple);
						}
						// Set even when matches is empty: the next loop finds curLoc == size and
						// fetches another probe tuple.
						curLoc = 0;
						processingProbe = true;
						
						/* loop again bc we might not have any matches*/
					}
					else
					{
						/* end of page, read more */
						if(probePage.read(probeFile) > 0) /* More data in probe file */
						{
							// Each page read counts one page I/O plus its tuples.
							probePage.initIterator();
							incrementPageIOs();
							incrementTupleIOs(probePage.getTupleCount());
							/* loop again */
						}
						else
						{
							/* end of this file */
							if(isLeftOuterJoin && leftBuild && !clearedHashTable){
								// When the inner side was built for this bucket, its unmatched
								// tuples are the ones a left outer join must still output.
								matches = hashTable.getNonMatched();
								processingProbe = true;
								probeTuple = nullRightTuple;
							}
							else if(isRightOuterJoin && !leftBuild && !clearedHashTable){
								matches = hashTable.getNonMatched();
								processingProbe = true;
								probeTuple = nullLeftTuple;
							}
							if(processingProbe){
								// They are output before the next bucket is loaded; the next end of
								// this file then goes on to it.
								curLoc = 0;
								clearedHashTable = true;
								continue;
							}
							FileManager.closeFile(probeFile);
							/* grab a bucket and build another hash table to process */
							// Frozen buckets are numbered 0 to frozen-1.
							if(bucketNum == frozen) /* last frozen bucket */
							{
								/* clean up */
								cleanup();
								return null;
							}
							bucketNum++;
							if(!setupBucket(bucketNum))
							{
								/* could not load bucket */
								cleanup();
								return null;
							}
							processingProbe = false;
						}
					}
				}
				else /* !processFrozen */
				{
					/* Try to get a next tuple */
					if((probeTuple = input[1].next()) == null)
					{
						// Reached the first time the outer input is exhausted. Unmatched inner
						// tuples still in memory are collected before any frozen bucket is
						// touched.
						if(isLeftOuterJoin && !clearedHashTable){ /* no more unfrozen tuples, deal with nonmatching tuples*/
							/* return empty tuples with left side values */
							if(matches == null)
								matches = new ArrayList();
							// Only buckets frozen..numBuckets-1 have in-memory hash tables.
							for(int i=frozen;i<numBuckets;i++)
							{
								ChainedHashTable ht = innerHashTable.getHashTable(i);
								matches.addAll(ht.getNonMatched());
							}
							processingProbe = true; /* flag saying we have a join tuple set */
							probeTuple = nullRightTuple;
							clearedHashTable = true;
							curLoc = 0;
						}
						else{	
							/* no more unfrozen tuples */
							input[1].close();
							/* force a close flush on the unfrozen buckets of B */
							outerHashTable.close(PageHashTable.IS_FROZEN);
							incrementTupleIOs(outerHashTable.getTupleIOs());
							incrementPageIOs(outerHashTable.getPageIOs());
						
							/* now load a bucket */
							processingFrozen = true;
							// Frozen buckets are processed from 0 upward.
							bucketNum = 0; /* 0 based */
							if(!setupBucket(bucketNum))
							{
								/* could not load bucket, finish computation */
								return null;
							}
						}
					}
					else /* got a probe tuple */
					{
						incrementTuplesRead();

						int bucket; /** Hash bucket of relation2 */
						
						/* get the hash value */

						if(keyType == EquiJoinPredicate.INT_KEY) {
							// A null int key is placed in bucket 0 rather than hashed.
							if(probeTuple.isNull(keyIdxOuter[0])) //then just put it the bucket 0
								bucket = 0;
							else
								bucket = outerHashTable.getHashLocation(probeTuple.getInt(keyIdxOuter[0]));
						}
						else if(keyType == EquiJoinPredicate.STRING_KEY)
							bucket = outerHashTable.getHashLocation(probeTuple.getString(keyIdxOuter[0]));
						else //handle complex keys
						{
							Object[] vals = new Object[numAttrs];

							for(int k=0;k<numAttrs;k++)
								vals[k] = probeTuple.getObject(keyIdxOuter[k]);
							bucket = outerHashTable.getHashLocation(vals);
						}

						/* is tuple hashed to an unfrozen bucket of R ? */
						if(bucket >= frozen)
						{
							insertsAvoided++;
							if(keyType == EquiJoinPredicate.INT_KEY) /* a null key matches nothing */
								matches = probeTuple.isNull(keyIdxOuter[0]) ? new ArrayList() : innerHashTable.probeHashTable(bucket,probeTuple.getInt(keyIdxOuter[0]));
							else if(keyType == EquiJoinPredicate.STRING_KEY)
								matches = innerHashTable.probeHashTable(bucket,probeTuple.getString(keyIdxOuter[0]));
							else
							{
								Object[] vals = new Object[numAttrs];

								for(int k=0;k<numAttrs;k++)
									vals[k] = probeTuple.getObject(keyIdxOuter[k]);
								matches = innerHashTable.probeHashTable(bucket,vals);
							}

							// An outer tuple with no inner match is returned once, with all-null
							// inner attributes.
							if(isRightOuterJoin){
								if(matches.size() == 0)
									matches.add(nullLeftTuple);
							}
								
							curLoc = 0;
							processingProbe = true;
						}
						else
						{
							/* we cache the tuple so that we can do the comparison when processing frozen */
							if(keyType == EquiJoinPredicate.INT_KEY)
							{
								/* a null int key is only written as an int key for a right outer join */
								if(!probeTuple.isNull(keyIdxOuter[0]) || isRightOuterJoin)
									outerHashTable.insert(probeTuple.getInt(keyIdxOuter[0]),probeTuple);
							}
							else if(keyType == EquiJoinPredicate.STRING_KEY)
								outerHashTable.insert(probeTuple.getString(keyIdxOuter[0]),probeTuple);
							else
							{
								Object[] vals = new Object[numAttrs];

								for(int k=0;k<numAttrs;k++)
									vals[k] = probeTuple.getObject(keyIdxOuter[k]);
								outerHashTable.insert(vals,probeTuple);
							}

							// I/O counters are read after every insert, since an insert into a
							// frozen bucket may write a page.
							incrementTupleIOs(outerHashTable.getTupleIOs());
							incrementPageIOs(outerHashTable.getPageIOs());
						}
					}
				}
			}
		}
	}

	/*
	 * Partition the inner relation into buckets
	 *
	 * @param in The input operator for the inner relation
	 */
	private void partitionInner(Operator in) throws IOException
	{
		Tuple t = new Tuple(inner);
		int result = 0;

		while((t = in.next()) != null)
		{
			incrementTuplesRead();
			result = -1; /* a tuple with a null key is not inserted and must not purge */
			
			if(keyType == EquiJoinPredicate.INT_KEY)
			{
				/* put the tuple into the right hash bucket based on value */
				if(!t.isNull(keyIdxInner[0]) || isLeftOuterJoin)
					result = innerHashTable.insert(t.getInt(keyIdxInner[0]), t);
			}
			else if(keyType == EquiJoinPredicate.STRING_KEY)
			{
				if(!t.isNull(keyIdxInner[0]) || isLeftOuterJoin)	
					result = innerHashTable.insert(t.getString(keyIdxInner[0]), t);
			}
			else
			{
				Object[] vals = new Object[numAttrs];
				
				for(int k=0;k<numAttrs;k++)
					vals[k] = t.getObject(keyIdxInner[k]);
				result = innerHashTable.insert(vals, t);
			}
			
			incrementTupleIOs(innerHashTable.getTupleIOs());
			incrementPageIOs(innerHashTable.getPageIOs());
			// A non-negative result means the insert found memory full; one more bucket is frozen
			// to make room.
			if(result >= 0)
			{
				/* have to freeze a key */
				purge();
				incrementTupleIOs(innerHashTable.getTupleIOs());
				incrementPageIOs(innerHashTable.getPageIOs());
			}
		}
		in.close();
		/* force a close flush on the unfrozen buckets of B */
		innerHashTable.close(PageHashTable.IS_FROZEN);
		incrementTupleIOs(innerHashTable.getTupleIOs());
		incrementPageIOs(innerHashTable.getPageIOs());

		// In-memory hash tables are built only for the buckets that stayed unfrozen.
		for(int i=frozen;i<numBuckets;i++)
			innerHashTable.buildHashTable(i, keyType, keyIdxInner, numAttrs);
	}

	/*
	 * Find the next frozen bucket, starting at the given one, that has tuples on
	 * both sides, or on the side an outer join preserves, and load a hash table
	 * with the contents of the smaller side.
	 *
	 * @return return true if the frozen key could be loaded
	 */
	private boolean setupBucket(int bucket) throws IOException
	{
		int numLeft, numRight;
		
		// Buckets with no tuples on one side are skipped, unless an outer join preserves the other
		// side. The empty side is then the smaller one and is built, so each probe gets null padding.
		for(int i=bucket;i<frozen;i++)
		{	
			
			numLeft = innerHashTable.getTuples(i);
			numRight = outerHashTable.getTuples(i);
			if((numLeft > 0 && numRight > 0) || (isLeftOuterJoin && numLeft > 0) || (isRightOuterJoin && numRight > 0))
			{
				/* we found a non-empty bucket */
				bucketNum = i; /* so that next() goes on after it */
				clearedHashTable = false; /* its unmatched build tuples are still to be output */
				BufferedInputStream buildFile; /* file to read from */
				int numTuples; /* number to build in hash table */

				// The smaller side becomes the build side; on a tie the inner side is built.
				if(numRight < numLeft) /* right buffer is smaller */
				{
					/* right is the building relation */
					buildFile = FileManager.openInputFile(outerHashTable.getFileName(i));
					/* we'll be probing the left for the i'th bucket */
					probeFile = FileManager.openInputFile(innerHashTable.getFileName(i));
					numTuples = numRight;
					leftBuild = false;
					probePage = new Page(BLOCKING_FACTOR, inner);
				}
				else /* side[0] smallest (or equal) */
				{
					/* left is the building relation */
					probeFile = FileManager.openInputFile(outerHashTable.getFileName(i));
					/* we'll be probing the right for the i'th bucket */
					buildFile = FileManager.openInputFile(innerHashTable.getFileName(i));
					numTuples = numLeft;
					leftBuild = true;
					probePage = new Page(BLOCKING_FACTOR, outer);
				}

				/* build the hash table*/
				hashTable = new ChainedHashTable(numTuples);
				Page p;
				Tuple t;
				
				/* very redundant (duplication) code follows */
				if(leftBuild)
				{
					p = new Page(BLOCKING_FACTOR,inner);
					t = new Tuple(inner);
				}
				else
				{	
					p = new Page(BLOCKING_FACTOR,outer);
					t = new Tuple(outer);
				}

				while(p.read(buildFile) > 0)
				{
					p.initIterator();

					while(p.hasNext())
					{
						t = p.next();

						if(leftBuild)
						{
							if(keyType == EquiJoinPredicate.INT_KEY){
								// Null int keys are stored under key 0, as in the partitioning
								// phase.
								if(t.isNull(keyIdxInner[0]))//take them to the first bucket of hashtab
									hashTable.insert(0,t);
								else
									hashTable.insert(t.getInt(keyIdxInner[0]),t);
							}
							else if(keyType == EquiJoinPredicate.STRING_KEY)
								hashTable.insert(t.getString(keyIdxInner[0]),t);
							else
							{
								Object[] vals = new Object[numAttrs];

								for(int k=0;k<numAttrs;k++)
									vals[k] = t.getObject(keyIdxInner[k]);
								hashTable.insert(vals,t);
							}
						}
						else
						{
							if(keyType == EquiJoinPredicate.INT_KEY){
								if(t.isNull(keyIdxOuter[0]))
									hashTable.insert(0,t);
								else
									hashTable.insert(t.getInt(keyIdxOuter[0]),t);
							}
							else if(keyType == EquiJoinPredicate.STRING_KEY)
								hashTable.insert(t.getString(keyIdxOuter[0]),t);
							else
							{
								Object[] vals = new Object[numAttrs];

								for(int k=0;k<numAttrs;k++)
									vals[k] = t.getObject(keyIdxOuter[k]);
								hashTable.insert(vals,t);
							}
						}
					}
				}

				FileManager.closeFile(buildFile);
				incrementTupleIOs(numTuples);
				// Pages are rounded up. For example, 25 tuples with a blocking factor of 10 count
				// as 3 pages.
				incrementPageIOs((int) Math.ceil((double) numTuples / BLOCKING_FACTOR));

				/* Read the first page of the probe file */
				probePage.read(probeFile);
				probePage.initIterator();
				incrementTupleIOs(probePage.getTupleCount()); /* probe file I/O */
				incrementPageIOs();
				return true;
			}	
		}
		return false;
	}

	/*
	 * Cleanup by clearing both hash tables
	 */
	private void cleanup() throws IOException
	{
		innerHashTable.clear();
		outerHashTable.clear();
	}

	/*
	 * Freeze a bucket for consideration later by partitioning to a flush file.
	 * Once this code is run, <frozen> will be incremented.
	 */
	private void purge() throws IOException
	{
		// Buckets are frozen in ascending order, which keeps "0 to frozen-1 are frozen" true.
		int purgeBucketNum = frozen++;
		innerHashTable.purge(purgeBucketNum);
	}

	/* Output join tuple */
	private Tuple outputJoinTuple(Tuple t1, Tuple t2)
	{
		// Combines t1 then t2 under the output relation, which has inner attributes first.
		Tuple t = new Tuple(t1,t2,getOutputRelation());
		incrementTuplesOutput();
		return t;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer(250);

		sb.append("DYNAMIC HASH JOIN: ");
		sb.append(pred.toString(inner,outer));
		// Buffer size is reported in tuples: pages times tuples per page.
		sb.append(new StringBuffer("   (BufferSizeInTuples=").
			append(BUFFER_SIZE*BLOCKING_FACTOR).
			append(" ; IsLeftOuter=").append(isLeftOuterJoin).
			append(" ; IsRightOuter=").append(isRightOuterJoin).
			append(")").toString());

		return sb.toString();
	}
}
