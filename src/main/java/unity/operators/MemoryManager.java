package unity.operators;

import java.util.ArrayList;
import java.util.Stack;

import unity.jdbc.UnityDriver;
import unity.query.LQNode;
import unity.query.LQTreeConstants;

/**
 * This class manages the memory usage of a query by retrieving
 * a portion of the free memory in this machine and assigning
 * portions of this memory to each operator in the query.
 */
public class MemoryManager {
    public static long getFreeMemory()
    {
	Runtime rt = Runtime.getRuntime();

	return rt.freeMemory();
    }

    public static long getTotalMemory()
    {
	Runtime rt = Runtime.getRuntime();

	return rt.totalMemory();
    }

     public static long getMaxMemory()
    {
	Runtime rt = Runtime.getRuntime();

	return rt.maxMemory();
    }

    /**
     * A query gets at most half the free heap. For example, 200 MB free gives 100 MB.
     */
    public static long getQueryMemory()
    {
	long freeMem = getFreeMemory();
	if(UnityDriver.DEBUG)
	    System.out.println("Memory free in system: " + freeMem);
	// allocate at most half the free memory to be used by the
	// query.
	return (long) (0.5 * freeMem);
    }

    /**
     * This method allocates all available query memory among
     * various operators in the query. Currently, we only allocate
     * memory to operators that use knowledge about the relation sizes.
     */
    public static void allocateQueryMemory(LQNode root, ArrayList localQueryRootNodes)
    {
	// first compute the amount of memory available to the query.
	long memAvail = getQueryMemory();
	if(UnityDriver.DEBUG)
	    System.out.println("Memory allocated to query: " + memAvail);

	// Requests are inflated by 20%. For example, 100-byte tuples times 5000 tuples request 600000
	// bytes.
	double FUDGE_FACTOR = 1.2;
	final int DEFAULT_SIZE_IN_TUPLES = 1000; // the minimum number of tuples given to an operator
		
	/** Now, traverse the tree collecting all the join nodes. We have to store the
	 * nodes so far because we allocate the memory to them later. At the same time
	 * traverse the query tree allocating memory to operators that use knowledge 
	 * about the input relation. For those operators, we have to allocate no more to them
	 * than the size of the relation plus some "FUDGE FACTOR".
	 */

	ArrayList joinNodes = new ArrayList();//the nodes whose memory will be allocated at the end of the loop below
	Stack opStack = new Stack();
	opStack.push(root);
	
	while(!opStack.empty()){
	    LQNode curNode = (LQNode) opStack.pop();
	    // A child query's subtree is neither sized nor descended into; its children are never
	    // pushed.
	    if(localQueryRootNodes.contains(curNode)) //then this belongs to a child query
		continue; // don't assign it from the memory allocated for this query.

	    // if you get to a join node, just add it to a list to allocate memory to in the end
	    if(curNode.getType() == LQTreeConstants.JOIN)
		joinNodes.add(curNode);
	   
	    int tupleSize = curNode.tupleSize();
	    int numTuples = curNode.numTuples();
	    long requestedMemorySize = (long) ((long) tupleSize * numTuples * FUDGE_FACTOR);
	 
	    // Then this node needs some memory, calculate and assign it
	    if(curNode.getType() == LQTreeConstants.ORDERBY){
		// distribute the memory allocated to the query among the different components.
		long memAllocated = (long) (memAvail*0.20);
		
		if(requestedMemorySize < memAllocated) {
			memAllocated = requestedMemorySize;
			 
			// The request fits, so the tuple count is padded by the same factor. For example, 5000
			// becomes 6000.
			numTuples = (int) (numTuples * FUDGE_FACTOR);
		}
		else{ // curNode requires more than 20% of available memory
		    // The request is too large, so the count is capped to what memAllocated holds. It
		    // never drops below DEFAULT_SIZE_IN_TUPLES, even if that exceeds the allocation.
		    numTuples = (int) (memAllocated / tupleSize);
		    if(numTuples < DEFAULT_SIZE_IN_TUPLES)
			numTuples = DEFAULT_SIZE_IN_TUPLES;
		}

		curNode.setMemorySizeTuples(numTuples);

		memAvail -= memAllocated;
	    }
	    
	    // then we will allocated to all the children of this node
	    for(int i=0; i< curNode.getNumChildren(); i++)
		opStack.push(curNode.getChild(i));
	}

	// allocate memory to join nodes equally.
	if(joinNodes.size()==0) return;

	// Joins share whatever memory remains equally. For example, 60 MB over 3 joins gives 20 MB
	// each.
	long memPerJoin = memAvail / joinNodes.size(); 

	for(int i=0; i< joinNodes.size(); i++){
	    LQNode n = (LQNode)joinNodes.get(i);
	    // A join is sized from its first child only.
	    int tupleSize = n.getChild(0).tupleSize();
	    int numTuples = n.getChild(0).numTuples();
	    long requestedMemorySize = (long) ((long) tupleSize * numTuples * FUDGE_FACTOR);

	    if(requestedMemorySize > memPerJoin){
		// For example, 20 MB split into 200-byte tuples gives 104857 tuples.
		numTuples = (int) (memPerJoin / tupleSize);
		if(numTuples < DEFAULT_SIZE_IN_TUPLES)
		   numTuples = DEFAULT_SIZE_IN_TUPLES;
	    }
	    else{ // add some factor
		numTuples = (int) (numTuples * FUDGE_FACTOR);
	    }

	    if(UnityDriver.DEBUG)
		System.out.println("Join size in tuples: " + numTuples);
	    
	    n.setMemorySizeTuples(numTuples);	
	}
    }
}
