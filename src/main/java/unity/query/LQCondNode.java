/*
 * Turns a WHERE-clause condition subtree into SQL text, selection predicates, equijoin predicates
 * and selectivity estimates, recursing through its child nodes. Comparison nodes hold an operator
 * string and have expression children, while NOT, AND, OR and XOR nodes combine child condition
 * nodes. For merges of two subqueries, validateMerge and validateFilter rewrite each expression
 * node's content from a name or qN.cM label into the matching attribute's reference. They use one
 * index space in which left attributes come first, right ones follow at an offset, and filter
 * attributes start at 10000.
 */
package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.functions.ConstantValue;
import unity.functions.Expression;
import unity.operators.Operator;
import unity.predicates.And;
import unity.predicates.Equal;
import unity.predicates.EquiJoinPredicate;
import unity.predicates.Greater;
import unity.predicates.GreaterEqual;
import unity.predicates.Less;
import unity.predicates.LessEqual;
import unity.predicates.Like;
import unity.predicates.Not;
import unity.predicates.Or;
import unity.predicates.Predicate;
import unity.predicates.SelectionExprPredicate;
import unity.predicates.SelectionPredicate;
import unity.predicates.XOr;
import unity.relational.Attribute;
import unity.relational.Relation;

/**
 * Condition node of the logical query tree.  In this class are methods that recursively call
 * themselves for their child nodes to build the selection or join predicates at that
 * branch of the where clause.
 */
public class LQCondNode extends LQNode implements Cloneable
{
	public int getType()
	{
		return this.type;
	}

	public String generateSQL()
	{
		// The operands of OR, AND and NOT are put in parentheses to keep their grouping, and NOT
		// stands before its operand.
		boolean group = this.type == OR || this.type == AND || this.type == NOT;
		// Example: an AND node whose children render as X and Y yields "(X) AND (Y) ", and a NOT
		// node yields its content, a space, then "(X) ".
		String result = this.type == NOT ? this.getContent() + " " : "";
		if ( getChild( 0 ) != null )
			result += group ? "(" + getChild( 0 ).generateSQL() + ") " : getChild( 0 ).generateSQL() + " ";

		// Identifier nodes print the field's table-qualified local name with no trailing space;
		// other nodes print their content followed by a space.
		if ( this.type != NOT )
			result += this.type == IDENTIFIER ? ( (GQFieldRef)this.getContent() ).getLocalName() : this.getContent() + " ";

		if ( getChild( 1 ) != null )
			result += group ? "(" + getChild( 1 ).generateSQL() + ") " : getChild( 1 ).generateSQL() + " ";

		return result;
	}

	public String toString()
	{
		return "CONDITION: " + generateSQL();
	}

	/**
	 * Condition nodes produce no operator; callers use buildSelectionPredicate or
	 * buildJoinPredicate instead.
	 */
	public Operator buildOperator( Operator[] children )
	{
		return null;
	}

	public SelectionPredicate buildSelectionPredicate( Relation inputRel ) throws SQLException
	{
		return buildSelPredicate( this, inputRel );
	}

	private SelectionPredicate buildSelPredicate( LQCondNode root, Relation inputRel ) throws SQLException
	{
		SelectionPredicate pred = null;
		if ( root == null )
			return null;

		// Node types other than the five handled below return null.
		int nodeType = root.getType();
		String nodeContent = (String)root.getContent();
		if ( nodeType == COMPARISON_OP )			// comparison
		{
			// expression
			Predicate p = null;
			// "!=" and any unlisted operator leave p null, and that null is passed on to
			// SelectionExprPredicate.
			if ( nodeContent.equals( "=" ) )
				p = new Equal();
			else if ( nodeContent.equals( "<=" ) )
				p = new LessEqual();
			else if ( nodeContent.equals( ">=" ) )
				p = new GreaterEqual();
			else if ( nodeContent.equals( ">" ) )
				p = new Greater();
			else if ( nodeContent.equals( "<" ) )
				p = new Less();
			else if ( nodeContent.equals( "!=" ) )
				p = null;  // no predicate for not-equal
			else if ( nodeContent.equalsIgnoreCase( "LIKE" ) )
				p = new Like();

			Attribute leftAttr = new Attribute();
			Attribute rightAttr = new Attribute();
			// Both children of a comparison are cast to LQExprNode; each builds its expression
			// against inputRel and fills its own fresh Attribute.
			Expression leftChild = ((LQExprNode)root.getChild( 0 )).buildExpression( inputRel, leftAttr );
			Expression rightChild = ((LQExprNode)root.getChild( 1 )).buildExpression( inputRel, rightAttr );

			// Convert constant operands to the type of the other operand
			if ( leftChild instanceof ConstantValue || rightChild instanceof ConstantValue)
			{
				// If both sides are constants, the left is converted to the right's type first,
				// and then the right is converted to the left's new type.
				if ( leftChild instanceof ConstantValue)
				{	((ConstantValue) leftChild).changeType(rightChild.getReturnType());}
				if ( rightChild instanceof ConstantValue) 
				{	((ConstantValue) rightChild).changeType(leftChild.getReturnType());}
			}

			return new SelectionExprPredicate( leftChild, rightChild, p );
		}
		else if ( nodeType == NOT )		// not
		{
			return new Not( buildSelPredicate( (LQCondNode)root.getChild( 0 ), inputRel ) );
		}
		else if ( nodeType == OR )		// or
		{
			return new Or(  buildSelPredicate( (LQCondNode)root.getChild( 0 ), inputRel ),
			                buildSelPredicate( (LQCondNode)root.getChild( 1 ), inputRel ) );
		}
		else if ( nodeType == AND )		// and
		{
			return new And( buildSelPredicate( (LQCondNode)root.getChild( 0 ), inputRel ),
			                buildSelPredicate( (LQCondNode)root.getChild( 1 ), inputRel ) );
		}
		else if ( nodeType == XOR )		// xor
		{
			return new XOr( buildSelPredicate( (LQCondNode)root.getChild( 0 ), inputRel ),
			                buildSelPredicate( (LQCondNode)root.getChild( 1 ), inputRel ) );
		}

		return pred;
	}

	/**
	 * Walks a join condition made only of "=" comparisons joined by AND, appending each pair so
	 * that leftFields[i] and rightFields[i] match. The comparison's left child must hold a
	 * GQFieldRef, and the input relation that contains it decides its side. For example, "t1.a =
	 * t2.b" with t1.a found only in the right relation puts t2.b in leftFields and t1.a in
	 * rightFields. Any other node type, or a field found in neither relation, raises SQLException.
	 */
	private static void getJoinFields(LQCondNode root, ArrayList leftFields, ArrayList rightFields, Relation leftRelation, Relation rightRelation) throws SQLException
	{
		int type = root.getType();
		if ( type == COMPARISON_OP && ((String)root.content).equals("=") )
		{
			GQFieldRef fref = (GQFieldRef)root.getChild(0).getContent();
			if ( leftRelation.getAttributeIndex( fref ) != -1 )
			{
				leftFields.add( fref );
				rightFields.add( root.getChild( 1 ).getContent() );
			}
			else if ( rightRelation.getAttributeIndex( fref ) != -1 )
			{
				leftFields.add( root.getChild( 1 ).getContent() );
				rightFields.add( fref );
			}
			else
				throw new SQLException( "Error building join predicate.  Cannot find field: " + fref.getName() );
		}
		else if ( type == AND )  // AND
		{
			getJoinFields( (LQCondNode)root.getChild( 0 ), leftFields, rightFields, leftRelation, rightRelation );
			getJoinFields( (LQCondNode)root.getChild( 1 ), leftFields, rightFields, leftRelation, rightRelation );
		}
		else
			throw new SQLException( "Join building error in getJoinFields()." );
	}

	public EquiJoinPredicate buildJoinPredicate( Operator[] children, LQJoinNode opNode ) throws SQLException
	{
		// Build set of equijoin attributes from condition structure
		ArrayList leftFields = new ArrayList();
		ArrayList rightFields = new ArrayList();

		Relation leftRelation = opNode.getChild( 0 ).getOutputRelation();
		Relation rightRelation = opNode.getChild( 1 ).getOutputRelation();

		// For each leaf, getJoinFields either adds a pair or throws, so at least one pair exists
		// when it returns.
		getJoinFields(this, leftFields, rightFields, leftRelation, rightRelation);
		int[] leftFieldIndex = new int[leftFields.size()];
		int[] rightFieldIndex = new int[leftFields.size()];
		opNode.setLeftFields(leftFields);
		opNode.setRightFields(rightFields);

		int joinType;
		// Several pairs use OBJECT_KEY; a single pair uses INT_KEY when both source fields are
		// TYPE_INT, and STRING_KEY otherwise. The single-pair case casts both entries to
		// GQFieldRef.
		if ( leftFields.size() > 1 )
			joinType = EquiJoinPredicate.OBJECT_KEY;
		else
		{
			if ( ((GQFieldRef)leftFields.get(0)).getField().getDataType() == Attribute.TYPE_INT &&
				((GQFieldRef)rightFields.get(0)).getField().getDataType() == Attribute.TYPE_INT)
				joinType = EquiJoinPredicate.INT_KEY;
			else
				joinType = EquiJoinPredicate.STRING_KEY;
		}

		for ( int i = 0; i < leftFields.size(); i++ )
		{
			// Positions within each input relation, kept parallel by pair order.
			leftFieldIndex[i] = leftRelation.getAttributeIndex( leftFields.get(i) );
			rightFieldIndex[i] = rightRelation.getAttributeIndex( rightFields.get(i) );
		}

		return new EquiJoinPredicate( leftFieldIndex, rightFieldIndex, joinType );
	}

	/**
	 * Estimates the fraction of rows a comparison keeps, from the left field's number of distinct
	 * values n. With n = 50, "=" gives 0.02, "!=" 0.98, "< 10" 10/50 = 0.2, and "> 10" 1 - 0.2 =
	 * 0.8. A right operand that does not parse as an integer, and any other operator, give 0.33.
	 * Non-comparison nodes, and comparisons whose left child is not an identifier, give 1.0.
	 */
	public double getSelectivity()
	{
		double selectivity = 1.0;

		//TODO: What is table cardinality here?

		if ( type == COMPARISON_OP )
		{
			LQNode leftChildNode = (LQNode)children.get( 0 );
			if ( leftChildNode.getType() != IDENTIFIER )
				return selectivity;

			GQFieldRef fref = (GQFieldRef)( (LQNode)children.get( 0 ) ).getContent();
			int numDistinct = fref.getField().getNumDistinctValues();
			//TODO: What is the default selectivity in these cases?
			if ( content.equals( "=" ) )
			{
				// The division is in double, so n = 0 gives Infinity rather than an exception.
				selectivity = 1.0/numDistinct;
			}
			else if ( content.equals( "!=" ) )
			{
				selectivity = 1.0 - 1.0/numDistinct;
			}
			else if ( ( content.equals( "<" ) ) || ( content.equals( "<=" ) ) || ( content.equals( ">" ) )
					|| ( content.equals( ">=" ) ) )
			{
				try
				{
					int constVal = 0;
					constVal = Integer.parseInt( (String)((LQNode)children.get( 1 ) ).getContent());

					if ( ( content.equals( "<" ) ) || ( content.equals( "<=" ) ) )
						selectivity = 1.0 * constVal/numDistinct;
					else
						selectivity = 1 - constVal/(double)numDistinct;
				}
				catch ( Exception e )
				{
					selectivity = 0.33;
				}
			}
			else
			{
				//TODO: What is default for like?  Get rid of magic numbers
				selectivity = 0.33;
			}
		}

		return selectivity;
	}

	/**
	 * Deep-copies the child list by cloning each child, while content and reference are shared
	 * with the original. On any exception it prints a message and returns null.
	 */
	public Object clone()
	{
		try
		{
			LQCondNode lqcond = (LQCondNode)super.clone();
			if ( children != null )
			{
				lqcond.children = new ArrayList( children.size() );
				for ( int i = 0; i < children.size(); i++ )
				{
					lqcond.children.add( ((LQNode)children.get( i ) ).clone() );
				}
			}
			else
				lqcond.children = null;

			lqcond.type = type;
			lqcond.content = content;
			lqcond.reference = reference;

			return lqcond;
		}
		catch ( Exception e )
		{
			System.out.println( " exception while cloning " + e );
		}

		return null;
	}

	public void validateMerge( SubQuery leftSQ, SubQuery rightSQ ) throws SQLException
	{
		// Right-subquery attributes are numbered after the left ones, so this count is the offset
		// added to their indexes.
		int query2Offset = leftSQ.getLogicalQueryTree().getRoot().getOutputRelation().getNumAttributes();
		ArrayList exprNodes = getAllExprNodes( this );

		Relation leftRelation = leftSQ.getLogicalQueryTree().getRoot().getOutputRelation();
		Relation rightRelation = rightSQ.getLogicalQueryTree().getRoot().getOutputRelation();

		for ( int i = 0; i < exprNodes.size(); i++ )
		{
			validateExpression( (LQExprNode)exprNodes.get( i ), leftRelation, rightRelation, query2Offset, null );
		}
	}

	/**
	 * Resolves the node's text to a combined index and replaces its content with that attribute's
	 * reference. Indexes below query2Offset come from leftRelation, those below 10000 from
	 * rightRelation minus the offset, and the rest from filterRelation minus 10000. This relies on
	 * the left and right attributes together numbering fewer than 10000.
	 */
	public static void validateExpression( LQExprNode exprNode, Relation leftRelation, Relation rightRelation,
			int query2Offset, Relation filterRelation ) throws SQLException
	{
		String exprText;

		if (exprNode.getContent() instanceof String)
			exprText = (String) exprNode.getContent();
		else
			exprText = exprNode.getContent().toString();

		int index = getAttributeIndex( exprText, leftRelation, rightRelation, query2Offset, filterRelation );

		if ( index == -1 )
			throw new SQLException( "Invalid attribute specified: " + exprText );
		else
		{
			// replace the expression node's content with the reference of the matched attribute
			if ( index < query2Offset )
				exprNode.setContent( leftRelation.getAttribute( index ).getReference() );
			else if ( index < 10000 )
				exprNode.setContent( rightRelation.getAttribute( index - query2Offset ).getReference() );
			else
				exprNode.setContent( filterRelation.getAttribute( index - 10000 ).getReference() );
		}
	}

	/**
	 * Maps a column label or name to the combined index, or to -1 if nothing matches. A label such
	 * as "Q2.C3" is lowercased, and the digits from the fifth character on are parsed to 3 and
	 * decremented to 2. query2Offset is then added because the second character is '2', so an
	 * offset of 4 yields 6, while "q1.c1" yields 0. Plain names are looked up in the left, then
	 * the right, then the filter relation, and the first hit wins.
	 */
	public static int getAttributeIndex( String attr, Relation leftRelation, Relation rightRelation, int query2Offset,
			Relation filterRelation ) throws SQLException
	{
		int index = -1;
		attr = attr.toLowerCase();
		if ( attr.matches( "q\\d.c\\d*" ) )
		{
			try
			{
				index = Integer.parseInt( attr.substring( 4 ) ) - 1;
				if ( attr.charAt( 1 ) == '2' )
					index += query2Offset;
			}
			catch ( Exception e )
			{
				// Reached when a label has no column digits, such as "q1.c", because parsing an
				// empty string fails.
				throw new SQLException( "Invalid column number given for merge: " + attr );
			}
		}
		else
		{
			int idx = leftRelation.getAttributeIndexByName( attr );
			if ( idx >= 0 )
				return idx;
			else
			{
				idx = rightRelation.getAttributeIndexByName( attr );
				if ( idx >= 0 )
					return idx + query2Offset;
				else if ( filterRelation != null )
				{
					idx = filterRelation.getAttributeIndexByName( attr );
					if ( idx >= 0 )
						return idx + 10000;
				}
			}
		}

		return index;
	}

	/**
	 * Resolves names the same way as validateMerge, but names found in neither subquery may also
	 * resolve against outputRelation, at indexes from 10000 upward.
	 */
	public void validateFilter( SubQuery leftSubquery, SubQuery rightSubquery, Relation outputRelation ) throws SQLException
	{
		ArrayList exprNodes = getAllExprNodes( this );
		Relation leftRelation = leftSubquery.getLogicalQueryTree().getRoot().getOutputRelation();
		Relation rightRelation = rightSubquery.getLogicalQueryTree().getRoot().getOutputRelation();
		int query2Offset = leftSubquery.getLogicalQueryTree().getRoot().getOutputRelation().getNumAttributes();

		for ( int i = 0; i < exprNodes.size(); i++ )
		{
			validateExpression( (LQExprNode)exprNodes.get( i ), leftRelation, rightRelation, query2Offset, outputRelation );
		}
	}
}
