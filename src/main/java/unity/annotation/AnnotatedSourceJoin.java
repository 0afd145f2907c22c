package unity.annotation;

import java.util.HashMap;

import org.w3c.dom.Node;

/**
 * <p>Title: AnnotatedSourceJoin</p>
 * <p>Extension for the SourceJoin class.</p>
 */

public class AnnotatedSourceJoin extends SourceJoin {

    //join type: 0 undefined, 1 1-1, 2 1-N, 3 N-1, otherwise M-N
    private int joinType;

    public AnnotatedSourceJoin() {
        this(null, null, "", 0);
    }

    /**
     * Create a new join between two keys & relationship between them
     */
    public AnnotatedSourceJoin(SourceKey from, SourceKey to, String join, int type) {
        super(from, to, join);
        // Names are reset to empty after the superclass constructor, so whatever it derived from
        // the keys is cleared.
        joinType = type;
        joinName = fromKeyName = toTableName = "";
        fromTableName = toKeyName = "";
    }

    /**
     * sets the type of the join  (see getTypeName for details)
     */
    public void setType(int type) {
         joinType = type;
    }

    /**
     * gets the type of the join
     */
    public int getType() {return joinType;}

    /**
     * gets the name of the type of this join
     */
    public String getTypeName() {
        // Any value outside 0 to 3, including negatives, reports as M-N.
        if (joinType == 0) return "Undefined";
        if (joinType == 1) return "1-1";
        if (joinType == 2) return "1-N";
        if (joinType == 3) return "N-1";
        return "M-N";
    }

    /** returns a short string about this join */
    public String toString() {
        return super.toString();
    }


    /** Prints the contents of this object as a XML string */
    public String toXML() {
        StringBuffer buf = new StringBuffer(1000);
        buf.append(super.toXML());
        // Type goes after the superclass XML and without a trailing newline.
        buf.append("      <joinType>" + joinType + "</joinType>");
        return buf.toString();
    }


    /** Loads the object's data from an XML parsed input file */
    public void importXML(Node x, HashMap fields) {
        Node child = x.getFirstChild();

        while (child != null) {

            if (child.getNodeName().equals("joinName")) {
                joinName = CommonMethods.getName(child);
            } else if (child.getNodeName().equals("fromKeyName")) {
                fromKeyName = CommonMethods.getName(child);
            } else if (child.getNodeName().equals("joinType")) {
                joinType = CommonMethods.getIntName(child);
            } else if (child.getNodeName().equals("toTableName")) {
               toTableName = CommonMethods.getName(child);
            } else if (child.getNodeName().equals("fromTableName")) {
               fromTableName = CommonMethods.getName(child);
            } else if (child.getNodeName().equals("toKeyName")) {
               toKeyName = CommonMethods.getName(child);
            }
            child = child.getNextSibling();
        }
    }
}
