package unity.operators;

import java.io.IOException;

import unity.predicates.SortComparator;
import unity.relational.Relation;
import unity.relational.Tuple;

/** 
 * SortSetOp is a physical operator that implements sort-based 
 * union (with duplicate elimination) on two sorted inputs.
 */
public class SortSetOp extends Operator
{
    private Tuple tupleLeft;
    private Tuple tupleRight;
    protected SortComparator sorter;
    private int opType;

    /** Constructor for SortSetOp operator: takes the two bags of 
      *  tuples as input.
      */
    public SortSetOp(Operator[] children, SortComparator s, Relation outputRel, int oType)
    {  super(children, 0,0);
       sorter = s;
       opType = oType;   //type of set operation
       setOutputRelation(outputRel);
    }

    /** Initializes the sort-based set operator. */
    public void init() throws IOException 
    {  input[0].init();
       input[1].init();
       tupleLeft = input[0].next(); 
       tupleRight = input[1].next();
       incrementTuplesRead(2);
    }

    /** Called for each tuple by higher levels in the operator tree
     *  to retrieve another tuple.
     */
    public Tuple next() throws IOException
    {   boolean leftSmaller;
        
        if ((tupleLeft==null) && (tupleRight==null)) return null;
        // Both inputs must be sorted on the same comparator. The smaller head is emitted, and on a
        // tie the right tuple is taken. Once one input is exhausted, the other's head is taken,
        // still with the duplicate skip below.
        leftSmaller = (tupleRight==null) || ((tupleLeft!=null) && (sorter.sqlcompare(tupleLeft, tupleRight) < 0));

        Tuple output;
        if (leftSmaller) { output = tupleLeft; } 
        else { output = tupleRight; }
        // Every tuple equal to output is consumed from both sides, so each value is returned once.
        // Left 1,1,3 and right 1,2 give 1,2,3.
        while ((tupleLeft!=null) && (sorter.sqlcompare(tupleLeft,output)==0))
        { tupleLeft = input[0].next(); }
        while ((tupleRight!=null) && (sorter.sqlcompare(output,tupleRight)==0))
        { tupleRight = input[1].next(); }
        return output;
    }
    
     /** Closes this operation and all lower-level operations. */
    public void close() throws IOException
    { super.close();
    }

    /** Constructs a string representation of this operator. */
    public String toString()
    {   StringBuffer sb= new StringBuffer(30);

        sb.append("SET UNION (sort-based): ");
        return sb.toString();
    }
}
