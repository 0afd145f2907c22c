package unity.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * A page: room for a fixed number of tuples of one relation.
 * <p>
 * On disk a page is just its tuples one after the other, so a file of pages
 * can also be read tuple by tuple, and read reads the next pageSize tuples
 * whatever pages they were written in.
 */
public class Page {

    /**
     * Slots 0 to count-1 hold tuples. iter is the slot that next returns.
     */
    private Tuple[] tuples;
    private int count;
    private int iter;
    private Relation relation;

    /**
     * @param pageSize number of tuples the page holds
     * @param r relation of the tuples
     */
    public Page(int pageSize, Relation r) {
	tuples = new Tuple[pageSize];
	relation = r;
    }

    public boolean hasSpace() {
	return count < tuples.length;
    }

    /**
     * Callers check hasSpace first, since a full page throws ArrayIndexOutOfBoundsException.
     */
    public void addTuple(Tuple t) {
	tuples[count++] = t;
    }

    public int getTupleCount() {
	return count;
    }

    public Tuple getTuple(int i) {
	return tuples[i];
    }

    public void clear() {
	// Slots are nulled so the page holds no reference to cleared tuples.
	for (int i = 0; i < count; i++)
	    tuples[i] = null;
	count = 0;
	iter = 0;
    }

    /** Writes the tuples of the page; they stay in the page. */
    public void write(BufferedOutputStream out) throws IOException {
	for (int i = 0; i < count; i++)
	    tuples[i].write(out);
    }

    /** Writes the tuples of the page and empties it. */
    public void flush(BufferedOutputStream out) throws IOException {
	write(out);
	clear();
    }

    /**
     * Replaces the contents of the page by the next tuples in the file, as many
     * as fit. Each is a new Tuple object.
     * @return number of tuples read, 0 at the end of the file
     */
    public int read(BufferedInputStream in) throws IOException {
	// Clearing first means a short read at the end of the file leaves no tuples of the previous
	// page.
	clear();
	// With a pageSize of 0 nothing is read and 0 is returned, the same as at the end of the file.
	while (hasSpace()) {
	    Tuple t = new Tuple(relation);
	    if (!t.read(in))
		break;
	    tuples[count++] = t;
	}
	return count;
    }

    /** Starts iterating over the tuples of the page with hasNext and next. */
    public void initIterator() {
	iter = 0;
    }

    public boolean hasNext() {
	return iter < count;
    }

    /**
     * Callers check hasNext first. Past count this returns null or throws.
     */
    public Tuple next() {
	return tuples[iter++];
    }

    public String toString() {
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < count; i++)
	    sb.append(tuples[i]).append("\n");
	return sb.toString();
    }
}
