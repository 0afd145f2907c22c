package unity.operators;

import java.io.IOException;

import unity.predicates.SortComparator;
import unity.relational.Tuple;

/** 
 * SortEliminator is a physical operator that removes all duplicates from
 * a finished sorted list of tuples.
 */
public class SortEliminator extends Operator
{
    private Tuple lastTupleRead;
    protected SortComparator sorter;

    /** Constructor for SortEliminator operator: takes the bag of sorted
      *  tuples as input.
      */
    public SortEliminator(Operator in, SortComparator s)
    {  super(new Operator[]{in}, 0,0);
       sorter = s;
       setOutputRelation(in.getOutputRelation());
    }

    /** Initializes the sort-based eliminator. */
    public void init() throws IOException
    {  input[0].init();
       // No tuple has been returned yet, so the first input tuple is never a duplicate.
       lastTupleRead = null;
       incrementTuplesRead();
    }

    /** Called for each tuple by higher levels in the operator tree
     *  to retrieve another tuple.
     */
    public Tuple next() throws IOException
    {  Tuple next = input[0].next(); 
       // The input must be sorted on the comparator's keys so that equal tuples sit next to each
       // other. Every tuple equal to the last one returned is skipped, so 1,1,2,2,2,3 yields
       // 1,2,3.
       while ((next != null) && (lastTupleRead != null) && (sorter.sqlcompare(next, lastTupleRead)==0))
       { next = input[0].next();
       }
       if (next == null) return null;
       lastTupleRead = next;
       return next;
    }
    
     /** Closes this operation and all lower-level operations. */
    public void close() throws IOException
    { super.close();
    }

    /** Constructs a string representation of this operator. */
    public String toString()
    {  return "duplicate elimination";
    }

}
