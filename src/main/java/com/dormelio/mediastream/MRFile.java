package com.dormelio.mediastream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A multimedia recording file (MRF): the thin-client packets of a session's feeds as a thin
 * client received them. The file is a header (the magic number, the recording name, the start
 * time in ms, the client's width and height) followed by one record per packet: the ms since the
 * start, the packet's length and the packet itself.
 */
public class MRFile
{
    public static final int MAGIC = 0x4D524631; // "MRF1"

    private String path;
    private Header header;
    private DataOutputStream out = null;

    /**
     * Opens the file at path. When it holds a recording, its header is read; otherwise the header
     * names the recording after the file, starting now.
     *
     * @throws IllegalArgumentException when the file exists and is not an MRF file.
     */
    public MRFile(String path)
    {
        this.path = path;

        File file = new File(path);

        if (file.length() > 0)
        {
            try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
            {
                header = readHeader(in);
            }
            catch (IOException ioe)
            {
                throw new IllegalArgumentException("Not an MRF file: " + path + " (" + ioe.getMessage() + ")");
            }
        }
        else
        {
            String name = file.getName();

            if (name.lastIndexOf('.') > 0)
            {
                name = name.substring(0, name.lastIndexOf('.'));
            }
            header = new Header(name, System.currentTimeMillis(), 0, 0);
        }
    }

    public String getPath()
    {
        return (path);
    }

    public Header getHeader()
    {
        return (header);
    }

    /**
     * Starts writing the file anew with the given header.
     */
    public synchronized void create(Header newHeader)
        throws IOException
    {
        header = newHeader;
        out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
        out.writeInt(MAGIC);
        out.writeUTF(header.getRecordingName());
        out.writeLong(header.getTime());
        out.writeInt(header.getWidth());
        out.writeInt(header.getHeight());
        out.flush();
    }

    /**
     * Appends one packet, received at the given time.
     */
    public synchronized void write(long time, byte[] packet)
        throws IOException
    {
        out.writeLong(time - header.getTime());
        out.writeInt(packet.length);
        out.write(packet);
        out.flush();
    }

    public synchronized void close()
        throws IOException
    {
        if (out != null)
        {
            out.close();
            out = null;
        }
    }

    /**
     * Reads every record of the file.
     */
    public List readRecords()
        throws IOException
    {
        List records = new ArrayList();

        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path))))
        {
            readHeader(in);
            while (true)
            {
                long time;

                try
                {
                    time = in.readLong();
                }
                catch (EOFException eof)
                {
                    break;
                }

                byte[] packet = new byte[in.readInt()];
                in.readFully(packet);
                records.add(new Record(time, packet));
            }
        }

        return (records);
    }

    private static Header readHeader(DataInputStream in)
        throws IOException
    {
        if (in.readInt() != MAGIC)
        {
            throw new IOException("bad magic number");
        }

        return (new Header(in.readUTF(), in.readLong(), in.readInt(), in.readInt()));
    }

    /**
     * What an MRF file says of its recording.
     */
    public static class Header
    {
        private String recordingName;
        private long time;
        private int width;
        private int height;

        public Header(String recordingName, long time, int width, int height)
        {
            this.recordingName = recordingName;
            this.time = time;
            this.width = width;
            this.height = height;
        }

        public String getRecordingName()
        {
            return (recordingName);
        }

        public long getTime()
        {
            return (time);
        }

        public int getWidth()
        {
            return (width);
        }

        public int getHeight()
        {
            return (height);
        }
    }

    /**
     * One packet of the recording.
     */
    public static class Record
    {
        private long time;
        private byte[] packet;

        Record(long time, byte[] packet)
        {
            this.time = time;
            this.packet = packet;
        }

        /**
         * @return the ms since the start of the recording.
         */
        public long getTime()
        {
            return (time);
        }

        /**
         * @return the packet's payload: its command byte, then its fields.
         */
        public byte[] getPacket()
        {
            return (packet);
        }
    }
}
