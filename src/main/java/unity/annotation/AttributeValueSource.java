package unity.annotation;

import unity.query.GQDatabaseRef;

/**
 * <p>Title: AttributeValueSource</p>
 * <p>Description: Class to store a value and the source it came from</p>
 */

public class AttributeValueSource {

	//the stored value
	protected Object value;

	//source the value came from
	protected GQDatabaseRef source;

	public AttributeValueSource(Object val, GQDatabaseRef src) {
		value = val;
		source = src;
	}

	public GQDatabaseRef getSource() {
		return source;
	}

	public void setSource(GQDatabaseRef source) {
		this.source = source;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * Null value prints "<null>", a null source prints "(unknown)", e.g. "5 (sales)" or "<null>
	 * (unknown)".
	 */
	public String toString() {
		String valueStr = null;
		if (value == null) {
			valueStr = "<null>";
		} else {
			valueStr = value.toString();
		}
		if (source == null) {
			return valueStr + " (unknown)";
		} else {
			return valueStr + " (" + source.getName() + ")";
		}
	}
}
