package com.dormelio.jinx.client;

import com.dormelio.jinx.AsyncNetworkTransceiver;
import com.dormelio.jinx.AuthResponse;
import com.dormelio.jinx.ConnectionClass;
import com.dormelio.jinx.DebugFlags;
import com.dormelio.jinx.JinxConnectionException;
import com.dormelio.jinx.JinxTuning;
import com.dormelio.jinx.NetworkTransceiver;
import com.dormelio.jinx.Transceiver;
import com.dormelio.net.AsyncEndpoint;
import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointCaller;
import com.dormelio.net.SSLTargetQuery;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.ProxyUtils;
import com.dormelio.util.URLString;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.SocketChannel;
import java.util.StringTokenizer;
import java.util.TooManyListenersException;

/**
 * Places a call to the server of a session and logs in.
 * <p>
 * The callers (by default a {@link DirectCaller}, then a {@link ProxyCaller}
 * for the HTTP(S) proxy set in the system properties) all call at once. The
 * first caller in the list that succeeds wins; a later one that succeeds
 * first wins once the best-effort timeout has passed, and the call fails when
 * the absolute timeout passes with no success.
 * <p>
 * The login then runs on the winner's endpoint, one {@link AuthResponse} line
 * "NNN text" from the server at a time:
 * <ul>
 * <li>301: the server asks for a login; the client sends
 *     <code>LOGIN &lt;name&gt;'&lt;display name&gt;</code> (a ' in a name
 *     escaped as \'), from the {@link ClientAuthenticator};</li>
 * <li>302: the server challenges; the client sends
 *     <code>RESPONSE &lt;answer&gt;</code>;</li>
 * <li>201: the text starts with the client's address; the binary protocol of
 *     {@link NetworkTransceiver} starts after this line;</li>
 * <li>other 2nn lines are passed over; 4nn (and any other) lines fail the
 *     call with their text.</li>
 * </ul>
 */
public class Dialer
{
   /** The default best-effort timeout, in milliseconds. */
   public static final long DEFAULT_BEST_TIMEOUT = 5000;
   /** The default absolute timeout, in milliseconds. */
   public static final long DEFAULT_ANY_TIMEOUT = 30000;

   private I18n                i18n        = new I18n(this);
   private Object              lock        = new Object();
   private URLString           url         = null;
   private ClientAuthenticator auth        = null;
   private ConnectionClass     cls         = ConnectionClass.LAN;
   private SSLTargetQuery      targetQuery = null;
   private CallStatusListener  listener    = null;
   private long                bestTimeout = DEFAULT_BEST_TIMEOUT;
   private long                anyTimeout  = DEFAULT_ANY_TIMEOUT;
   private Caller[]            callers     = null;
   private Caller              caller      = null;

   public Dialer()
   {
   }

   public void setURL(URLString url)
   {
      this.url = url;
   }

   public void setAuthenticator(ClientAuthenticator auth)
   {
      this.auth = auth;
   }

   public void setConnectionClass(ConnectionClass cls)
   {
      this.cls = cls;
   }

   public void setTargetQuery(SSLTargetQuery query)
   {
      targetQuery = query;
   }

   /**
    * Sets the one listener of the call status.
    *
    * @throws TooManyListenersException if another listener is set.
    */
   public void addCallStatusListener(CallStatusListener lst) throws TooManyListenersException
   {
      synchronized(lock)
      {
         if(listener != null && listener != lst)
            throw new TooManyListenersException("Only one call status listener per dialer."); //$NON-NLS-1$
         listener = lst;
      }
   }

   public void removeCallStatusListener(CallStatusListener lst)
   {
      synchronized(lock)
      {
         if(listener == lst)
            listener = null;
      }
   }

   /**
    * Sets the best-effort and absolute timeouts, in milliseconds.
    */
   public void setTimeouts(long best, long any)
   {
      bestTimeout = best;
      anyTimeout = any;
   }

   /**
    * Sets the callers, most preferred first.
    */
   public void setCallers(Caller[] callers)
   {
      this.callers = callers;
   }

   /**
    * Returns the caller of the last call that succeeded, or null.
    */
   public Caller getCaller()
   {
      return caller;
   }

   void fireCallStatus(Caller c)
   {
      CallStatusListener lst = listener;
      if(lst != null)
      {
         try
         {
            lst.callStatusChanged(c);
         }
         catch(Exception ex)
         {
            Debug.exception(this, "fireCallStatus", ex, true); //$NON-NLS-1$
         }
      }
   }

   /**
    * Returns the default callers: direct, then through the proxy set for the
    * URL's protocol (jinx.proxyHost, ssljinx.proxyHost), or else through the
    * proxy of the current proxy settings if it is an HTTP(S) proxy with a host.
    */
   private Caller[] getDefaultCallers()
   {
      String type = url.getProtocol();
      if(System.getProperty(type + ".proxyHost") == null) //$NON-NLS-1$
         type = ProxyUtils.getCurrentProxyType();
      if((type.equals(url.getProtocol()) || type.equals(ProxyUtils.HTTPS) || type.equals(ProxyUtils.HTTP))
         && System.getProperty(type + ".proxyHost") != null) //$NON-NLS-1$
      {
         return new Caller[] { new DirectCaller(), new ProxyCaller(type) };
      }
      return new Caller[] { new DirectCaller() };
   }

   /**
    * Calls the server, logs in and returns the transceiver of the session,
    * connected but not yet enabled: an {@link AsyncNetworkTransceiver} when
    * the tuning parameter jinx.UseAsyncIO is on and the connection is a plain
    * TCP one, else a {@link NetworkTransceiver}.
    *
    * @throws JinxConnectionException if no caller gets through or the server
    * refuses the login; the text tells why.
    * @throws IOException on an I/O error during the login.
    */
   public Transceiver connect() throws IOException, JinxConnectionException
   {
      if(url == null)
         throw new JinxConnectionException("No URL to call."); //$NON-NLS-1$

      Caller[] list = (callers != null) ? callers : getDefaultCallers();
      for(int i = 0; i < list.length; i++)
      {
         if(list[i] instanceof ProxyCaller && EndpointCaller.getProxyAuthInfo() == null)
         {
            EndpointCaller.setProxyAuthInfo(new PromptProxyAuthInfo());
            break;
         }
      }

      if(targetQuery == null)
         targetQuery = new PromptSSLTargetQuery();

      caller = null;
      Caller winner = placeCalls(list);
      if(winner == null)
      {
         StringBuffer why = new StringBuffer();
         for(int i = 0; i < list.length; i++)
         {
            if(i > 0)
               why.append('\n');
            why.append(list[i].toString());
         }
         throw new JinxConnectionException(i18n.getString("Dialer.failed", url.toString(), why.toString())); //$NON-NLS-1$
      }

      Transceiver tx = login(winner.getEndpoint());
      caller = winner;
      return tx;
   }

   /**
    * Starts every caller and waits for the winner.
    */
   private Caller placeCalls(Caller[] list)
   {
      for(int i = 0; i < list.length; i++)
         list[i].init(this, lock, url, targetQuery);
      for(int i = 0; i < list.length; i++)
      {
         list[i].startCall();
         fireCallStatus(list[i]);
      }

      long start = System.currentTimeMillis();
      Caller winner = null;
      synchronized(lock)
      {
         while(true)
         {
            long elapsed = System.currentTimeMillis() - start;
            Caller first = null;
            boolean betterPending = false;
            boolean allDone = true;
            for(int i = 0; i < list.length; i++)
            {
               if(!list[i].isDone())
               {
                  allDone = false;
                  if(first == null)
                     betterPending = true;
               }
               else if(first == null && list[i].getEndpoint() != null)
               {
                  first = list[i];
               }
            }
            if(first != null && (!betterPending || elapsed >= bestTimeout))
            {
               winner = first;
               break;
            }
            if(allDone || elapsed >= anyTimeout)
               break;

            long wait = (first != null ? bestTimeout : anyTimeout) - elapsed;
            try
            {
               lock.wait(Math.max(1, wait));
            }
            catch(InterruptedException ix)
            {
               Thread.currentThread().interrupt();
               break;
            }
         }
         for(int i = 0; i < list.length; i++)
         {
            if(list[i] != winner)
               list[i].abandon();
         }
      }
      if(DebugFlags.CALLER.show())
         Debug.message(this, "placeCalls", "winner: " + winner); //$NON-NLS-1$ //$NON-NLS-2$
      return winner;
   }

   /**
    * Runs the login on the endpoint and connects a transceiver to it.
    */
   private Transceiver login(Endpoint ep) throws IOException, JinxConnectionException
   {
      boolean ok = false;
      try
      {
         ep.setSoTimeout((int) anyTimeout);
         InputStream in = ep.getInputStream();
         OutputStream out = ep.getOutputStream();
         String name = null;

         while(true)
         {
            AuthResponse resp = new AuthResponse(Caller.readLine(in));
            if(DebugFlags.HELLO.show())
               Debug.message(this, "login", resp.toString()); //$NON-NLS-1$

            switch(resp.getResponseCode())
            {
               case AuthResponse.ADDRESS:
               {
                  short addr;
                  try
                  {
                     addr = Short.parseShort(new StringTokenizer(resp.getRawResponseMessage()).nextToken());
                  }
                  catch(RuntimeException rx)
                  {
                     throw new JinxConnectionException(resp.toString());
                  }
                  SocketChannel chnl = JinxTuning.UseAsyncIO.getBooleanValue() ? ep.getChannel() : null;
                  if(chnl != null)
                  {
                     AsyncNetworkTransceiver atx = new AsyncNetworkTransceiver(null);
                     atx.connect(new AsyncEndpoint(chnl), addr, name != null ? name : url.getName(),
                        cls.getRecvBandwidth(), cls.getXmitBandwidth());
                     ok = true;
                     return atx;
                  }
                  NetworkTransceiver tx = new NetworkTransceiver(null);
                  tx.setThreadStackSize(JinxTuning.TransceiverStack.getIntValue());
                  tx.connect(ep, addr, name != null ? name : url.getName(),
                     cls.getRecvBandwidth(), cls.getXmitBandwidth());
                  ok = true;
                  return tx;
               }

               case AuthResponse.LOGIN:
               {
                  name = (auth == null) ? null : auth.getUserName();
                  if(name == null)
                     throw new JinxConnectionException(resp.getResponseMessage());
                  String disp = auth.getDisplayName();
                  if(disp == null)
                     disp = name;
                  Caller.writeLine(out, "LOGIN " + escape(name) + "'" + escape(disp)); //$NON-NLS-1$ //$NON-NLS-2$
                  break;
               }

               case AuthResponse.CHALLENGE:
               {
                  String answer = (auth == null) ? null : auth.respond(resp.getRawResponseMessage());
                  if(answer == null)
                     throw new JinxConnectionException(resp.getResponseMessage());
                  Caller.writeLine(out, "RESPONSE " + answer); //$NON-NLS-1$
                  break;
               }

               default:
                  if(!resp.isSuccess())
                     throw new JinxConnectionException(resp.getResponseMessage());
                  break;
            }
         }
      }
      finally
      {
         if(!ok)
            ep.closeForce();
      }
   }

   /**
    * Escapes each ' as \', as in the arguments of AuthResponse.
    */
   private static String escape(String s)
   {
      StringBuffer buf = new StringBuffer();
      for(int i = 0; i < s.length(); i++)
      {
         char c = s.charAt(i);
         if(c == '\'')
            buf.append('\\');
         buf.append(c);
      }
      return buf.toString();
   }
}
