/*
 * Plans DISTINCT as a full sort followed by elimination. MergeSort sorts on every attribute in
 * ascending order, and SortEliminator uses the same comparator over the sorted stream.
 */
package unity.query;

import java.sql.SQLException;

import unity.operators.MergeSort;
import unity.operators.Operator;
import unity.operators.SortEliminator;
import unity.predicates.SortComparator;
import unity.relational.Relation;

/**
 * Represents a duplicate elimination/DISTINCT.
 */
public class LQDupElimNode extends LQNode
{
	public LQDupElimNode()
	{
		this.type = DUPLICATE_ELIMINATION;
	}

	public String generateSQL()
	{
		return "DISTINCT";
	}

	public String toString()
	{
		return generateSQL();
	}

	public Operator buildOperator( Operator[] children ) throws SQLException
	{
		// The output schema is a copy of the child's, since removing duplicates does not change
		// the columns.
		this.outputRelation = new Relation( children[ 0 ].getOutputRelation() );
		boolean[] ascDesc = new boolean[ this.outputRelation.getNumAttributes() ];
		int[] attrLocs = new int[ outputRelation.getNumAttributes() ];
		for ( int i = 0; i < outputRelation.getNumAttributes(); i++ )
		{
			attrLocs[ i ] = i;		// Sort on every attribute
			ascDesc[ i ] = true;
		}

		SortComparator sorter = new SortComparator( attrLocs, ascDesc );
		int bfr = 2;
		int numInputTuples = getChild( 0 ).numTuples();
		// bsize is the child's estimated tuple count, and bfr is fixed at 2.
		int bsize = numInputTuples;
		MergeSort mergeSortOp = new MergeSort( children[ 0 ], bsize, bfr, sorter );

		return new SortEliminator( mergeSortOp, sorter );
	}

	public int numTuples()
	{
		//TODO: numTuples on non-table nodes

		return ( (LQNode)children.get( 0 ) ).numTuples();
	}

	public int tupleSize()
	{
		// Any child count other than one gives 0.
		if ( getNumChildren() == 1 )
		{
			return ( (LQNode)children.get( 0 ) ).tupleSize();
		}
		return 0;
	}
}
