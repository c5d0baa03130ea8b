package com.dormelio.jinx;

import com.dormelio.util.BufferFillEvent;
import com.dormelio.util.BufferFillListener;
import com.dormelio.util.DataChangeEvent;
import com.dormelio.util.DataChangeListener;
import com.dormelio.util.DataProvider;
import com.dormelio.util.Debug;
import com.dormelio.util.I18nMessage;
import com.dormelio.util.I18nText;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.RandomAccessURL;
import com.dormelio.util.RandomDataInput;
import com.dormelio.util.RandomInputFile;
import com.dormelio.util.StringUtils;
import com.dormelio.util.URLFillErrorListener;
import com.dormelio.util.crypto.DES;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StreamCorruptedException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.Set;
import java.util.zip.CRC32;

/**
 * Implements BufferFillListener so that a RandomAccessURL created in open() can push arriving
 * bytes straight into the streaming parser in onBufferWrite; scanRecordingFile feeds the same
 * callbacks from a local file.
 */
public class VCRFile implements BufferFillListener {

    // Class methods :

    public static String getExpectedVersion() {
        return "1.2";
    }

    // Constants :

    public static final String USERNAME = " recorder";
    public static final String ANNOT_CONFERENCE_NAME = " conferenceName ";

    /**
     * Every valid file starts with these two ints. open() throws when either differs, and the
     * streaming parser compares both at once as one 64-bit value.
     */
    public static final int VCR_TAG = 0x56435200;
    public static final int VCR_VER_13 = 0x312e3300;
    /**
     * The four record magics share their first three bytes and differ only in the last byte, which
     * lets the parser's resync state match the VCR_MAGIC_MSG prefix and still accept any of the
     * four record kinds.
     */
    public static final int VCR_MAGIC_MSG = 0x2ED00C81;
    public static final int VCR_MAGIC_MRK = 0x2ED00C82;
    public static final int VCR_MAGIC_ANN = 0x2ED00C83;
    public static final int VCR_MAGIC_IDX = 0x2ED00C84;

    /**
     * Header layout: tag at 0, version at 4, last timestamp (8 bytes) at 8, head of the annotation
     * chain (8 bytes) at 16, index count (4 bytes) at 24. The first record therefore begins at 28.
     */
    public static final long VCR_TAG_OFFSET = 0L;
    public static final long VCR_VER_OFFSET = 4L;
    public static final long VCR_TIME_OFFSET = 8L;
    public static final long VCR_ANNO_OFFSET = 16L;
    public static final long VCR_IDX_OFFSET = 24L;
    public static final long VCR_MSG_OFFSET = 28L;

    /**
     * Marker codes are stored as the final byte of a 13-byte marker record. Of these, only
     * VCR_DISCONNECT is acted on here: read() turns it into a session entry, and append mode
     * checks for it at the end of the file.
     */
    public static final byte VCR_START_MARK = -1;
    public static final byte VCR_MESSAGE = 0x00;
    public static final byte VCR_DISCONNECT = 0x01;
    public static final byte VCR_NEW_SESSION = 0x02;
    public static final byte VCR_INDEX_MARK = 0x03;

    /**
     * States of the streaming parser in onBufferWrite; each one names the field currently being
     * assembled byte by byte.
     */
    private static final byte LOOK_HEADER = 1;
    private static final byte LOOK_INDEX_LENGTH = 2;
    private static final byte LOOK_MAGIC = 3;
    private static final byte LOOK_TIMESTAMP = 4;
    private static final byte LOOK_MSG_LEN = 5;
    private static final byte LOOK_ANNOT_LEN = 6;
    private static final byte LOOK_READ_DATA = 7;
    private static final byte LOOK_RESYNC = 8;

    /**
     * Indexed by the LOOK_* value for debug output, so the order must follow their numbers 1..8,
     * with slot 0 unused.
     */
    private static final String[] LOOK_NAME = {"N/A", "VCR", "INDEX#", "MAGIC", "TIMESTAMP", "MSG_LEN", "ANNOT_LEN",
            "IDXDATA", "RESYNC"
    };

    /**
     * Field sizes in bytes used by the parser. While a field is being assembled, bufSkip counts
     * down from 0, and the field is complete when bufSkip reaches minus its size.
     */
    private static final byte SKIP_HEADER_BYTES = 8;
    private static final byte SKIP_MAGIC_BYTES = 4;
    private static final byte SKIP_LEN_OFFSET = 8;
    private static final byte SKIP_LEN_BYTES = 4;
    private static final byte SKIP_TS_BYTES = 8;
    /**
     * The single marker byte that follows a marker's timestamp; the parser skips it rather than
     * reading it.
     */
    private static final byte SKIP_MARKER_OFFSET = 1;

    /**
     * Sentinel meaning that no timestamp exists yet; a new file's header stores it as its last
     * time.
     */
    private static final long CURRENT_TIME = -1L;

    /**
     * Key given to the DES instance by both encodeAnnotation and decodeAnnotation. Changing it
     * makes annotations already stored in existing files fail their tag check on open.
     */
    private static final byte[] ANNOT_KEY = {'K', 'E', 'Y', '_', 'H', 'E', 'R', 'E'};

    /**
     * Written just after the 8 random bytes of each annotation; decodeAnnotation compares it to
     * detect a block that did not decode properly.
     */
    private static final int ANNOT_TAG = 0x4e6f7465;

    /**
     * Initial capacity of outBuf, and the size at which checkFlush forces the buffer out before a
     * record is added.
     */
    private static final int OUT_BUFFER_SIZE = 64 * 1024;

    /**
     * The time after which any buffered data is unconditionally flushed, to guarantee maximum data loss in worst case
     * each minute.
     */
    private static final long FLUSH_LIMIT = 60 * 1000L;

    /**
     * The maximum file length we permit before forcing a close. Since the maximum file offset is currently 30 bits, we
     * set the maximum file length to that value (makes for a simple test).
     */
    private static final long VCR_MAX_LENGTH = 0x3fffffffL; // 1,073,741,823



    // Open file registry

    private static final HashMap OPEN_FILES = new HashMap(1000);



    private I18nText i18n = new I18nText(this);
    private URL url = null;
    /**
     * Holds one listener registered before a URL reader exists; open() hands it to the
     * RandomAccessURL and then clears it. A second registration before open() replaces the first.
     */
    private URLFillErrorListener pendingFillListener = null;
    private File file = null;
    /**
     * Read-write handle used when writing or appending. It serves for header rewrites, appends,
     * reading back the old header in append mode, and the emergency copy.
     */
    private RandomInputFile writer = null;
    /**
     * RandomInputFile for local files and RandomAccessURL for URLs; non-null only while open for
     * reading.
     */
    private RandomDataInput reader = null;
    /**
     * When writing, this holds the last stored timestamp, relative to timeBase. When reading, it
     * holds the header's end time, and onBufferDone lowers it to the last time actually parsed.
     */
    private volatile long lastTime = CURRENT_TIME;
    /**
     * Taken from the header on open, incremented by writeIndexMarkAt and raised by loadIndexMark
     * when more marks turn up than the header promised.
     */
    private volatile int indexCount = 0;
    /**
     * Set by read() after each record, for the status text and dumpReadRegion.
     */
    private long lastReadTime = -1;
    private long lastReadPos = -1;
    private long bytesWritten = 0L;
    private int messagesWritten = 0;
    private long headerTime = -1;
    private char openMode = ' ';
    /**
     * Offset between wall-clock time and stored timestamps: each timestamp is stored as now minus
     * timeBase. It stays -1 until the first write, or until append mode derives it from the
     * header.
     */
    private long timeBase = -1L;

    /**
     * A point where playback can restart: the session's start time, the byte offset of its first
     * record, and the message index to assign there.
     */
    private static class SessionEntry {
        long timestamp;
        long offset;
        long index;

        SessionEntry(long ts, long off, long idx) {
            timestamp = ts;
            offset = off;
            index = idx;
        }
    }

    /**
     * Created only by open('r'). createSessionEntry ignores calls while it is null, and the list
     * stays sorted by ascending timestamp.
     */
    private ArrayList sessions = null;
    /**
     * Name-to-value map filled from the file's annotation chain and by addAnnotation; decoding a
     * name again overwrites its earlier value.
     */
    private HashMap annotations = new HashMap();
    /**
     * Timestamp of the newest record the streaming parser has passed. For a local read it is set
     * to the header time at once, because the whole file is present.
     */
    private volatile long lastAvailable = CURRENT_TIME;
    /**
     * Offset of the 8-byte link at the tail of the annotation chain, where addAnnotation stores
     * the offset of the next annotation. For a fresh file this is the header field at 16; -1 means
     * it is not known.
     */
    private long lastAnnotation = -1L;
    /**
     * End of the last run of records that readAnnotations found; append mode looks for a
     * disconnect marker in the 13 bytes just before it.
     */
    private long msgEnd = VCR_MSG_OFFSET;
    /**
     * True while the file holds no records. For writers, close() deletes a file that is still
     * empty.
     */
    private boolean empty = true;
    /**
     * A positive value counts bytes still to skip. Zero or a negative value gives minus the number
     * of bytes of the current field already consumed.
     */
    private int bufSkip = 0;
    /**
     * The parser's current state and its per-field accumulators. These survive between calls, so a
     * field may be split across two buffers.
     */
    private byte bufLookFor = LOOK_HEADER;
    private long bufHeader = 0;
    private int bufMagic = 0;
    private long bufTS = 0;
    private int bufLN = 0;
    private int bufDataIdx = 0;
    private byte[] bufData = null;
    /**
     * Counts the messages, markers and index marks the parser has passed, but not annotations; it
     * is reported as nMsgs to buffer listeners.
     */
    private long msgCount = 0;
    /**
     * Sequence number that read() gives each record; reset() sets it to 0 and resetNearest() to
     * the session's stored index.
     */
    private long msgIndex = 0L;
    private long bufReceived = 0L;
    /**
     * False while a URL stream is still being parsed; onBufferDone sets it to true.
     */
    private boolean parseCompleted = false;
    /**
     * CRC over every byte handed to onBufferWrite, shown in getReaderStatus; it stays null until
     * the first buffer arrives.
     */
    private CRC32 bufCRC = null;
    /**
     * Copy-on-write list: add and remove install a modified clone, so fireBufferStatus can iterate
     * without holding listenerLock.
     */
    private LinkedList bufListeners = new LinkedList();
    private Object listenerLock = new Object();
    /**
     * Created on first use by encodeAnnotation to fill each annotation's first 8-byte block.
     */
    private Random rnd = null;



    /**
     * OutputStream adapter that lets outBuf.writeTo push the buffered bytes directly into the
     * writer at its current position. It reads owner.writer on every call, so it follows whichever
     * writer is open when flush runs.
     */
    private static class CopyStream extends OutputStream {

        private final VCRFile owner;

        private CopyStream(VCRFile p) {
            owner = p;

        }


        public void write(byte[] b) throws IOException {
            owner.writer.write(b);
        }

        public void write(byte[] b, int offset, int length) throws IOException {
            owner.writer.write(b, offset, length);
        }

        public void write(int b) throws IOException {
            owner.writer.write(b);
        }
    }



    /**
     * Lock protecting the output buffer. This lock should be retained across all write operations, and must also be
     * retained during any index flushing operations (to provide recursion detection).
     */
    private Object writeLock = new Object();

    /**
     * Relative timestamp of the last record buffered; used only in the debug message of
     * writeIndexMarkAt.
     */
    private long outTS = 0;
    /**
     * Records are composed through outStr into outBuf and stay there until flush copies them to
     * disk and resets the buffer.
     */
    private ByteArrayOutputStream outBuf = null;
    private DataOutputStream outStr = null;
    private CopyStream copyStr = null;

    /**
     * One-shot timer armed by the first record after a flush; flush cancels it, so buffered data
     * waits at most FLUSH_LIMIT.
     */
    private LightweightTimer flushTimer = null;



    /**
     * Set by flush once the file passes VCR_MAX_LENGTH. writeMessageAt then drops messages
     * silently, while markers and index marks are still buffered.
     */
    private volatile boolean fileTooLong = false;

    /**
     * Index marks sorted by time; null until the first mark is loaded.
     */
    private ArrayList indexMarks = null;
    /**
     * Time of the last mark appended at the end of indexMarks; a mark earlier than this goes
     * through loadIndexMark's sorted insertion and duplicate check.
     */
    private long lastIndexTime = CURRENT_TIME;
    private IndexProvider indexProvider = new IndexProvider();
    /**
     * Filler entry that getRecordingIndex uses for marks counted in the header but not yet loaded;
     * built on first use.
     */
    private IndexEntry placeHolder = null;

    /**
     * Ring buffer of the last 32 reader operations. historyIdx points at the newest slot, and
     * slots are reused once filled.
     */
    private int historyIdx = 0;
    private final ReaderInfoRec[] history = new ReaderInfoRec[32];

    // Reader history operation codes

    private static final int IO_OP_NONE = 0;
    /**
     * Action codes stored in ReaderInfoRec; each is an index into IO_OP_NAME, so the two must stay
     * in the same order.
     */
    private static final int IO_OP_OPEN = 1;
    private static final int IO_OP_SEEK = 2;
    private static final int IO_OP_READ = 3;
    private static final int IO_OP_WRITE = 4;
    private static final int IO_OP_CLOSE = 5;
    private static final int IO_OP_LENGTH = 6;
    private static final int IO_OP_DONE = 7;

    private static final String[] IO_OP_NAME = {"None", "Open", "Seek", "Read", "Write", "Close", "Length", "Done"};



    // Statics :

    static class ReaderInfoRec {

        String method = null;

        int action = IO_OP_NONE;

        long where = -1L;

        long time = 0L;

        String thread = null;

        /**
         * A stack trace is captured only while the VCR_TRACE debug flag is on, because a trace for
         * each recorded I/O step is costly.
         */
        String trace = null;


        void clear() {
            method = null;
            action = IO_OP_NONE;
            where = -1L;
            time = 0L;
            thread = null;
            trace = null;
        }


        /**
         * Overwrites the record in place, so ring slots are reused after the first lap without new
         * allocations; the trace is cleared first so a stale one from an earlier use is never
         * printed.
         */
        void setOperation(String method, int action, long where) {
            this.method = method;
            this.action = action;
            this.where = where;
            this.time = System.currentTimeMillis();
            this.thread = Thread.currentThread().toString();
            this.trace = null;

            if (DebugFlags.VCR_TRACE.show()) {
                trace = Debug.getStackTrace(new Exception());
            }
        }


        /**
         * Action codes outside IO_OP_NAME are printed as plain numbers instead of failing on the
         * array lookup.
         */
        public String toString() {
            StringBuffer result = new StringBuffer();

            result.append(method);
            result.append(" ");
            if (action >= 0 && action < IO_OP_NAME.length) {
                result.append(IO_OP_NAME[action]);
            } else {
                result.append("" + action);
            }

            result.append(" ");
            result.append(where);
            result.append(" ");
            result.append(StringUtils.formatTimeStamp(time));
            result.append(" ");
            result.append(thread);
            if (trace != null) {
                result.append(" ");
                result.append(trace);
            }

            return result.toString();
        }
    }


    /**
     * Create a new VCR file access object, associated with the named file. Note that the file is not opened yet.
     *
     * @param f the file to associate with this object
     */
    public VCRFile(File f) {
        // No I/O happens here; the file is created, checked or opened only by open().
        super();
        file = f;
    }


    /**
     * Create an access object for a VCR file provided by the identified URL. This instance may only be used for reading
     * VCR files.
     *
     * @param url URL providing a VCR file.
     */
    public VCRFile(URL url) {
        // file stays null for a URL source, so open() accepts only mode 'r' and emergencyBackup
        // and the path registry never apply.
        super();
        this.url = url;
    }


    /**
     * Get the time of the last message read or written. This method may access state without synchronizing and the
     * resulting time is not guaranteed to be self-consistent (using getBytesWritten() may return a different value).
     *
     * @return timestamp of the last message written, or {@link #CURRENT_TIME} if no messages have yet been written.
     *
     * @see #getBytesWritten
     */
    public long getLastTime() {
        return lastTime;
    }


    /**
     * Get the header time of this file.
     *
     * @return the header time, or -1 if it is not known
     *
     * @see #headerTime
     */
    public long getHeaderTime() {
        return headerTime;
    }


    /**
     * Return the number of bytes written to this file so far. Data that is currently buffered and not yet written out
     * to the disk is not counted.
     *
     * @return the number of bytes in the VCR file
     *
     * @see #getLastTime
     * @see #getBytesBuffered
     */
    public long getBytesWritten() {
        return bytesWritten;
    }


    /**
     * Return the number of bytes currently buffered and unflushed to disk. A value of 0 will be reported if the file is
     * not open for writing.
     *
     * @return the number of bytes currently buffered
     *
     * @see #getBytesWritten
     */
    public long getBytesBuffered() {
        // Read under writeLock because outBuf is reset by flush, which can run on the timer
        // thread.
        long result = 0L;
        Debug.lockEnter(this, "getBytesBuffered", "writeLock", writeLock);
        synchronized (writeLock) {
            result = outBuf != null ? outBuf.size() : 0;
        }
        Debug.lockLeave(this, "getBytesBuffered", "writeLock", writeLock);

        return result;
    }


    /**
     * Determine whether this file has exceeded the maximum permissible length. If so, the correct action is to close
     * and relinquish the recording.
     *
     * @return true if the file has exceeded the maximum permitted length, otherwise false
     */
    public boolean isFileTooLong() {
        return fileTooLong;
    }


    /**
     * Called by open() so that the history shows only operations of the current open.
     */
    private void clearHistory() {
        synchronized (history) {
            historyIdx = 0;
            for (int ix = 0; ix < history.length; ix++) {
                history[ix] = null;
            }
        }
    }


    /**
     * Advances the index before writing, so historyIdx names the newest entry: with a fresh ring,
     * three calls fill slots 1, 2 and 3 and leave historyIdx at 3.
     */
    private void addToHistory(String method, int action, long where) {
        synchronized (history) {
            historyIdx = (historyIdx + 1) % history.length;
            if (history[historyIdx] == null) {
                history[historyIdx] = new ReaderInfoRec();
            }
            history[historyIdx].setOperation(method, action, where);
        }
    }


    /**
     * Starts at the slot after the newest, which is the oldest, and skips empty slots. With slots
     * 1..3 filled and historyIdx 3, the loop visits 4..31 and 0 (all null) and then prints 1, 2, 3
     * in order.
     */
    public String getReaderHistory() {
        if (reader == null || history == null) {
            return "";
        }

        StringBuffer result = new StringBuffer(4096);

        synchronized (history) {
            for (int i = 0; i < history.length; i++) {
                int idx = (historyIdx + i + 1) % history.length;
                if (history[idx] != null) {
                    if (result.length() > 0) {
                        result.append('\n');
                    }
                    result.append(history[idx]);
                }
            }
        }

        return result.toString();
    }


    /**
     * Any failure while querying the reader is swallowed so that a status line is still produced
     * for a broken reader. The fill length, expected length and fill error exist only for a
     * RandomAccessURL, and the CRC part appears only once the parser has received data.
     */
    public String getReaderStatus() {
        long pos = -1L;
        long len = -1L;
        long expected = -1L;
        boolean fillCompleted = true;
        Throwable ioErr = null;

        if (reader != null) {
            try {
                pos = reader.getFilePointer();
                if (reader instanceof RandomAccessURL) {
                    len = reader.length();
                    expected = reader.getExpectedLength();
                    fillCompleted = ((RandomAccessURL) reader).isFillComplete();
                    ioErr = ((RandomAccessURL) reader).getFillError();
                }
            } catch (Throwable ignored) {
            }
        }

        return toString() +
                " mode=" +
                openMode +
                " pos=" +
                pos +
                "=" +
                Long.toHexString(pos) +
                (bufCRC == null ? "" : " received=" + bufReceived + "/" + len + "/" + expected + " crc=" + bufCRC.getValue()) +
                " filling=" +
                !fillCompleted +
                " parsing=" +
                !parseCompleted +
                " lastTime=" +
                lastTime +
                "=" +
                StringUtils.formatTimeStamp(lastTime) +
                " lastAvail=" +
                lastAvailable +
                "=" +
                StringUtils.formatTimeStamp(lastAvailable) +
                " lastAnno=" +
                lastAnnotation +
                " annotations=" +
                annotations +
                " lastReadTime=" +
                lastReadTime +
                "=" +
                StringUtils.formatTimeStamp(lastReadTime) +
                " lastReadPos=" +
                lastReadPos +
                "=0x" +
                Long.toHexString(lastReadPos) +
                (ioErr == null ? "" : " ioErr=" + ioErr);
    }


    /**
     * Only a URL-backed reader keeps a fill error; local files and closed objects report null.
     */
    public Throwable getReaderError() {
        if (reader == null) {
            return null;
        }

        if (reader instanceof RandomAccessURL) {
            return ((RandomAccessURL) reader).getFillError();
        }

        return null;
    }


    /**
     * Starts prevBytes before the last record read, clamped at 0 and rounded down to a multiple of
     * 16 by the mask. Example: lastReadPos 0x1234 with prevBytes 90 gives 0x11DA, which becomes
     * 0x11D0. Before any read, lastReadPos is -1 and the start becomes 0.
     */
    public String dumpReadRegion(int prevBytes, int nBytes) {
        long startPos = lastReadPos;
        long off = Math.max(0, startPos - prevBytes) & 0x7ffffffffffffff0L;

        return dumpFileData(off, nBytes);
    }


    /**
     * Reads from a separate read-only handle, so the main reader's file pointer is left untouched.
     * Errors are returned as text rather than thrown, because the result is meant for diagnostics.
     */
    public String dumpFileData(long startPos, int nBytes) {
        if (reader == null) {
            return null;
        }

        File f = null;
        // For a URL the bytes come from the RandomAccessURL's local backing file; if it has none,
        // no dump is possible.
        if (reader instanceof RandomAccessURL) {
            f = ((RandomAccessURL) reader).getBackingFile();
        } else {
            f = file;
        }

        if (f == null) {
            return null;
        }

        RandomInputFile rif = null;
        byte[] data = null;

        try {
            rif = new RandomInputFile(f, "r");
            // Clamps the count to what the file holds from startPos on. Example: a 1000-byte file,
            // startPos 960 and nBytes 256 give 40. A start at or past the end yields a
            // non-positive count and the error text below.
            nBytes = Math.min(nBytes, (int) (rif.length() - startPos));
            if (nBytes <= 0 || startPos >= rif.length()) {
                return "Invalid dump position/size: " + startPos + " for " + nBytes;
            }

            data = new byte[nBytes];
            rif.seek(startPos);
            rif.readFully(data);
        } catch (Throwable t) {
            return "Exception processing dump: " + Debug.getStackTrace(t);
        } finally {
            try {
                if (rif != null) {
                    rif.close();
                }
            } catch (Throwable ignored) {
            }
        }

        return "Dump " +
                nBytes +
                " bytes from " +
                Long.toHexString(startPos) +
                " to " +
                Long.toHexString(startPos + nBytes) +
                "\n" +
                StringUtils.dumpBytes(data, 0, nBytes, startPos);
    }


    /**
     * The buffered size and counters are gathered under writeLock so they form one consistent
     * snapshot with respect to flush.
     */
    public String getWriterStatus() {
        StringBuffer result = new StringBuffer(1024);
        long modTime = -1L;

        Debug.lockEnter(this, "getWriterStatus", "writeLock", writeLock);
        synchronized (writeLock) {
            result.append(toString());
            result.append(" mode=");
            result.append(openMode);
            result.append(" messagesWritten=");
            result.append(messagesWritten);
            result.append(" bytesWritten=");
            result.append(bytesWritten);
            result.append(" bytesBuffered=");
            result.append(outBuf != null ? outBuf.size() : 0);
            result.append(" fileTooLong=");
            result.append(fileTooLong);
            result.append(" lastTime=");
            result.append(lastTime);
            result.append("=");
            result.append(StringUtils.formatTimeStamp(lastTime));
            result.append(" FSlength=");
            if (file != null && file.isFile()) {
                result.append(file.length());
                modTime = file.lastModified();
            } else {
                result.append("N/A");
            }
        }
        Debug.lockLeave(this, "getWriterStatus", "writeLock", writeLock);

        // The file's modification time was read inside the lock but is formatted only after the
        // lock is released.
        if (modTime > 0L) {
            result.append(" FSmodTime=");
            result.append(modTime);
            result.append("=");
            result.append(new Date(modTime));
        }

        return result.toString();
    }


    /**
     * Before open() there is no RandomAccessURL yet, so the listener is parked and handed over
     * when the URL reader is created.
     */
    public void addURLFillErrorListener(URLFillErrorListener l) {
        if (reader instanceof RandomAccessURL) {
            ((RandomAccessURL) reader).addURLFillErrorListener(l);

        } else {
            pendingFillListener = l;
        }
    }


    /**
     * Clears the parked listener as well, so a listener removed before open() is not handed to the
     * reader later.
     */
    public void removeURLFillErrorListener(URLFillErrorListener l) {
        if (reader instanceof RandomAccessURL) {
            ((RandomAccessURL) reader).removeURLFillErrorListener(l);
        }

        if (pendingFillListener == l) {
            pendingFillListener = null;
        }
    }


    /**
     * Open the file for reading or writing, as specified by the mode value.
     * <ul>
     * <li>mode = 'r' : Open for reading. The file must exist and have a valid header block or an exception will be
     * generated.
     * <li>mode = 'w' : Open for writing. Any existing file is replaced by a new one with an empty header block.
     * <li>mode = 'a' : Open for appending. If the file does not exist, it will be created with an appropriate header
     * block. The file must start with a valid header block or an exception will be generated.
     * </ul>
     * No file lock is obtained. If this object is already open, or the file is open for writing in another context, an
     * exception will be generated.
     *
     * @param mode the mode in which open the file
     *
     * @throws IOException on I/O errors
     * @throws VCRException if the file is not a proper VCR file, or is incompatible with this version of JINX
     */
    public void open(char mode) throws IOException, VCRException {
        // Set in append mode when the existing recording does not end with a disconnect marker at
        // its last recorded time.
        boolean disc = false;

        // One object holds at most one open reader or writer, so a second open() fails before any
        // state is touched.
        if (isOpen()) {
            throw new IllegalStateException(this + " is already open.");
        }

        clearHistory();

        // Cleared so that an object reopened after hitting the size limit can record again.
        fileTooLong = false;

        if (url != null) {
            if (mode != 'r') {
                throw new IllegalArgumentException("Unable to open URL '" + url + "' for writing.");
            }

            // The RandomAccessURL gets this object as its fill listener, so onBufferReset,
            // onBufferWrite and onBufferDone run the parser as bytes arrive; parsing counts as
            // incomplete until onBufferDone.
            addToHistory("open", IO_OP_OPEN, 0L);
            parseCompleted = false;
            reader = new RandomAccessURL(url, this, pendingFillListener);
            pendingFillListener = null;

        } else {
            // Writers register by canonical path so that different spellings of the same file
            // collide; if the canonical form cannot be built, the absolute path is used instead.
            if (mode == 'w' || mode == 'a') {
                String path = null;
                try {
                    path = file.getCanonicalPath();
                } catch (Throwable t) {
                    path = file.getAbsolutePath();
                    Debug.message(this, "open", "Getting canonical path of " + path + ": " + t);
                }

                Debug.lockEnter(this, "open", "OPEN_FILES", OPEN_FILES);
                // The lookup and the put happen inside one synchronized block, so two concurrent
                // openers cannot both find the path free.
                synchronized (OPEN_FILES) {
                    VCRFile vf = (VCRFile) OPEN_FILES.get(path);
                    if (vf != null) {
                        throw new IllegalStateException(this + " is in use in another context: " + vf);
                    }

                    OPEN_FILES.put(path, this);
                }
                Debug.lockLeave(this, "open", "OPEN_FILES", OPEN_FILES);
            }


            switch (mode) {
                case 'r':
                    addToHistory("open", IO_OP_OPEN, 0L);
                    reader = new RandomInputFile(file, "r");
                    // A local file is present in full, so there is no pending parse.
                    parseCompleted = true;
                    break;
                case 'w':
                    // Mode 'w' starts from nothing: an existing file is deleted and a new header
                    // is written below.
                    if (file.exists()) {
                        file.delete();
                    }

                    writer = new RandomInputFile(file, "rw");
                    empty = true;
                    break;
                case 'a':
                    // Appending to a missing file falls back to mode 'w', so the header is written
                    // by the 'w' case below and openMode records 'w'.
                    if (!file.exists()) {
                        mode = 'w';
                        empty = true;
                        writer = new RandomInputFile(file, "rw");
                    } else {
                        writer = new RandomInputFile(file, "rw");
                    }
                    break;
            }
        }

        openMode = mode;

        // Both write modes get the buffer chain and a flush timer; the timer runs flush under
        // writeLock so that it serializes with the write methods.
        if (openMode == 'w' || openMode == 'a') {
            outBuf = new ByteArrayOutputStream(OUT_BUFFER_SIZE);
            outStr = new DataOutputStream(outBuf);
            copyStr = new CopyStream(this);
            flushTimer = new LightweightTimer(new Runnable() {
                public void run() {
                    Debug.lockEnter(this, "run(flushTimer)", "writeLock", writeLock);
                    synchronized (writeLock) {
                        try {
                            flush();
                        } catch (IOException iox) {
                            Debug.error(this, "run", "Error flushing recording: " + iox);
                        }
                    }
                    Debug.lockLeave(this, "run", "writeLock", writeLock);
                }
            });
        }

        switch (mode) {
            case 'r':
                // READ mode: verify file, find index
                addToHistory("open", IO_OP_SEEK, 0L);
                reader.seek(VCR_TAG_OFFSET);

                addToHistory("open", IO_OP_READ, 0L);
                int fileTag = reader.readInt();
                addToHistory("open", IO_OP_READ, 4L);
                int fileVers = reader.readInt();

                // Tag and version must both match exactly; anything else is refused before further
                // reads.
                if (fileTag != VCR_TAG || fileVers != VCR_VER_13) {
                    throw new VCRException(this +
                            " does not appear to be a VCR file: " +
                            Integer.toHexString(fileTag) +
                            " " +
                            Integer.toHexString(fileVers));
                }

                addToHistory("open", IO_OP_READ, VCR_TIME_OFFSET);
                // The header's last timestamp becomes the expected end time that onBufferDone and
                // the parser check against.
                lastTime = reader.readLong();

                addToHistory("open", IO_OP_SEEK, VCR_IDX_OFFSET);
                reader.seek(VCR_IDX_OFFSET);

                addToHistory("open", IO_OP_READ, VCR_IDX_OFFSET);
                indexCount = reader.readInt();
                // Besides loading annotation values, readAnnotations sets msgEnd and
                // lastAnnotation and resets empty, which is then forced to false for readers.
                readAnnotations(reader);
                empty = false;

                // Create the session index.

                sessions = new ArrayList();
                // The first session starts at the first record with time 0 and index 0, so
                // resetNearest finds a start for any non-negative target.
                createSessionEntry(0L, VCR_MSG_OFFSET, 0L);

                // A local reader reports the whole file as loaded at once: lastAvailable equals
                // the header time and the message count is passed as -1. Index marks are not
                // parsed here; scanRecordingFile does that on request.
                if (url == null) {
                    // A local file is available in full right away.
                    lastAvailable = lastTime;

                    // Handle buffer semantics since we are saying we've loaded the whole stream.

                    addToHistory("open", IO_OP_LENGTH, VCR_ANNO_OFFSET);
                    long fileLen = reader.length();
                    fireBufferStatus(fileLen, fileLen, lastAvailable, lastTime, CURRENT_TIME);
                }
                break;

            case 'a':
                Debug.lockEnter(this, "open", "writeLock", writeLock);
                synchronized (writeLock) {
                    // A file that is too short to hold the tag is refused the same way.
                    boolean headerOk = false;
                    try {
                        writer.seek(VCR_TAG_OFFSET);
                        // The && operator reads the version only if the tag matched. A file
                        // shorter than 8 bytes ends in EOFException and counts as a bad header.
                        headerOk = writer.readInt() == VCR_TAG && writer.readInt() == VCR_VER_13;
                    } catch (EOFException eofx) {
                    }
                    // The writer and the registry entry are released before throwing, so the path
                    // is not left locked and this object can be opened again.
                    if (!headerOk) {
                        writer.close();
                        writer = null;
                        synchronized (OPEN_FILES) {
                            OPEN_FILES.values().remove(this);
                        }
                        throw new VCRException(this + " does not appear to be a VCR file.");
                    }

                    writer.seek(VCR_TIME_OFFSET);
                    lastTime = writer.readLong();
                    // Picks the base so that a record written right now gets lastTime + 1.
                    // Example: a header time of 5000 gives timeBase = now - 5001, and a write 200
                    // ms later is stored as 5201.
                    timeBase = System.currentTimeMillis() - (lastTime + 1);

                    writer.seek(VCR_IDX_OFFSET);
                    indexCount = writer.readInt();

                    readAnnotations(writer);

                    // Check whether the recording ends with a disconnect marker at the last recorded time.

                    writer.seek(msgEnd - 13L);
                    // No timestamp means nothing was recorded and no marker is needed. Otherwise
                    // the 13 bytes before msgEnd must be a marker record stamped with lastTime and
                    // holding VCR_DISCONNECT; any mismatch appends a disconnect marker and flushes
                    // it at once, so the old session is closed on disk before new data follows.
                    if (lastTime == CURRENT_TIME) {
                        disc = false;
                    } else if (writer.readInt() != VCR_MAGIC_MRK) {
                        disc = true;
                    } else if (writer.readLong() != lastTime) {
                        disc = true;
                    } else if (writer.readByte() != VCR_DISCONNECT) {
                        disc = true;
                    }

                    if (disc) {
                        writeMarker(VCR_DISCONNECT);
                        flush();
                    }

                    // messagesWritten counts only this open, while bytesWritten starts at the
                    // file's current length, which already includes any marker just flushed.
                    messagesWritten = 0;
                    bytesWritten = writer.length();
                }
                Debug.lockLeave(this, "open", "writeLock", writeLock);

                break;

            case 'w':
                Debug.lockEnter(this, "open", "writeLock", writeLock);
                synchronized (writeLock) {
                    // Writes the 28-byte header: tag, version, CURRENT_TIME as the last time, a
                    // zero annotation link and a zero index count. lastAnnotation then points at
                    // the link at offset 16, so the first annotation is linked from the header.
                    writer.seek(VCR_TAG_OFFSET);
                    writer.writeInt(VCR_TAG);
                    writer.writeInt(VCR_VER_13);
                    writer.writeLong(CURRENT_TIME);
                    writer.writeLong(0L);
                    writer.writeInt(0);

                    lastAnnotation = VCR_ANNO_OFFSET;
                    messagesWritten = 0;
                    indexCount = 0;
                    bytesWritten = writer.length();
                }
                Debug.lockLeave(this, "open", "writeLock", writeLock);

                break;
        }

        if (DebugFlags.VCR_FILE.show()) {
            Debug.message(this, "open", toString() + " for " + openMode);
        }
    }


    /**
     * Closes with logging enabled.
     */
    public void close() {
        close(true);
    }


    public void close(boolean showMessages) {
        try {
            // Both handles exist only in an inconsistent state; the condition is only reported,
            // and both are still closed below.
            if (reader != null && writer != null && showMessages) {
                Debug.message(this,
                        "close",
                        "Warning: reader and writer were open simultaneously, " +
                                file +
                                " may be corrupt.");
            }


            if (reader != null) {
                reader.close();
                reader = null;
                addToHistory("close", IO_OP_CLOSE, 0L);
            }


            if (writer != null) {
                Debug.lockEnter(this, "close", "writeLock", writeLock);
                // Flush and sync failures are logged rather than thrown, so the handle is still
                // closed and the path is still unregistered.
                synchronized (writeLock) {
                    // Write out the buffered data and header, then sync to disk.

                    try {
                        flush();
                        writer.getFD().sync();
                    } catch (Throwable t2) {
                        Debug.message(this,
                                "close",
                                "Exception during flush/sync: " +
                                        Debug.getStackTrace(t2));
                    }

                    // The file was deleted by someone else while open, but the writer's handle
                    // still reaches its data, so the contents are copied to a backup before the
                    // handle is closed.
                    if (!empty && !file.exists()) {
                        emergencyBackup();
                    }

                    writer.close();
                }
                Debug.lockLeave(this, "close", "writeLock", writeLock);

                writer = null;

                // A writer that recorded nothing removes its file rather than leaving a
                // header-only recording behind.
                if (empty) {
                    file.delete();
                }
            }
        } catch (IOException ex) {
            Debug.message(this, "close", Debug.getStackTrace(ex));
        } finally {
            // The registry entry is removed only if it maps to this object, so an entry that
            // another VCRFile holds for the same path is left alone.
            if (file != null) {
                String path = null;
                try {
                    path = file.getCanonicalPath();
                } catch (Throwable t) {
                    path = file.getAbsolutePath();
                    Debug.message(this, "close", "Getting canonical path of " + path + ": " + t);
                }

                Debug.lockEnter(this, "close", "OPEN_FILES", OPEN_FILES);
                synchronized (OPEN_FILES) {
                    try {
                        VCRFile vf = (VCRFile) OPEN_FILES.get(path);
                        if (vf == this) {
                            OPEN_FILES.remove(path);
                        }
                    } catch (Throwable ignored) {
                    }
                }
                Debug.lockLeave(this, "close", "OPEN_FILES", OPEN_FILES);
            }
        }

        if (DebugFlags.VCR_FILE.show() && showMessages) {
            Debug.message(this, "close", toString());
        }
    }


    /**
     * Copies the whole file through the still-open writer handle into a new temporary file.
     */
    private void emergencyBackup() {
        long bytesCopied = 0L;
        File bkupFile = null;

        try {
            File tmpDir = null;
            // The backup directory comes from a system property; when it is missing or not a
            // directory, createTempFile is given null and uses the default temporary directory.
            String tmpDirName = System.getProperty("com.dormelio.live.vcrBackupDir");
            if (tmpDirName != null) {
                tmpDir = new File(tmpDirName);
                if (!tmpDir.isDirectory()) {
                    Debug.message(this, "emergencyBackup", "Ignoring invalid backup directory: " + tmpDir);
                    tmpDir = null;
                }
            }

            bkupFile = File.createTempFile("elive", ".vcr", tmpDir);
            Debug.message(this,
                    "emergencyBackup",
                    "Detected asynchronous delete of VCR file " +
                            file +
                            "\n  creating back copy as " +
                            bkupFile);

            RandomAccessFile bkup = new RandomAccessFile(bkupFile, "rw");
            byte[] buf = new byte[32 * 1024];
            int nRead;

            try {
                writer.seek(0L);
                // Copies in 32 KiB blocks until read returns a negative count; an EOFException
                // also ends the copy.
                while ((nRead = writer.read(buf, 0, buf.length)) >= 0) {
                    if (nRead > 0) {
                        bkup.write(buf, 0, nRead);
                        bytesCopied += nRead;
                    }
                }
            } catch (EOFException eofx) {
                // Ignore
            } finally {
                bkup.close();
            }
        } catch (Throwable t) {
            // Failures are only logged, and the final message reports however many bytes were
            // copied, which may be a partial copy.
            Debug.exception(this,
                    "emergencyBackup",
                    t,
                    true,
                    "Attempting to recover VCR file " +
                            file);
        }

        Debug.message(this, "emergencyBackup", "Copied " + bytesCopied + " bytes to " + bkupFile);
    }


    /**
     * Open means that either a reader or a writer handle exists; openMode is not cleared on close.
     */
    public boolean isOpen() {
        return reader != null || writer != null;
    }


    public boolean isEmpty() {
        return empty;
    }


    /**
     * The provider returns getRecordingIndex() as its data and notifies its listeners each time
     * loadIndexMark adds a mark.
     */
    public DataProvider getRecordingIndexProvider() {
        return indexProvider;
    }


    /**
     * Retrieve the recording index data for this recording. Entries that have not been loaded yet are represented by a
     * placeholder entry.
     *
     * @return the index for this recording
     */
    public IndexEntry[] getRecordingIndex() {
        // The placeholder is built from localized text on first use and then shared by every
        // padded slot.
        if (placeHolder == null) {
            placeHolder = new IndexEntry(
                    i18n.getMessage("VCRFile.unknownModuleIndexIcon"),
                    i18n.getMessage("VCRFile.unknownKindIndexText"),
                    i18n.getMessage("VCRFile.placeHolderIndexText"));
        }

        // The header's count can exceed the marks loaded so far. Example: indexCount 5 with 2
        // marks loaded returns the two marks followed by three placeholders.
        if (indexMarks != null) {
            if (indexMarks.size() >= indexCount) {
                return (IndexEntry[]) indexMarks.toArray(new IndexEntry[indexMarks.size()]);
            } else {
                IndexEntry[] result = new IndexEntry[indexCount];
                for (int ix = 0; ix < indexMarks.size(); ix++) {
                    result[ix] = (IndexEntry) indexMarks.get(ix);
                }

                for (int ix = indexMarks.size(); ix < result.length; ix++) {
                    result[ix] = placeHolder;
                }

                return result;
            }
        } else {
            // With no mark loaded yet, a single placeholder is returned whatever indexCount says.
            return new IndexEntry[]{placeHolder};
        }
    }


    /**
     * Perform a scan of the recording file, to re-scan the entire contents of the file for index marks. Only local
     * files open for reading are scanned.
     *
     * @throws IOException on I/O errors
     */
    public void scanRecordingFile() throws IOException {
        // Only local files open for reading are scanned; a URL reader is already parsed through
        // the fill callbacks.
        if (reader == null) {
            return;
        }

        if (url != null) {
            return;
        }

        // The index and the parser state are reset so that a rescan rebuilds the marks instead of
        // adding to them, starting again from the header state.
        lastIndexTime = CURRENT_TIME;
        if (indexMarks != null) {
            indexMarks.clear();
        }

        bufLookFor = LOOK_HEADER;
        bufSkip = 0;
        bufCRC = null;
        bufHeader = 0;
        bufMagic = 0;
        bufTS = 0;
        bufLN = 0;
        bufDataIdx = 0;
        bufData = null;
        msgCount = 0;
        lastAvailable = CURRENT_TIME;

        // Reads 256 KiB per chunk one byte at a time; an EOFException ends a partial chunk, and
        // nRead records how much of it is valid.
        final int READ_CHUNK = 256 * 1024;
        long pos = 0L;
        addToHistory("scanRecordingFile", IO_OP_SEEK, pos);
        reader.seek(pos);
        addToHistory("scanRecordingFile", IO_OP_LENGTH, 0L);
        long fileLen = reader.length();
        byte[] data = new byte[READ_CHUNK];
        int nRead = 0;

        while (true) {
            try {
                nRead = 0;
                addToHistory("scanRecordingFile", IO_OP_READ, pos);
                for (int ix = 0; ix < data.length; ix++) {
                    data[ix] = reader.readByte();
                    nRead++;
                }
            } catch (EOFException eof) {
                // Reached the end of the file
            }

            // Each chunk goes to onBufferWrite with pos as the current length, so the parser
            // computes its file offset as pos - nRead. The loop ends when a read yields no bytes,
            // and onBufferDone then runs the completeness checks against the header time.
            if (nRead > 0) {
                pos += nRead;
                onBufferWrite(new BufferFillEvent(this, 1, pos, fileLen, data, nRead));
            } else {
                break;
            }
        }

        onBufferDone(new BufferFillEvent(this, 3, fileLen, fileLen, null, -1));
    }


    public int getRecordingIndexCount() {
        return indexCount;
    }


    /**
     * Return the value associated with the named annotation.
     *
     * @param name the name of the annotation
     * @return the annotation's value, or null if the annotation does not exist
     *
     * @see #annotations
     * @see #addAnnotation
     */
    public String getAnnotation(String name) {
        return (String) annotations.get(name);
    }


    /**
     * Add a named annotation. If no such annotation has yet been specified, it will be appended to the annotation chain
     * of the VCR file. <p/>If an annotation with that name already exists, its value must be the same as that being
     * specified.
     *
     * @param name the name of the annotation
     * @param value the value of the annotation
     *
     * @throws IOException on I/O errors
     * @throws DuplicateAnnotationException if the recording already contains the named annotation with a different
     * value
     *
     * @see #getAnnotation
     * @see #annotations
     */
    public void addAnnotation(String name, String value) throws DuplicateAnnotationException, IOException {
        // Throws IllegalStateException unless open for writing or appending.
        checkMode('w');


        // If the next annotation offset is not set, the file is in a weird state.

        if (lastAnnotation < 0L) {
            // Without a known chain tail there is nowhere to link the annotation, so it is dropped
            // with an error instead of being written.
            Debug.error(this, "addAnnotation", "No annotation tail offset: " + name);
            return;
        }

        long end = 0L;

        Debug.lockEnter(this, "addAnnotation", "writeLock", writeLock);
        synchronized (writeLock) {
            // If annotation exists, insist values match.

            if (annotations.containsKey(name)) {
                // Adding the same name with the same value is a no-op; a different value throws,
                // and nothing is written in either case.
                String oldValue = (String) annotations.get(name);

                Debug.lockLeave(this, "addAnnotation", "writeLock", writeLock);
                if (value.equals(oldValue)) {
                    return;
                }

                throw new DuplicateAnnotationException(name);
            }


            // Encode the annotation.

            byte[] data = encodeAnnotation(name, value);
            // Guards against an encoding that produced no bytes, which would leave a record the
            // readers skip as malformed.
            if (data.length < 1) {
                throw new IllegalArgumentException(
                        "Invalid annotation: " +
                                name +
                                "='" +
                                value +
                                "' len=" +
                                data.length);
            }


            // Link the end of the annotation chain to the end of the file and append the annotation there.

            annotations.put(name, value);
            // Flushes first so that writer.length() covers every buffered record and the
            // annotation lands after them, keeping file order equal to call order.
            flush();

            // The current tail link (the header field at 16 for the first annotation) is pointed
            // at the end of the file, and the record is appended there: magic, length, encoded
            // data and a zero link. With 40 data bytes the record takes 4 + 4 + 40 + 8 = 56 bytes,
            // which is the len + 16 that read() skips.
            end = writer.length();
            writer.seek(lastAnnotation);
            writer.writeLong(end);
            writer.seek(end);

            writer.writeInt(VCR_MAGIC_ANN);
            writer.writeInt(data.length);
            writer.write(data);

            // The zero link just written becomes the new tail, where the next annotation's offset
            // will be stored.
            lastAnnotation = writer.getFilePointer();
            writer.writeLong(0L);
        }
        Debug.lockLeave(this, "addAnnotation", "writeLock", writeLock);

        if (DebugFlags.VCR_FILE.show()) {
            Debug.message(this, "addAnnotation", "added '" + name + "' at " + end);
        }
    }


    /**
     * Return the set of names for which annotations are present.
     *
     * @return a set of Strings naming each annotation
     */
    public Set annotations() {
        // A read-only view backed by the live map, so later annotations appear in it.
        return Collections.unmodifiableSet(annotations.keySet());
    }


    /**
     * Follows the chain from the header link, decoding each annotation. It also sets
     * lastAnnotation to the final link, msgEnd to the end of the last run of records and empty
     * according to whether any records exist.
     */
    private void readAnnotations(RandomDataInput input) throws IOException {
        empty = true;
        addToHistory("readAnnotations", IO_OP_SEEK, VCR_ANNO_OFFSET);
        input.seek(VCR_ANNO_OFFSET);
        addToHistory("readAnnotations", IO_OP_READ, VCR_ANNO_OFFSET);
        long next = input.readLong();

        // No annotations: the tail is the header link itself, records run to the end of the file,
        // and the file is empty unless it is longer than the 28-byte header.
        if (next == 0L) {
            lastAnnotation = VCR_ANNO_OFFSET;
            empty = input.length() <= VCR_MSG_OFFSET;
            msgEnd = input.length();
            return;
        }

        // A link that does not point just after itself means records lie between, so the reader
        // jumps to the annotation and notes where those records stop.
        if (next != input.getFilePointer()) {
            addToHistory("readAnnotations", IO_OP_SEEK, next);
            input.seek(next);
            msgEnd = next;
        }

        // A link below 28 cannot reach past the header, so the walk stops.
        while (next >= VCR_MSG_OFFSET) {
            addToHistory("readAnnotations(magic)", IO_OP_READ, next);
            int magic = input.readInt();
            // A bad magic or a non-positive length stops the walk. The annotations decoded so far
            // are kept, and records are assumed to run to the end of the file.
            if (magic != VCR_MAGIC_ANN) {
                Debug.error(this,
                        "readAnnotations",
                        "Malformed recording file " +
                                this +
                                ": invalid entry in annotation chain at " +
                                next +
                                ", expecting 0x" +
                                Integer.toHexString(VCR_MAGIC_ANN) +
                                ": 0x" +
                                Integer.toHexString(magic) +
                                ", remaining annotations discarded.");
                empty = false;
                msgEnd = input.length();
                break;
            }

            addToHistory("readAnnotations(length)", IO_OP_READ, next + 4L);
            int len = input.readInt();
            if (len <= 0) {
                Debug.error(this,
                        "readAnnotations",
                        "Malformed recording file " +
                                this +
                                ": invalid entry in annotation chain at " +
                                (input.getFilePointer() - 4) +
                                ", negative length: " +
                                len +
                                ", remaining annotations discarded.");
                empty = false;
                msgEnd = input.length();
                break;
            }

            byte[] data = new byte[len];
            addToHistory("readAnnotations(data)", IO_OP_READ, next + 8L);
            input.readFully(data);

            // A bad tag in the decoded data throws IOException, which propagates out of open().
            decodeAnnotation(data);

            lastAnnotation = input.getFilePointer();
            addToHistory("readAnnotations(next)", IO_OP_READ, next + 8L);
            next = input.readLong();
            // A later link that skips ahead again means more records sit between two annotations,
            // so msgEnd moves to the start of the next annotation.
            if (next != 0) {
                if (next != input.getFilePointer()) {
                    addToHistory("readAnnotations(skip)", IO_OP_SEEK, next);
                    input.seek(next);
                    msgEnd = next;
                    empty = false;
                }
            } else {
                // At the last annotation, any bytes left after its link are records, so they
                // extend msgEnd to the end of the file.
                if (input.getFilePointer() != input.length()) {
                    msgEnd = input.length();
                    empty = false;
                }
                break;
            }
        }

        if (DebugFlags.VCR_FILE.show()) {
            Debug.message(this, "readAnnotations", "" + annotations);
        }
    }


    /**
     * Builds 8 random bytes, ANNOT_TAG, then name and value as modified UTF-8, each with a 2-byte
     * length prefix, zero-padded to a multiple of 8. Example: name "a" and value "b" take 8 + 4 +
     * 3 + 3 = 18 bytes, padded to 24.
     */
    private byte[] encodeAnnotation(String name, String value) throws IOException {
        ByteArrayOutputStream byteStr = new ByteArrayOutputStream();
        DataOutputStream dataStr = new DataOutputStream(byteStr);
        DES des = new DES();

        if (rnd == null) {
            rnd = new SecureRandom();
        }

        dataStr.writeLong(rnd.nextLong());
        dataStr.writeInt(ANNOT_TAG);
        dataStr.writeUTF(name);
        dataStr.writeUTF(value);

        while (byteStr.size() % 8 != 0) {
            dataStr.writeByte(0);
        }

        dataStr.close();

        byte[] data = byteStr.toByteArray();
        des.init(ANNOT_KEY, true);

        // Block 0 stays as plain random bytes and serves as the chaining start. Each later block
        // is XORed with the already processed block before it and then run through DES in place,
        // so equal annotations still produce different bytes.
        for (int i = 8; i < data.length; i += 8) {
            for (int j = 0; j < 8; j++) {
                data[i + j] ^= data[i + j - 8];
            }
            des.processBlock(data, i, data, i);
        }

        return data;
    }


    private void decodeAnnotation(byte[] data) throws IOException {
        DES des = new DES();

        des.init(ANNOT_KEY, false);

        // Works from the last block backwards, so the block before each one is still in processed
        // form when it is XORed in after the DES step, which undoes the forward chaining exactly.
        // Example with 24 bytes: block 16 is handled using block 8, then block 8 using block 0.
        for (int i = data.length - 8; i > 0; i -= 8) {
            des.processBlock(data, i, data, i);
            for (int j = 0; j < 8; j++) {
                data[i + j] ^= data[i + j - 8];
            }
        }

        ByteArrayInputStream byteStr = new ByteArrayInputStream(data);
        DataInputStream dataStr = new DataInputStream(byteStr);

        dataStr.skipBytes(8);
        int tag = dataStr.readInt();
        // A wrong tag means the decoded bytes are not a valid annotation; the whole open fails
        // rather than storing garbage.
        if (tag != ANNOT_TAG) {
            throw new IOException("Corrupted VCR file, annotation found with invalid annotation tag.");
        }

        String name = dataStr.readUTF();
        String value = dataStr.readUTF();
        annotations.put(name, value);
    }


    /**
     * Copy-on-write: the clone is swapped in under listenerLock, and a listener already present is
     * not added twice.
     */
    public void addVCRBufferListener(VCRBufferListener lst) {
        Debug.lockEnter(this, "addVCRBufferListener", "listenerLock", listenerLock);
        synchronized (listenerLock) {
            if (!bufListeners.contains(lst)) {
                LinkedList copy = (LinkedList) bufListeners.clone();
                copy.add(lst);
                bufListeners = copy;
            }
        }
        Debug.lockLeave(this, "addVCRBufferListener", "listenerLock", listenerLock);
    }


    public void removeVCRBufferListener(VCRBufferListener lst) {
        Debug.lockEnter(this, "removeVCRBufferListener", "listenerLock", listenerLock);
        synchronized (listenerLock) {
            if (bufListeners.contains(lst)) {
                LinkedList copy = (LinkedList) bufListeners.clone();
                copy.remove(lst);
                bufListeners = copy;
            }
        }
        Debug.lockLeave(this, "removeVCRBufferListener", "listenerLock", listenerLock);
    }


    /**
     * Iterates whichever list is current when called; an exception from one listener is logged and
     * the rest are still notified, so the parser is not interrupted.
     */
    private void fireBufferStatus(long nByte, long tByte, long nMilli, long tMilli, long nMsgs) {
        VCRBufferEvent e = new VCRBufferEvent(this, nByte, tByte, nMilli, tMilli, nMsgs);
        Iterator i = bufListeners.iterator();

        while (i.hasNext()) {
            VCRBufferListener lst = (VCRBufferListener) i.next();
            try {
                lst.bufferStatus(e);
            } catch (Exception ex) {
                Debug.exception(this, "fireBufferEvent", ex, true);
            }
        }
    }


    /**
     * Keeps indexMarks sorted by time. A mark later than or equal to lastIndexTime is appended
     * without a duplicate check. An earlier one is dropped if an equal entry is found before its
     * insertion point, or else inserted before the first later entry. Example: with marks at 10
     * and 30, a mark at 20 goes between them.
     */
    private void loadIndexMark(IndexEntry entry) {
        if (DebugFlags.VCR_INDEX.show()) {
            Debug.message(this, "loadIndexMark", "Adding index entry: " + entry);
        }

        if (indexMarks == null) {
            // Sized from the header count so that a full load does not have to regrow the list.
            indexMarks = new ArrayList(Math.max(256, indexCount));
        }

        boolean added = false;
        if (entry.getTime() < lastIndexTime) {
            for (int ix = 0; ix < indexMarks.size(); ix++) {
                IndexEntry cur = (IndexEntry) indexMarks.get(ix);
                if (cur.equals(entry)) {
                    return;
                } else if (cur.getTime() > entry.getTime()) {
                    indexMarks.add(ix, entry);
                    added = true;
                    break;
                }
            }
        }

        if (!added) {
            indexMarks.add(entry);
            lastIndexTime = entry.getTime();
        }

        // Raises indexCount when more marks were found than the header promised, so
        // getRecordingIndex never truncates.
        if (indexMarks.size() > indexCount) {
            indexCount = indexMarks.size();
        }

        // Lets data-change listeners re-read the index through the provider's getData.
        indexProvider.fireDataChangeListeners();
    }


    /**
     * Writes module, kind and an optional detail. No flag marks whether the detail is present;
     * decodeIndexMark detects it from the bytes left over.
     */
    private byte[] encodeIndexMark(I18nMessage modName, I18nMessage kind,
                                   I18nMessage detail) throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);

        modName.write(dataStream);
        kind.write(dataStream);
        if (detail != null) {
            detail.write(dataStream);
        }

        dataStream.close();

        return byteStream.toByteArray();
    }


    /**
     * The timestamp is not part of the encoded data; it comes from the enclosing record.
     */
    private IndexEntry decodeIndexMark(byte[] data, long timestamp) throws IOException {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream dataStream = new DataInputStream(byteStream);

        I18nMessage modName = I18nMessage.read(dataStream);
        I18nMessage kind = I18nMessage.read(dataStream);
        I18nMessage detail = null;

        if (dataStream.available() > 0) {
            detail = I18nMessage.read(dataStream);
        }

        return new IndexEntry(modName, kind, detail, timestamp);
    }


    /**
     * Write a message to the file, stamping it with the current system clock time.
     *
     * @param msg the message to be written
     *
     * @throws IOException on I/O errors, or if the file is not open for writing
     */
    public void writeMessage(MessageEvent msg) throws IOException {
        writeMessageAt(msg, System.currentTimeMillis());
    }


    /**
     * Write a message to the file, stamping it with the specified timestamp (which is assumed to be in the past).
     *
     * @param msg the message to be written
     * @param at  the timestamp for the message, relative to January 1, 1970.
     *
     * @throws IOException on I/O errors, or if the file is not open for writing
     */
    public void writeMessageAt(MessageEvent msg, long at) throws IOException {
        // Once the size limit is hit, messages are dropped silently; the caller is expected to
        // check isFileTooLong and close.
        if (fileTooLong) {
            return;
        }


        // Calculate the total message size first, so we can determine whether any flushing is necessary.

        ProtocolBuffer buffer = msg.getContent();
        // Record layout: magic 4 + timestamp 8 + source 2 + destination 2 + group 2 + channel 1 +
        // command 1 + length 4 = 24 bytes, plus the content. A 100-byte message therefore needs
        // 124 bytes.
        int msgLen = 24 + buffer.getSize();

        Debug.lockEnter(this, "writeMessage", "writeLock", writeLock);
        synchronized (writeLock) {
            // Flushes before writing if this record would push the buffer to 64 KiB or beyond; a
            // record larger than the whole buffer still goes in, since ByteArrayOutputStream
            // grows.
            checkFlush(msgLen);

            // Put the message in the buffer; the flush timer writes it out later.

            outStr.writeInt(VCR_MAGIC_MSG);
            // Also enforces write mode and converts the wall-clock time to a relative,
            // non-decreasing stored time.
            writeTimestamp(at);
            outStr.writeShort(msg.getSourceAddress());
            outStr.writeShort(msg.getDestinationAddress());
            outStr.writeShort(msg.getGroupID());
            outStr.writeByte(msg.getChannel());
            outStr.writeByte(msg.getCommand());
            outStr.writeInt(buffer.getSize());
            buffer.writeTo(outStr);

            // Arms the timer only when it is idle, so the limit counts from the oldest unflushed
            // record rather than the newest.
            if (!flushTimer.isScheduled()) {
                flushTimer.scheduleIn(FLUSH_LIMIT);
            }

            empty = false;
            messagesWritten++;
        }
        Debug.lockLeave(this, "writeMessage", "writeLock", writeLock);
    }


    public void writeMarker(byte marker) throws IOException {
        writeMarkerAt(marker, System.currentTimeMillis());
    }


    public void writeMarkerAt(byte marker, long at) throws IOException {
        // Gotta be in write mode.

        Debug.lockEnter(this, "writeMarkerAt", "writeLock", writeLock);
        synchronized (writeLock) {
            // Marker record: magic 4 + timestamp 8 + marker byte 1 = 13 bytes.
            checkFlush(13);

            // Just update the value in the outgoing data stream, and we can forget about it forever

            outStr.writeInt(VCR_MAGIC_MRK);
            writeTimestamp(at);
            outStr.writeByte(marker);

            if (!flushTimer.isScheduled()) {
                flushTimer.scheduleIn(FLUSH_LIMIT);
            }

            empty = false;
        }
        Debug.lockLeave(this, "writeMarkerAt", "writeLock", writeLock);
    }


    public void writeIndexMark(I18nMessage modName, I18nMessage kind, I18nMessage detail) throws IOException {
        // Turns the last stored relative time back into wall-clock time. Before any write both
        // values are -1, giving -2, which falls more than 10 hours (36,000,000 ms) in the past, so
        // the current time is used instead.
        long at = lastTime + timeBase;

        if (at < System.currentTimeMillis() - 10 * 3600000) {
            at = System.currentTimeMillis();
        }

        writeIndexMarkAt(modName, kind, detail, at);
    }


    public void writeIndexMarkAt(I18nMessage modName, I18nMessage kind, I18nMessage detail,
                                 long at) throws IOException {
        // Encoding happens outside writeLock, because it needs no shared state.
        byte[] data = encodeIndexMark(modName, kind, detail);

        Debug.lockEnter(this, "writeIndexMark", "writeLock", writeLock);
        synchronized (writeLock) {
            // Index record: magic 4 + timestamp 8 + length 4 = 16 bytes, plus the encoded data.
            checkFlush(16 + data.length);
            outStr.writeInt(VCR_MAGIC_IDX);
            writeTimestamp(at);

            outStr.writeInt(data.length);
            outStr.write(data, 0, data.length);

            // The header's count is rewritten at the next flush, together with the buffered
            // record.
            indexCount++;

            if (!flushTimer.isScheduled()) {
                flushTimer.scheduleIn(FLUSH_LIMIT);
            }

            empty = false;
        }
        Debug.lockLeave(this, "writeIndexMark", "writeLock", writeLock);

        if (DebugFlags.VCR_INDEX.show()) {
            Debug.message(this,
                    "writeIndexMarkAt",
                    "wrote index mark " +
                            modName.getUnformattedString() +
                            " " +
                            kind.getUnformattedString() +
                            " " +
                            (detail == null ? "N/A" : detail.getUnformattedString()) +
                            " @ " +
                            StringUtils.formatTimeStamp(outTS) +
                            " (" +
                            data.length +
                            " data bytes) to " +
                            this);
        }
    }


    /**
     * Stored times are now - timeBase and never go backwards. First write at now = 1,000,000:
     * timeBase = 999,999 and the stored time is 1. A write at 1,000,500 gives 501. If the clock
     * then drops to 1,000,200, 201 < 501, so timeBase becomes 1,000,200 - 501 and 501 is stored
     * again; later times continue from there.
     */
    private void writeTimestamp(long now) throws IOException {
        checkMode('w');

        long prev = lastTime;
        if (timeBase < 0L) {
            timeBase = now - 1L;
        }

        lastTime = now - timeBase;
        if (lastTime < prev) {
            timeBase = now - prev;
            lastTime = prev;
        }

        outTS = lastTime;
        outStr.writeLong(lastTime);
    }


    // Make sure there is enough room in the output buffer.

    private void checkFlush(int len) throws IOException {
        // Example: 65,000 bytes buffered plus a 600-byte record reaches 65,600 >= 65,536, so the
        // buffer is written out first.
        if (outBuf.size() + len >= OUT_BUFFER_SIZE) {
            flush();
        }
    }


    // Complete the flush, including updating the EOF pointer and flushing current state of the file's metadata.

    private void flush() throws IOException {
        // The buffer is about to be emptied, so any pending timer run is cancelled; the next
        // record arms it again.
        if (flushTimer != null) {
            flushTimer.cancel();
        }

        // With no writer open this only cancels the timer.
        if (writer != null) {
            // Update the last timestamp and index count in the header, then write all buffered data to the file

            writer.seek(VCR_TIME_OFFSET);
            writer.writeLong(lastTime);
            writer.seek(VCR_IDX_OFFSET);
            writer.writeInt(indexCount);


            // Retrieve the position of the end of file. We are responsible for getting the write pointer back. We also do
            // not declare this function synchronized, so in order to avoid flush clobbering we must take care to make sure
            // only one thread flushes at any given time, using externally supplied synchronization.

            long endPos = writer.length();
            writer.seek(endPos);

            outStr.flush();

            int nBytes = outBuf.size();
            // The buffered bytes go to the writer at endPos through copyStr, and the buffer is
            // reset for reuse.
            outBuf.writeTo(copyStr);
            outBuf.reset();
            if (nBytes > 0) {
                bytesWritten += nBytes;
            }

            // Checked after writing, so the data is kept and only later messages are refused.
            // Example: endPos 1,073,741,000 plus 1,000 bytes exceeds 1,073,741,823 and sets the
            // flag.
            if (endPos + nBytes > VCR_MAX_LENGTH) {
                fileTooLong = true;
                Debug.message(this,
                        "flush",
                        "Recording file " +
                                this +
                                " has exceeded maximum length at " +
                                (endPos + nBytes));
            }

            // The writer should now sit exactly at endPos + nBytes; any other position is reported
            // under debug.
            if (DebugFlags.VCR_FILE.show()) {
                long curPos = writer.getFilePointer();
                if (curPos != endPos + nBytes) {
                    Debug.message(this,
                            "flush",
                            "Positioning failure: clobbered " +
                                    nBytes +
                                    " bytes at " +
                                    (curPos - nBytes) +
                                    " .. " +
                                    curPos +
                                    " of file " +
                                    this);
                }
            }
        }
    }


    /**
     * Rewinds to the first record and restarts message numbering at 0.
     */
    public void reset() throws IOException {
        checkMode('r');
        addToHistory("reset", IO_OP_SEEK, VCR_MSG_OFFSET);
        reader.seek(VCR_MSG_OFFSET);
        msgIndex = 0L;
    }


    /**
     * Picks the last session whose start time is at or before target. Example: sessions at 0@28,
     * 5000@900 and 9000@1500 with target 7000 seek to offset 900 and return 5000. Without
     * sessions, the default is offset 28 and time 0.
     */
    public long resetNearest(long target) throws IOException {
        checkMode('r');

        long sessionOffset = VCR_MSG_OFFSET;
        long sessionTimestamp = 0L;
        long sessionIndex = 0L;

        // Walk the list of sessions looking for the last session starting at or before the target time.

        if (sessions != null) {
            synchronized (sessions) {
                Iterator itr = sessions.iterator();
                while (itr.hasNext()) {
                    SessionEntry cur = (SessionEntry) itr.next();

                    if (cur.timestamp > target) {
                        break;
                    } else {
                        sessionOffset = cur.offset;
                        sessionTimestamp = cur.timestamp;
                        sessionIndex = cur.index;
                    }
                }
            }
        }

        addToHistory("resetNearest", IO_OP_SEEK, sessionOffset);
        reader.seek(sessionOffset);
        msgIndex = sessionIndex;

        if (DebugFlags.VCR_FILE.show()) {
            Debug.message(this, "resetNearest", "Reset to " + sessionOffset + " for time " + target);
        }

        return sessionTimestamp;
    }


    /**
     * Keeps sessions sorted by timestamp. An equal timestamp keeps the smaller offset, updating
     * the index with it; otherwise the entry is inserted before the first later session or
     * appended. Example: [0, 5000] plus 3000 gives [0, 3000, 5000], and 5000 again at a lower
     * offset replaces that entry's offset.
     */
    private void createSessionEntry(long ts, long off, long idx) {
        if (sessions == null) {
            return;
        }

        synchronized (sessions) {
            int i = 0;

            while (i < sessions.size()) {
                SessionEntry curSession = (SessionEntry) sessions.get(i);

                if (curSession.timestamp < ts) {
                    i++;
                } else {
                    if (curSession.timestamp == ts) {
                        if (curSession.offset > off) {
                            curSession.offset = off;
                            curSession.index = idx;

                            if (DebugFlags.VCR_FILE.show()) {
                                Debug.message(this,
                                        "createSessionEntry",
                                        "Updated session [" +
                                                i +
                                                "] " +
                                                ts +
                                                " @" +
                                                off +
                                                " #" +
                                                idx);
                            }
                        }
                    } else {
                        SessionEntry startEntry = new SessionEntry(ts, off, idx);
                        sessions.add(i, startEntry);

                        if (DebugFlags.VCR_FILE.show()) {
                            Debug.message(this,
                                    "createSessionEntry",
                                    "New session [" +
                                            i +
                                            "] " +
                                            ts +
                                            " @" +
                                            off +
                                            " #" +
                                            idx);
                        }
                    }

                    break;
                }
            }

            // Later than every known session: append it.
            if (i >= sessions.size()) {
                sessions.add(new SessionEntry(ts, off, idx));
            }
        }
    }


    /**
     * Read the next message from the file, advancing the file pointer.
     *
     * @return the next VCR entry in the file
     *
     * @throws EOFException at the end of the file
     * @throws IOException on I/O errors
     */
    public VCREntry read() throws IOException {
        // Each bound is checked twice. Data past the logical (expected) length is corruption and
        // raises StreamCorruptedException. Data within it but past the bytes now present raises
        // UnexpectedEOFException, because for a URL the missing bytes may still arrive.
        VCREntry entry = null;
        checkMode('r');

        int magic = 0;
        long off = reader.getFilePointer();
        long readOffset = off;
        long readTimestamp = CURRENT_TIME;

        // Starting at or past the logical end is the normal end of the recording and raises a
        // plain EOFException.
        if (off >= reader.getExpectedLength()) {
            throw new EOFException();
        }

        if (off + 4L > reader.getExpectedLength()) {
            Debug.error(this,
                    "read",
                    "Magic number at offset " +
                            off +
                            " 0x" +
                            Long.toHexString(off) +
                            " exceeds logical file length (" +
                            reader.getExpectedLength() +
                            ")\n" +
                            this);
            throw new StreamCorruptedException("Corrupted VCR file, message header incomplete");
        }

        if (off + 4L > reader.length()) {
            Debug.error(this,
                    "read",
                    "Magic number at offset " +
                            off +
                            " 0x" +
                            Long.toHexString(off) +
                            " exceeds file length\n" +
                            this);
            throw new UnexpectedEOFException(this, "Incomplete VCR file");
        }

        try {
            addToHistory("read(magic)", IO_OP_READ, off);
            magic = reader.readInt();
        } catch (EOFException eof) {
            Debug.error(this,
                    "read",
                    "EOF part way through magic number at offset " +
                            off +
                            " 0x" +
                            Long.toHexString(off) +
                            "\n" +
                            this);
            throw new StreamCorruptedException("Corrupted VCR file, EOF in magic number");
        }

        // Annotations are interleaved among records and carry no playback data, so each is skipped
        // whole: magic 4 + length 4 + data + link 8, which is len + 16 bytes. The checks then
        // repeat for the magic that follows.
        while (magic == VCR_MAGIC_ANN) {
            // An annotation record needs a known chain, which readAnnotations sets up on open.
            if (lastAnnotation < 0) {
                Debug.error(this,
                        "read",
                        "Annotation found with no annotation chain header " +
                                "at " +
                                off +
                                " 0x" +
                                Long.toHexString(off) +
                                "\n" +
                                this);
                throw new StreamCorruptedException("Corrupted VCR file, annotation without chain");
            }

            if (off + 8L > reader.getExpectedLength()) {
                Debug.error(this,
                        "read",
                        "Annotation header at offset " +
                                off +
                                " 0x" +
                                Long.toHexString(off) +
                                " exceeds logical file length (" +
                                reader.getExpectedLength() +
                                ")\n" +
                                this);
                throw new StreamCorruptedException("Corrupted VCR file, message header incomplete");
            }

            if (off + 8L > reader.length()) {
                Debug.error(this,
                        "read",
                        "Annotation header at offset " +
                                off +
                                " 0x" +
                                Long.toHexString(off) +
                                " exceeds file length\n" +
                                this);
                throw new UnexpectedEOFException(this, "Incomplete VCR file");
            }

            int len = -1;

            try {
                addToHistory("read(anno-len)", IO_OP_READ, off + 4L);
                len = reader.readInt();
            } catch (EOFException eof) {
                Debug.error(this,
                        "read",
                        "EOF part way through magic number at offset " +
                                off +
                                " 0x" +
                                Long.toHexString(off) +
                                "\n" +
                                this);
                throw new StreamCorruptedException("Corrupted VCR file, EOF in annotation header");
            }

            if (off + len + 16L > reader.getExpectedLength()) {
                Debug.error(this,
                        "read",
                        "Annotation at offset " +
                                off +
                                " 0x" +
                                Long.toHexString(off) +
                                " has length(" +
                                len +
                                ") exceeding logical file length (" +
                                reader.getExpectedLength() +
                                ")\n" +
                                this);
                throw new StreamCorruptedException("Corrupted VCR file, bad annotation length");
            }

            if (off + len + 16L > reader.length()) {
                Debug.error(this,
                        "read",
                        "Annotation at offset " +
                                off +
                                " 0x" +
                                Long.toHexString(off) +
                                " has length(" +
                                len +
                                ") exceeding file length\n" +
                                this);
                throw new UnexpectedEOFException(this, "Incomplete VCR file");
            }

            try {
                off += len + 16;
                addToHistory("read(skip-anno)", IO_OP_SEEK, off);
                reader.seek(off);
            } catch (EOFException eof) {
                Debug.error(this,
                        "read",
                        "EOF part way through annotation at offset " +
                                off +
                                " 0x" +
                                Long.toHexString(off) +
                                "\n" +
                                this);
                throw new StreamCorruptedException("Corrupted VCR file, EOF in annotation");
            }

            if (off >= reader.getExpectedLength()) {
                throw new EOFException();
            }

            if (off + 4L > reader.getExpectedLength()) {
                Debug.error(this,
                        "read",
                        "Magic number at offset " +
                                off +
                                " 0x" +
                                Long.toHexString(off) +
                                " exceeds logical file length (" +
                                reader.getExpectedLength() +
                                ")\n" +
                                this);
                throw new StreamCorruptedException("Corrupted VCR file, message header incomplete");
            }

            if (off + 4L > reader.length()) {
                Debug.error(this,
                        "read",
                        "Magic number at offset " +
                                off +
                                " 0x" +
                                Long.toHexString(off) +
                                " exceeds file length\n" +
                                this);
                throw new UnexpectedEOFException(this, "Incomplete VCR file");
            }

            try {
                addToHistory("read(magic-2)", IO_OP_READ, off);
                magic = reader.readInt();
            } catch (EOFException eof) {
                Debug.error(this,
                        "read",
                        "EOF part way through magic number at offset " +
                                off +
                                " 0x" +
                                Long.toHexString(off) +
                                "\n" +
                                this);
                throw new StreamCorruptedException("Corrupted VCR file, EOF in magic number");
            }
        }

        // After any skipped annotations, the record actually returned starts here; lastReadPos
        // takes this value.
        readOffset = off;
        if (magic == VCR_MAGIC_MRK) {
            if (off + 13L > reader.getExpectedLength()) {
                Debug.error(this,
                        "read",
                        "Message header at offset " +
                                off +
                                " 0x" +
                                Long.toHexString(off) +
                                " exceeds logical file length (" +
                                reader.getExpectedLength() +
                                ")\n" +
                                this);
                throw new StreamCorruptedException("Corrupted VCR file, message header incomplete");
            }

            if (off + 13L > reader.length()) {
                Debug.error(this,
                        "read",
                        "Message header at offset " +
                                off +
                                " 0x" +
                                Long.toHexString(off) +
                                " exceeds file length\n" +
                                this);
                throw new UnexpectedEOFException(this, "Incomplete VCR file");
            }

            long ts;
            byte marker;

            try {
                addToHistory("read(marker)", IO_OP_READ, off + 4L);
                ts = reader.readLong();
                marker = reader.readByte();
            } catch (EOFException eof) {
                Debug.error(this,
                        "read",
                        "EOF part way through marker header at offset " +
                                off +
                                " 0x" +
                                Long.toHexString(off) +
                                "\n" +
                                this);
                throw new StreamCorruptedException("Corrupted VCR file, EOF in message");
            }

            // A disconnect ends a session, so the next session starts right after this 13-byte
            // marker with the current message index; resetNearest can then jump there.
            if (marker == VCR_DISCONNECT) {
                createSessionEntry(ts, off + 13L, msgIndex);
            }

            // Each entry records its time, its sequence number, its file offset and its total size
            // on disk.
            entry = new VCREntry(ts, msgIndex++, off, 13, marker);
            readTimestamp = ts;
        } else if (magic == VCR_MAGIC_MSG) {
            int len = -1;

            if (off + 24L > reader.getExpectedLength()) {
                Debug.error(this,
                        "read",
                        "Message header at offset " +
                                off +
                                " 0x" +
                                Long.toHexString(off) +
                                " exceeds logical file length (" +
                                reader.getExpectedLength() +
                                ")\n" +
                                this);
                throw new StreamCorruptedException("Corrupted VCR file, message header incomplete");
            }

            if (off + 24L > reader.length()) {
                Debug.error(this,
                        "read",
                        "Message header at offset " +
                                off +
                                " 0x" +
                                Long.toHexString(off) +
                                " exceeds file length\n" +
                                this);
                throw new UnexpectedEOFException(this, "Incomplete VCR file");
            }

            long ts;
            short src, dst, grp;
            byte chnl, cmd;

            try {
                addToHistory("read(message-header)", IO_OP_READ, off + 4L);
                ts = reader.readLong();
                src = reader.readShort();
                dst = reader.readShort();
                grp = reader.readShort();
                chnl = reader.readByte();
                cmd = reader.readByte();
                len = reader.readInt();
            } catch (EOFException eof) {
                Debug.error(this,
                        "read",
                        "EOF part way through message header at offset " +
                                off +
                                " 0x" +
                                Long.toHexString(off) +
                                "\n" +
                                this);
                throw new StreamCorruptedException("Corrupted VCR file, EOF in message");
            }

            // Lengths outside 0..4,000,000 bytes are treated as corruption before any buffer is
            // allocated for them.
            if (len < 0 || len > 4000000) {
                Debug.error(this,
                        "read",
                        "Invalid message at offset " +
                                off +
                                " 0x" +
                                Long.toHexString(off) +
                                " (" +
                                "src=" +
                                src +
                                ",dst=" +
                                dst +
                                ",grp=" +
                                grp +
                                "chnl=" +
                                chnl +
                                ",cmd=" +
                                cmd +
                                ",len=" +
                                len +
                                ")" +
                                "\n" +
                                this);
                throw new StreamCorruptedException("Corrupted VCR file, bad message length");
            }

            if (off + len + 24L > reader.getExpectedLength()) {
                Debug.error(this,
                        "read",
                        "Message at offset " +
                                off +
                                " 0x" +
                                Long.toHexString(off) +
                                " has length(" +
                                len +
                                ") exceeding logical file length (" +
                                reader.getExpectedLength() +
                                ")\n" +
                                this);
                throw new StreamCorruptedException("Corrupted VCR file, message too long");
            }

            if (off + len + 24L > reader.length()) {
                Debug.error(this,
                        "read",
                        "Message at offset " +
                                off +
                                " 0x" +
                                Long.toHexString(off) +
                                " has length(" +
                                len +
                                ") exceeding file length\n" +
                                this);
                throw new UnexpectedEOFException(this, "Incomplete VCR file");
            }

            byte[] content;

            try {
                content = new byte[len];
                addToHistory("read(message-body)", IO_OP_READ, off + 20L);
                reader.readFully(content);
            } catch (EOFException eof) {
                Debug.error(this,
                        "read",
                        "EOF part way through message body at offset " +
                                off +
                                " 0x" +
                                Long.toHexString(off) +
                                (len >= 0 ? " body at " + (off + 20L) + " len=" + len : "") +
                                "\n" +
                                this);
                throw new StreamCorruptedException("Corrupted VCR file, EOF in message");
            }

            MessageEvent msg = MessageEvent.getInstance(this, src, dst, grp, (byte) 2, chnl, cmd, content);
            // The total size counts the 24-byte header plus the content.
            entry = new VCREntry(ts, msgIndex++, off, len + 24, msg);
            readTimestamp = ts;
        } else if (magic == VCR_MAGIC_IDX) {
            if (off + 16L > reader.getExpectedLength()) {
                Debug.error(this,
                        "read",
                        "Index mark at offset " +
                                off +
                                " 0x" +
                                Long.toHexString(off) +
                                " exceeds logical file length (" +
                                reader.getExpectedLength() +
                                ")\n" +
                                this);
                throw new StreamCorruptedException("Corrupted VCR file, bad index length");
            }

            if (off + 16L > reader.length()) {
                Debug.error(this,
                        "read",
                        "Index mark at offset " +
                                off +
                                " 0x" +
                                Long.toHexString(off) +
                                " exceeds file length\n" +
                                this);
                throw new UnexpectedEOFException(this, "Incomplete VCR file");
            }

            long ts;
            int len = -1;

            try {
                addToHistory("read(index-time)", IO_OP_READ, off + 4L);
                ts = reader.readLong();
                addToHistory("read(index-len)", IO_OP_READ, off + 12L);
                len = reader.readInt();
            } catch (EOFException eof) {
                Debug.error(this,
                        "read",
                        "EOF part way through index mark header at offset " +
                                off +
                                " 0x" +
                                Long.toHexString(off) +
                                "\n" +
                                this);
                throw new StreamCorruptedException("Corrupted VCR file, EOF in message");
            }

            // A negative length is caught together with the logical-length check, before the data
            // array is allocated.
            if (len < 0 || off + len + 16L > reader.getExpectedLength()) {
                Debug.error(this,
                        "read",
                        "Index mark at offset " +
                                off +
                                " 0x" +
                                Long.toHexString(off) +
                                " has length(" +
                                len +
                                ") exceeding logical file length (" +
                                reader.getExpectedLength() +
                                ")\n" +
                                this);
                throw new StreamCorruptedException("Corrupted VCR file, bad index length");
            }

            if (off + len + 16L > reader.length()) {
                Debug.error(this,
                        "read",
                        "Index mark at offset " +
                                off +
                                " 0x" +
                                Long.toHexString(off) +
                                " has length(" +
                                len +
                                ") exceeding file length\n" +
                                this);
                throw new UnexpectedEOFException(this, "Incomplete VCR file");
            }

            byte[] indexData = new byte[len];

            addToHistory("read(read-index)", IO_OP_READ, off);
            try {
                reader.readFully(indexData);
            } catch (EOFException eof) {
                Debug.error(this,
                        "read",
                        "EOF part way through index mark data at " +
                                off +
                                " 0x" +
                                Long.toHexString(off) +
                                " reading " +
                                len +
                                " bytes\n" +
                                this);
                throw new StreamCorruptedException("Corrupted VCR file, EOF in index mark");
            }

            // The mark is decoded with the record's own timestamp, and its total size is the
            // 16-byte header plus the data.
            entry = new VCREntry(ts, msgIndex++, off, len + 16, decodeIndexMark(indexData, ts));
            readTimestamp = ts;
        } else {
            Debug.error(this,
                    "read",
                    "Invalid magic number " +
                            Integer.toHexString(magic) +
                            " at " +
                            off +
                            " 0x" +
                            Long.toHexString(off) +
                            "\n" +
                            this);
            throw new StreamCorruptedException("Corrupted VCR file, invalid magic number");
        }

        lastReadPos = readOffset;
        // Only a non-negative record time updates lastReadTime.
        if (readTimestamp >= 0) {
            lastReadTime = readTimestamp;
        }

        return entry;
    }


    /**
     * Retrieve the timestamp of the next message to be read from this file. The file pointer is left unmodified.
     *
     * @return the timestamp of the next message to be read
     *
     * @throws IOException on I/O errors, including reaching the end of the file
     */
    public long getNextTime() throws IOException {
        // Peeks ahead without consuming anything: the file pointer is restored in the finally
        // block, even when EOF or an error ends the look-ahead.
        checkMode('r');

        long mark = reader.getFilePointer();
        long ts;


        // Scroll past any annotations which appear here.

        try {
            addToHistory("getNextTime", IO_OP_READ, mark);
            int magic = reader.readInt();

            // Skips annotations like read() does: after the magic and length, pos advances over
            // length + data + link (dataLen + 12), then past the next magic, so the following
            // readLong is that record's timestamp, since messages, markers and index marks all
            // store it right after the magic.
            long pos = mark + 4;
            while (magic == VCR_MAGIC_ANN) {
                int dataLen = reader.readInt();
                pos += dataLen + 12;
                addToHistory("getNextTime", IO_OP_SEEK, pos);
                reader.seek(pos);
                addToHistory("getNextTime", IO_OP_READ, pos);
                magic = reader.readInt();
                pos += 4;
            }

            // This will be a message, whether a regular event or a disconnect marker.

            ts = reader.readLong();
        } finally {
            addToHistory("getNextTime", IO_OP_SEEK, mark);
            reader.seek(mark);
        }

        return ts;
    }


    public String toString() {
        StringBuffer buf = new StringBuffer("VCRFile '");

        // A URL source also shows its local file, which is null for the URL constructor.
        if (url != null) {
            buf.append(url);
            buf.append('(');
            buf.append(file);
            buf.append(')');
        } else {
            buf.append(file);
        }

        buf.append('\'');

        return buf.toString();
    }


    /**
     * 'r' requires a read open, while 'w' accepts both 'w' and 'a'; any other requested mode
     * passes without a check.
     */
    private void checkMode(char reqd) {
        switch (reqd) {
            case 'r':
                if (openMode == 'r') {
                    break;
                }

                throw new IllegalStateException(this + " is not open for reading.");
            case 'w':
                if (openMode == 'w' || openMode == 'a') {
                    break;
                }

                throw new IllegalStateException(this + " is not open for writing.");
        }
    }


    // BufferFillListener methods :

    public void onBufferReset(BufferFillEvent e) {
        // Only a restart from the beginning of the stream is supported, because the parser's state
        // cannot be rebuilt mid-file. Everything is cleared so parsing starts again at the header.
        if (e.getCurrentLength() > 0L) {
            throw new UnsupportedOperationException("Reset position is not at BOF");
        }

        bufReceived = 0L;
        bufLookFor = LOOK_HEADER;
        bufSkip = 0;
        bufCRC = null;
        bufHeader = 0;
        bufMagic = 0;
        bufTS = 0;
        bufLN = 0;
        bufDataIdx = 0;
        bufData = null;
        msgCount = 0;
        lastAvailable = CURRENT_TIME;
    }


    /**
     * Runs once the stream is complete. If parsing stopped short of the header's end time, the
     * missing span is reported; otherwise an error is raised only when the parser is not at a
     * record boundary (no pending skip and waiting for a magic).
     */
    public void onBufferDone(BufferFillEvent e) {
        bufReceived = e.getCurrentLength();

        if (lastTime > lastAvailable) {
            Debug.error(this,
                    "onBufferWrite",
                    "Data read did not reach timestamp from header, read to " +
                            lastAvailable +
                            " " +
                            StringUtils.formatTimeStamp(lastAvailable) +
                            ", expected " +
                            lastTime +
                            " " +
                            StringUtils.formatTimeStamp(lastTime) +
                            ", final " +
                            (lastTime - lastAvailable) +
                            " millisecs are missing.");

            RuntimeException ex = new RuntimeException("Recording incomplete by timestamps.");
            // The gap is rounded to whole seconds: a shortfall of 2,400 ms reports 2 and 2,600 ms
            // reports 3.
            String msg = i18n.getString("VCRFile.missingTimeMsg", ((lastTime - lastAvailable + 500) / 1000) + "");
            e.fireParseError(3, ex, msg, 10);
        } else {
            if (bufSkip != 0 || bufLookFor != LOOK_MAGIC) {
                RuntimeException ex = new RuntimeException("Recording incomplete by parser.");
                String msg = i18n.getString("VCRFile.unexpectedEOFMsg");
                e.fireParseError(3, msg, 10);
            }
        }

        // The end time is lowered to what was actually parsed, so players do not seek past the
        // available data.
        lastTime = lastAvailable;
        parseCompleted = true;

        addToHistory("onBufferWrite", IO_OP_DONE, e.getCurrentLength());

        if (DebugFlags.VCR_PARSER.show()) {
            Debug.message(this,
                    "onBufferWrite",
                    "Parser finished at " +
                            bufReceived +
                            " 0x" +
                            Long.toHexString(bufReceived) +
                            " lastTime=" +
                            lastTime +
                            " " +
                            StringUtils.formatTimeStamp(lastTime));
        }
    }


    /**
     * Feeds each byte of the new buffer through the state machine. The state persists in the buf*
     * fields, so any field can span two buffers, and a buffer status event is sent even when
     * parsing throws.
     */
    public void onBufferWrite(BufferFillEvent e) {
        byte[] data = e.getLastBuffer();
        bufReceived = e.getCurrentLength();

        try {
            // The file offset of the buffer's first byte: if 4096 bytes have arrived in total and
            // this buffer holds 1024 of them, it starts at 3072.
            long bufStartPos = e.getCurrentLength() - e.getLastLength();

            addToHistory("onBufferWrite", IO_OP_SEEK, bufStartPos);
            addToHistory("onBufferWrite", IO_OP_WRITE, bufStartPos);

            if (bufCRC == null) {
                bufCRC = new CRC32();
            }
            bufCRC.update(data, 0, e.getLastLength());

            int remaining = e.getLastLength();
            int offset = 0;

            while (remaining > 0) {
                // Skips as much of the pending count as this buffer holds. Example: bufSkip 300
                // with 120 bytes remaining leaves 180 to skip from the next buffer.
                if (bufSkip > 0) {
                    if (bufSkip > remaining) {
                        if (DebugFlags.VCR_PARSER.show()) {
                            Debug.message(this,
                                    "onBufferWrite",
                                    "Skipping " +
                                            remaining +
                                            " / " +
                                            bufSkip);
                        }
                        bufSkip -= remaining;
                        offset += remaining;
                        remaining = 0;
                    } else {
                        if (DebugFlags.VCR_PARSER.show()) {
                            Debug.message(this, "onBufferWrite", "Skipping " + bufSkip);
                        }
                        remaining -= bufSkip;
                        offset += bufSkip;
                        bufSkip = 0;
                    }

                    continue;
                }

                if (DebugFlags.VCR_PARSER.show()) {
                    Debug.message(this,
                            "onBufferWrite",
                            "Parser mode: " +
                                    bufLookFor +
                                    " " +
                                    LOOK_NAME[bufLookFor] +
                                    " at " +
                                    offset +
                                    ": " +
                                    ((data[offset] & 0xff) < 16 ? "0" : "") +
                                    Integer.toHexString(data[offset] & 0xff) +
                                    ((data[offset] < 0x20 || data[offset] > 0x7e) ? "" : " " + ((char) data[offset])));
                }

                switch (bufLookFor) {
                    case LOOK_HEADER:
                        // The first 8 bytes are assembled into one long; once bufSkip reaches -8
                        // they are compared to VCR_TAG in the high 32 bits and VCR_VER_13 in the
                        // low 32 bits.
                        bufHeader = (bufHeader << 8) + (data[offset++] & 0xff);
                        remaining--;
                        bufSkip--;
                        if (bufSkip == -SKIP_HEADER_BYTES) {
                            // A bad header is reported to the fill listener, but parsing continues
                            // with the header layout assumed.
                            if (bufHeader != 0x56435200312E3300L) {
                                Debug.error(this,
                                        "onBufferWrite",
                                        "Invalid header 0x" +
                                                Long.toHexString(bufHeader) +
                                                " at " +
                                                (offset - SKIP_HEADER_BYTES) +
                                                " in buffer at file position " +
                                                bufStartPos +
                                                "\n" +
                                                StringUtils.dumpBytes(data, offset - 128, 256, bufStartPos));

                                RuntimeException ex = new RuntimeException("Invalid magic number in VCR header.");
                                String msg = i18n.getString("VCRFile.badFileHeaderMsg");
                                e.fireParseError(3, ex, msg, 9);
                            }

                            // Skips the 16 bytes of timestamp and annotation link (offsets 8..23)
                            // to reach the index count at 24.
                            bufSkip = (int) (VCR_IDX_OFFSET - SKIP_HEADER_BYTES);
                            bufLookFor = LOOK_INDEX_LENGTH;
                            bufLN = 0;
                        }
                        break;

                    case LOOK_INDEX_LENGTH:
                        // Read the index count from the header.

                        bufLN = (bufLN << 8) + (data[offset++] & 0xff);
                        remaining--;
                        bufSkip--;
                        // After the 4-byte count the parser waits for the first record's magic at
                        // offset 28.
                        if (bufSkip == -SKIP_LEN_BYTES) {
                            indexCount = bufLN;
                            bufSkip = 0;
                            bufLookFor = LOOK_MAGIC;
                            bufMagic = 0;
                        }

                        break;

                    case LOOK_MAGIC:
                    case LOOK_RESYNC:
                        bufMagic = (bufMagic << 8) + (data[offset++] & 0xff);
                        remaining--;
                        bufSkip--;
                        // While resyncing, each byte must extend a prefix of VCR_MAGIC_MSG. After
                        // one byte bufSkip is -1 and the shift is 24, so the byte must equal the
                        // magic's top byte; after two, the top two bytes. A mismatch restarts the
                        // search at the next byte.
                        if (bufLookFor == LOOK_RESYNC && bufSkip > -SKIP_MAGIC_BYTES) {
                            // Not there yet, keep looking

                            int prefix = VCR_MAGIC_MSG >> (SKIP_MAGIC_BYTES + bufSkip) * 8;

                            if (bufMagic != prefix) {
                                bufSkip = 0;
                                bufMagic = 0;
                            }
                        } else if (bufSkip == -SKIP_MAGIC_BYTES) {
                            bufSkip = 0;

                            // Messages, markers and index marks continue with a timestamp;
                            // annotations continue with their length.
                            if (bufMagic == VCR_MAGIC_MSG) {
                                bufLookFor = LOOK_TIMESTAMP;
                            } else if (bufMagic == VCR_MAGIC_MRK) {
                                bufLookFor = LOOK_TIMESTAMP;
                            } else if (bufMagic == VCR_MAGIC_ANN) {
                                bufLookFor = LOOK_ANNOT_LEN;
                            } else if (bufMagic == VCR_MAGIC_IDX) {
                                bufLookFor = LOOK_TIMESTAMP;
                            } else {
                                // Only the first bad magic is reported, and the parser switches to
                                // resync; later misses during resync just clear the accumulator.
                                // Because the resync prefix is shared by all four magics, the
                                // fourth byte can complete any of them.
                                if (bufLookFor != LOOK_RESYNC) {
                                    Debug.error(this,
                                            "onBufferWrite",
                                            "Invalid magic number 0x" +
                                                    Integer.toHexString(bufMagic) +
                                                    " at " +
                                                    (offset - SKIP_MAGIC_BYTES) +
                                                    " in buffer at file position " +
                                                    bufStartPos +
                                                    "\n" +
                                                    StringUtils.dumpBytes(data, offset - 128, 256, bufStartPos));

                                    RuntimeException ex = new RuntimeException("Invalid magic number in message.");
                                    String msg = i18n.getString("VCRFile.badJujuMsg");
                                    e.fireParseError(3, ex, msg, 9);

                                    bufLookFor = LOOK_RESYNC;
                                }
                                bufMagic = 0;
                            }
                        }

                        break;

                    case LOOK_TIMESTAMP:
                        bufTS = (bufTS << 8) + (data[offset++] & 0xff);
                        remaining--;
                        bufSkip--;
                        if (bufSkip == -SKIP_TS_BYTES) {
                            // Timestamp reversals and times past the header's end time are logged
                            // only; the record is still accepted.
                            if (bufTS < lastAvailable) {
                                Debug.error(this,
                                        "onBufferWrite",
                                        "Timestamp reversion " +
                                                bufTS +
                                                " read after " +
                                                lastAvailable +
                                                " at " +
                                                (offset - SKIP_TS_BYTES) +
                                                " in buffer at file position " +
                                                bufStartPos +
                                                "\n" +
                                                StringUtils.dumpBytes(data, offset - 128, 256, bufStartPos));
                            }

                            if (bufTS > lastTime && lastTime > 0L) {
                                Debug.error(this,
                                        "onBufferWrite",
                                        "Timestamp " +
                                                bufTS +
                                                " is after end time " +
                                                lastTime +
                                                " at " +
                                                (offset - SKIP_TS_BYTES) +
                                                " in buffer at file position " +
                                                bufStartPos +
                                                "\n" +
                                                StringUtils.dumpBytes(data, offset - 128, 256, bufStartPos));
                            }

                            // Messages skip source, destination, group, channel and command (8
                            // bytes) before their length field, and a message's time becomes the
                            // available time.
                            if (bufMagic == VCR_MAGIC_MSG) {
                                bufSkip = 8;
                                bufLookFor = LOOK_MSG_LEN;
                                lastAvailable = bufTS;
                                msgCount++;
                            } else if (bufMagic == VCR_MAGIC_MRK) {
                                bufSkip = SKIP_MARKER_OFFSET;
                                bufLookFor = LOOK_MAGIC;
                                bufMagic = 0;
                                lastAvailable = bufTS;
                                msgCount++;
                            } else if (bufMagic == VCR_MAGIC_IDX) {
                                bufSkip = 0;
                                bufLookFor = LOOK_MSG_LEN;
                                lastAvailable = bufTS;
                                msgCount++;
                            } else {
                                Debug.error(this,
                                        "onBufferWrite",
                                        "Unexpected timestamp 0x" +
                                                Long.toHexString(bufTS) +
                                                " after magic 0x" +
                                                Integer.toHexString(bufMagic) +
                                                " at " +
                                                (offset - SKIP_TS_BYTES) +
                                                " in buffer at file position " +
                                                bufStartPos +
                                                "\n" +
                                                StringUtils.dumpBytes(data, offset - 128, 256, bufStartPos));

                                bufSkip = 0;
                                bufLookFor = LOOK_RESYNC;
                                bufMagic = 0;
                            }

                            bufTS = 0;
                        }
                        break;

                    case LOOK_MSG_LEN:
                        bufLN = (bufLN << 8) + (data[offset++] & 0xff);
                        remaining--;
                        bufSkip--;
                        if (bufSkip == -SKIP_LEN_BYTES) {
                            if (bufMagic == VCR_MAGIC_MSG) {
                                // A message body is skipped, since only timestamps and index marks
                                // matter to the parser.
                                bufSkip = bufLN;
                                bufLookFor = LOOK_MAGIC;
                                bufMagic = 0;
                            } else if (bufMagic == VCR_MAGIC_IDX) {
                                // offset already points just past the length field, so bufStartPos
                                // + offset is the file offset of the mark's data; data ending
                                // beyond the total stream length sends the parser into resync.
                                if (bufLN < 0 || bufStartPos + offset + bufLN > e.getTotalLength()) {
                                    Debug.error(this,
                                            "onBufferWrite",
                                            "Index mark data length exceeds EOF: " +
                                                    bufLN +
                                                    " at " +
                                                    (offset - SKIP_LEN_BYTES) +
                                                    " in buffer at file " +
                                                    "position " +
                                                    bufStartPos +
                                                    "\n" +
                                                    StringUtils.dumpBytes(data, offset - 128, 256, bufStartPos));
                                    bufSkip = 0;
                                    bufLookFor = LOOK_RESYNC;
                                    bufMagic = 0;
                                } else {
                                    // Large marks are only warned about and are still read.
                                    if (bufLN > 4096) {
                                        Debug.message(this,
                                                "onBufferWrite",
                                                "Warning: excessive index data length " +
                                                        bufLN +
                                                        " at " +
                                                        (offset - SKIP_LEN_BYTES) +
                                                        " in buffer at file " +
                                                        "position " +
                                                        bufStartPos +
                                                        "\n" +
                                                        StringUtils.dumpBytes(data, offset - 128, 256, bufStartPos));
                                    }

                                    bufDataIdx = 0;
                                    bufData = new byte[bufLN];
                                    bufLookFor = LOOK_READ_DATA;
                                }
                            } else {
                                Debug.error(this,
                                        "onBufferWrite",
                                        "Unexpected message length " +
                                                bufLN +
                                                " after magic 0x" +
                                                Integer.toHexString(bufMagic) +
                                                " at " +
                                                (offset - SKIP_LEN_BYTES) +
                                                " in buffer at file position " +
                                                bufStartPos +
                                                "\n" +
                                                StringUtils.dumpBytes(data, offset - 128, 256, bufStartPos));
                                bufSkip = 0;
                                bufLookFor = LOOK_RESYNC;
                                bufMagic = 0;
                            }

                            bufLN = 0;
                        }
                        break;

                    case LOOK_ANNOT_LEN:
                        bufLN = (bufLN << 8) + (data[offset++] & 0xff);
                        remaining--;
                        bufSkip--;
                        if (bufSkip == -SKIP_LEN_BYTES) {
                            if (bufMagic == VCR_MAGIC_ANN) {
                                // Annotations are skipped back into MAGIC mode after data is skipped.
                                bufSkip = bufLN + SKIP_TS_BYTES;
                                bufLookFor = LOOK_MAGIC;
                                bufMagic = 0;
                            } else {
                                Debug.error(this,
                                        "onBufferWrite",
                                        "Unexpected annotation length " +
                                                bufLN +
                                                " after magic 0x" +
                                                Integer.toHexString(bufMagic) +
                                                " at " +
                                                (offset - SKIP_LEN_BYTES) +
                                                " in buffer at file position " +
                                                bufStartPos +
                                                "\n" +
                                                StringUtils.dumpBytes(data, offset - 128, 256, bufStartPos));
                                bufSkip = 0;
                                bufLookFor = LOOK_RESYNC;
                                bufMagic = 0;
                            }

                            bufLN = 0;
                        }
                        break;

                    case LOOK_READ_DATA:
                        // This state is entered only after an index mark's length; any other magic
                        // here is logged, and the copy continues anyway.
                        if (bufMagic != VCR_MAGIC_IDX) {
                            Debug.error(this,
                                    "onBufferWrite",
                                    "Unexpected state " +
                                            bufLookFor +
                                            " for magic 0x" +
                                            Integer.toHexString(bufMagic) +
                                            " at " +
                                            offset +
                                            " in buffer at file position " +
                                            bufStartPos +
                                            "\n" +
                                            StringUtils.dumpBytes(data, offset - 128, 256, bufStartPos));
                        }

                        // Copies one byte per loop pass, so a mark's data may arrive over several
                        // buffers.
                        if (bufData != null && bufDataIdx < bufData.length) {
                            bufData[bufDataIdx++] = data[offset++];
                            remaining--;
                        }

                        // The mark is stamped with lastAvailable, which was set from this mark's
                        // own timestamp.
                        if (bufDataIdx >= bufData.length) {
                            bufSkip = 0;
                            bufLookFor = LOOK_MAGIC;
                            bufMagic = 0;

                            try {
                                IndexEntry entry = decodeIndexMark(bufData, lastAvailable);
                                loadIndexMark(entry);
                            } catch (Throwable t) {
                                Debug.error(this,
                                        "onBufferWrite",
                                        "Failed to decode recording index at file " +
                                                "position " +
                                                (bufStartPos + offset - bufDataIdx - 16) +
                                                "\n" +
                                                StringUtils.dumpBytes(bufData, 0, bufData.length, 0L) +
                                                "\n" +
                                                Debug.getStackTrace(t));
                                String msg = i18n.getString("VCRFile.badIndexDataMsg");
                                e.fireParseError(3, t, 11);
                            }
                        }
                        break;
                }
            }
        } finally {
            // Listeners hear progress after every buffer, including one that threw during parsing.
            fireBufferStatus(e.getCurrentLength(), e.getTotalLength(), lastAvailable, lastTime, msgCount);
        }
    }


    // Nested types :

    /**
     * Representation of an entry in the index associated with a VCR recording, detailing conference-relevant events
     * which occurred during the recording.
     */
    public static class IndexEntry {

        private I18nMessage module;

        private I18nMessage kind;

        private I18nMessage detail;

        private long when;

        /**
         * Cache for toString. The fields it is built from are assigned only in the constructor, so
         * the cached text stays valid.
         */
        private String stringForm;


        /**
         * Construct a new empty index entry, a representation of a item expected in the index but not yet received.
         */
        public IndexEntry() {
            // A placeholder-style entry with empty messages, no detail and time -1.
            this(new I18nMessage(), new I18nMessage(), null, -1L);
        }


        /**
         * Construct a new index entry with the specified module, kind and detail, and no timestamp.
         *
         * @param module the module which generated the entry
         * @param kind the kind of entry, the event the entry indicates
         * @param detail optional string containing detail about event
         */
        public IndexEntry(I18nMessage module, I18nMessage kind, I18nMessage detail) {
            this(module, kind, detail, -1L);
        }


        /**
         * when is the event time; the shorter constructors pass -1.
         */
        public IndexEntry(I18nMessage module, I18nMessage kind, I18nMessage detail, long when) {
            this.module = module;
            this.kind = kind;
            this.detail = detail;
            this.when = when;
            this.stringForm = null;
        }


        /**
         * Get the time that the indexed event occurred.
         *
         * @return the time the index event occurred
         */
        public long getTime() {
            return when;
        }


        /**
         * Get the name of the module associated with the recorded entry.
         *
         * @return the name of the module firing the event
         */
        public String getModule() {
            return module.toString();
        }


        /**
         * Get the kind associated with the index entry.
         *
         * @return the kind describing the operation which took place
         */
        public String getKind() {
            return kind.toString();
        }


        /**
         * Get the optional detail describing the index entry.
         *
         * @return the detail about the index entry, or the empty string if no detail is available
         */
        public String getDetail() {
            if (detail == null) {
                return "";
            }

            return detail.toString();
        }


        /**
         * Get the intl. string containing the name of the module associated with the recorded entry.
         *
         * @return the name of the module firing the event
         */
        public I18nMessage getModuleIntl() {
            return module;
        }


        /**
         * Get the i18n kind associated with the index entry.
         *
         * @return the kind describing the operation which took place
         */
        public I18nMessage getKindIntl() {
            return kind;
        }


        /**
         * Get the intl. string containing the optional detail describing the index entry.
         *
         * @return the detail about the index entry
         */
        public I18nMessage getDetailIntl() {
            return detail;
        }


        /**
         * Return a flag indicating whether or not any detail is associated with this index entry.
         *
         * @return true if detail is present
         */
        public boolean hasDetail() {
            return detail != null;
        }


        /**
         * Return the complete index entry as a formatted string.
         *
         * @return a formatted string containing all the index entry data elements, as well as detail if available.
         */
        public String toString() {
            // Built on first use from module, kind, optional detail and formatted time, then
            // reused.
            if (stringForm == null) {
                StringBuffer buf = new StringBuffer();
                buf.append(module);
                buf.append(" ");
                buf.append(kind);
                if (detail != null) {
                    buf.append(" ");
                    buf.append(detail);
                }
                buf.append(" @ ");
                buf.append(StringUtils.formatTimeStamp(when));

                stringForm = buf.toString();
            }

            return stringForm;
        }


        /**
         * Return the unformatted module, kind and detail strings (N/A if there is no detail) and the timestamp,
         * separated by spaces.
         *
         * @return string describing the index entry
         */
        public String getInfoString() {
            return module.getUnformattedString() +
                    " " +
                    kind.getUnformattedString() +
                    " " +
                    (detail == null ? "N/A" : detail.getUnformattedString()) +
                    " @ " +
                    StringUtils.formatTimeStamp(when);
        }


        /**
         * Two entries are equal when their string forms match, which compares module, kind, detail
         * and formatted time together; loadIndexMark relies on this to drop duplicates.
         */
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }

            if (!(obj instanceof IndexEntry)) {
                return false;
            }

            return toString().equals(obj.toString());
        }


        /**
         * Derived from the same string as equals, so equal entries hash alike.
         */
        public int hashCode() {
            return toString().hashCode();
        }
    }

    /**
     * Exposes the recording index as observable data: getData returns the current index array, and
     * loadIndexMark calls fireDataChangeListeners after each mark.
     */
    private class IndexProvider implements DataProvider {


        private ArrayList listeners = null;

        public Object getData() {
            return getRecordingIndex();
        }

        /**
         * The Class object for IndexEntry[] is looked up by name on first use and cached in a
         * static field.
         */
        public Class getType() {
            return (indexEntryArrayClass == null ?
                    (indexEntryArrayClass = classForName("[Lcom.dormelio.jinx.VCRFile$IndexEntry;")) :
                    indexEntryArrayClass);
        }

        /**
         * Copy-on-write: a new list replaces the old, so an iteration already running in
         * fireDataChangeListeners is not disturbed; duplicates are ignored.
         */
        public void addDataChangeListener(DataChangeListener l) {
            synchronized (this) {
                if (listeners == null) {
                    listeners = new ArrayList(1);
                    listeners.add(l);
                } else if (!listeners.contains(l)) {
                    ArrayList doppleganger = new ArrayList(listeners.size() + 1);
                    doppleganger.addAll(listeners);
                    doppleganger.add(l);
                    listeners = doppleganger;
                }
            }
        }

        public void removeDataChangeListener(DataChangeListener l) {
            synchronized (this) {
                if (listeners == null || !listeners.contains(l)) {
                    return;
                }

                ArrayList doppleganger = new ArrayList(listeners);
                doppleganger.remove(l);
                listeners = doppleganger;
            }
        }

        /**
         * Takes the current list's iterator under the lock and notifies outside it, so listeners
         * may add or remove themselves while being called. One event is created on first use and
         * shared, and each listener's exception is logged without stopping the others.
         */
        void fireDataChangeListeners() {
            DataChangeEvent ev = null;
            Iterator it = null;

            synchronized (this) {
                if (listeners != null) {
                    it = listeners.iterator();
                }
            }

            if (it == null) {
                return;
            }

            while (it.hasNext()) {
                Object obj = null;
                try {
                    obj = it.next();
                    DataChangeListener l = (DataChangeListener) obj;
                    if (l == null) {
                        continue;
                    }

                    if (ev == null) {
                        ev = new DataChangeEvent(this);
                    }

                    l.dataChanged(ev);
                } catch (Throwable t) {
                    Debug.exception(this,
                            "fireDataChangeListeners",
                            t,
                            true,
                            "\n  listener=" +
                                    obj +
                                    "\n  event=" +
                                    ev +
                                    "\n");
                }
            }
        }
    }


    // JDK generated statics :
    static Class vcrFileClass;

    /**
     * Cached Class objects, filled on first use by classForName.
     */
    static Class indexEntryArrayClass;


    // JDK generated methods :
    static Class classForName(String className) {
        // Turns a missing class into NoClassDefFoundError, so callers need not handle a checked
        // exception.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }


    /**
     * Logs each path registered for writing with its object and whether that object is still open;
     * the text is built under the registry lock and logged after the lock is released.
     */
    public static void dumpOpenFiles() {
        StringBuffer data = new StringBuffer(4096);

        Debug.lockEnter((vcrFileClass == null ?
                (vcrFileClass = classForName("com.dormelio.jinx.VCRFile")) :
                vcrFileClass), "dumpOpenFiles", "OPEN_FILES", OPEN_FILES);
        synchronized (OPEN_FILES) {
            Set keys = OPEN_FILES.keySet();
            Iterator it = keys.iterator();

            while (it.hasNext()) {
                Object key = it.next();
                VCRFile vf = (VCRFile) OPEN_FILES.get(key);
                if (data.length() > 0) {
                    data.append('\n');
                }
                data.append(vf + " " + vf.isOpen());
            }
        }
        Debug.lockLeave((vcrFileClass == null ?
                (vcrFileClass = classForName("com.dormelio.jinx.VCRFile")) :
                vcrFileClass), "dumpOpenFiles", "OPEN_FILES", OPEN_FILES);

        Debug.message((vcrFileClass == null ?
                (vcrFileClass = classForName("com.dormelio.jinx.VCRFile")) :
                vcrFileClass), "dumpOpenFiles", data.toString());
    }

    /**
     * Thrown by read() when a record reaches past the bytes present but not past the logical
     * length, which separates data still to arrive from corruption (StreamCorruptedException).
     */
    public static class UnexpectedEOFException extends IOException {
        private final VCRFile owner;

        public UnexpectedEOFException(VCRFile p, String msg) {
            super(msg);
            this.owner = p;
        }
    }
}
