package unity.operators;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Random;

import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;
import unity.util.HashFunc;

/**
	Chained, in-memory hash table routines
	@see unity.util.HashFunc
 */

public class ChainedHashTable {
	private LinkedList[] buckets;
	/**
	Number of hash buckets for the table
	 */
	private int tableSize;

	public ChainedHashTable(int size){
		// tableSize comes from the array, so it is whatever HashFunc.nextPrime returned, not the
		// requested size.
		int primeSize = HashFunc.nextPrime(size);
		buckets = new LinkedList[primeSize];
		tableSize = buckets.length;
		for(int i=0;i<tableSize;i++){
			buckets[i] = new LinkedList();
		}
	}

	/**
	 * Loops through the hash table and gets all entries for
	 * which isMatched() is false
	 */
	public ArrayList getNonMatched(){
		// Matched flags are set only by find and never cleared, so this reports entries that no
		// probe has hit since they were inserted.
		ArrayList res = new ArrayList();
    for(int b=0;b<buckets.length;b++){
		  for(int i=0;i<buckets[b].size();i++){
			  HashEntry h = (HashEntry)buckets[b].get(i);
			  if(!h.isMatched())
				  res.add(h.getData());
	    }
  	}
		return res;
	}

	/**
	 Removes all objects from the hash table without destroying
	 the empty buckets
	 */
	public void clear(){
		// Entries and their matched flags are dropped, while the bucket array and tableSize stay,
		// so the table can be refilled.
		for(int i=0;i<tableSize;i++){
			buckets[i].clear();
		}
	}


  /**
     Inserts an Object by String into the hash table by linked list.

     @param key Key to The Object by.  This key will be hashed.
     @param o Data to be insert into the hash table
  */

	public void insert(String key,Object o){
     // Duplicate keys are kept as separate entries, and find returns every one of them.
     int bucket = HashFunc.hash(key,tableSize);
     buckets[bucket].add(new HashEntry(key,o));
  }

  /**
     Inserts an Object by integer key into the hash table by linked list.

     @param key Key to The Object by.  This key will be hashed.
     @param o Data to be insert into the hash table
  */

	public void insert(int key,Object o){
     int bucket = HashFunc.hash(key,tableSize);
     buckets[bucket].add(new HashEntry(key,o));
  }

  /**
     Inserts an Object by a key from an Object[] into the hash table by linked list.

     @param keys Key values to The Object by.  These keys will be hashed.
     @param o Data to be insert into the hash table
  */

  public void insert(Object[] keys,Object o){
    int bucket = HashFunc.hash(keys,tableSize);
    buckets[bucket].add(new HashEntry(keys,o));
  }

	/**
		Searches the hash table's linked list for items whose keys match the query key
		@param key The query key
		@return All the items in the linked list whose keys match the search key
	 */
  public ArrayList find(String key) {
    int bucket = HashFunc.hash(key,tableSize);
    ArrayList res = new ArrayList();
    for(int i=0;i<buckets[bucket].size();i++) {
      HashEntry h = (HashEntry) buckets[bucket].get(i);  
      // Each table must use one key form, because an entry of another form in the probed bucket
      // fails the cast here.
      // A null key, stored or probed, matches nothing.
      if(key != null && key.equals(h.getStringKey())){
        res.add(h.getData());		
        // Marking hits is a side effect of every find, and getNonMatched relies on it.
        h.setMatched(true);
      }
    }
    return res;
  }

  /**
		Searches the hash table's linked list for items whose keys match the query key
		@param key The query key
		@return All the items in the linked list whose keys match the search key
   */

	public ArrayList find(int key){
    int bucket = HashFunc.hash(key,tableSize);
    ArrayList res = new ArrayList();
    for(int i=0;i<buckets[bucket].size();i++) {
      HashEntry h = (HashEntry) buckets[bucket].get(i);
      if(h.getIntKey() == key){
        res.add(h.getData());		
        h.setMatched(true);
      }
    }
	  return res;
	
  }
  /**
     Searches the hash table's linked list for items whose keys match the query key
     @param key The query key
     @return All the items in the linked list whose keys match the search key
  */
  public ArrayList find(Object[] key){
    int bucket = HashFunc.hash(key,this.tableSize);
		ArrayList res = new ArrayList();
		for(int i=0;i<buckets[bucket].size();i++){
			HashEntry h = (HashEntry)buckets[bucket].get(i);
      ArrayList keyVals = h.getObjectKey();

      boolean matched = true;
      // Only as many values as the stored key holds are compared, so the probe array must be at
      // least that long; extra probe values are ignored.
      for(int j=0;j<keyVals.size();j++) {
        if(key[j] == null || !key[j].equals(keyVals.get(j))) {
          matched = false; // Current key doesn't match, try next entry for overflow chain
          break;
        }
      }
      if(matched) {
        res.add(h.getData());
        h.setMatched(true);
      }
		}
		return res;
	}


	/**
	 * Displays the hashtable, using each bucket's associated
	 * linked list's toString() method
	 */
	public String toString(){
		String st="";
		for(int i=0;i<this.tableSize;i++){
			st += "Contents of bucket " +
              i +
              " Num: " +
              buckets[i].size() +
              " " +
              buckets[i] +
              "\n";
		}
		return st;
	}

	/**
	 This is a private groupping class for storing object/key
	 pairs stored in the hash table.  Users who use the <B>clear</B> method on the hash table
	 lose its data.
	 */
	private class HashEntry{
		private Object key;
		private Object data;
    private boolean matched; // Marks whether the object has been joined

		HashEntry(int k, Object d){
			key = new Integer(k);
			data = d;
      matched = false;
		}
		HashEntry(String k, Object d){
			key = k;
			data = d;
      matched = false;
		}
    HashEntry(Object[] keys,Object d) {
      // The keys are copied into a new list, so later writes to the caller's array do not change
      // the stored key; the values themselves are shared.
      ArrayList a = new ArrayList(keys.length);
      for(int i=0;i<keys.length;i++)
        a.add(keys[i]);
      key = a;
			data = d;
      matched = false;
    }

		public int getIntKey(){
			return ((Integer)key).intValue();
		}
		public String getStringKey(){
			return (String)key;
		}
    public ArrayList getObjectKey() {
      return (ArrayList) key;
    }
		public Object getData(){
			return data;
		}

    public boolean isMatched() { return matched; }
    public void setMatched(boolean b) { matched = b; }

		public String toString(){
      return "(" + key + ",[" + data + "])";
		}
	}



  public static void main(String[] args) {
    ChainedHashTable H = new ChainedHashTable(100);
    // Seeded from the clock, so each run inserts and probes different keys.
    long seed = System.currentTimeMillis();
    Random generator = new Random(seed);
    Relation r = new Relation(new Attribute[] {
                                      new Attribute("key",Attribute.TYPE_STRING,0)
                                      });
    // Create some Tuples as content for our hash table

    for(int i=0;i<90;i++) {


      // Keys fall in 1..100 and 90 are drawn, so repeats and probe misses are both likely.
      int key = generator.nextInt(100)+1;
      ArrayList v = new ArrayList();
      String st = (new Integer(key).toString());
      v.add(st);
      Tuple t = new Tuple(v.toArray(),r);

      H.insert(key,t);

    }

    for(int i=0;i<5;i++) {
      int key = generator.nextInt(100)+1;
      ArrayList a = H.find(key);
      System.out.println("Probe for key: " + key + " found " + a.size() + " tuples.");

    }


  }
}
