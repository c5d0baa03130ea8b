package com.dormelio.jinx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * A session recorded with VCRFile reads back message for message, with the
 * addresses, channel, command, payload and relative times that were written.
 */
@Timeout(30)
class VCRFileTest
{
    @TempDir
    File dir;

    private static byte[] pattern(int n)
    {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte) (i * 7 + 3);
        return b;
    }

    @Test
    void writtenSessionReadsBack() throws Exception
    {
        File f = new File(dir, "session.vcr");
        long t0 = System.currentTimeMillis();

        VCRFile out = new VCRFile(f);
        out.open('w');
        out.addAnnotation(VCRFile.ANNOT_CONFERENCE_NAME, "Math");
        out.writeMessageAt(MessageEvent.getInstance(this, (short) 0, (short) -1, (short) 0, (byte) 1, (byte) 0,
            ControlProtocol.ADD_MEMBER, pattern(20)), t0);
        out.writeMessageAt(MessageEvent.getInstance(this, (short) 6, (short) -1, (short) 0, (byte) 2, (byte) 3,
            (byte) 4, pattern(3000)), t0 + 250);
        out.writeMarkerAt(VCRFile.VCR_DISCONNECT, t0 + 400);
        out.close();

        VCRFile in = new VCRFile(f);
        in.open('r');
        assertEquals("Math", in.getAnnotation(VCRFile.ANNOT_CONFERENCE_NAME));
        in.reset();
        List<VCREntry> entries = new ArrayList<VCREntry>();
        try
        {
            while (true)
                entries.add(in.read());
        }
        catch (EOFException eof)
        {
            // End of the recording.
        }
        in.close();

        assertEquals(3, entries.size());
        MessageEvent m1 = entries.get(0).getMessage();
        assertEquals((short) 0, m1.getSourceAddress());
        assertEquals(ControlProtocol.ADD_MEMBER, m1.getCommand());
        assertArrayEquals(pattern(20), m1.getContent().getPayload());
        MessageEvent m2 = entries.get(1).getMessage();
        assertEquals((short) 6, m2.getSourceAddress());
        assertEquals((short) -1, m2.getDestinationAddress());
        assertEquals(3, m2.getChannel());
        assertEquals(4, m2.getCommand());
        assertArrayEquals(pattern(3000), m2.getContent().getPayload());
        assertEquals(250, entries.get(1).getTime() - entries.get(0).getTime());
        assertEquals(VCRFile.VCR_DISCONNECT, entries.get(2).getMarker());
        assertEquals(400, entries.get(2).getTime() - entries.get(0).getTime());
    }

    @Test
    void otherFilesAreRefused() throws Exception
    {
        File f = new File(dir, "notes.txt");
        try (FileOutputStream o = new FileOutputStream(f))
        {
            o.write("these are not the recordings you are looking for".getBytes("US-ASCII"));
        }
        VCRFile in = new VCRFile(f);
        assertThrows(VCRException.class, () -> in.open('r'));
        // Refused for appending too, and again: the first refusal leaves the file closed.
        assertThrows(VCRException.class, () -> new VCRFile(f).open('a'));
        assertThrows(VCRException.class, () -> new VCRFile(f).open('a'));
    }

    @Test
    void reopeningForAppendKeepsTheRecordingsLength() throws Exception
    {
        File f = new File(dir, "session.vcr");
        long t0 = System.currentTimeMillis();
        VCRFile out = new VCRFile(f);
        out.open('w');
        out.writeMessageAt(MessageEvent.getInstance(this, (short) 0, (short) -1, (short) 0, (byte) 1, (byte) 0,
            ControlProtocol.ADD_MEMBER, pattern(20)), t0);
        out.writeMarkerAt(VCRFile.VCR_DISCONNECT, t0 + 400);
        out.close();
        VCRFile in = new VCRFile(f);
        in.open('r');
        long length = in.getLastTime();
        in.close();

        VCRFile again = new VCRFile(f);
        again.open('a');
        again.close();
        in = new VCRFile(f);
        in.open('r');
        assertEquals(length, in.getLastTime());
        in.close();
    }
}
