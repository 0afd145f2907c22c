package unity.annotation;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Node;

/**
 * <p>Title: AnnotatedSourceKey</p>
 * <p>Extension for the SourceKey class.</p>
 */

public class AnnotatedSourceKey extends SourceKey {

	//key scope: refers to how we view this key
    private int scope = 0;
	private String scopeName = "";

	public AnnotatedSourceKey() {
		this(null);
	}

	public AnnotatedSourceKey(SourceTable table) {
		super(table);
		// Keys made with a table start with scope -999, the same marker getIntName gives for
		// missing values; the other constructors keep 0.
		scope = -999;
		scopeName = "";
	}

    public AnnotatedSourceKey(ArrayList newKey, int type, String name) {
        super(newKey,type, name);
    }

    public AnnotatedSourceKey(SourceTable table, ArrayList newKey,
							   int type, String name) {

        super(table,newKey,type,name);
    }

	/**
	 * Access scope: How we view this key
	 */
	public int getScope() {
	    return scope;
	}

	/**
	 * Get the scope name: in terms of how we view this key
	 */
	public String getScopeName() {
	    return scopeName;
	}

    /** Returns a short string about this object */
    public String toString() {
		return super.toString();
    }


   /** Prints the contents of this object as a XML string */
   public String toXML() {
		StringBuffer buf = new StringBuffer(1000);
		buf.append(super.keyTypeToXML());
		buf.append("        <keyScope>" + scope +
					"</keyScope>\n");
		buf.append("        <keyScopeName>" + scopeName +
					"</keyScopeName>\n");
		//get superclass data
		buf.append(super.toXML());
		return buf.toString();
	}


	/** Loads the object's data from an XML parsed input file */
	public void importXML(Node x, HashMap sourceFields) {
		Node child = x.getFirstChild();

		while (child != null) {
			//field names are looked up in lowercase

			if (child.getNodeName().equals("keyName")) {
				keyName = CommonMethods.getName(child);
			} else if (child.getNodeName().equals("keyScope")) {
				scope = CommonMethods.getIntName(child);
			} else if (child.getNodeName().equals("keyScopeName")) {
				scopeName = CommonMethods.getName(child);
			} else if (child.getNodeName().equals("keyType")) {
				keyType = CommonMethods.getIntName(child);
			} else if (child.getNodeName().equals("FIELDS")) {
				Node grandChild1 = child.getFirstChild();
				while (grandChild1 != null) {
					if (grandChild1.getNodeName().equals("fieldName")) {
						// As in the foreign key reader, names are lowercased before lookup, so
						// the map must use lowercase keys; unmatched names add null.
						String fieldName = CommonMethods.getName(grandChild1).toLowerCase();
						key.add(sourceFields.get(fieldName));
					}
					grandChild1 = grandChild1.getNextSibling();
				}
			}
			child = child.getNextSibling();
		}
	}
}
