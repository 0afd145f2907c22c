package unity.operators;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

import unity.io.FileManager;
import unity.io.Page;
import unity.predicates.EquiJoinPredicate;
import unity.relational.Relation;
import unity.relational.Tuple;
import unity.util.HashFunc;

/**

 This class implements a hash table where each bucket holds a list of data pages. 
 If a number of buckets are defined for an instance of this class, the data pages 
 that hash to this bucket are also held on disk.
 <p>
 Hash join can process hashing in one pass if enough memory is available, otherwise 
 it must use a two-pass hash join algorithm.
 <p>
 During the first pass, all buckets are in the "Expanding" mode.
 <p>
 After one of the bucket has been "purged" (and hence frozen) it is not possible 
 to "expand" it anymore, and all tuples hashed to it during the second pass are 
 directly stored on disk.
 
 */
public class PageHashTable {

	// Stores the array of buckets
	private HashBucket[] buckets;

	// Stores the tableSize
	private int tableSize;

	// Stores the pageSize
	private int pageSize;

	// Stores the number of used pages
	private int usedPages;

	// Stores the maximal number of used pages
	private int maxPages;

	// Stores the relation object for this hash table
	private Relation relation;

	// Indicates the issued IOs when working with pages
	private int pageIOs;

	// Indicates the total number of tuple IOs
	private int tupleIOs;

	// Bucket state IS_EMPTY indicates that bucket is empty
	public static int IS_EMPTY = 0;

	// Bucket state IS_EXPANDING indicates that bucket expands
	public static int IS_EXPANDING = 1;

	// Bucket state IS_FROZEN indicates that it goes directly to disk
	public static int IS_FROZEN = 2;

	/**
	 Creates a new page hash table
	 @param tblSize the table size
	 @param pgSize the page size
	 @param maxpg the maximal number of pages
	 @param r the underlying relation
	 */
	public PageHashTable(int tblSize, int pgSize, int maxpg, Relation r) {
		buckets = new HashBucket[tblSize];
		pageSize = pgSize;
		maxPages = maxpg;
		relation = r;

		// The bucket count is taken from the array so every hash location below is computed modulo
		// the same size.
		tableSize = buckets.length;

		for (int i = 0; i < tableSize; i++)
			buckets[i] = new HashBucket(i);
	}

	/**
	 @return number of tuple IOs
	 */
	public int getTupleIOs() {
		return tupleIOs;
	}

	/**
	 @return number of page IOs
	 */
	public int getPageIOs() {
		return pageIOs;
	}

	/**
	 Clears all buckets
	 */
	public void clear() {
		for (int i = 0; i < tableSize; i++)
			buckets[i].clear();
		usedPages = 0;
	}

	/**
	 Flushes all pages for the buckets in the given state
	 @param state the bucket state
	 */
	public void flush(int state) throws IOException {
		tupleIOs = 0;
		pageIOs = 0;
		for (int i = 0; i < tableSize; i++)
			if (buckets[i].getState() == state)
				buckets[i].flush();
	}

	/**
	 Closes all buckets with the given state
	 @param state the bucket state
	 */
	public void close(int state) throws IOException {
		tupleIOs = 0;
		pageIOs = 0;
		for (int i = 0; i < tableSize; i++)
			if (buckets[i].getState() == state)
				buckets[i].close();
	}

	/**
	 Flushes all pages but the last page for the given bucket. The pages 
	 belonging to this bucket will be frozen, i.e., directly go to disk once 
	 they are filled.
	 @param bucket the index of the bucket
	 */
	public void purge(int bucket) throws IOException {
		tupleIOs = 0;
		pageIOs = 0;
		buckets[bucket].purge();
	}

	/**
	 Builds a hash table for the tuples in a given bucket
	 @param bucket the index of the bucket
	 @param keyType the key type of the hash table
	 @param keyIdx the key index of the hash table
	 @param numAttrs the number of attributes of the hash table
	 @return the new hash table
	 */
	public ChainedHashTable buildHashTable(
		int bucket,
		int keyType,
		int[] keyIdx,
		int numAttrs)
		throws IOException {
		return buckets[bucket].buildHashTable(keyType, keyIdx, numAttrs);
	}

	/**
	 Retrieves the hash table location for an integer key
	 @param key the key
	 @return the bucket index
	 */
	public int getHashLocation(int key) {
		// HashFunc also maps a negative key to a bucket.
		return HashFunc.hash(key, tableSize);
	}

	/**
	 Retrieves the hash table location for an string key
	 @param key the key
	 @return the bucket index
	 */
	public int getHashLocation(String key) {
		return HashFunc.hash(key, tableSize);
	}

	/**
	 Retrieves the hash table location for a general key. It consists of an
	 array of Object, which can contain Strings, ints or floats.
	 @param key the key
	 @return the bucket index
	 */
	public int getHashLocation(Object[] key) {
		return HashFunc.hash(key, tableSize);
	}

	/**
	 @param bucket the index of the bucket
	 @return the number of pages in the given bucket
	 */
	public int getPages(int bucket) {
		return buckets[bucket].getPages();
	}

	/**
	 @param bucket the index of the bucket
	 @return the number of tuples in the given bucket
	 */
	public int getTuples(int bucket) {
		return buckets[bucket].getTuples();
	}

	/**
	 @param bucket the index of the bucket
	 @return the name of the underlying file for the given bucket
	 */
	public String getFileName(int bucket) {
		return buckets[bucket].getFileName();
	}

	/**
	 Inserts a tuple into the hash table
	 @param keys the general key
	 @param t the tuple
	 @return the index of the bucket where the tuple was inserted if that
	 bucket must be purged, or -1 otherwise
	 */
	public int insert(Object[] keys, Tuple t) throws IOException {
		// The IO counters are reset on every call, so getPageIOs and getTupleIOs report only what
		// the most recent operation wrote.
		tupleIOs = 0;
		pageIOs = 0;
		int bucket = getHashLocation(keys);
		// add returns true when the table has reached its page limit; the index is then returned
		// so the caller can purge that bucket.
		if (!buckets[bucket].add(t))
			return -1;
		return bucket;
	}

	/**
	 Inserts a tuple into the hash table
	 @param key the string key
	 @param t the tuple
	 @return the index of the bucket where the tuple was inserted if that
	 bucket must be purged, or -1 otherwise
	 */
	public int insert(String key, Tuple t) throws IOException {
		tupleIOs = 0;
		pageIOs = 0;
		int bucket = getHashLocation(key);
		if (!buckets[bucket].add(t))
			return -1;
		return bucket;
	}

	/**
	 Inserts a tuple into the hash table
	 @param key the integer key
	 @param t the tuple
	 @return the index of the bucket where the tuple was inserted if that
	 bucket must be purged, or -1 otherwise
	 */
	public int insert(int key, Tuple t) throws IOException {
		tupleIOs = 0;
		pageIOs = 0;
		int bucket = getHashLocation(key);
		if (!buckets[bucket].add(t))
			return -1;
		return bucket;
	}

	/**
	 Retrieves the list of pages for a given bucket. Note that lists are only
	 used for buckets which have not been "frozen" yet. Once a bucket is
	 "frozen", its pages are directly stored on disk.
	 @param bucket the index of the bucket
	 @return a list of pages is returned
	 */
	public LinkedList getList(int bucket) {
		return buckets[bucket].getList();
	}

	/**
	 Sets the bucket state
	 @param bucket the index of the bucket
	 @param state the bucket state
	 */
	public void setBucketState(int bucket, int state) {
		buckets[bucket].setState(state);
	}

	/**
	 Initializes a bucket
	 @param bucket the index of the bucket
	 @param state the bucket state
	 */
	public void initBucket(int bucket, int state) throws IOException {
		buckets[bucket].init(state);
	}

	/**
	 Returns a list of join tuples with the given int key
	 @param bucket the index of the bucket
	 @param key the integer key
	 @return the array list of join tuples
	 */
	public ArrayList probeHashTable(int bucket, int key) {
		return buckets[bucket].probeHashTable(key);
	}

	/**
	 Returns a list of join tuples with the given string key
	 @param bucket the index of the bucket
	 @param key the string key
	 @return the array list of join tuples
	 */
	public ArrayList probeHashTable(int bucket, String key) {
		return buckets[bucket].probeHashTable(key);
	}

	/**
	 Returns a list of join tuples with the given key
	 @param bucket the index of the bucket
	 @param key the general key
	 @return the array list of join tuples
	 */
	public ArrayList probeHashTable(int bucket, Object[] key) {
		return buckets[bucket].probeHashTable(key);
	}

	/**
	 Retrieves the hash table of the given bucket
	 @param bucket the index of the bucket
	 @return the hash table
	 */
	public ChainedHashTable getHashTable(int bucket) {
		// Is null until buildHashTable has been called for this bucket, so probing before that
		// fails.
		return buckets[bucket].hashTable;
	}

	/**
	 Returns the string representation of the hash table
	 @return the string
	 */
	public String toString() {
		String st = "";
		for (int i = 0; i < tableSize; i++) {
			st += "Contents of bucket " + i + " # tuples: " + buckets[i].getTuples() + " \n" + buckets[i] + "\n";
		}
		return st;
	}

	/**

	 A hash bucket that either holds pages in memory or one temporary file for 
	 storing all corresponding pages on disk.
	 
	 */
	private class HashBucket {

		// Stores the list of pages
		private LinkedList pages;

		// Stores the temporary file name
		private String fileName;

		// Stores the output file handle for bucket file
		private BufferedOutputStream outFile;

		// Stores the state of the bucket
		private int state = PageHashTable.IS_EMPTY;

		// Stores the number of tuples
		private int tupCnt = 0;

		// Stores the number of pages
		private int pageCnt = 0;

		// Stores the resident pages
		private int resPageCnt = 0;

		// Stores the local bucket number
		private int num;

		// Stores stores the per bucket hash table
		private ChainedHashTable hashTable;

		/**
		 Creates a new hash bucket
		 @param n the bucket number
		 */
		public HashBucket(int n) {
			pages = new LinkedList();
			fileName = "";
			outFile = null;
			num = n;
			hashTable = null;
		}

		/**
		 @return the state
		 */
		public int getState() {
			return state;
		}

		/**
		 Sets the state
		 @param s the state
		 */
		public void setState(int s) {
			state = s;
		}

		/**
		 @return the number of pages
		 */
		public int getPages() {
			return pageCnt;
		}

		/**
		 @return the number of tuples
		 */
		public int getTuples() {
			return tupCnt;
		}

		/**
		 @return the filename
		 */
		public String getFileName() {
			return fileName;
		}

		/**
		 @return the list
		 */
		public LinkedList getList() {
			return pages;
		}

		/**
		 Clears the bucket
		 */
		public void clear() {
			pages.clear();
			tupCnt = 0;
			pageCnt = 0;
			resPageCnt = 0;
			state = PageHashTable.IS_EMPTY;
			// A bucket that was purged or initialised keeps its temporary file name; the file is
			// deleted here but the name stays set.
			if (!fileName.equals(""))
				FileManager.deleteFile(fileName);
		}

		/**
		 Flushes all the pages in memory to disk
		 */
		public void flush() throws IOException {
			// Written pages are dropped from memory, so the bucket keeps its file as the only copy
			// of their tuples.
			ListIterator it = pages.listIterator(0);
			while (it.hasNext()) {
				Page p = (Page) it.next();
				p.write(outFile);
				pageIOs++;
				tupleIOs += p.getTupleCount();
			}
			pages.clear();
			resPageCnt = 0;
		}

		/**
		 Closes the bucket
		 */
		public void close() throws IOException {
			flush();
			FileManager.closeFile(outFile);
		}

		/**
		 Purges all but one page in the bucket and freeze the bucket
		 */
		public void purge() throws IOException {
			Page p, lastP;

			// Every purge creates a new temporary file for the bucket, so a bucket should be
			// purged at most once.
			fileName = FileManager.createTempFileName("bucket_" + num);
			outFile = FileManager.openOutputFile(fileName);

			// The last page stays in memory as the single write buffer of the frozen bucket, while
			// all earlier pages go to disk.
			if (pages.size() >= 1) {
				lastP = (Page) pages.getLast();
				// All resident pages of this bucket but the one that stays leave the shared page
				// count. With 4 resident pages, usedPages drops by 3.
				usedPages -= (resPageCnt - 1);
				ListIterator it = pages.listIterator(0);
				while (it.hasNext()) {
					p = (Page) it.next();
					if (p == lastP)
						break;
					p.write(outFile);
					pageIOs++;
					tupleIOs += p.getTupleCount();
				}
				pages.clear();
				pages.add(lastP);
			} else {
				// An empty bucket still gets one page, so add can always take the last page once
				// the bucket is frozen.
				p = new Page(pageSize, relation);
				pages.add(p);
				usedPages++;
				pageCnt = 1;
			}

			// Freeze the bucket
			resPageCnt = 1;
			state = PageHashTable.IS_FROZEN;
		}

		/**
		 Initializes the bucket
		 @param st the bucket state
		 */
		public void init(int st) throws IOException {
			Page p;
			fileName = FileManager.createTempFileName("bucket_" + num);
			outFile = FileManager.openOutputFile(fileName);
			state = st;
			// A bucket that starts frozen needs its one resident write page at once, because add
			// on a frozen bucket assumes a last page exists.
			if (state == PageHashTable.IS_FROZEN) {
				p = new Page(pageSize, relation);
				pages.addLast(p);
				pageCnt = 1;
				resPageCnt = 1;
				usedPages++;
			}
		}

		/**
		 Adds the given tuple into the bucket
		 @param t the tuple
		 @return true if the bucket must be purged
		 */
		public boolean add(Tuple t) throws IOException {
			Page p = null;
			boolean mustPurge = false;

			if (state == PageHashTable.IS_EMPTY) {
				p = new Page(pageSize, relation);
				pages.addLast(p);
				pageCnt = 1;
				resPageCnt = 1;
				usedPages++;
				state = PageHashTable.IS_EXPANDING;
			} else if (state == PageHashTable.IS_FROZEN) {
				p = (Page) pages.getLast();
				// A full frozen page is written to the bucket file and emptied in place, so a
				// frozen bucket never holds more than one page in memory.
				if (!p.hasSpace()) {
					pageIOs++;
					tupleIOs += p.getTupleCount();
					p.flush(outFile);
				}
			} else if (state == PageHashTable.IS_EXPANDING) {
				p = (Page) pages.getLast();
				if (!p.hasSpace()) {
					p = new Page(pageSize, relation);
					pages.addLast(p);
					pageCnt++;
					resPageCnt++;
					usedPages++;
				}
				// Purge action
				if (usedPages >= maxPages)
					// Second pass of the hash join is needed
					mustPurge = true;
			}
			p.addTuple(t);
			tupCnt++;
			return mustPurge;
		}

		/**
		 Builds the hash table
		 @param keyType 1 for an integer key, 2 for a string key, otherwise a general key
		 @param keyIdx the key attribute indexes
		 @param numAttrs the number of key attributes
		 @return the new hash table
		 */
		public ChainedHashTable buildHashTable(
			int keyType,
			int[] keyIdx,
			int numAttrs) {
			Page p;
			Tuple t;

			// The table is sized by the bucket's tuple count, including tuples already written to
			// disk, though only the pages still in memory are inserted.
			hashTable = new ChainedHashTable(tupCnt);

			if (state == PageHashTable.IS_EMPTY)
				return hashTable;
			ListIterator it = pages.listIterator(0);

			while (it.hasNext()) {
				p = (Page) it.next();
				for (int j = 0; j < p.getTupleCount(); j++) {
					t = p.getTuple(j);
					if (keyType == EquiJoinPredicate.INT_KEY)
						hashTable.insert(t.getInt(keyIdx[0]), t);
					else if (keyType == EquiJoinPredicate.STRING_KEY)
						hashTable.insert(t.getString(keyIdx[0]), t);
					else {
						Object[] vals = new Object[numAttrs];
						for (int k = 0; k < numAttrs; k++)
							vals[k] = t.getObject(keyIdx[k]);
						hashTable.insert(vals, t);
					}
				}
			}
			// Pages are released once their tuples are in the hash table, which now holds the only
			// in-memory references to them.
			pages.clear();
			return hashTable;
		}

		/**
		 Returns the array list relating to a int key
		 @param key the hash key
		 @return the array list
		 */
		public ArrayList probeHashTable(int key) {
			return hashTable.find(key);
		}

		/**
		 Returns the array list relating to a string key
		 @param key the hash key
		 @return the array list
		 */
		public ArrayList probeHashTable(String key) {
			return hashTable.find(key);
		}

		/**
		 Returns the array list relating to a general key
		 @param key the hash key
		 @return the array list
		 */
		public ArrayList probeHashTable(Object[] key) {
			return hashTable.find(key);
		}

		/**
		 Returns the string representation of the bucket
		 @return the string
		 */
		public String toString() {
			String st = "";
			ListIterator it = pages.listIterator(0);
			int i = 0;
			Page p;

			while (it.hasNext()) {
				p = (Page) it.next();
				st += "Page " + i + ":\n" + p.toString() + "\n";
				i++;
			}
			return st;
		}
	}

}
