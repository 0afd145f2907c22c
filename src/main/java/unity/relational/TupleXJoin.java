/*
 * Extends a tuple with an arrival and a departure timestamp, kept as ints. Serialization writes
 * arrival, then departure, each as four bytes, then the base tuple's own encoding, and reading
 * consumes them in that same order, so the two methods must change together.
 */
package unity.relational;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

import unity.util.Convert;

/**
 * Extension of Tuple class that also has
 * arrival and departure timestamps.
 */
public class TupleXJoin extends Tuple{

  // timestamps
  private int arrivalTimestamp;
  private int departureTimestamp;

  // Constructors
  public TupleXJoin(Relation r){
    super(r);
    // A relation-only tuple starts with both timestamps at zero.
    arrivalTimestamp = 0;
    departureTimestamp = 0;
  }

  public TupleXJoin(Object[] vals, Relation r, int TS){
    super(vals,r);
    arrivalTimestamp = TS;
    // Only the arrival time is known at creation, so departure starts at zero.
    departureTimestamp = 0;
  }

  /**
   * Reuses the given tuple's relation and values field as is, setting both timestamps explicitly.
   */
  public TupleXJoin(Tuple t, int ATS, int DTS){
    super(t.relation);
    values = t.values;
    arrivalTimestamp = ATS;
    departureTimestamp = DTS;
  }

  public TupleXJoin(TupleXJoin t){
    super(t);
    this.arrivalTimestamp = t.arrivalTimestamp;
    this.departureTimestamp = t.departureTimestamp;
  }

  public int getArrivalTimestamp(){
    return arrivalTimestamp;
  }

  public void setArrivalTimestamp(int TS){
    arrivalTimestamp = TS;
  }

  public int getDepartureTimestamp(){
    return departureTimestamp;
  }

  public void setDepartureTimestamp(int TS){
    departureTimestamp = TS;
  }

  // I/O reading and writing methods
  public boolean read (BufferedInputStream in) throws IOException {
    byte[] tmp = new byte[4];

    // at the EOF
    if (in.read(tmp, 0, 4) == -1)
      return false;

    // End of stream is checked only on the arrival bytes; departure is read straight after it.
    arrivalTimestamp = Convert.toInt(tmp);

    in.read(tmp, 0, 4);
    departureTimestamp = Convert.toInt(tmp);

    return super.read(in);
  }

  public void write(BufferedOutputStream out) throws IOException {
    // Order here must mirror read: arrival, departure, then the base tuple.
    out.write(Convert.toByte(arrivalTimestamp));
    out.write(Convert.toByte(departureTimestamp));
    super.write(out);
  }

  public String toString(){
    return new StringBuffer("ATS: ").append(arrivalTimestamp).append("\tDTS: ").append(departureTimestamp).append("\tTuple: ").append(super.toString()).toString();
  }

}
