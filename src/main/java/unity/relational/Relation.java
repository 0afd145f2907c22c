package unity.relational;

import java.sql.SQLException;

import unity.functions.Expression;
import unity.functions.ExtractAttribute;
import unity.operators.ProjectionList;
import unity.query.GQFieldRef;

/**
 *	A relation as defined in the relational model.  It contains
 *	information about the schema of the relation.
 */

public class Relation {

    /**
     * Null only after the no-argument constructor. mergeRelation treats null as empty, but the
     * other methods need an array.
     */
    private Attribute[] attributes;

    /** Construct an empty relation */
    public Relation(){
      attributes = null;
    }

    /**
     * Create a relation.
     *
     * @param attrs attributes of the relation
     */
    public Relation(Attribute[] attrs) {
	attributes = attrs;
    }

    /**
     * Deep copy: each Attribute is copied, so changing a type or name in the copy leaves r
     * unchanged.
     */
    public Relation(Relation r){
      attributes = new Attribute[r.attributes.length];
      for (int i=0; i<attributes.length; i++)
	attributes[i] = new Attribute(r.attributes[i]);
    }

    /**
     * Get the type of an attribute
     *
     * @param index index of attribute
     * @return type of attribute
     */
    public int getAttributeType(int index) {
	return attributes[index].getType();
    }

    public void setAttributeType(int i, int type){
      attributes[i].setType(type);
    }

    /**
     * Get the number of attributes.
     *
     * @return number of attributes
     */
    public int getNumAttributes() {
	return attributes.length;
    }

    /**
     * Get an attribute of the relation.
     *
     * @param index index of attribute
     * @return attribute
     */
    public Attribute getAttribute(int index) {
	return attributes[index];
    }

    public void setAttribute(int index, Attribute a){
      attributes[index] = a;
    }

    /**
     * Return the index of the attribute.
     *
     * @param name local name of attribute
     * @return index of attribute
     */
    public int getAttributeIndex(String name) {
	// Matches the local name of each attribute's reference, case-sensitively. Every reference must
	// be a GQFieldRef. Returns -1 when nothing matches.
	for (int i=0; i!=attributes.length; i++) {
	    if ( ((GQFieldRef) attributes[i].getReference()).getLocalName().equals(name))
		return i;
	}
        return -1;
    }

    /**
     * Unlike the other lookups, this compares the attribute's own name and ignores case. The first
     * match wins.
     */
    public int getAttributeIndexByName(String name) {
      for (int i=0; i<attributes.length; i++)
        if (attributes[i].getName().equalsIgnoreCase(name))
          return i;
      return -1;
    }

    public int getAttributeIndexbyFullName(String name) {
      for (int i=0; i<attributes.length; i++)
        if (((GQFieldRef) attributes[i].getReference()).getName().equals(name))
          return i;
      return -1;
    }

    /**
     * Return the index of the attribute.
     *
     * @param ref GQFieldRef attribute reference
     * @return index of attribute
     */
    public int getAttributeIndex(Object ref) {
	// References are compared by identity, not equals, so only the very same object is found.
	for (int i=0; i!=attributes.length; i++) {
	    if (attributes[i].getReference() == ref) {
		return i;
	    }
	}
        return -1;
    }

	/**
	 * Adds another relation to this relation
	 *
	 * @param r Relation to be merged
	 */
	public void mergeRelation(Relation r){
		// When this relation is empty it takes r's attributes. Both branches share r's Attribute
		// objects instead of copying them.
		if (attributes == null){
			attributes = new Attribute[r.attributes.length];
			for (int i=0; i<r.attributes.length; i++)
				attributes[i] = r.attributes[i];
			return;
		}

		// This relation's attributes come first, then r's. For example, 3 + 2 attributes give 5,
		// with r's at indexes 3 and 4.
		int len = attributes.length + r.attributes.length;
		Attribute[] attr = new Attribute[len];
		for (int i=0; i<attributes.length; i++)
			attr[i] = attributes[i];
		for (int i=attributes.length; i<len; i++)
			attr[i] = r.attributes[i - attributes.length];
		attributes = attr;
	}

        /**
         * Returns a new Relation object according to the projection list
         *
         * @param plist Projection List for filtering the attributes
         * @return newly constructed object
         */
        public Relation projectRelation(ProjectionList plist){

          // Attributes are copied so the rename below does not change this relation.
          Attribute[] attrs = new Attribute[plist.getNumAttributes()];
          for (int i=0; i<attrs.length; i++)
            attrs[i] = new Attribute(getAttribute(plist.getIndex(i)));

          if (plist.performRename())
            for (int i=0; i<attrs.length; i++)
              attrs[i].setName(plist.getName(i));

          return new Relation(attrs);
        }

	public String toString(){
          StringBuffer sb = new StringBuffer();
          // Every attribute is followed by a space, including the last one.
          for (int i = 0;i<attributes.length; i++) {
            sb.append(attributes[i].toString());
            sb.append(" ");
          }
          return sb.toString();
	}

  /**
   * Throws unless both relations have the same number of attributes, then picks a common attribute
   * for each position. flags[0] and flags[1] become true when the left or right side needs
   * conversion. Only then is exprConvertLeft or exprConvertRight filled, with one expression per
   * attribute. flags needs at least 2 slots, and each expression array needs at least as many
   * slots as there are attributes.
   */
  public static Relation unionCompatible(Relation leftRelation, Relation rightRelation, Expression[] exprConvertLeft, Expression[] exprConvertRight, boolean[] flags)throws SQLException{
    if (leftRelation.getNumAttributes()!=rightRelation.getNumAttributes())
      throw new SQLException("Relations are not union-compatible because they do not have the same number of attributes.");

    flags[0] = false; flags[1] = false;

    Expression[] expr = new Expression[2];
    boolean[] attrFlag = new boolean[2];

    // new output relation
    Relation outputRelation = new Relation(leftRelation);

    // The output starts as a deep copy of left, and each slot is then replaced by the common
    // attribute.
    for (int i=0; i<leftRelation.getNumAttributes(); i++){
      Attribute leftAttr = leftRelation.getAttribute(i);
      Attribute rightAttr = rightRelation.getAttribute(i);

      // union compatible -- to convert types if necessary
      Attribute outputAttribute = Attribute.unionCompatible(leftAttr, rightAttr, attrFlag, expr, i);

      // set conversion functions on the left operator
      if (flags[0] || attrFlag[0])
      {
        // On the first conversion for this side, positions 0..i-1 are back-filled so the array has
        // no gaps before i, each with the type already chosen for its own position.
        if (!flags[0])
        {
          flags[0] = true;
          for (int j=0; j<i; j++)
            exprConvertLeft[j] = new ExtractAttribute(j,outputRelation.getAttributeType(j));
        }

        // set the output relation information
        if (attrFlag[0])
        {
          // This changes leftRelation itself, not only the output relation.
          leftRelation.setAttributeType(i,outputAttribute.getType());
          exprConvertLeft[i] = expr[0];
        }
        else
          exprConvertLeft[i] = new ExtractAttribute(i,outputAttribute.getType());
      }

      // set conversion functions on the right operator
      if (flags[1] || attrFlag[1])
      {
        if (!flags[1])
        {
          flags[1] = true;
          for (int j=0; j<i; j++)
            exprConvertRight[j] = new ExtractAttribute(j,outputRelation.getAttributeType(j));
        }

        // set the output relation information if necessary
        if (attrFlag[1])
        {
          rightRelation.setAttributeType(i,outputAttribute.getType());
          exprConvertRight[i] = expr[1];
        }
        else
          exprConvertRight[i] = new ExtractAttribute(i,outputAttribute.getType());
      }

      outputRelation.setAttribute(i,outputAttribute);
    }

    return outputRelation;
  }

}
