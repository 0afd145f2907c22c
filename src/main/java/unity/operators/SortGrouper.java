package unity.operators;

import java.io.IOException;

import unity.functions.Aggregate_Function;
import unity.functions.Expression;
import unity.predicates.SortComparator;
import unity.relational.Relation;
import unity.relational.Tuple;

/** 
 * SortGrouper is a physical operator that implements sort-based grouping of a 
 * sequence of tuples. SortGrouper computes expressions and/or aggregates if
 * they are passed to it.
 */
public class SortGrouper extends Operator
{
    /* List of expressions */
    protected Expression[] expressionList;
    protected Aggregate_Function[] functionList;
    protected SortComparator sorter;
    
    private Operator input;
    private Tuple lastTupleRead;

    /** Constructor for SortGrouper operator: takes the sorted bag of 
     *  input tuples, an expression list, and a function list as
     *  input.
     */
    public SortGrouper(
    	      Operator in,
              SortComparator sort,
    	      Expression[] exprList,
              Aggregate_Function[] funcList,
    	      Relation outputRelation)
    {
      super((new Operator[]{in}), 0,0);
      input = in; 
      sorter = sort;
      expressionList = exprList;
      functionList = funcList;
      setOutputRelation(outputRelation);
    }

    /** Initializes the sort-based groupBy. */
    public void init() throws IOException
    {
       input.init();
       // Reads one tuple ahead, and that tuple opens the first group. On empty input this is null
       // and next returns null at once, so no group row is produced.
       lastTupleRead = input.next();
       incrementTuplesRead();
    }

    /** Called for each tuple by higher levels in the operator tree
     *  to retrieve another tuple.
     */
    public Tuple next() throws IOException
    {
       if (lastTupleRead==null) return null;

       // saved is the group's first tuple. The expressions are evaluated on it alone, so they
       // should depend only on the grouping keys.
       Tuple saved = lastTupleRead;

       do 
       {
          // Add tuple into existing aggregates //

          for (int i=0; i<functionList.length; i++)
            functionList[i].add(lastTupleRead);

          // Read next tuple //
          
          lastTupleRead = input.next();
       } 
       // A group is the run of consecutive tuples that compare equal to saved. With no sorter the
       // whole input forms one group.
       while ((lastTupleRead != null) &&
              ((sorter == null) || (sorter.sqlcompare(saved, lastTupleRead)==0)));

       // Create result tuple from aggregates //

       Object[] vals = new Object[expressionList.length + functionList.length];
       // Output layout puts expression values first and aggregates after them; toString relies on
       // this offset.
       for (int i=0; i<expressionList.length; i++)
         vals[i] = expressionList[i].evaluate(saved);
       // Each aggregate is reset after computing so the next group starts empty. For keys a,a,b
       // with a count, the output is (a,2) then (b,1).
       for (int i=0; i<functionList.length; i++)
       { vals[i+expressionList.length] = functionList[i].compute();
         functionList[i].reset();
       }

       return new Tuple(vals, getOutputRelation());

    }

    /** Closes this operation and all lower-level operations. */
    public void close() throws IOException
    { super.close();
    }

    /** Constructs a string representation of this operator. */
    public String toString()
    {
       Relation relation = input.getOutputRelation();
       StringBuffer sb = new StringBuffer(300);
       sb.append("SORTGROUP: GroupBy=");

       if (expressionList.length != 0)
       { sb.append(expressionList[0].toString(relation));
         for (int i=1; i<expressionList.length; i++)
           sb.append(", " + expressionList[i].toString(relation));
       }
       else
       { sb.append("(none)");
       }

       sb.append(" Aggregates: ");
       if (functionList.length != 0)
       { for (int i=0; i<functionList.length; i++) 
         { sb.append(functionList[i].toString(relation, 
             outputRelation.getAttribute(expressionList.length+i)) + " ");
         }
       }
       else
       { sb.append("(none)");
       }
       return sb.toString();
    }
}
