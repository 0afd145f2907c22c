package unity.query;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;

import unity.io.FileManager;
import unity.operators.Operator;
import unity.relational.Tuple;

/**
 * Buffers the rows of a query's execution tree so a result set can scroll over them. Rows are held
 * in memory and spilled to batch files in a temporary directory, with an index file giving each
 * spilled row's byte offset.
 */
public class ResultRowData {

	/**
	 * Step by which the row list's capacity grows in increaseCapacity.
	 */
	private static final int MIN_CAPACITY = 3000;
	/**
	 * Free-heap threshold below which capacity is not grown and buffered rows are spilled to disk.
	 */
	private static final int MIN_MEMORY   = 1048576; //1MB
	
	private static final int FORWARD = 1;
	private static final int BACKWARD = 0;
	private String absolutePath = null;

	private ArrayList rows = new ArrayList(MIN_CAPACITY);  // rows that are store in memory
	private int cursor; // pointer to the position of the row in memory
	private int type;   // type of result SET FORWARD_ONLY, SCROLL_SENSITIVE... etc

	private int totalTuplesStored;  // number of tuples that have been written to disk
	private int tuplesStoredInCurrentBatch;
	private int batchNum;

	private int fetchSize;

	private int tuplesStoredUsed;

	/**
	 * Zero-based row touched by the last updateXXX call. It is reset to -2 on every move, and -2
	 * never equals a valid copyCursor (at least -1), so updateRow only succeeds when no move came
	 * after the update.
	 */
	private int updateCursor;
	private int copyCursor;
	private int lastIndex;
	private int UPDATEINDEX;
	private int[][] updateTrack;
	private Operator op;

	private GlobalQuery globalQuery;
	private Runtime rt;
	private Tuple forwardOnlyRow;
	private Tuple updateTuple;
	private ArrayList outFile = new ArrayList(100);
	private RandomAccessFile index;  
	private boolean moreTuples;
	private boolean rowsNotOnDisk;
	private boolean ATINSERT;

	
	/**
	 * @return Returns the globalQuery.
	 */
	public GlobalQuery getGlobalQuery() {

		return globalQuery;
	}

	/**
	 * copyCursor is the zero-based position in the whole result; cursor is the position inside the
	 * in-memory row list. Both start at -1, before the first row.
	 */
	public ResultRowData(GlobalQuery gq, int rsType) throws SQLException {

		this.globalQuery = gq;
		this.op = this.globalQuery.getExecutionTree();
		this.type = rsType;
		this.copyCursor = -1;
		this.lastIndex = -1;
		this.cursor = -1;          
		this.batchNum = 0;

		// Rows pulled from the operator, or read back from disk, per refill.
		this.fetchSize = 1000;  //indicates the number of rows that get read from server into memory when refreshed
		this.tuplesStoredInCurrentBatch = -1; // no tuples to begin with
		this.totalTuplesStored = 0;
		this.tuplesStoredUsed = 0;
		this.moreTuples = true;
		this.rowsNotOnDisk = true;
		this.rt = Runtime.getRuntime();
		this.forwardOnlyRow = null;
		this.updateCursor = -2;
		this.updateTrack = new int[100][2];
		ATINSERT = false;
		try {
			// The operator must be initialised before the first next() call reaches it.
			op.init();
		} catch (IOException e) {

			throw new SQLException(e.toString());
		}
	}


	/**
	 * Moves the rows before the in-memory cursor to disk, appending each row's start offset to the
	 * index; rows read back from disk are only dropped. Returns -1 after a batch file fills and a
	 * new one is opened, so the caller must call again.
	 */
	private int writeRowsToDisk() throws IOException { 

		Tuple temp;
		int rowsWritten  = 0;
		long length = 0;

		try {

			// The temporary directory, first batch file and index file are created on first spill
			// only.
			if (this.absolutePath == null){

				  //create new temp directory for resultSet
				this.absolutePath = FileManager.getTemporaryPath();
				System.out.println("Temp Directory is: " + absolutePath);
				this.outFile.add(FileManager.openInputOutputFile( this.absolutePath + File.separator + "batch" + batchNum + ".dat", "rw"));
				this.index = FileManager.openInputOutputFile(this.absolutePath + File.separator + "index.dat", "rw");
			}

			// Reads and in-place updates move the file pointers, so rows are appended at the ends.
			((RandomAccessFile)outFile.get(batchNum)).seek(((RandomAccessFile)outFile.get(batchNum)).length());
			this.index.seek(this.index.length());

			// Always removes from the head, so the next row to write is at index 0.
			for(int i = 0; i < this.cursor; i++) {

				temp = (Tuple)this.rows.remove(0);
				// A row read back from disk is stored there already.
				if (this.copyCursor - this.cursor + i < this.totalTuplesStored) {
					continue;
				}
				length = ((RandomAccessFile)outFile.get(batchNum)).getFilePointer();
				temp.write(((RandomAccessFile)outFile.get(batchNum)));
				index.writeLong(length);
				this.tuplesStoredInCurrentBatch += 1;
				this.totalTuplesStored += 1;
				// Do we need to create a new output file
				if(this.tuplesStoredInCurrentBatch == 100000 && i < this.cursor) { 

					this.cursor -= (i + 1); 

					// Every batch, the first too, counts from -1 and so holds 100001 rows.
					this.tuplesStoredInCurrentBatch = -1; 
					this.batchNum++;
				
					this.outFile.add(FileManager.openInputOutputFile(this.absolutePath + File.separator + "batch" + batchNum + ".dat", "rw"));

					return -1;
				}   

			}

			return rowsWritten;

		} catch (IOException e) {
			System.out.println("File not found\n" + e);
			throw e;
		}
	}

	/**
	 * Repeats until a pass finishes without starting a new batch file.
	 */
	private void storeToDisk() throws IOException {

		int temp;
		// keep writing until no new batch file had to be started
		do {

			temp = writeRowsToDisk();
		} while(temp == -1); 
		
		// The remaining rows now begin at the head of the list.
		if(!this.rows.isEmpty()) {

			this.cursor = 0;
		} else {

			this.cursor = -1;
		}
	}

	/* Retrieves the current row number
	 */
	public int getRow() {

		// Converts the zero-based position into a 1-based JDBC row number.
		return this.copyCursor + 1;
	}

	/*
	 * Moves the cursor to the given row number in the result set
	 * throws SQLException
	 */
	public boolean absolute(int row) throws SQLException {

		this.updateCursor = -2;
		
		// Forward-only result sets cannot reposition.
		if (this.type == ResultSet.TYPE_FORWARD_ONLY) {

			throw new SQLException("Incorrect TYPE for absolute");
		}
		int oldCursor = this.copyCursor;
		if(((row - 1) > this.lastIndex && !this.moreTuples) || row == 0) {

			this.cursor = this.rows.size();
			this.copyCursor = this.lastIndex + 1;
			System.out.println("false1");
			return false;
		} else if((row - 1) > this.lastIndex) {
			
			try {
				while(this.next() && ((row - 1) + 1000) > this.lastIndex);
			} catch (SQLException e) {
				throw e;
			}
			
			if ((row - 1) > this.lastIndex){
				this.absolute(oldCursor + 1);	
				System.out.println("false2");
				return false;
			} else if ((row - 1) == this.lastIndex) {
				this.copyCursor = this.lastIndex;
				this.cursor = this.rows.size() - 1;
				return true;
			}
		} 

		// Rows in memory start at absolute index copyCursor - cursor. For example, copyCursor 2500
		// with cursor 500 means memory holds rows from index 2000.
		if(row > (this.copyCursor - this.cursor) && row <= (this.copyCursor - this.cursor + this.rows.size())) {

			// No need to access disk
			this.cursor = row - 1 - (this.copyCursor - this.cursor);
			this.copyCursor = row - 1;
			return true;

		} else if((row > 0) && (row < this.copyCursor || row <= this.lastIndex + 1)){
			int x;
			// Memory holds rows from copyCursor - cursor on; those past the disk are written first.
			if (this.totalTuplesStored < (this.copyCursor - this.cursor) + this.rows.size()) {	
				while(this.writeAlltoDisk() == -1);
			}
			
			this.copyCursor = row - 1;
			this.rows.clear();

			// BACKWARD refills up to fetchSize rows ending at the target, and FORWARD appends the
			// rows after it. The target is then the last row of the backward block: if 1000 rows
			// come back, cursor is 999.
			x = this.readFromDisk(BACKWARD);
			this.readFromDisk(FORWARD);

			this.cursor = x - 1;
			
			return true;
		} else if(row < 0) {
			try {
				while(this.next());
			} catch (SQLException e) {
				throw e;
			}
			if(this.absolute(this.lastIndex + row + 2) == false) {
				this.absolute(oldCursor);
				System.out.println("false3");
				return false;
			}
			return true;
		}
		System.out.println("false4");
		return false;
	}

	/**
	 * A forward-only result set reads straight from the operator with no buffering. Otherwise the
	 * cursor advances in memory, and refills from disk or the operator when it reaches the end.
	 */
	public boolean next() throws SQLException {

		if (this.type == ResultSet.TYPE_FORWARD_ONLY){
			try {
				this.forwardOnlyRow = op.next();
			} catch (IOException e) {
				throw new SQLException ("Error fetching results from Server: "+ e);
			}
			if(this.forwardOnlyRow == null) {
				return false;
			}
			return true;
		}

		// Any move cancels a pending updateRow.
		this.updateCursor = -2;
		// If current cursor is not at the end of row data return true 
		// from the in-memory data
		if(this.cursor < (this.rows.size() - 1)) {

			cursor++;
			copyCursor++;

			return true;

		} else {
			// get more rows and return true if there are any more to read
			if(getNext()) {

				cursor++;
				copyCursor++;
				return true;

			} else {

				// The cursor moves past the last row, where afterLast puts it, once.
				if (this.lastIndex >= 0 && this.copyCursor <= this.lastIndex) {
					cursor++;
					copyCursor++;
				}
				return false;
			}
		}
	}

	/**
	 * Capacity grows by MIN_CAPACITY only if at least MIN_MEMORY bytes are free. The return value
	 * tells the caller whether growth happened.
	 */
	private boolean increaseCapacity() {


		this.rows.trimToSize();    // resets capacity to current in case of under utilization


		if(this.rt.freeMemory() < MIN_MEMORY) {

			return false;   // not enough memory so cannot add anymore capacity
		}

		this.rows.ensureCapacity(this.rows.size() + MIN_CAPACITY);    
		return true;
	}

	/**
	 * Rows already spilled and not yet re-read come from disk first. The operator is asked only
	 * when disk yields nothing.
	 */
	private boolean getNext() throws SQLException {

		boolean retVal = false;

		// No more rows in memory so check to see if we 
		// can read some from disk
		if(this.totalTuplesStored > 0 && (this.copyCursor <= this.tuplesStoredUsed + this.cursor  || this.copyCursor < this.totalTuplesStored)) {


			if(!this.increaseCapacity()) {   // larger collection not avail so replace head of rows with rows from disk
				int k = this.cursor;
				// Only rows that are on disk are dropped; rows from the operator are not there yet.
				for(int counter = 0; counter < k && this.rows.size() > 0 && this.copyCursor - this.cursor < this.totalTuplesStored; counter++) {

					this.rows.remove(0);
					this.cursor--;
				}
			}


			int x = readFromDisk(FORWARD);

			if(x > 0) {
				retVal = true;
			} else {

				try {
					retVal = fetchFromServer();   // if no more on disk then need to go to source
				} catch (SQLException e) {
					throw e;
				}
			}
		} else {

			try {
				retVal = fetchFromServer();      // if no more on disk then need to go to source
			} catch (SQLException e) {
				throw e;
			}

		}

		return retVal;
	}



	/**
	 * Returns true only if at least one row was added. Once the operator returns null, moreTuples
	 * stays false and later calls add nothing.
	 */
	private boolean fetchFromServer() throws SQLException{

		int i;
		this.increaseCapacity();


		boolean retVal = false;
		Tuple tempTuple = null;

		try {

	        //gets the next batch of rows from server

	        if(rt.freeMemory() < MIN_MEMORY) {

	        	// Memory is low, so buffered rows go to disk before more are pulled. There is
	        	// nothing to spill for once the operator is exhausted.
	        	if (this.moreTuples == true) {
	        		this.storeToDisk();   // stop and write to disk
	        	}
	        	rt.gc();
	        }

	        for(i = 0; i < this.fetchSize; i++) {


	        	// When moreTuples is false, tempTuple stays null, so the loop breaks at i == 0 and
	        	// the method returns false.
	        	if (this.moreTuples == true){
	        		tempTuple = this.op.next();
	        	}

	        	if(tempTuple == null) {

	        		this.moreTuples = false;
	        		break;
	        	}
	        	this.lastIndex++;

	        	this.rows.add(tempTuple);   // add the next row to the collection
	        	this.rowsNotOnDisk = true;           // a row not yet on disk
	        }

		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLException("IO Operator error");
		}



		if(i == 0) {
			retVal = false;
		} else {

			retVal = true;
		}
		
		return retVal;
	}

	/**
	 * Drains the remaining rows so lastIndex is final before positioning.
	 */
	public void afterLast() throws SQLException {

		try {
			while(this.next());
		} catch (SQLException e) {
	
			throw e;
		}

		this.updateCursor = -2;
		
		// position cursor after last row
		this.cursor = this.rows.size();
		this.copyCursor = this.lastIndex + 1;
	}

	/**
	 * absolute(1) reloads the first rows into memory, then the cursor is placed just before them.
	 */
	public void beforeFirst() throws SQLException {

		if(this.type == ResultSet.TYPE_FORWARD_ONLY) {

			throw new SQLException("Incorrect TYPE for beforeFirst");
		}
		try {
			this.absolute(1);
		} catch (SQLException e) {

			throw e;
		}

		this.cursor = -1;
		this.copyCursor = -1;
		this.updateCursor = -2;

	}
	 
	public void deleteRow() throws SQLException {

		throw new SQLException("Method not supported");
	}

	public boolean first() throws SQLException {

		if(this.type == ResultSet.TYPE_FORWARD_ONLY) {

			throw new SQLException("Incorrect TYPE for first()");
		}

		this.updateCursor = -2;
		
		return this.absolute(1);
	}

	public boolean appendTuple(Tuple row) throws SQLException {
		throw new SQLException("Method not supported");
	}

	/**
	 * columnIndex is 1-based and Tuple values are 0-based. A forward-only result set reads the
	 * last row returned by the operator.
	 */
	public Object getObject(int columnIndex){
		
		if(this.type == ResultSet.TYPE_FORWARD_ONLY) {

			return this.forwardOnlyRow.getObject(columnIndex - 1);
		}

		if(this.rows.get(this.cursor) == null) {
			return null;
		} 
		
		Tuple t = (Tuple) this.rows.get(this.cursor);
		return t.getObject(columnIndex - 1);
		
	}

	public boolean isAfterLast() { 

		if(this.copyCursor > lastIndex) {

			return true;
		}

		return false;
	}

	public boolean isBeforeFirst() {

		// Requires lastIndex > 0, so a result with at most one row is never reported as
		// before-first.
		if(this.copyCursor < 0 && this.lastIndex > 0) {

			return true;
		}

		return false;
	}

	public boolean isFirst() {

		if(this.copyCursor == 0 && (!this.rows.isEmpty() || this.totalTuplesStored > 0)) {

			return true;
		}

		return false;

	}

	public boolean isLast() {

		if(this.copyCursor == this.lastIndex) {

			return true;
		}

		return false;
	}

	public boolean last() throws SQLException {

		if(this.type == ResultSet.TYPE_FORWARD_ONLY) {
			throw new SQLException("Incorrect TYPE for last");
		}


		while(this.next()) {
		}
		this.updateCursor = -2;
		
		// After afterLast the cursor is past the last row, so it is placed back on it.
		return this.lastIndex >= 0 && this.absolute(this.lastIndex + 1);
	}


	public void close() throws IOException {


		//Delete files in temporary directory 
		if (absolutePath != null) {
			for(int i = 0; i < outFile.size(); i++) {

				((RandomAccessFile)outFile.get(i)).close();
			}
			index.close();
			if (FileManager.deleteDirectory(new File(absolutePath))) {
			}	
		}

		this.op.close();
	}


	public boolean previous() throws SQLException {
		
		if(this.type == ResultSet.TYPE_FORWARD_ONLY) {

			throw new SQLException("Incorrect TYPE for method");
		}
		this.updateCursor = -2;
		// if in-memory values all have values to show return true
		if(this.cursor > 0) {

			this.cursor--;
			this.copyCursor--; 
			return true;

		} else if(this.cursor <= 0 && this.copyCursor > 0){

			// The head of memory has been reached but earlier rows exist. The buffer is flushed to
			// disk, then rows ending at the new position are reloaded backward.
			int temp;
			
			while((temp = this.writeAlltoDisk()) == -1);
			temp = this.cursor;
			this.copyCursor--;
			// Read any previous values that are stored on disk
			this.rows.clear();
			int x = this.readFromDisk(BACKWARD);
			if(x > 0) {

				return true;
			}
			// Nothing could be read back, so the cursor falls back to before the first row.
			this.beforeFirst();


			return false;
		}

		return false;
	}

	private int readFromDisk(int direction) {

		int i = 0;
		int batch = this.copyCursor / 100001; 
		int tempCursor = this.copyCursor;  // save and adjust

		// BACKWARD prepends rows and recounts cursor from -1, so it ends on the last row read.
		// FORWARD starts one past copyCursor and appends.
		if(direction == BACKWARD) {

			this.cursor = -1;   // reset cursor
		}

		if(direction == FORWARD) {

			tempCursor++;
			batch = tempCursor / 100001;
		}



		// Stops at fetchSize rows, or at either end of what has been spilled.
		for(; i < this.fetchSize  && tempCursor >=0 && tempCursor < this.totalTuplesStored; i++) {

			Tuple tempTuple = (Tuple)getTupleFromDisk((RandomAccessFile)this.outFile.get(batch), tempCursor);

			if(tempTuple == null) {
				System.out.println("breaking");
				System.out.print("Diag: " + this.copyCursor + " " + tempCursor + " " + this.totalTuplesStored);
				break;
			}

			if(direction == BACKWARD) {

				this.rows.add(0, tempTuple);
				tempCursor--;
				this.cursor++;
			} else {

				this.rows.add(tempTuple);
				tempCursor++;
				this.tuplesStoredUsed++;
			}
			batch = tempCursor / 100001;
		}

		return i;
	}
	
	private Object getTupleFromDisk(RandomAccessFile inFile, int tempCursor) {
		
		long line = 0;
		Tuple temp = new Tuple(op.getOutputRelation());
		
		try {
		
			// Each index entry is one 8-byte long, so row n's offset is at n * 8. For example, row
			// 3 is at byte 24.
			this.index.seek(tempCursor * 8);
			line = this.index.readLong();
			inFile.seek(line);
			
			if (temp.read(inFile)){

				return temp;
			}else {
				
				return null;
			}
			
		} catch(IOException e) {
			System.out.println("Problem reading Tuple from File: " + e);

			System.out.println(tempCursor + "  " + line + "  batch: " + batchNum);
			
			return null;
		}
			
	}
	
	/**
	 * rowsNotOnDisk ensures the in-memory rows are written only once: it is set when rows come from the
	 * operator, and rows read back from disk are skipped. Later calls only release memory when the
	 * heap is low and the cursor is at the list head. A return of -1 means a new batch file was
	 * opened and the call must be repeated.
	 */
	private int writeAlltoDisk() throws SQLException {
		
		int i;
		long length = 0;
			
		if(this.rowsNotOnDisk == true) {
			this.rowsNotOnDisk = false;
			try {
				// Reads and in-place updates move the file pointers, so rows are appended at the ends.
				((RandomAccessFile)outFile.get(batchNum)).seek(((RandomAccessFile)outFile.get(batchNum)).length());
				this.index.seek(this.index.length());
				for (i=0; i < this.rows.size(); i++){
					
					// A row read back from disk is stored there already.
					if (this.copyCursor - this.cursor + i < this.totalTuplesStored) {
						continue;
					}
					Tuple temp = (Tuple)this.rows.get(i);
					length = ((RandomAccessFile)outFile.get(batchNum)).getFilePointer();
					temp.write(((RandomAccessFile)outFile.get(batchNum)));
					index.writeLong(length);
					
					this.tuplesStoredInCurrentBatch += 1;
					this.totalTuplesStored += 1;
	
					// Do we need to create a new output file
					if(this.tuplesStoredInCurrentBatch == 100000 && !this.rows.isEmpty()) { 
					
						this.tuplesStoredInCurrentBatch = -1; 
						this.batchNum++;
									
						this.outFile.add(FileManager.openInputOutputFile(this.absolutePath + File.separator + "batch" + this.batchNum + ".dat", "rw"));
	
						rowsNotOnDisk = true;
						int k;
						
						//delete the written entries from memory, so the next call writes the rest
						for (k = 0; k <= i; k++){
							
							this.rows.remove(0);
							
						}
						this.cursor -= (i + 1);
						return -1;
					}  
				}
				
				if (i == this.rows.size()){
					
					// all rows are on disk now, so free the memory
					this.rows.clear();
					this.rt.gc();
				
				}
				
			} catch (Exception e) {
				
				System.out.println("IO Error\n" + e);
				e.printStackTrace();
				throw new SQLException("Error writing rows to disk: " + e);
			}
		} else {
			// rows already written, only try to free up memory
			if(this.rt.freeMemory() < MIN_MEMORY) {

				// Frees unused list capacity before deciding whether to drop the rows.
				this.rows.trimToSize();

				if(this.cursor == 0) {
					this.rows.clear();
					this.rt.gc();
				}
			}
		}
		
		return 0;
	}
	
	public boolean relative(int index) throws SQLException {

		if(this.type == ResultSet.TYPE_FORWARD_ONLY) {

			throw new SQLException("incorrect TYPE for method");
		}
		try {
			return this.absolute(this.copyCursor + 1 + index);
		} catch (SQLException e) {

			throw e;
		}
	}

	public void setFetchSize(int _fetchsize) {

		this.fetchSize = _fetchsize;
	}

	public int getFetchSize() {

		return this.fetchSize;
	}

	/**
	 * On the first update, the pending tuple is a copy of the current row's values. Later updates
	 * accumulate into it until updateRow or insertRow clears it.
	 */
	private void updateColumn(int index, Object x) throws SQLException {
		Tuple temp;

		temp = (Tuple)this.rows.get(cursor);

		if (this.updateTuple == null){

			this.updateTuple = new Tuple(temp.getValuesCopy(), temp.getRelation());
		}

		this.updateTuple.setValue(index - 1, x);
		this.updateCursor = this.copyCursor;
		
		//Need to sync rows on disk with contents in table
		
		
		if (!ATINSERT && this.copyCursor < this.totalTuplesStored){

			// A row already spilled is rewritten on disk, so later reads from disk see the change.
			// The insert row is not the current row, so it is not written over it.
			try {
				
				writeIndexedTuple(this.copyCursor, this.updateTuple);
				
			} catch (IOException e) {
				
				throw new SQLException("Error synching update with local tuple");
				
			}
			
		}
	
		
	}



	private void writeIndexedTuple(int position, Tuple tuple) throws IOException {
	
		long line = 0;
		RandomAccessFile oFile;
		
		try {
			// Spill writes append to the index, so its pointer is restored after the entry is
			// rewritten. Leaving it moved would make the next appended offset overwrite an entry.
			long curr = this.index.getFilePointer();
			
			int batch = position / 100001;
			 
			// The row may grow, so it is written at the end of its batch file and its index entry
			// points there; written in place it could run into the next row.
			oFile = (RandomAccessFile)this.outFile.get(batch);
			line = oFile.length();
			oFile.seek(line);
			tuple.write(oFile);
			this.index.seek(position * 8);
			this.index.writeLong(line);
			this.index.seek(curr);
		
		} catch (IOException e) {
		
			throw new IOException("error updating cached tuple");
		
		}
		
		
	}


	/**
	 * Updates row with String value
	 * @param columnIndex the first column is 1, the second is 2, ...
	 * @param x the new column value
	 * throws SQLException if a database access occurs
	 */
	public void updateString(int columnIndex, String x) throws SQLException {

		this.UPDATEINDEX = 1;
		this.updateColumn(columnIndex, x);
	}


	public void updateArray(int columnIndex, Array x) throws SQLException {

		this.UPDATEINDEX = 2;
		this.updateColumn(columnIndex, x);
	}


	public void updateAsciiStream(int columnIndex, InputStream x, int length)
	throws SQLException {

		throw new SQLException("Method not supported");
	}


	public void updateBigDecimal(int columnIndex, BigDecimal x)
	throws SQLException {

		this.UPDATEINDEX = 3;
		this.updateColumn(columnIndex, x);
	}


	public void updateBinaryStream(int columnIndex, InputStream x,
			int length) throws SQLException {

		throw new SQLException("Method not supported");
	}


	public void updateBlob(int columnIndex, Blob x) throws SQLException {

		this.UPDATEINDEX = 4;
		this.updateColumn(columnIndex, x);
	}


	public void updateBoolean(int columnIndex, boolean x) throws SQLException {

		this.UPDATEINDEX = 5;
		this.updateColumn(columnIndex, x);
	}


	public void updateByte(int columnIndex, byte x) throws SQLException {

		this.UPDATEINDEX = 6;
		this.updateColumn(columnIndex, x);

	}


	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		this.UPDATEINDEX = 7;
		this.updateColumn(columnIndex, x);
	}


	public void updateCharacterStream(int columnIndex, Reader x, int length)
	throws SQLException {
		throw new SQLException("Method not supported");
	}


	public void updateClob(int columnIndex, Clob x) throws SQLException {

		this.UPDATEINDEX = 8;
		this.updateColumn(columnIndex, x);
	}


	public void updateDate(int columnIndex, Date x) throws SQLException {

		this.UPDATEINDEX = 9;
		this.updateColumn(columnIndex, x);
	}


	public void updatedouble(int columnIndex, double x) throws SQLException {

		this.UPDATEINDEX = 10;
		this.updateColumn(columnIndex, x);
	}


	public void updateFloat(int columnIndex, float x) throws SQLException {

		this.UPDATEINDEX = 11;
		this.updateColumn(columnIndex, x);
	}


	public void updateInt(int columnIndex, int x) throws SQLException {

		this.UPDATEINDEX = 12;
		this.updateColumn(columnIndex, x);
	}


	public void updateLong(int columnIndex, long x) throws SQLException {


		this.UPDATEINDEX = 13;
		this.updateColumn(columnIndex, x);
	}


	public void updateNull(int columnIndex) throws SQLException {

		this.UPDATEINDEX = 14;
		this.updateColumn(columnIndex, null);
	}


	public void updateObject(int columnIndex, Object x) throws SQLException {

		this.UPDATEINDEX = 15;
		this.updateColumn(columnIndex, x);
	}


	public void updateObject(int columnIndex, Object x, int scale) throws SQLException {


		throw new SQLException("Method not supported");
	}


	public void updateRef(int columnIndex, Ref x) throws SQLException {

		this.UPDATEINDEX = 16;
		this.updateColumn(columnIndex, x);
	}


	public void updateRow() throws SQLException {
		System.out.println("HERE");
		// Only valid if no move happened since the last updateXXX.
		if (this.updateCursor == this.copyCursor) {
			//should check the select to see how many tables are updated.  only allow update on 1 table

			int numQueries = this.globalQuery.getLocalQueries().size();

			if (numQueries > 1) {            
				throw new SQLException("Cannot support updates to multiple tables/databases in one query");	
			}
			 
			LocalQuery query = (LocalQuery)this.globalQuery.getLocalQueries().get(0);
			ResultSet x = query.getResultSet();

			// Positions the source result set on the same 1-based row before copying every value
			// into it.
			x.absolute(this.copyCursor+1);

			for(int i=0;i<this.updateTuple.numValues();i++){

				x.updateObject(i+1,this.updateTuple.getObject(i));

			}

			x.updateRow();
			// The cached row is replaced only after the source update succeeds.
			this.rows.set(this.cursor, this.updateTuple);
			this.updateTuple = null;
		} else {

			throw new SQLException("Cannot update database. updateRow should be called immediately after updateXXX");
		}
	}


	public void updateShort(int columnIndex, short x) throws SQLException {

		this.UPDATEINDEX = 17;
		this.updateColumn(columnIndex, x);
	}


	public void updateTime(int columnIndex, Time x) throws SQLException {

		this.UPDATEINDEX = 18;
		this.updateColumn(columnIndex, x);
	}


	public void updateTimeStamp(int columnIndex, Timestamp x)
	throws SQLException {

		this.UPDATEINDEX = 19;
		this.updateColumn(columnIndex, x);
	}
	
	public void moveToInsertRow() {
	
		ATINSERT = true;
		// Needs a current row in memory to take the relation from; the new tuple starts empty.
		this.updateTuple = new Tuple(((Tuple)this.rows.get(cursor)).getRelation());
		
	
	}

	public void insertRow() throws SQLException {
		
		if (ATINSERT == true){
		
			ATINSERT = false;
			//should check the select to see how many tables are updated.  only allows update on 1 table
	
			int numQueries = this.globalQuery.getLocalQueries().size();
	
			if (numQueries > 1) {            
				throw new SQLException("Cannot support updates to multiple tables/databases in one query");	
			}
	
			LocalQuery query = (LocalQuery)this.globalQuery.getLocalQueries().get(0);
			
			ResultSet x = query.getResultSet();
	
			x.absolute(this.copyCursor+1);
			x.moveToInsertRow();
	
			for(int i=0;i<this.updateTuple.numValues();i++){
	
				x.updateObject(i+1,this.updateTuple.getObject(i));
	
			}
	
			x.insertRow();
	
			// Returns the source result set from its insert row to its current row.
			x.moveToCurrentRow();
			// The inserted row is appended to memory only, after the current buffer.
			this.rows.add(this.updateTuple);
			this.updateTuple = null;
		
		} else {
	
			throw new SQLException("Must call moveToInsertRow() before this method");
		}
		
	
	}


}
