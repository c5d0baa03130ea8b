package com.dormelio.jinx.client;

import com.dormelio.jinx.AuthResponse;
import com.dormelio.jinx.DebugFlags;
import com.dormelio.net.Endpoint;
import com.dormelio.net.SSLTargetQuery;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.URLString;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One attempt of a {@link Dialer} to reach the server of a session, by one
 * way (directly, through a proxy). A subclass connects, greets the server
 * with {@link #sayHello} and reports the outcome with one of the
 * <code>finish</code> methods.
 * <p>
 * The greeting is one text line, <code>HELLO &lt;conference&gt;</code>,
 * answered by one {@link AuthResponse} line "NNN text": a 2nn reply accepts
 * the call, any other fails it with the reply's text.
 */
public abstract class Caller
{
   protected I18n          i18n        = new I18n(this);
   /** The host and port called, taken from the URL. */
   protected String        host        = null;
   protected int           port        = -1;
   protected URLString     url         = null;
   /** Asked when the server of a TLS call cannot be verified. */
   protected SSLTargetQuery targetQuery = null;

   private Object   lock      = this;
   private Dialer   dialer    = null;
   private boolean  done      = false;
   private boolean  abandoned = false;
   private Endpoint endpoint  = null;
   private String   reason    = null;

   /**
    * Prepares the caller for a call placed by dialer; the dialer's lock
    * guards the state of all its callers.
    */
   void init(Dialer d, Object lck, URLString u, SSLTargetQuery query)
   {
      synchronized(lck)
      {
         dialer = d;
         lock = lck;
         url = u;
         host = u.getHost();
         port = u.getPort();
         targetQuery = query;
         done = false;
         abandoned = false;
         endpoint = null;
         reason = null;
      }
   }

   /**
    * Starts the call; its outcome is reported through finish.
    */
   protected abstract void startCall();

   /**
    * Returns a description of what this caller calls.
    */
   public abstract String getTarget();

   /**
    * Greets the server: sends the conference name and reads the reply.
    *
    * @throws IOException if the reply is not a success, with the reply's
    * text, or on an I/O error.
    */
   protected void sayHello(Endpoint ep) throws IOException
   {
      String conf = url.getName() == null ? "" : url.getName();
      writeLine(ep.getOutputStream(), "HELLO " + conf);
      String line = readLine(ep.getInputStream());
      AuthResponse resp = new AuthResponse(line);

      if(DebugFlags.HELLO.show())
         Debug.message(this, "sayHello", getTarget() + ": HELLO " + conf + " -> " + resp); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

      if(!resp.isSuccess())
         throw new IOException(resp.getResponseMessage());
   }

   /**
    * Reports the outcome: a greeted endpoint, or none and the reason.
    */
   protected void finish(Endpoint ep, String why)
   {
      Dialer d;
      synchronized(lock)
      {
         if(abandoned && ep != null)
         {
            // The dialer has already chosen another caller.
            ep.closeForce();
            ep = null;
            why = "abandoned"; //$NON-NLS-1$
         }
         done = true;
         endpoint = ep;
         reason = why;
         d = dialer;
         lock.notifyAll();
      }
      if(d != null)
         d.fireCallStatus(this);
   }

   /**
    * Reports a failure.
    */
   protected void finish(IOException ex)
   {
      String why = ex.getMessage();
      finish(null, why == null ? ex.toString() : why);
   }

   /**
    * Drops the call: an endpoint already made, or made later, is closed.
    */
   void abandon()
   {
      synchronized(lock)
      {
         abandoned = true;
         if(endpoint != null)
         {
            endpoint.closeForce();
            endpoint = null;
         }
      }
   }

   public Object getLock()
   {
      return lock;
   }

   public boolean isDone()
   {
      synchronized(lock)
      {
         return done;
      }
   }

   public Endpoint getEndpoint()
   {
      synchronized(lock)
      {
         return endpoint;
      }
   }

   public String getReason()
   {
      synchronized(lock)
      {
         return reason;
      }
   }

   /**
    * Writes a line of the greeting, in UTF-8, ended by CR LF.
    */
   static void writeLine(OutputStream out, String line) throws IOException
   {
      out.write((line + "\r\n").getBytes("UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
      out.flush();
   }

   /**
    * Reads a line of the greeting (UTF-8, ended by LF, a CR before it
    * dropped) a byte at a time, so that nothing after it is taken from the
    * stream.
    */
   static String readLine(InputStream in) throws IOException
   {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      int c;
      while((c = in.read()) != '\n')
      {
         if(c < 0)
            throw new EOFException("Connection closed by the server."); //$NON-NLS-1$
         buf.write(c);
      }
      String line = buf.toString("UTF-8"); //$NON-NLS-1$
      if(line.endsWith("\r")) //$NON-NLS-1$
         line = line.substring(0, line.length() - 1);
      return line;
   }
}
