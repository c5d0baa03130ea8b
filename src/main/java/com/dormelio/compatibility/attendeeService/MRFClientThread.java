package com.dormelio.compatibility.attendeeService;

import com.dormelio.mediastream.MRFile;
import com.dormelio.thinClient.mrfclient.MRFClientApp;

/**
 * MRF client thread.
 */
class MRFClientThread extends Thread
{
   /** MR file */
   private MRFile mrFile;
   /** Feeds (nickname or number) to play */
   private String feeds;
   /** Width in pixels of intended client display */
   private int width;
   /** Height in pixels of intended client display */
   private int height;
   /** MRFile client application */
   private volatile MRFClientApp clientApp = null;

   /**
    * Create a MRF play back thread.
    *
    * @param mrFile MR file
    * @param feeds feeds
    * @param width client width
    * @param height client height
    */
   public MRFClientThread(MRFile mrFile, String feeds, int width, int height)
   {
      super("MRFClient");
      this.mrFile = mrFile;
      this.feeds = feeds;
      this.width = width;
      this.height = height;

      // Daemon, so a running playback does not keep the JVM alive on exit.
      setDaemon(true);
      setPriority(Thread.MAX_PRIORITY);
   }

   /**
    * Shuts down this MRFClient thread
    */
   public void shutdown()
   {
      // Does nothing until run has created the client app.
      if (clientApp != null)
         clientApp.exit(0);
   }

   public void run()
   {
      String[] params;

      // Only pass the feeds when some were given.
      if (feeds.length() != 0)
      {
         // The client connects back over localhost to this process's attendee port.
         String[] clientParams =
         {
            "-host", "localhost", "-port", "" + AttendeeIO.getAttendeePort(),
            "-path", mrFile.getPath(),
            "-session", mrFile.getHeader().getRecordingName(),
            "-date", "" + mrFile.getHeader().getTime(),
            "-feeds", feeds,
            "-width", "" + width, "-height", "" + height
         };

         params = clientParams;
      }
      else
      {
         String[] clientParams =
         {
            "-host", "localhost", "-port", "" + AttendeeIO.getAttendeePort(),
            "-path", mrFile.getPath(),
            "-session", mrFile.getHeader().getRecordingName(),
            "-date", "" + mrFile.getHeader().getTime(),
            "-width", "" + width, "-height", "" + height
         };

         params = clientParams;
      }

      clientApp = MRFClientApp.getInstance(params);
      clientApp.start();
   }
}
