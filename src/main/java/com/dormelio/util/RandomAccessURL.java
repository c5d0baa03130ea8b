package com.dormelio.util;

import com.dormelio.compatibility.TempFile;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;

/**
    Provides a virtual random-access input stream that is backed by a
    URL. Note that this class is unsuitable for use with streaming
    URLs, as it buffers all data from the URL to a temporary file.
*/
public class RandomAccessURL
      implements RandomDataInput, Runnable
{
    /**
        The maximum number of times to restart the fill process before
        indicating a fatal error.
    */
    private static final int MAX_RESTARTS = 3;

    /**
        I18n resources for this class.
    */
    private I18n i18n = new I18n( this );

    /**
        The URL which will be downloaded.
    */
    private final URL source;

    /**
        The backing file for this random access stream.
    */
    private File file = null;

    /**
        The random access file object for the backing file.
    */
    private RandomAccessFile in = null;

    /**
        The connection for this URL.
    */
    private URLConnection connection = null;

    /**
        Fill thread for this URL.
    */
    private Thread fillThread = null;

    /**
        The number of times that the fill thread has been restarted.
    */
    private int restartCount = 0;

    /**
        Input stream from the URL's connection.
    */
    private InputStream fillStream = null;

    /**
        When the fill thread dies, this is set to the fill exception. If
        it is null, then no fill failure has occurred.
    */
    private volatile Throwable fillError = null;

    /**
        Set to true when the fill thread has completed.
    */
    private volatile boolean fillComplete = false;

    /**
        The length of the valid data in the file.
    */
    private volatile long length = 0;

    /**
        The expected length of the data as reported by the
        "Content-Length" header. This may be missing, so the "length"
        variable will be used instead for unknown lengths.
    */
    private long expected = -1;

    /**
        The random access stream read position. This is not used if
        buffering is complete.
    */
    private long position = 0;

    /**
        The random access stream write position. This is not used if
        buffering is complete.
    */
    private long writePosition = 0;

    /**
        A lock object that is used to protect state shared between the
        fill thread and the reader threads.
    */
    private final Object lock = new Object();

    /**
        Set to true while buffering is not complete. If this is false,
        the backing file is read directly without locking.
    */
    private volatile boolean buffering = true;

    /**
        Scratch buffer used by the line reading code.
    */
    private char[] lineBuffer = null;

    /**
        Set to a listener that wants to know about the state of the
        buffer, or null.
    */
    private volatile BufferFillListener listener = null;

    /**
        The list of URL fill error listeners.
    */
    private ArrayList errorListeners = new ArrayList();

    /**
        Initializes a RandomAccessURL and starts it downloading from the
        network to a temporary file.
        @param  url     the URL to download.
        @throws IOException if an error occurs opening the connection.
    */
    public RandomAccessURL( URL url )
        throws IOException
    {
        this( url, null, null );
    }

    /**
        Initializes a RandomAccessURL and starts it downloading from the
        network to a temporary file.
        @param  url     the URL to download.
        @param  elistener the fill error listener.
        @throws IOException if an error occurs opening the connection.
    */
    public RandomAccessURL( URL url, URLFillErrorListener elistener )
        throws IOException
    {
        this( url, null, elistener );
    }

    /**
        Initializes a RandomAccessURL and starts it downloading from the
        network to a temporary file.
        @param  url     the URL to download.
        @param  listener the object wanting to know the state of the
                buffer's filling or null.
        @throws IOException if an error occurs opening the connection.
    */
    public RandomAccessURL( URL url, BufferFillListener listener )
        throws IOException
    {
        this( url, listener, null );
    }

    /**
        Initializes a RandomAccessURL and starts it downloading from the
        network to a temporary file.
        @param  url     the URL to download.
        @param  listener the object wanting to know the state of the
                buffer's filling or null
        @param  elistener the fill error listener.
        @throws IOException if an error occurs opening the connection.
    */
    public RandomAccessURL( URL url, BufferFillListener listener, URLFillErrorListener elistener )
        throws IOException
    {
        source = url;
        this.listener = listener;
        addURLFillErrorListener( elistener );

        // Opening the connection and its stream here makes a bad URL fail the constructor with an
        // IOException before the temporary file or the fill thread exists.
        connection = source.openConnection();
        // URLConnection.getContentLength() gives -1 when no usable Content-Length is sent;
        // expected keeps that -1 so run() can ask again once the download ends.
        length = connection.getContentLength();
        expected = length;

        // The placeholder must stay far above any real position so waitFor() keeps readers
        // blocked, while leaving room to add an int: placeholder + Integer.MAX_VALUE is exactly
        // Long.MAX_VALUE, so position + len cannot overflow for positions below it.
        if ( length < 0 )
        {
            // Unknown length; this will adjust during the download.
            length = Long.MAX_VALUE - Integer.MAX_VALUE;
        }

        fillStream = connection.getInputStream();
        try
        {
            file = TempFile.get( "url", ".tmp" );
            // Removes the temporary file at JVM exit if close() is never called.
            file.deleteOnExit();
            in = new RandomAccessFile( file, "rw" );
        }
        catch ( IOException ex )
        {
            fillStream.close();
            throw ex;
        }

        Debug.lockEnter( this, "RandomAccessURL", "lock", lock );
        // fillThread is assigned under the lock because close() and isFillerAlive() read it under
        // the same lock.
        synchronized ( lock )
        {
            fillThread = new WorkerThread( this, "URL Filler Thread" );
            fillThread.start();
        }
        Debug.lockLeave( this, "RandomAccessURL", "lock", lock );
    }

    /**
        Returns whether the URL filler thread has failed to fill the
        buffer.
        @return true if the fill thread failed, false otherwise.
    */
    public boolean hasFillError()
    {
        return ( fillError != null );
    }

    /**
        Returns the exception that the URL filler thread died because
        of. This is not always an IOException.
        @return the exception that the fill thread died because of, null
        otherwise.
    */
    public Throwable getFillError()
    {
        return ( fillError );
    }

    /**
        Returns whether the URL filler thread has completed its work.
        @return true if the fill thread completed, false otherwise.
    */
    public boolean isFillComplete()
    {
        return ( fillComplete );
    }

    /**
        Returns true if the worker thread for this random access URL is
        alive.
    */
    public boolean isFillerAlive()
    {
        // Holding the lock keeps close() or a restart from replacing fillThread between the null
        // check and isAlive().
        synchronized ( lock )
        {
            Thread t = fillThread;
            return ( t != null && t.isAlive() );
        }
    }

    /**
        Returns the URL which is buffered by this random access URL.
        @return the source URL.
    */
    public URL getSourceURL()
    {
        return ( source );
    }

    /**
        Returns the backing file for this random access URL.
        @warning Using the backing file without buffering complete can
        cause the data to be incomplete.
    */
    public File getBackingFile()
    {
        return( file );
    }

    /**
        Adds a new URL fill error listener. The listener will be called
        when fill errors occur. If the listener is already registered,
        this method silently returns.
        @param  l       the listener to add.
    */
    public void addURLFillErrorListener( URLFillErrorListener l )
    {
        if ( l == null )
        {
            // Ignore bad input.
            return;
        }

        synchronized ( this )
        {
            if ( errorListeners.contains( l ) )
            {
                // Ignore repetitive listeners.
                return;
            }

            // Copy-on-write: the list is replaced, never changed in place, so an iterator already
            // walking it in fireURLFillErrorListener() keeps its own snapshot.
            ArrayList copy = new ArrayList( errorListeners.size() + 1 );
            copy.addAll( errorListeners );
            copy.add( l );
            errorListeners = copy;
        }
    }

    /**
        Removes a URL fill error listener. The listener will no longer
        be called when fill errors occur. If the listener is not
        registered, this method silently returns.
        @param  l       the listener to remove.
    */
    public void removeURLFillErrorListener( URLFillErrorListener l )
    {
        if ( l == null )
        {
            // Ignore bad input.
            return;
        }

        synchronized ( this )
        {
            if ( !errorListeners.contains( l ) )
            {
                // Ignore absent listeners.
                return;
            }

            // Same copy-on-write rule as adding.
            ArrayList copy = new ArrayList( errorListeners );
            copy.remove( l );
            errorListeners = copy;
        }
    }

    /**
        Dispatches an URL fill error event to all listeners. The retry
        disposition is removed from the event, as is the restart
        disposition once the restart limit has been reached.
        @param  ev      the URL fill error event.
        @throws FillDispositionException if the event disposition is
                something other than ignore.
    */
    void fireURLFillErrorListener( URLFillErrorEvent ev )
    {
        // Remove the retry disposition.
        ev.removeDispositionFromMask( 4 );

        // restartCount is raised in restartFill(), so counts 0, 1 and 2 still offer restart (bit
        // 8) and from count 3 on it is stripped.
        if ( ( restartCount >= MAX_RESTARTS ) && ev.isRestartable() )
        {
            // Don't issue a restart if we're over the limit.
            ev.removeDispositionFromMask( 8 );
        }

        // Listeners run on the fill thread; for an incomplete download they are called while the
        // lock is held, so readers of this object stay blocked until every listener returns.
        Iterator itr = errorListeners.iterator();

        while ( itr.hasNext() )
        {
            URLFillErrorListener l = ( URLFillErrorListener )itr.next();

            if ( l == null )
            {
                continue;
            }

            // A throwing listener is logged and the rest still run; only the event's disposition
            // affects what happens next.
            try
            {
                l.fillError( ev );
            }
            catch ( Throwable t )
            {
                Debug.exception( this, "fireURLFillErrorListener", t, true );
            }
        }

        Debug.message( this, "run", "Fill error '" + ev.getMessage() + "' disposition: " +
                URLFillErrorEvent.getDispositionName( ev.getDisposition() ) );

        // Disposition values use the same bits as the mask: 1 cancel, 2 ignore, 4 retry, 8
        // restart. A mask of 9 offers cancel or restart and becomes 1 once restarts run out.
        switch ( ev.getDisposition() )
        {
            case 1:
            {
                // Cancel.
                break;
            }
            // Only ignore returns normally; the caller then carries on from where it was, for
            // example with nread still 0 after a read error.
            case 2:
            {
                // Ignore the error and keep going.
                return;
            }
            case 4:
            {
                // Retry.
                throw( new RetryFillException() );
            }
            case 8:
            {
                // Restart.
                throw( new RestartFillException() );
            }
            default:
            {
                // With nothing offered and nothing chosen the fill is cancelled without logging;
                // any other unknown value is logged and also cancels.
                if ( ev.getDispositionMask() == 0 &&
                     ev.getDisposition() == 0 )
                {
                    // No disposition was offered or chosen.
                }
                else
                {
                    Debug.error( this, "run", "Invalid disposition on fill error: " + ev );
                }
            }
        }

        // Anything other than ignore cancels the fill.
        fillError = ev.getCause();
        // fillError is set before throwing, so hasFillError() is already true when cancelFill()
        // runs.
        throw( new CancelFillException() );
    }

    /**
        Gets the expected length of the data downloaded from the URL.
        If the URL did not report a content length, the current length
        is returned instead.
        @return the expected length of the data.
    */
    public long getExpectedLength()
    {
        if ( expected < 0 )
        {
            return ( length );
        }
        return ( expected );
    }

    /**
        If the stream is still buffering, stops the fill thread and
        closes the input stream. Then the random access stream is
        closed and the backing file deleted.
    */
    public void close()
        throws IOException
    {
        // While buffering the fill thread writes to the same file, so it is stopped under the lock
        // before the file is closed. The interrupt is only checked at the top of the fill loop,
        // and a thread blocked in read() does not look at it, hence the stream is closed too.
        if ( buffering )
        {
            Debug.lockEnter( this, "close", "lock", lock );
            synchronized ( lock )
            {
                if ( fillThread != null )
                {
                    fillThread.interrupt();
                }

                try
                {
                    if ( fillStream != null )
                    {
                        fillStream.close();
                    }
                }
                catch ( IOException ignored )
                {
                    // The backing file is still closed and deleted below.
                }

                fillThread = null;
                fillStream = null;
                in.close();
                in = null;
            }
            Debug.lockLeave( this, "close", "lock", lock );

            file.delete();
            file = null;
        }
        else
        {
            in.close();
            file.delete();
            in = null;
            file = null;
        }
    }

    /**
        @see RandomAccessFile#getFilePointer()
    */
    public long getFilePointer()
        throws IOException
    {
        // While buffering, the fill thread's writes move the file pointer, so the logical read
        // position is kept separately in position.
        if ( buffering )
        {
            long result = -1;

            synchronized ( lock )
            {
                result = position;
            }

            return ( result );
        }
        else
        {
            return ( in.getFilePointer() );
        }
    }

    /**
        @see RandomAccessFile#length()
    */
    public long length()
    {
        // While the size is unknown this is the large placeholder from the constructor, not a byte
        // count; it becomes the real size when the fill ends.
        long result = -1;

        synchronized ( lock )
        {
            result = length;
        }

        return ( result );
    }

    /**
        Returns the number of bytes available to read immediately.
    */
    public long available()
    {
        // Counts bytes downloaded from the start of the file, not bytes ahead of the read
        // position; after buffering ends it is the full length.
        if ( buffering )
        {
            long result = -1;

            synchronized ( lock )
            {
                result = writePosition;
            }

            return ( result );
        }

        return ( length( ) );
    }

    /**
        Returns the number of bytes immediately readable without waiting.
    */
    private long availableLocked()
    {
        // Caller must hold the lock; same result as available() without locking.
        if ( buffering )
        {
            return ( writePosition );
        }

        return ( length );
    }

    /**
        Reads one char from the backing file for readLine(), or -1 at
        the end of the file.
    */
    private int readLineChar()
        throws IOException
    {
        if ( buffering )
        {
            // The caller holds the lock. Both bytes of the char are waited for, so the end of
            // the data downloaded so far is not taken for the end of the file.
            long fp = in.getFilePointer();
            waitFor( fp + 2, fp );
        }

        try
        {
            return ( in.readChar() );
        }
        catch ( EOFException eof )
        {
            return ( -1 );
        }
    }

    /**
        @see RandomAccessFile#seek(long)
    */
    public void seek( long pos )
        throws IOException
    {
        // Waits for the byte at pos itself, so seeking to 1000 blocks until writePosition reaches
        // 1001, unless pos is at or past the current length.
        if ( buffering )
        {
            Debug.lockEnter( this, "seek", "lock", lock );
            synchronized( lock )
            {
                position = pos;
                waitFor( position + 1, position );
            }
            Debug.lockLeave( this, "seek", "lock", lock );
        }
        else
        {
            in.seek( pos );
        }
    }

    /**
        @see DataInputStream#readUTF()
    */
    public String readUTF()
        throws IOException
    {
        // DataInputStream.readUTF(DataInput) reads the length and the bytes through this object's
        // own read methods, so it waits for data like the other reads.
        return ( DataInputStream.readUTF( this ) );
    }

    /**
        @see RandomAccessFile#readLine()
    */
    public String readLine()
        throws IOException
    {
        // Reads two-byte chars through readChar(), not single bytes, and reuses lineBuffer across
        // calls.
        if ( buffering )
        {
            Debug.lockEnter( this, "readLine", "lock", lock );
            String line = null;

            synchronized ( lock )
            {
                char[] buf = lineBuffer;

                if ( buf == null )
                {
                    buf = lineBuffer = new char[ 128 ];
                }

                int room = buf.length;
                int offset = 0;
                int c;

                waitFor( position + lineBuffer.length + 1, position );

                loop: while ( true )
                {
                    switch ( c = readLineChar() )
                    {
                        case -1:
                        case '\n':
                            break loop;
                        case '\r':
                            int c2 = readLineChar();
                            if ( ( c2 != '\n' ) && ( c2 != -1 ) )
                            {
                                in.seek( in.getFilePointer() - 2 );
                            }
                            break loop;
                        default:
                            // room counts free slots and the 129th char drives it to -1. Then
                            // offset is 128, the new buffer holds 256 chars and room becomes 127,
                            // leaving out the slot the current char takes.
                            if ( --room < 0 )
                            {
                                position = in.getFilePointer();
                                waitFor( position + 128 + 1, position );
                                buf = new char[ offset + 128 ];
                                room = buf.length - offset - 1;
                                System.arraycopy( lineBuffer, 0, buf, 0, offset );
                                lineBuffer = buf;
                            }
                            buf[ offset++ ] = ( char )c;
                            break;
                    }
                }

                // position must follow the file pointer because readChar() and skipBytes() here
                // move it directly.
                position = in.getFilePointer();

                // null only when the data ended before any character; a last line with no
                // terminator is still returned.
                if ( ( c == -1 ) && ( offset == 0 ) )
                {
                    line = null;
                }
                else
                {
                    line = String.copyValueOf( buf, 0, offset );
                }
            }
            Debug.lockLeave( this, "readLine", "lock", lock );

            return ( line );
        }
        else
        {
            return ( in.readLine() );
        }
    }

    /**
        @see RandomAccessFile#readDouble()
    */
    public double readDouble()
        throws IOException
    {
        if ( buffering )
        {
            Debug.lockEnter( this, "readDouble", "lock", lock );
            double value;

            synchronized ( lock )
            {
                // Every typed read follows this pattern: wait for position + size bytes with the
                // file pointer set to position, then advance position by the size. readDouble() at
                // 100 waits for writePosition 108.
                waitFor( position + 8, position );
                position += 8;
                value = in.readDouble();
            }
            Debug.lockLeave( this, "readDouble", "lock", lock );

            return ( value );
        }
        else
        {
            return ( in.readDouble( ) );
        }
    }

    /**
        @see RandomAccessFile#readFloat()
    */
    public float readFloat()
        throws IOException
    {
        if ( buffering )
        {
            Debug.lockEnter( this, "readFloat", "lock", lock );
            float value;

            synchronized ( lock )
            {
                waitFor( position + 4, position );
                position += 4;
                value = in.readFloat();
            }
            Debug.lockLeave( this, "readFloat", "lock", lock );

            return ( value );
        }
        else
        {
            return ( in.readFloat() );
        }
    }

    /**
        @see RandomAccessFile#readLong()
    */
    public long readLong()
        throws IOException
    {
        if ( buffering )
        {
            Debug.lockEnter( this, "readLong", "lock", lock );
            long value;

            synchronized ( lock )
            {
                waitFor( position + 8, position );
                position += 8;
                value = in.readLong();
            }
            Debug.lockLeave( this, "readLong", "lock", lock );

            return ( value );
        }
        else
        {
            return ( in.readLong() );
        }
    }

    /**
        @see RandomAccessFile#readInt()
    */
    public int readInt()
        throws IOException
    {
        if ( buffering )
        {
            Debug.lockEnter( this, "readInt", "lock", lock );
            int value;

            synchronized ( lock )
            {
                waitFor( position + 4, position );
                position += 4;
                value = in.readInt();
            }
            Debug.lockLeave( this, "readInt", "lock", lock );

            return ( value );
        }
        else
        {
            return ( in.readInt() );
        }
    }

    /**
        @see RandomAccessFile#readShort()
    */
    public short readShort()
        throws IOException
    {
        if ( buffering )
        {
            Debug.lockEnter( this, "readShort", "lock", lock );
            short value;

            synchronized ( lock )
            {
                waitFor( position + 2, position );
                position += 2;
                value = in.readShort();
            }
            Debug.lockLeave( this, "readShort", "lock", lock );

            return ( value );
        }
        else
        {
            return ( in.readShort() );
        }
    }

    /**
        @see RandomAccessFile#readUnsignedShort()
    */
    public int readUnsignedShort()
        throws IOException
    {
        if ( buffering )
        {
            Debug.lockEnter( this, "readUnsignedShort", "lock", lock );
            int value;

            synchronized ( lock )
            {
                waitFor( position + 2, position );
                position += 2;
                value = in.readUnsignedShort();
            }
            Debug.lockLeave( this, "readUnsignedShort", "lock", lock );

            return ( value );
        }
        else
        {
            return ( in.readUnsignedShort() );
        }
    }

    /**
        @see RandomAccessFile#readChar()
    */
    public char readChar()
        throws IOException
    {
        if ( buffering )
        {
            Debug.lockEnter( this, "readChar", "lock", lock );
            char value;

            synchronized ( lock )
            {
                waitFor( position + 2, position );
                position += 2;
                value = in.readChar();
            }
            Debug.lockLeave( this, "readChar", "lock", lock );

            return ( value );
        }
        else
        {
            return ( in.readChar() );
        }
    }

    /**
        @see RandomAccessFile#readByte()
    */
    public byte readByte()
        throws IOException
    {
        if ( buffering )
        {
            Debug.lockEnter( this, "readByte", "lock", lock );
            byte value;

            synchronized ( lock )
            {
                waitFor( position + 1, position );
                position += 1;
                value = in.readByte();
            }
            Debug.lockLeave( this, "readByte", "lock", lock );

            return ( value );
        }
        else
        {
            return ( in.readByte() );
        }
    }

    /**
        @see RandomAccessFile#readUnsignedByte()
    */
    public int readUnsignedByte()
        throws IOException
    {
        if ( buffering )
        {
            Debug.lockEnter( this, "readUnsignedByte", "lock", lock );
            int value;

            synchronized ( lock )
            {
                waitFor( position + 1, position );
                position += 1;
                value = in.readUnsignedByte();
            }
            Debug.lockLeave( this, "readUnsignedByte", "lock", lock );

            return ( value );
        }
        else
        {
            return ( in.readUnsignedByte() );
        }
    }

    /**
        @see RandomAccessFile#readBoolean()
    */
    public boolean readBoolean()
        throws IOException
    {
        if ( buffering )
        {
            Debug.lockEnter( this, "readBoolean", "lock", lock );
            boolean value;

            synchronized ( lock )
            {
                waitFor( position + 1, position );
                position += 1;
                value = in.readBoolean();
            }
            Debug.lockLeave( this, "readBoolean", "lock", lock );

            return ( value );
        }
        else
        {
            return ( in.readBoolean() );
        }
    }

    /**
        @see RandomAccessFile#skipBytes( int )
    */
    public int skipBytes( int nBytes )
        throws IOException
    {
        // While buffering, nBytes is always reported as skipped and a negative count moves
        // backwards; waitFor() then waits for the byte at the new position.
        if ( buffering )
        {
            Debug.lockEnter( this, "skipBytes", "lock", lock );
            synchronized ( lock )
            {
                position += nBytes;
                waitFor( position + 1, position );
            }
            Debug.lockLeave( this, "skipBytes", "lock", lock );

            return ( nBytes );
        }
        else
        {
            return ( in.skipBytes( nBytes ) );
        }
    }

    /**
        @see RandomAccessFile#readFully(byte[], int, int)
    */
    public void readFully( byte[] buf, int off, int len )
        throws IOException
    {
        if ( buffering )
        {
            Debug.lockEnter( this, "readFully", "lock", lock );
            synchronized ( lock )
            {
                // Waits for the whole range first, so a large len blocks until that much has
                // downloaded or the fill ends.
                waitFor( position + len, position );
                in.readFully( buf, off, len );
                position += len;
            }
            Debug.lockLeave( this, "readFully", "lock", lock );
        }
        else
        {
            in.readFully( buf, off, len );
        }
    }

    /**
        @see RandomAccessFile#readFully(byte[])
    */
    public void readFully( byte[] buf )
        throws IOException
    {
        readFully( buf, 0, buf.length );
    }

    /**
        Waits until the data up to the given position has been
        downloaded or buffering has stopped, then seeks the backing
        file to the given seek position.
        @precond is locked
    */
    private void waitFor( long pos, long seek )
        throws IOException
    {
        // Stops waiting when the data is there, when pos is past length (the read then meets end
        // of file instead of waiting), or when buffering ends. The one-second timeout rechecks
        // even when notify() woke a different waiter, and interrupts do not end the wait.
        while ( ( availableLocked() < pos ) && ( pos <= length ) && buffering )
        {
            try
            {
                lock.wait( 1000 );
            }
            catch ( InterruptedException ex )
            {
                // Ignore that.
            }
        }

        // The seek is needed on every call because the fill thread moves the shared file pointer
        // when it writes.
        in.seek( seek );
    }

    /**
        Performs the job of canceling the fill thread. Someone has
        captured the fill exception already.
        @param  fill    the fill stream to shutdown.
    */
    private void cancelFill( InputStream fill )
    {
        synchronized ( lock )
        {
            try
            {
                if ( fill != null )
                {
                    fill.close();
                }
            }
            catch ( IOException ignored )
            {
                // Try to die.
            }

            // Clearing buffering sends reads straight to the file, and cutting length to
            // writePosition stops waitFor() from blocking on data that will not arrive.
            buffering = false;
            fillStream = null;
            fillThread = null;
            fillComplete = true;
            length = writePosition;
            lock.notify();
        }
    }

    /**
        Performs the job of restarting the filling process. The old fill
        stream is closed, a new connection is opened and a new fill
        thread is started.
        @param  fill    the fill stream to shutdown.
    */
    private void restartFill( InputStream fill )
    {
        synchronized ( lock )
        {
            try
            {
                if ( fill != null )
                {
                    fill.close();
                }
            }
            catch ( IOException ignored )
            {
                // Try to die.
            }

            // The download starts over from the beginning under the same Content-Length rules as
            // the constructor.
            try
            {
                connection = source.openConnection();
                length = connection.getContentLength();
                expected = length;

                if ( length < 0 )
                {
                    // Unknown length; this will adjust during the download.
                    length = Long.MAX_VALUE - Integer.MAX_VALUE;
                }

                fillStream = connection.getInputStream();
            }
            catch ( Throwable t )
            {
                Debug.exception( this, "restartFill", t, true );
                fillError = t;

                // Can't do anything else, cancel the fill.
                cancelFill( null );
                return;
            }

            // Raising restartCount here is what eventually removes the restart option in
            // fireURLFillErrorListener().
            Thread t = new WorkerThread( this, "URL Filler Thread " + ( ++restartCount ) );
            t.start();
            fillThread = t;
            buffering = true;
            fillComplete = false;
            // The new download overwrites the file from offset 0; readers past that point wait
            // again until it is rewritten.
            writePosition = 0;
            lock.notify();
        }

        // The listener is told outside the lock, with 0 bytes and the new length.
        if ( listener != null )
        {
            try
            {
                BufferFillEvent bfe = new BufferFillEvent( this,
                        2, 0, length, null,
                        -1 );
                listener.onBufferReset( bfe );
            }
            catch ( Exception ex )
            {
                Debug.exception( this, "run", ex, true );
            }
        }
    }

    /**
        The background fill thread code. Performs the downloading and
        reports data to the buffer fill listener, if one is specified.
    */
    public void run()
    {
        // The stream is captured once so a restart that installs a new fillStream does not
        // redirect this thread; this same stream is handed to cancelFill() or restartFill().
        InputStream fill = fillStream;
        // out is the same RandomAccessFile the readers use, so writes seek to writePosition under
        // the lock and readers seek back in waitFor().
        RandomAccessFile out = in;

        byte[] buf = new byte[ 8192 ];
        long totalRead = 0;

        try
        {
            while ( true )
            {
                // Set when close() interrupts this thread; the loop leaves through the normal
                // end-of-download path with fillError already recorded.
                if ( Thread.interrupted( ) )
                {
                    Debug.message( this, "run", "Data download interrupted." );
                    fillError = new InterruptedException( "Data download interrupted." );
                    break;
                }

                try
                {
                    int nread = 0;

                    try
                    {
                        nread = fill.read( buf );

                        if ( nread < 0 )
                        {
                            // Successful completion.
                            break;
                        }
                    }
                    catch ( EOFException eof )
                    {
                        // Successful completion.
                        break;
                    }
                    catch ( Throwable t )
                    {
                        Debug.error( this, "run", "Read error while downloding " +
                                    source + " to " + file + ": " +
                                    Debug.getStackTrace( t ) );
                        // A read error offers only cancel or restart (mask 9 = 1 + 8).
                        URLFillErrorEvent ev = new URLFillErrorEvent( this,
                                1, t, 9 );
                        fireURLFillErrorListener( ev );
                    }

                    // After an ignored error nread is still 0, so nothing is counted or written
                    // and the loop reads again.
                    totalRead += nread;

                    // Report the data to the listener before it is
                    // written to the backing file.
                    if ( listener != null )
                    {
                        try
                        {
                            BufferFillEvent ev = new BufferFillEvent( this,
                                    1, totalRead,
                                    length, buf, nread );
                            listener.onBufferWrite( ev );
                        }
                        catch ( FillDispositionException dispEx )
                        {
                            // Disposition exceptions pass straight through instead of being
                            // reported as a parser error.
                            throw( dispEx );
                        }
                        catch ( Throwable t )
                        {
                            Debug.error( this, "run", "Parser error while downloding " +
                                        source + " to " + file + ": " +
                                        Debug.getStackTrace( t ) );
                            // A listener failure offers cancel only (mask 1).
                            URLFillErrorEvent ev = new URLFillErrorEvent( this,
                                    999,
                                    t,
                                    1 );
                            fireURLFillErrorListener( ev );
                        }
                    }

                    try
                    {
                        Debug.lockEnter( this, "run", "lock", lock );
                        synchronized ( lock )
                        {
                            // Append the data to the backing file and
                            // wake up waiting readers.
                            out.seek( writePosition );
                            out.write( buf, 0, nread );
                            writePosition += nread;
                            // notify() wakes one waiting reader; others see the data on their next
                            // one-second timeout.
                            lock.notify();
                        }
                        Debug.lockLeave( this, "run", "lock", lock );
                    }
                    catch ( Throwable t )
                    {
                        Debug.error( this, "run", "Write error while downloding " +
                                    source + " to " + file + ": " +
                                    Debug.getStackTrace( t ) );
                        // A write error offers cancel only (mask 1).
                        URLFillErrorEvent ev = new URLFillErrorEvent( this,
                                2, t, 1 );
                        fireURLFillErrorListener( ev );
                    }
                }
                catch ( RetryFillException rsfe )
                {
                    // A retry is handled as a restart.
                    throw( new RestartFillException() );
                }
            }
        }
        catch ( RestartFillException rsfe )
        {
            restartFill( fill );
            return;
        }
        catch ( RetryFillException rsfe )
        {
            // A retry is handled as a restart.
            restartFill( fill );
            return;
        }
        catch ( CancelFillException cfe )
        {
            cancelFill( fill );
            return;
        }
        catch ( Throwable t )
        {
            // Unexpected error; tell the listeners, then cancel the fill
            // whatever they answer.
            try
            {
                URLFillErrorEvent ev = new URLFillErrorEvent( this,
                        2, t,
                        2 );
                fireURLFillErrorListener( ev );
            }
            catch ( FillDispositionException fdex )
            {
                // The fill is cancelled below anyway.
            }
            catch ( Throwable t2 )
            {
                Debug.exception( this, "run", t2, true );
                Debug.exception( this, "run", t, true );
            }
            fillError = t;
            cancelFill( fill );
            return;
        }

        Debug.message( this, "run", "Downloaded: " + totalRead + " / " +
                    expected + ", Cached: " + writePosition + " / " +
                    expected );

        Debug.lockEnter( this, "run", "lock", lock );
        synchronized ( lock )
        {
            try
            {
                // Restore the read position.
                out.seek( position );
            }
            catch ( IOException ex )
            {
                // Ignored.
            }

            try
            {
                // The real file size replaces the header value or the placeholder.
                length = out.length();
            }
            catch ( IOException ex )
            {
                // Can't find out how big the download was.
            }

            if ( length != writePosition )
            {
                Debug.error( this, "run", "Backing file length (" +
                        length + " bytes) differs from download length (" +
                        writePosition + " bytes)" );
            }

            if ( expected < 0 )
            {
                // The length was unknown. Ask for it again.
                long postContentLen = connection.getContentLength();

                if ( postContentLen >= 0 )
                {
                    expected = postContentLen;
                }
                else
                {
                    expected = length;
                }

                Debug.message( this, "run", "Finalizing expected length: " + expected );
            }

            // Offers ignore or restart (mask 10 = 2 + 8). Ignore goes on to onBufferDone() and the
            // completion steps; restart goes back to restartFill(); any other disposition returns
            // before the completion steps.
            if ( length < expected )
            {
                // Not finished; report as an error.
                String msg = "Incomplete download: " + length + " / " + expected;
                String userMsg = i18n.getString( "RandomAccessURL.incomplete",
                        "" + length, "" + expected );
                Debug.error( this, "run", msg );

                URLFillErrorEvent ev = new URLFillErrorEvent( this,
                        1,
                        new RuntimeException( msg ), userMsg,
                        10 );

                try
                {
                    fireURLFillErrorListener( ev );
                }
                catch ( RestartFillException fdex )
                {
                    // Restart the download.
                    restartFill( fill );
                    return;
                }
                catch ( FillDispositionException fdex )
                {
                    cancelFill( fill );
                    return;
                }
            }

            if ( listener != null )
            {
                try
                {
                    BufferFillEvent bfe = new BufferFillEvent( this,
                            3, length, length,
                            null, -1 );
                    listener.onBufferDone( bfe );
                }
                catch ( RestartFillException fdex )
                {
                    // Restart the download.
                    restartFill( fill );
                    return;
                }
                catch ( FillDispositionException fdex )
                {
                    // Already done; ignored.
                }
                catch ( Exception ex )
                {
                    Debug.exception( this, "run", ex, true );
                }
            }

            // From here on reads skip the lock and go straight to the file.
            buffering = false;
            fillStream = null;
            fillThread = null;
            fillComplete = true;

            try
            {
                fill.close();
            }
            catch ( IOException ex )
            {
                // Ignored.
            }
            fill = null;
            // Wakes a waiting reader, which sees buffering false and stops waiting.
            lock.notify();
        }
        Debug.lockLeave( this, "run", "lock", lock );
    }

    /**
        Base class for the exceptions that tell the fill thread how to
        proceed after an error.
    */
    public static class FillDispositionException
      extends RuntimeException
    {
        /**
            Prevent outside instantiation of this base exception.
         */
        private FillDispositionException( String message )
        {
            // Private constructors mean only code inside RandomAccessURL can create these
            // exceptions; listeners choose through the event's disposition.
            super( message );
        }
    }

    /**
        A request to the thread downloading the data to restart.
    */
    public static class RestartFillException
      extends FillDispositionException
    {
        private RestartFillException()
        {
            super( "Restart fill thread." );
        }
    }

    /**
        A request to the thread downloading the data to retry.
    */
    public static class RetryFillException
      extends FillDispositionException
    {
        private RetryFillException()
        {
            super( "Retry fill from checkpoint." );
        }
    }

    /**
        A request to the thread downloading the data to stop.
    */
    public static class CancelFillException
      extends FillDispositionException
    {
        private CancelFillException()
        {
            super( "Cancel fill thread." );
        }
    }
}
