package com.dormelio.jinx.client;

import com.dormelio.jinx.AttachableClient;
import com.dormelio.jinx.ConferenceName;
import com.dormelio.jinx.ConnectionClass;
import com.dormelio.jinx.JinxConnectionException;
import com.dormelio.jinx.NetworkTransceiver;
import com.dormelio.jinx.Transceiver;
import com.dormelio.net.SSLTargetQuery;
import com.dormelio.util.Debug;
import com.dormelio.util.URLString;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.TooManyListenersException;

/**
 * This is the primary class for connections to an online peer. It places
 * calls through a <code>Dialer</code>, attaches the resulting
 * <code>NetworkTransceiver</code>, and remembers the dialer for redialing.
 * <p>
 * 
 * The class also provides convenience methods to set the expected network
 * connection class and inspect the latest received message's time delay.
 */
public class OnlineClient extends AttachableClient
{
   /**
    * The class defaults to LAN until setConnectionClass is called, and it is copied into each new
    * dialer.
    */
   private ConnectionClass   cls                      = ConnectionClass.LAN;
   private NetworkTransceiver tx                      = null;
   private boolean            active                  = false;
   private Dialer             redialer                = null;

   /**
    * Sets the connection class <code>OnlineClient</code> uses for connections
    * and redials. The client passes this value to the active connection
    * through <code>NetworkTransceiver.setConnectionSpeed()</code> as well as
    * to the dialer kept for redialing.
    * 
    * @param cls
    *           the class of bandwidth expected for the client's connections.
    */
   public void setConnectionClass(ConnectionClass cls)
   {
      // The new class is pushed to the live link and to the stored dialer. The field itself only
      // affects dialers created by later calls.
      if(tx != null)
         tx.setConnectionSpeed(cls.getXmitBandwidth(), cls.getRecvBandwidth());
      if(redialer != null)
         redialer.setConnectionClass(cls);
      this.cls = cls;
   }

   /**
    * Returns the connection class the client uses for all network activity.
    * 
    * @return the class of bandwidth the client is expected to be using for
    *         network communication with the peer.
    */
   public ConnectionClass getConnectionClass()
   {
      return cls;
   }

   /**
    * Returns the last message interval reported by the active transceiver.
    * <P>
    * 
    * This method will return <code>-1</code> if the client is not connected to
    * the peer.
    * 
    * @return the last message interval of the active connection, or -1 if the
    *         client is not connected.
    */
   public long getLastMessageInterval()
   {
      if(tx == null)
         return -1;
      return tx.getLastMessageInterval();
   }

   /**
    * Connects the client to a remote endpoint using the default callers and
    * timeouts.
    * 
    * @param url
    *           the full URL to use for the connection.
    * @param auth
    *           the authenticator to use in case the remote endpoint performs an
    *           authentication challenge. This may be null.
    * 
    * @throws MalformedURLException
    *            if the supplied URL cannot be parsed.
    * @throws IOException
    *            if an I/O error occurs while trying to establish the connection
    *            between the client and the remote peer.
    * @throws JinxConnectionException
    */
   public void call(URLString url, ClientAuthenticator auth)
      throws MalformedURLException, IOException, JinxConnectionException
   {
      // The -1 timeouts fail the check in the full call, so the dialer keeps its own timeouts.
      // Null callers likewise leave its default callers.
      call(url, null, -1, -1, null, auth, null);
   }

   /**
    * Connects the client to a remote endpoint using the parameters supplied.
    * The timeouts are only applied when <code>bestTimeout</code> is positive
    * and <code>anyTimeout</code> is greater than it. The listener, if any, is
    * removed from the dialer when this method exits.
    * 
    * @param url
    *           the full URL to use for the connection.
    * @param callers
    *           an array of <code>Caller</code> objects corresponding to the
    *           methods to use for the connection; may be null.
    * @param bestTimeout
    *           the "best-effort" timeout.
    * @param anyTimeout
    *           the absolute timeout.
    * @param listener
    *           a listener for call status updates; may be null.
    * @param auth
    *           the authenticator to use in case the remote endpoint performs an
    *           authentication challenge. This may be null.
    * @param query
    *           the host verification query for ssljinx connections
    * @return the caller used by the dialer
    * 
    * @throws MalformedURLException
    *            if the supplied URL cannot be parsed.
    * @throws IOException
    *            if an I/O error occurs while trying to establish the connection
    *            between the client and the remote peer.
    * @throws JinxConnectionException
    *            if the connection cannot be established.
    * 
    * @see NetworkTransceiver
    */
   public Caller call(URLString url, Caller[] callers, long bestTimeout,
                      long anyTimeout, CallStatusListener listener,
                      ClientAuthenticator auth, SSLTargetQuery query)
      throws MalformedURLException,
      IOException,
      JinxConnectionException
   {
      Dialer dialer = new Dialer();
      ConferenceName cName = new ConferenceName(url.getName());

      setConferenceName(cName);
      dialer.setURL(url);
      dialer.setAuthenticator(auth);
      dialer.setConnectionClass(cls);
      dialer.setTargetQuery(query);
      if(listener != null)
      {
         try
         {
            dialer.addCallStatusListener(listener);
         }
         catch(TooManyListenersException ex)
         {
            // A rejected listener is logged, and the call goes on without status updates.
            Debug.exception(this, "call", ex, true); //$NON-NLS-1$
         }
      }
      // Both conditions must hold. For example, 5000 and 20000 apply, but 5000 and 5000, or 0 and
      // 20000, leave the dialer's own timeouts.
      if(bestTimeout > 0 && anyTimeout > bestTimeout)
         dialer.setTimeouts(bestTimeout, anyTimeout);
      if(callers != null)
         dialer.setCallers(callers);
      try
      {
         // redialer is replaced only after connect returns. A failed call throws past this point
         // and leaves the previous dialer in place for redial.
         connect(dialer);
         // Retain this dialer for later redial operations.
         redialer = dialer;
      }
      finally
      {
         // The listener belongs to this call only. Removing it keeps the dialer retained for
         // redials from reporting to it later.
         if(listener != null)
            dialer.removeCallStatusListener(listener);
      }
      return dialer.getCaller();
   }

   /**
    * Returns whether the client knows enough about the last successful call to
    * try a re-call.
    * 
    * @return true if the client has previously connected and can re-call,
    *         otherwise false.
    */
   public boolean canRedial()
   {
      return redialer != null;
   }

   /**
    * Redials a previously called remote endpoint, using the dialer of the
    * last successful call.
    * <p>
    * 
    * Attempts to redial without a previous connection will result in a
    * <code>JinxConnectionException</code>.
    * 
    * @param listener
    *           a status information update listener for the redial attempts;
    *           optional.
    * 
    * @throws MalformedURLException
    *            if the URL cannot be parsed.
    * @throws IOException
    *            if an I/O error occurs while trying to establish the connection
    *            between the client and the remote peer.
    * @throws JinxConnectionException
    *            if there is no previous connection or the connection cannot
    *            be established.
    * 
    * @see NetworkTransceiver
    */
   public void redial(CallStatusListener listener)
      throws MalformedURLException, IOException, JinxConnectionException
   {
      // Redial needs the dialer from an earlier successful call.
      if(redialer == null)
         throw new JinxConnectionException("No previous connection to reconnect."); //$NON-NLS-1$
      if(listener != null)
      {
         try
         {
            redialer.addCallStatusListener(listener);
         }
         catch(TooManyListenersException ex)
         {
            Debug.exception(this, "call", ex, true); //$NON-NLS-1$
         }
      }
      try
      {
         connect(redialer);
      }
      finally
      {
         if(listener != null)
            redialer.removeCallStatusListener(listener);
      }
   }

   /**
    * The transceiver is attached before it is enabled. active is set only if all three steps
    * succeed, so an exception leaves it unchanged.
    */
   private void connect(Dialer dialer) throws IOException, JinxConnectionException
   {
      Transceiver t = dialer.connect();
      tx = (t instanceof NetworkTransceiver) ? (NetworkTransceiver) t : null;
      attach(t);
      t.enable();
      active = true;
   }

   @Override
   public void hangup()
   {
      // Clearing tx makes getLastMessageInterval return -1 and stops setConnectionClass reaching
      // the closed link. redialer is kept, so canRedial stays true.
      super.hangup();
      active = false;
      tx = null;
   }
}
