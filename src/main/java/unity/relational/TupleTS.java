/*
 * Extends a tuple with one int timestamp that is stored ahead of the base tuple's encoding, so
 * reading and writing must handle the four timestamp bytes first and then the base tuple.
 */
package unity.relational;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

import unity.util.Convert;

/**
 * Extension of Tuple class that also has
 * a timestamp.
 */
public class TupleTS extends Tuple{

  // timestamp
  private int timestamp;

  // Constructors
  public TupleTS(Relation r, int TS){
    super(r);
    timestamp = TS;
  }

  public TupleTS(Object[] vals, Relation r, int TS){
    super(vals,r);
    timestamp = TS;
  }

  /**
   * Takes the given tuple's relation and its values field as is, then attaches the new timestamp.
   */
  public TupleTS(Tuple t, int TS){
    super(t.relation);
    values = t.values;
    timestamp = TS;
  }

  public TupleTS(TupleTS t){
    super(t);
    this.timestamp = t.timestamp;
  }

  public int getTimestamp(){
    return timestamp;
  }

  public void setTimestamp(int TS){
    timestamp = TS;
  }

  /**
   * Forces the timestamp to be non-positive whatever its sign, e.g. 7 becomes -7 and -7 stays -7.
   */
  public void negateTimestamp(){
    timestamp = -1 * Math.abs(timestamp);
  }

  // I/O reading and writing methods
  public boolean read (BufferedInputStream in) throws IOException {
    byte[] tmp = new byte[4];

    // at the EOF
    if (in.read(tmp, 0, 4) == -1)
      return false;
    // A -1 from the first read means the stream ended before a record, so false is returned.
    timestamp = Convert.toInt(tmp);

    return super.read(in);
  }

  public void write(BufferedOutputStream out) throws IOException {
    out.write(Convert.toByte(timestamp));
    super.write(out);
  }

  public String toString(){
    return new StringBuffer("TS: ").append(timestamp).append("\tTuple: ").append(super.toString()).toString();
  }

}
