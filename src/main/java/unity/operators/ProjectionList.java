package unity.operators;

import unity.functions.Expression;
import unity.functions.ExtractAttribute;
import unity.relational.Attribute;
import unity.relational.Relation;

/**

 The ProjectionList class contains information about the identity and position 
 of a subset of the attributes in the result of a relational operator, and 
 whether any attribute should be renamed.

 */
public class ProjectionList {

	private int[] index;
	private String[] newNames;

	/**
	 Creates and initializes the <code>ProjectionList</code> with projection
	 information.
	 @param ind list of attribute indices to retain from the input operator
	 @param nn list of strings to rename the output attributes
	 */
	public ProjectionList(int[] ind, String[] nn) {
		index = ind;
		newNames = nn;
	}

	/**
	 @return true if this list will rename the output attributes
	 */
	public boolean performRename() {
		if (newNames != null)
			return true;
		return false;
	}

	/**
	 @param i position of the attribute desired
	 @return the index of the desired attribute
	 */
	public int getIndex(int i) {
		return index[i];
	}

	/**
	 @return the list of indices
	 */
	public int[] getIndexList() {
		return index;
	}

	/**
	 @param i position of the attribute desired
	 @return the new name of the desired attribute
	 */
	public String getName(int i) {
		return newNames[i];
	}

	/**
	 @return the number of attributes in this projection list
	 */
	public int getNumAttributes() {
		return index.length;
	}

	/**
	 Returns a list of expressions corresponding to the list of attributes for this
	 input projection list.
	 @param outputRelation the relation for the output operator.  This
	 relation should be empty, but with the number of attributes equal to
	 the number of elements in the projection list.
	 @return the list of expressions corresponding to this input projection list
	 */
	public Expression[] buildExpressionList(Relation outputRelation) {
		Expression[] elist = new Expression[index.length];

		for (int i = 0; i < index.length; i++) {
			// Output position i takes input attribute index[i], so the order of index decides the
			// column order of the result.
			elist[i] = new ExtractAttribute(index[i]);

			// Set the name of the attribute in the output relation
			String name = new StringBuffer("attr").append(i + 1).toString();
			if (newNames != null)
				name = newNames[i];

			// Every output attribute is declared as a string type with length 0, whatever the type
			// of the source attribute.
			Attribute a = new Attribute(name, Attribute.TYPE_STRING, 0);
			outputRelation.setAttribute(i, a);
		}

		return elist;
	}
}
