package unity.relational;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 *	A tuple of a relation: one value per attribute.
 *	<p>
 *	On disk each value is a one-byte tag followed by the value: nothing for null,
 *	4 bytes for an Integer, 8 for a Double, a length and UTF-8 bytes for a String,
 *	and a length and the Java serialized form for any other value.
 */
public class Tuple {

    /**
     * These tags are the on-disk format, and changing them breaks files that were already written.
     */
    private static final byte NULL = 0, INT = 1, DOUBLE = 2, STRING = 3, OBJECT = 4;

    protected Object[] values;
    protected Relation relation;

    /** Construct an empty tuple (all values null) of the relation, to be filled by read. */
    public Tuple(Relation r) {
	relation = r;
	// The length of the array fixes how many values read expects.
	values = new Object[r.getNumAttributes()];
    }

    /** The values are copied, so the caller may reuse its array. */
    public Tuple(Object[] vals, Relation r) {
	relation = r;
	values = vals.clone();
    }

    /** Copy of t: its own values array, holding the same value objects. */
    public Tuple(Tuple t) {
	relation = t.relation;
	values = t.values.clone();
    }

    /** Concatenation of t1's values followed by t2's, as a tuple of r. */
    public Tuple(Tuple t1, Tuple t2, Relation r) {
	relation = r;
	values = new Object[t1.values.length + t2.values.length];
	// t2's values follow t1's, so their indexes are shifted by t1's length.
	System.arraycopy(t1.values, 0, values, 0, t1.values.length);
	System.arraycopy(t2.values, 0, values, t1.values.length, t2.values.length);
    }

    public Relation getRelation() {
	return relation;
    }

    public int numValues() {
	return values.length;
    }

    public Object getObject(int index) {
	return values[index];
    }

    /**
     * As JDBC's getInt: 0 for a null value. A value that is not a Number (such as the
     * string "12") is parsed.
     */
    public int getInt(int index) {
	if (values[index] == null)
	    return 0;
	if (values[index] instanceof Number)
	    return ((Number) values[index]).intValue();
	// Text that is not an integer throws NumberFormatException; a Double is truncated toward zero
	// by intValue.
	return Integer.parseInt(values[index].toString().trim());
    }

    public String getString(int index) {
	return values[index] == null ? null : values[index].toString();
    }

    public boolean isNull(int index) {
	return values[index] == null;
    }

    public void setValue(int index, Object value) {
	values[index] = value;
    }

    public Object[] getValuesCopy() {
	return values.clone();
    }

    /**
     * Reads the values of this tuple from the stream.
     * @return false if the stream is at its end
     */
    public boolean read(BufferedInputStream in) throws IOException {
	// A DataInputStream keeps no buffer of its own, so wrapping the stream again for each tuple
	// loses no bytes.
	return read(new DataInputStream(in));
    }

    public boolean read(RandomAccessFile in) throws IOException {
	return read((DataInput) in);
    }

    public void write(BufferedOutputStream out) throws IOException {
	write(new DataOutputStream(out));
    }

    public void write(RandomAccessFile out) throws IOException {
	write((DataOutput) out);
    }

    private boolean read(DataInput in) throws IOException {
	for (int i = 0; i < values.length; i++) {
	    byte tag;
	    try {
		// An end of stream before the first value is a clean end. An end of stream in the middle
		// of a tuple means the record is cut short and is rethrown.
		tag = in.readByte();
	    } catch (EOFException e) {
		if (i == 0)
		    return false;
		throw e;
	    }
	    if (tag == NULL)
		values[i] = null;
	    else if (tag == INT)
		values[i] = Integer.valueOf(in.readInt());
	    else if (tag == DOUBLE)
		values[i] = Double.valueOf(in.readDouble());
	    else {
		// Strings and serialized objects both start with a 4-byte length.
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		// Any tag other than NULL, INT, DOUBLE or STRING is read as a serialized object.
		if (tag == STRING)
		    values[i] = new String(b, StandardCharsets.UTF_8);
		else
		    try {
			values[i] = new ObjectInputStream(new ByteArrayInputStream(b)).readObject();
		    } catch (ClassNotFoundException e) {
			// A missing class is reported as an IOException, the only checked exception read
			// declares.
			throw new IOException(e.toString());
		    }
	    }
	}
	return true;
    }

    private void write(DataOutput out) throws IOException {
	for (int i = 0; i < values.length; i++) {
	    Object v = values[i];
	    if (v == null)
		out.writeByte(NULL);
	    else if (v instanceof Integer) {
		out.writeByte(INT);
		out.writeInt(((Integer) v).intValue());
	    } else if (v instanceof Double) {
		out.writeByte(DOUBLE);
		out.writeDouble(((Double) v).doubleValue());
	    } else {
		byte[] b;
		if (v instanceof String) {
		    out.writeByte(STRING);
		    // The length counts bytes, not characters: "é" is written with length 2.
		    b = ((String) v).getBytes(StandardCharsets.UTF_8);
		} else {
		    out.writeByte(OBJECT);
		    ByteArrayOutputStream bo = new ByteArrayOutputStream();
		    ObjectOutputStream oo = new ObjectOutputStream(bo);
		    oo.writeObject(v);
		    // Closing flushes the serialized bytes into bo before they are taken out.
		    oo.close();
		    b = bo.toByteArray();
		}
		out.writeInt(b.length);
		out.write(b);
	    }
	}
    }

    public String toString() {
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < values.length; i++) {
	    if (i > 0)
		sb.append(" ");
	    // A null value prints as "null".
	    sb.append(values[i]);
	}
	return sb.toString();
    }
}
