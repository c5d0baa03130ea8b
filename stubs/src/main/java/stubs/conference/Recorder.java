/*
 * STAND-IN for the conference server (see ConferenceServer): the recording of one session,
 * written with the project's VCRFile. It takes the messages a client at the recorder's address
 * would receive; the file names the conference, and ends with a disconnect marker.
 */
package stubs.conference;

import com.dormelio.jinx.MessageEvent;
import com.dormelio.jinx.VCRFile;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

class Recorder
    implements Session.Sink
{
    /** The name of the recording client, as a playback client calls itself. */
    static final String USERNAME = VCRFile.USERNAME;

    private final short addr;
    private final File file;
    private final VCRFile vcr;

    /**
     * Opens a new recording of the conference in folder.
     */
    Recorder(short addr, File folder, String conference)
        throws Exception
    {
        this.addr = addr;
        folder.mkdirs();
        String base = conference.replaceAll("[^A-Za-z0-9._-]", "_") + "-"
            + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        File f = new File(folder, base + ".vcr");
        for (int n = 2; f.exists(); n++)
        {
            f = new File(folder, base + "-" + n + ".vcr");
        }
        file = f;
        vcr = new VCRFile(file);
        vcr.open('w');
        vcr.addAnnotation(VCRFile.ANNOT_CONFERENCE_NAME, conference);
    }

    File getFile()
    {
        return file;
    }

    public short getAddress()
    {
        return addr;
    }

    public void deliver(MessageEvent msg)
    {
        try
        {
            vcr.writeMessage(msg);
        }
        catch (IOException ex)
        {
            ConferenceServer.log("recording " + file + ": " + ex);
        }
        finally
        {
            msg.dispose();
        }
    }

    /**
     * Marks the end of the session and closes the file.
     */
    void close()
    {
        try
        {
            vcr.writeMarker(VCRFile.VCR_DISCONNECT);
        }
        catch (IOException ex)
        {
            ConferenceServer.log("recording " + file + ": " + ex);
        }
        vcr.close();
    }
}
