package com.dormelio.compatibility.attendeeService;

import com.dormelio.compatibility.CThread;
import com.dormelio.thinClient.AttendeeIOPacketUtils;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Singleton daemon thread that runs the selector. It accepts connections on the attendee port,
 * reads length-prefixed packets, queues them per connection for at most MAX_WORKERS worker
 * threads, and writes each connection's output when its channel is writable. A connection is held
 * by one worker until its queue is empty, so its packets are handled in arrival order.
 */
public class AttendeeIO extends CThread
{
    public static final int DEFAULT_ATTENDEE_PORT = 8081;
    public static final int MAX_WORKERS = 5;
    public static final int INPUT_BUFFER_SIZE = 4096;
    public static final int OUTPUT_BUFFER_SIZE = 65536;
    /**
     * Output filling stops this many bytes short of the buffer limit.
     */
    public static final int BUFFER_PAD = 2048;

    /**
     * Stays -1 until a port is set; setAttendeePort compares against it to skip rebinding to the
     * current port.
     */
    private static int attendeePort = -1;
    
    private static DateFormat formatDate = new SimpleDateFormat("yyyy MMM dd HH:mm:ss", Locale.US);

    private static ServerSocketChannel ssc = null;
    private static Selector selector = null;
    private static Object ioLock = new Object() {};
    private static AttendeeIO instance = null;
    private static boolean running = false;

    private static Hashtable selectionMap = new Hashtable();

    private Hashtable connectionWorkQueues = new Hashtable();
    private LinkedList connectionWork = new LinkedList();

    private SocketChannel socketChannel = null;

    // Worker Thread Members
    private Object workerLock = new Object() {};
    private LinkedList waitingThreads = new LinkedList();
    private LinkedList workingThreads = new LinkedList();
    private int workerNumber = 1;
    private ThreadGroup threadGroup = new ThreadGroup("Connection Worker Pool");

    /**
     * AttendeeIO - Create the daemon selector thread
     */
    private AttendeeIO()
    {
        setDaemon(true);
        setName("AttendeeIO Selector Thread");
    }


    /**
     * Creates the selector thread lazily without starting it; setAttendeePort starts it once a
     * port is bound.
     */
    public static AttendeeIO getInstance()
    {
        if (instance == null)
        {
            instance = new AttendeeIO();
        }

        return instance;
    }


    /**
     * Counts connections that are waiting for a worker; a connection that a worker is already
     * draining is not included.
     */
    public int busyConnectionCount()
    {
        return connectionWork.size();
    }


    public static boolean isRunning()
    {
        return running && (instance != null);
    }


    public static int getAttendeePort()
    {
        return attendeePort;
    }


    /**
     * 0 selects DEFAULT_ATTENDEE_PORT, and setting the current port again does nothing.
     * searchLimit must be at least 1: that many consecutive ports are tried, starting from the
     * requested one.
     */
    public static void setAttendeePort(int newAttendeePort,           
        int searchLimit)
    {
        int oldAttendeePort = attendeePort;

        if (newAttendeePort == 0)
        {
            attendeePort = DEFAULT_ATTENDEE_PORT;
        }
        else
        {
            attendeePort = newAttendeePort;
        }

        if (attendeePort == oldAttendeePort)
        {
            return;
        }

        // A selector thread that is stopping finishes its cleanup before a new one is started.
        if (!running && (instance != null) && instance.isAlive())
        {
            try
            {
                instance.join();
            }
            catch (InterruptedException ie)
            {
            }
        }

        synchronized (ioLock)
        {
            try
            {
                if (instance == null)
                {
                    getInstance();
                }

                if (selector == null)
                {
                    selector = Selector.open();
                }

                // Remove any current ServerSocketChannels
                if (ssc != null)
                {
                    Iterator iter = selector.keys().iterator();

                    while (iter.hasNext()) // close the key of the ServerSocketChannel
                    {
                        SelectionKey key = (SelectionKey)iter.next();

                        if (key.channel() == ssc)
                        {
                            key.channel().close();
                            key.cancel();

                            // wakeup makes a select in progress return, so the cancelled key is
                            // dropped at the next selection.
                            selector.wakeup();
                        }
                    }
                }

                // Start listening on a new port
                // searchLimit determines how many ports we try to listen on.

                int i = searchLimit;

                // Each failed bind moves on to the next port. After searchLimit failures the last
                // IOException is printed below, and attendeePort is left one past the last port
                // tried. Starting from 8081 with a limit of 3, ports 8081 to 8083 are tried, and a
                // full failure leaves 8084.
                while (i > 0)
                {
                    try
                    {
                        ssc = ServerSocketChannel.open();
                        ssc.socket().bind(new InetSocketAddress(attendeePort));
                        ssc.configureBlocking(false);
                        break; // no exception - break out of loop
                    }
                    catch (IOException ex)
                    {
                        if (ssc != null)
                        {
                            try
                            {
                                ssc.close();
                            }
                            catch (IOException closeEx)
                            {
                            }
                        }

                        attendeePort = attendeePort + 1;

                        if (i-- <= 1) // Give up.
                        {
                            throw ex;
                        }
                    }
                }

                ssc.register(selector, SelectionKey.OP_ACCEPT);

                // Start AttendeeIO Thread
                if (!running)
                {
                    // running is set before start so that the loop in run does not exit at once;
                    // a thread that has already run is replaced, as a thread starts only once.
                    running = true;

                    if (instance.getState() != Thread.State.NEW)
                    {
                        instance = new AttendeeIO();
                    }

                    instance.start();
                }
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
    }


    /**
     * Only DEFAULT_ATTENDEE_PORT is tried; if it is already the current port, nothing changes.
     */
    public static void setDefaultAttendeePort()
    {
        setAttendeePort(DEFAULT_ATTENDEE_PORT, 1);
    }


    public void stopRun()
    {
        synchronized (ioLock)
        {
            if (socketChannel != null)
            {
                try
                {
                    socketChannel.close();
                }
                catch (IOException ex)
                {
                }
            }

            // Clearing running and waking the selector lets run leave its loop and call cleanup on
            // the selector thread. Only the most recently accepted channel is closed here.
            running = false;

            if ((selector != null) && selector.isOpen())
            {
                selector.wakeup();
            }
        }
    }


    private void cleanup()
    {
        // Closes every channel still registered, client connections and the server channel alike;
        // nothing happens if no port was ever bound.
        if (ssc != null)
        {
            synchronized (ioLock)
            {
                // close all channels registered with the selector
                Iterator iter = selector.keys().iterator();

                while (iter.hasNext())
                {
                    SelectionKey key = (SelectionKey)iter.next();

                    if ((key.channel() != null) && key.channel().isOpen())
                    {
                        try
                        {
                            key.channel().close();
                        }
                        catch (IOException ioe)
                        {
                        }
                    }
                }
            }

            try
            {
                ssc.close();
            }
            catch (IOException ioe)
            {
            }
        }
    }


    private void queueWork(SelectionKey key)
        throws IOException
    {
        // Lookup connection
        ClientConnection connection = (ClientConnection)selectionMap.get(key);

        // A key with no connection in selectionMap throws RuntimeException; run prints it and
        // leaves the key registered.
        if (connection == null)
        {
            throw new RuntimeException("AttendeeIO.queueWork, cannot find Connection for key: " + key.hashCode());
        }

        // All complete packets are taken off before returning; reading stays on the selector
        // thread and only the handling goes to the workers.
        while (isPacketAvailable(connection))
        {
            ClientWork work = new ClientWork(connection, getPacket(connection));

            synchronized (workerLock)
            {
                LinkedList workQueue = (LinkedList)connectionWorkQueues.get(connection);

                // A connection gets a queue, and enters connectionWork, only when it has none.
                // While a queue exists, the connection is either waiting in connectionWork or
                // being drained by a worker, so further work is just appended. New connections go
                // to the front and are picked before ones queued earlier.
                if (workQueue == null)
                {
                    workQueue = new LinkedList();
                    connectionWorkQueues.put(connection, workQueue);
                    connectionWork.addFirst(connection);
                    workQueue.addLast(work);

                    // A new worker starts only when none is idle and fewer than MAX_WORKERS exist;
                    // otherwise the work waits until a busy worker loops back to connectionWork.
                    if (waitingThreads.isEmpty() && (workingThreads.size() < MAX_WORKERS))
                    {
                        WorkerThread worker =
                            new WorkerThread(this, "AttendeeIO worker "
                                + Integer.toString(workerNumber++));

                        workingThreads.add(worker);
                        worker.start();
                    }
                    else if (!waitingThreads.isEmpty())
                    {
                        WorkerThread worker = (WorkerThread)waitingThreads.removeFirst();
                        workingThreads.addFirst(worker);

                        // The worker keeps its own monitor from before it joins waitingThreads
                        // until wait() releases it, so this notify cannot arrive before the worker
                        // is waiting.
                        synchronized (worker)
                        {
                            worker.notify();
                        }
                    }
                }
                else
                {
                    workQueue.addLast(work);
                }
            }
        }
    }


    private boolean isPacketAvailable(ClientConnection connection)
        throws IOException
    {
        short packetLength = 0;
        ByteBuffer buffer = connection.getInputBuffer();

        int read = 0;
        // Reads until the channel has nothing more or the buffer is full, both of which return 0.
        // End of stream throws EOFException once no complete packet is left, which in run
        // cancels the key.
        do
        {
            // move data to local buffer
            read = connection.getChannel().read(buffer);
        }
        while (read > 0);

        // Framing is a 2-byte length, read in the buffer's byte order, that counts itself, so 10
        // payload bytes travel as length 12. More than the 2 length bytes must be held, so a
        // packet of length 2 is reported only once a further byte arrives.
        if (buffer.position() > 2) // do we have more than the 2 length bytes?
        {
            int oldPosition = buffer.position();
            buffer.position(0);
            // The length is a signed short, so a prefix of 0x8000 or more reads as negative and
            // fails the check below.
            packetLength = buffer.getShort(); // get the packet length
            buffer.position(oldPosition);

            // the length includes the 2 length bytes and must fit in the buffer
            if ((packetLength < 2) || (packetLength > buffer.capacity()))
            {
                throw new IOException("Invalid packet length " + packetLength
                    + " on socket: " + connection.getChannel().hashCode());
            }

            if (buffer.position() >= packetLength)
            {
                return true;
            }
        }

        if (read < 0) // throw EOF at end of stream
        {
            throw new EOFException("EOF on socket: " + connection.getChannel().hashCode());
        }

        return false;
    }


    /**
     * Call only after isPacketAvailable returned true. The buffer stays in write mode with its
     * limit at capacity, so compact moves all bytes after the packet to the front; position is
     * then set to the number of received bytes left over. With 20 bytes held and a 12-byte packet,
     * 10 payload bytes are returned and position becomes 8.
     */
    private byte[] getPacket(ClientConnection connection)
    {
        ByteBuffer buffer = connection.getInputBuffer();

        int oldPosition = buffer.position();
        buffer.position(0);
        short packetLength = buffer.getShort();

        byte[] packet = new byte[packetLength - 2];
        buffer.get(packet);

        int newPosition = buffer.position();
        buffer.compact();
        buffer.position(oldPosition - newPosition);

        return packet;
    }


    public void run()
    {
        while (running)
        {
            int selectionCount;

            try
            {
                selectionCount = selector.select();
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                running = false;

                break;
            }

            // loop if no keys are selected
            if (selectionCount == 0)
            {
                // select returns 0 after a wakeup from startOutput or stopRun; the loop then
                // rechecks running.
                continue;
            }

            // Selected keys are handled under ioLock, so setAttendeePort, stopRun and cleanup
            // cannot change the key set during the pass.
            synchronized (ioLock)
            {
                // process each selected key
                Set selectedKeys = selector.selectedKeys();
                Iterator iter = selectedKeys.iterator();

                while (iter.hasNext())
                {
                    // Every key is removed after handling, failed or not, because the selector
                    // never clears selectedKeys itself and would report the key again. One key may
                    // be accepted, read and written in the same pass.
                    SelectionKey key = (SelectionKey)iter.next();

                    try
                    {
                        // Is a new connection coming in?
                        if (key.isAcceptable())
                        {
                            acceptConnection(key);
                        }

                        // is there data to read on this channel?
                        if (key.isReadable())
                        {
                            queueWork(key);
                        }

                        // is this channel ready for writing?
                        if (key.isWritable())
                        {
                            performOutput(key);
                        }
                    }
                    catch (IOException ioe)
                    {
                        // Any IOException, including EOF and a bad packet length, cancels the key,
                        // drops its connection from selectionMap and closes the channel;
                        // other exceptions are only printed.
                        key.cancel(); // cancel key on I/O Exception
                        selectionMap.remove(key);

                        try
                        {
                            key.channel().close();
                        }
                        catch (IOException closeEx)
                        {
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    // remove key from Selected Key List
                    iter.remove();
                }
            }
        }

        cleanup();
    }


    private void performOutput(SelectionKey key)
        throws IOException
    {
        ClientConnection connection = (ClientConnection)selectionMap.get(key);

        if (connection == null)
        {
            throw new RuntimeException("AttendeeIO.queueWork, cannot find Connection for key: "
                + key.hashCode());
        }

        // Between calls the output buffer is in read mode, so position to limit is data not yet
        // sent. Leftover bytes are sent first, and while any remain, OP_WRITE is set and no new
        // data is taken.
        ByteBuffer buffer = connection.getOutputBuffer();

        // Try writing the current buffer to the channel
        if (buffer.hasRemaining())
        {
            connection.bytesWritten(connection.getChannel().write(buffer));

            if (buffer.hasRemaining()) // There is more to write, continue
            {
                // Lock the SelectionKey and set the interest ops
                synchronized (key)
                {
                    key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
                }

                return;
            }
        }
        else
        {
            stopOutput(key);
        }

        // The current buffer is written; fill the buffer with data
        buffer.clear(); // reset data (position = 0, limit = capacity)
        connection.accountBlockData();

        // getData is asked for at most the room left above BUFFER_PAD, the reserve that the ack
        // request goes into. With a 65536-byte buffer, the first request is for up to 63488 bytes.
        // Filling stops after an ack request, so nothing follows it in this buffer.
        while (connection.hasData() && (buffer.position() < (buffer.limit() - BUFFER_PAD)))
        {
            byte[] data = connection.getData(buffer.limit() - BUFFER_PAD
                    - buffer.position());

            if (data == null)
            {
                break;
            }

            buffer.put(data);
            connection.bytesWritten(data.length);

            if (connection.needsAck())
            {
                int nextAckNumber = connection.setAckPoint();
                buffer.put(AttendeeIOPacketUtils.encodeRequestAck(nextAckNumber));

                break;
            }
        }

        // flip the buffer for the next write-cycle ( limit = position, position = 0 )
        buffer.flip();

        if (buffer.hasRemaining())
        {
            connection.getChannel().write(connection.getOutputBuffer());
        }

        if (!buffer.hasRemaining() && !connection.hasData())
        {
            buffer.clear(); // clear and flip so the buffer is left empty
            buffer.flip();
            stopOutput(key); // no more data, remove OP_WRITE
        }
        else if (connection.ackWindowClosed())
        {
            // With the ack window closed, OP_WRITE is dropped; output resumes only when it is set
            // again, for example by startOutput.
            stopOutput(key); // remove OP_WRITE
        }
        else if (buffer.limit() > 0)
        {
            // Data was filled this round and more is pending, so OP_WRITE stays set for the next
            // writable event. A round that filled nothing waits for startOutput, as before.
            synchronized (key)
            {
                key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
            }
        }
    }


    // Accept a new connection
    private void acceptConnection(SelectionKey key)
    {
        try
        {
            if (key.channel() != null)
            {
                // socketChannel keeps only the latest accepted channel, which is the one stopRun
                // closes.
                socketChannel = ssc.accept();

                if (socketChannel != null)
                {
                    // Needed for asynchronous sockets
                    socketChannel.configureBlocking(false);

                    ClientConnection connection = new ClientConnection(socketChannel);

                    // The connection is both attached to the key and stored in selectionMap;
                    // queueWork and performOutput look it up in the map. An IOException on accept
                    // or register is ignored, and the connection is not added.
                    socketChannel.register(selector,
                        SelectionKey.OP_READ | SelectionKey.OP_WRITE,
                        connection);

                    selectionMap.put(socketChannel.keyFor(selector), connection);
                    AttendeeService.addClient(connection);
                }
            }
        }
        catch (IOException ioe)
        {
        }
    }


    /**
     * Returns null before a selector exists or when the channel is not registered with it.
     */
    public static SelectionKey getSelectionKey(SocketChannel sc)
    {
        return (selector != null) ? sc.keyFor(selector) : null;
    }


    /**
     * startOutput()
     * Mark the data channel ready for output processing
     */
    public static void startOutput(SocketChannel sc)
    {
        // Can be called from any thread. A channel without a valid key is closed instead of being
        // marked for output.
        if (!sc.isOpen())
        {
            return;
        }

        SelectionKey key = getSelectionKey(sc);

        if ((key == null) || !key.isValid())
        {
            try
            {
                sc.close();
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }

            return;
        }

        // Lock the SelectionKey and set the interest ops to
        // include SelectionKey.OP_WRITE
        synchronized (key)
        {
            try
            {
                // A changed interest set takes effect only at the next select, hence the wakeup;
                // it is skipped when OP_WRITE is already set.
                if ((key.interestOps() & SelectionKey.OP_WRITE) == 0)
                {
                    key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
                    selector.wakeup();
                }
            }
            catch (CancelledKeyException cke)
            {
                try
                {
                    sc.close();
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                }
            }
        }
    }


    /**
     * stopOutput()
     * Remove the data channel from output processing
     */
    private void stopOutput(SelectionKey key)
    {   
        // Locks the key as startOutput and performOutput do, so read-modify-write changes to the
        // interest set are not interleaved.
        synchronized (key) 
        {
            key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
        }
    }


    /**
     * Worker thread that takes connections from connectionWork and handles each one's packets in
     * order.
     */
    static class WorkerThread extends CThread
    {
        boolean running;
        boolean waiting;
        private final AttendeeIO owner;

        public WorkerThread(AttendeeIO owner, String threadName)
        {
            super(owner.threadGroup, threadName);

            this.owner = owner;
            this.running = true;
            this.waiting = false;
            setDaemon(true);
        }


        /**
         * running is cleared first. A waiting worker is woken and returns; a busy one stops when
         * it next checks running.
         */
        public void stopWorker()
        {
            running = false;

            synchronized (this)
            {
                if (waiting)
                {
                    notify();
                }
            }
        }


        public void run()
        {
            ClientWork work = null;
            ClientConnection connection = null;

            do
            {
                // loop processing queued work until nothing is left to do
                synchronized (owner.workerLock)
                {
                    if ((connection != null) || !owner.connectionWork.isEmpty())
                    {
                        if (connection == null)
                        {
                            connection = (ClientConnection)owner.connectionWork.removeFirst();
                        }

                        LinkedList workQueue = (LinkedList)owner.connectionWorkQueues.get(connection);
                        // A connection enters connectionWork, or stays held by a worker, only while
                        // its queue exists and is non-empty, so removeFirst always finds work.
                        work  = (ClientWork)workQueue.removeFirst();
                    }
                }

                if (work != null)
                {
                    // Process work in WorkerThread. A failing packet is printed, so that the
                    // worker and this connection's queue go on.
                    try
                    {
                        work.getClientConnection().processChannelInput(work.getPacket());
                    }
                    catch (RuntimeException e)
                    {
                        e.printStackTrace();
                    }
                    work = null;

                    synchronized (owner.workerLock)
                    {
                        LinkedList workQueue = (LinkedList)owner.connectionWorkQueues.get(connection);

                        // Dropping the emptied queue, once its last packet is handled, makes the
                        // next packet for this connection re-enter connectionWork as new.
                        if (workQueue.isEmpty())
                        {
                            owner.connectionWorkQueues.remove(connection);
                            connection = null;
                        }
                    }
                }

                // If there is no more work then wait to be notified

                if ((connection == null) && owner.connectionWork.isEmpty())
                {
                    synchronized (this)
                    {
                        synchronized (owner.workerLock)
                        {
                            // Move this worker to the waiting list.
                            owner.workingThreads.remove(this);
                            owner.waitingThreads.addFirst(this);
                        }

                        try
                        {
                            waiting = true;
                            // A wakeup with running still set, or an interruption, goes round the
                            // loop and looks for work again.
                            wait();

                            if (!running)
                            {
                                // the worker was told to stop
                                return;
                            }
                        }
                        catch (InterruptedException ie)
                        {
                        }

                        waiting = false;
                    }
                }
            }
            while (running);
        }
    }


    ////////////////////////////////////////////////////////////////////////////////
    // NonBlocking I/O Logging functions
    ////////////////////////////////////////////////////////////////////////////////
    private static String keyIsOps(int opsProvided)
    {
        // Lists the named bits that are set: OP_READ | OP_WRITE (5) gives "Ops: 5, Read, Write".
        StringBuffer buf = new StringBuffer("Ops: " + opsProvided + ", ");
       
        /**
         * Valid operation-set bits for this key's channel 
         */
        int[] ops = {
            SelectionKey.OP_ACCEPT, SelectionKey.OP_CONNECT,
            SelectionKey.OP_READ, SelectionKey.OP_WRITE
        };

        String[] opsName = {
            "Accept", "Connect", "Read", "Write"
        };

        for (int i = 0; i < ops.length; i++)
        {
            if ((opsProvided & ops[i]) != 0)
            {
                buf.append(opsName[i]);
                opsProvided &= ~ops[i];

                if (opsProvided != 0)
                {
                    buf.append(", ");
                }
            }
        }

        return buf.toString();

    }


    public static String decodeTime(long time)
    {
        String timeString = "";
        long milliseconds = time % 1000;
        Date date = new Date(time);

        // SimpleDateFormat must not be used by two threads at once, so the shared instance is used
        // under its own lock. The zone is reset on each call so that a changed default time zone
        // takes effect.
        synchronized (formatDate)
        {
            formatDate.setTimeZone(TimeZone.getDefault());
            timeString = formatDate.format(date);
        }
	
        return timeString+"."+milliseconds;
    }

     public static void logDebugOutput(String module, SelectableChannel sc, SelectionKey key, String text, long timeIn)
     {
        // A timeIn of 0 means the current time.
        long time = timeIn != 0 ? timeIn : System.currentTimeMillis();
        String logTime = decodeTime(time);
        
        String keyString;
        
        if (key != null)
        {
            keyString = ("" + key + ": interestOps: " + keyIsOps(key.interestOps()) +
                    ", readyOps: " + keyIsOps(key.readyOps()));
        }
        else
        {
            keyString = "null";
        }
        
        System.err.println(logTime + ": module: " + module + ": channel : " + sc + ": key: " + keyString + ": " + text);
        System.err.flush();
     }
}
