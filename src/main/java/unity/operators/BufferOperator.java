package unity.operators;

import java.io.IOException;
import java.util.Random;

import unity.relational.Tuple;

/**
 This class buffers tuples between a producer and a consumer.  It can be
 configured to mimic slow network conditions by delaying the producer
 with a given transfer rate and optionally bursty delays.  This can be used
 to test how performance will be affected for different network speeds.

 **/

public class BufferOperator extends Operator {
  /**
     These are our main input variables.
   **/

  protected Tuple[] buffer;
  protected int first; // First tuple read out of the buffer
  protected int last; // last tuple written into the buffer
  protected volatile int count; // number of tuples in buffer
  protected int maxBufferSize; // Maximum number of tuples in the buffer
  protected int maxProcessSize; // Number of tuples read by the thread in one pass
  /**
     Each new thread will be spawned when there are this number of tuples left
     in the buffer.
   **/
  protected int minTupleCount;

  protected Operator inputOp; // Operator from which we are buffering
  // These three are shared with the buffer thread, so they are volatile.
  protected volatile boolean threadRunning; // Whether a thread is running that can add tuples
  protected volatile boolean endInput; // Whether we have reached the end of input
  protected volatile IOException inputError; // Error the buffer thread got from the input
  protected Random generator;
  protected long seed;

  protected int delay;
  protected long transferRate;
  protected int blockSize;
  protected boolean makeDelays;
  protected boolean doBursty;
  protected double burstyValue;

  protected int blockCounter;

  protected static int threadCount = 0;

  /**
   Use this method to construct a buffer that can simulate network delays.

   @param in Operator from which to buffer
   @param maxSize Maximum tuples in buffer
   **/
  public BufferOperator(Operator in,int maxSize, int genSeed,boolean doDelay,int transferRate, boolean doBurst, double bursty) {
    // Defaults to passes of half the buffer once fewer than a quarter remain; maxSize 100 gives
    // passes of 50 and a refill below 25. Both are at least one, so a buffer under four tuples
    // still reads.
    this(in,maxSize,Math.max(maxSize / 2, 1),Math.max(maxSize / 4, 1), genSeed,doDelay,transferRate, doBurst,bursty);
  }

  /**
     Use this method for a buffer without delays.  The thread refills
     the buffer when fewer than minTupleCount tuples are left.

   @param in Operator from which to buffer
   @param maxSize Maximum tuples in buffer
   @param maxProcess Number of tuples read by the thread in one pass
   @param minTupleCount Minimum number of tuples left in buffer
   **/

  public BufferOperator(Operator in,int maxSize, int maxProcess,int minTupleCount){
    this(in,maxSize,maxProcess,minTupleCount,0,false,0,false, 0);
  }

  public BufferOperator(Operator in, int maxSize, int maxProcess, int minCount,int genSeed, boolean doDelay,int transferRate, boolean doBurst, double bursty) {
    super(new Operator[] {in},0,0);
    inputOp = in;
    buffer = new Tuple[maxSize];
    maxBufferSize = maxSize;
    minTupleCount = minCount;
    maxProcessSize = maxProcess;
    first = 0;
    // Starts one slot before 0 because push advances last before storing, so the first tuple lands
    // at index 0.
    last = maxBufferSize-1;
    count = 0;
    endInput = false;
    setOutputRelation(in.getOutputRelation());

    makeDelays = doDelay;

    if(doDelay) {
      seed = genSeed;
      burstyValue = bursty;
      doBursty = doDelay && doBurst;

      delay = 32;
      // 1000 / (delay+2) is the number of delay periods in one second, 29 under integer division
      // for delay 32, so a transferRate of 2900 gives 100 tuples per block.
      blockSize = transferRate / (1000 / (delay+2)); // Tuples transferred between two delays
      this.transferRate = transferRate;

      generator = new Random(seed);
      blockCounter = blockSize;
      System.out.println("Initialized buffer operator with transfer rate of: " + transferRate + " and delay: " + delay + " block size: " + blockSize );
    }

  }

  public int numTuplesInBuffer() {
    return count;
  }

  public boolean isBuffered() {
    return true;
  }


  public void init() throws IOException{
     inputOp.init();
     createNewThread();
   }

  protected void createNewThread(){
    // This is set before the thread starts, so next() and pop() see a producer and do not spawn a
    // second one while this one is starting.
    threadRunning = true;
    BufferThread bt = new BufferThread(this);
    Thread t = new Thread(bt); // Run the buffer thread in parallel with this thread
    t.start();
    threadCount++;
    System.out.println("Creating new thread.  Active: " + Thread.activeCount() + " Total: " + threadCount);
  }

   public Tuple next() throws IOException {
     // Busy waits until input arrives or the input ends. An error of the input is thrown once the
     // tuples read before it are consumed.
     while(count == 0 && !endInput) {
       if(!threadRunning && inputError != null) // The thread that stopped ended on an error
         throw inputError;
       if(!threadRunning) // No thread is running and we need more input.  Spawn a new thread
         createNewThread();
       else Thread.yield();
     }

     return pop();
   }
  public boolean endInput() {
    if(count == 0 && endInput)
      return true;
    return false;
  }
   public boolean hasNext() throws IOException{
     if(count > 0)
       return true;
     if(count == 0 && endInput)
       return false;
     // With an empty buffer and input not yet ended this answers true, so a following next() may
     // still return null if the input turns out to have no more tuples.
     return true;
   }

   public void close() throws IOException{
     super.close();
   }
   /******************************************************************************
    Helper methods
    ******************************************************************************/

   protected synchronized void updateCount(int change) {
    // Both the producer thread and the consumer change count, so every change goes through this
    // synchronized method.
    count += change;
   }

   protected int next_index(int idx) {
     return (idx + 1)%(maxBufferSize);
   }

   protected void push(Tuple t) {
     if(makeDelays) {
       if(blockCounter-- == 0) {
         try {
           int thisDelay = delay;

           if(doBursty) {
             // Exponentially distributed delay with mean of delay
             double r = generator.nextDouble();
             // -ln(r) of a uniform r is exponential with mean 1; scaling by delay keeps the mean
             // at delay while single sleeps vary widely.
             r = -Math.log(r);
             r *= delay;
             thisDelay = (int) r;
           }
           // Only sleep for delays of at least five milliseconds

           if(thisDelay >= 5)
             Thread.sleep(thisDelay);
         }
         catch(Exception e) {
         }
         // Resetting to blockSize-1 puts each later sleep exactly blockSize pushes after the
         // previous one. The first sleep comes on push blockSize+1 because the counter starts at
         // blockSize.
         blockCounter = blockSize-1;
       }
     }
     // Advancing before storing keeps last on the newest tuple, and the slot is filled before
     // count grows.
     last = next_index(last);
     buffer[last] = t;
     updateCount(1);
   }

   protected Tuple pop() {
     if(count == 0)
       return null;
     Tuple t = buffer[first];
     first = next_index(first);
     updateCount(-1);

     incrementTuplesOutput();

     if(!threadRunning && count < minTupleCount && inputError == null)
       createNewThread(); // Only create new thread if the current thread has stopped, and not after an input error.
     return t;
   }


   /** Used to buffer information in the background into the input.
    */
   private static class BufferThread extends Thread {
     final BufferOperator owner;
     BufferThread(BufferOperator operator) {
       owner = operator;
     }
     public void run() {
       try {
         // The level is checked only between passes, so one pass can lift it well past
         // minTupleCount. With 20 tuples left and maxProcessSize 50, a pass ends at 70 if the
         // buffer has room.
         while(owner.count < owner.minTupleCount) { // Fill buffer up to the minimum tuple count
           for(int i=0; i < owner.maxProcessSize;i++) {
             if(owner.count < owner.maxBufferSize) {
               Tuple inTuple = owner.inputOp.next();

               if(inTuple == null) { // End of input
                 owner.threadRunning = false;
                 owner.endInput = true;
                 return;
               }
               owner.push(inTuple);
             } // end if buffer is not full
           } // done filling buffers up to limit
         }
         System.out.println("Looping again.");
       }
       catch(IOException ioex){
         owner.inputError = ioex; // next() throws it to the consumer
       }
       owner.threadRunning = false;
       System.out.println("Thread done: " + Thread.activeCount());
     }
   } // End of buffer thread class


   public String toString() {
     return "BUFFER: (SizeInTuples=" + maxBufferSize + ")";
   }
} // End of buffer operator class
