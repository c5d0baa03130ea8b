/*
 * Places a call on a worker thread and reports the result through finish. startCall launches a
 * thread that runs run. run resolves host, opens a direct endpoint to the URL's host and port, and
 * keeps it only if the endpoint's address and port match the resolved host and port. For ssljinx
 * URLs it secures and verifies the endpoint before sayHello. getTarget and toString describe the
 * call for display.
 */
package com.dormelio.jinx.client;

import com.dormelio.jinx.DebugFlags;
import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointCaller;
import com.dormelio.net.EndpointSecurity;
import com.dormelio.util.Debug;
import com.dormelio.util.ProxyUtils;
import com.dormelio.util.WorkerThread;

import java.io.IOException;
import java.net.InetAddress;

/**
 * This <code>Caller</code> subclass places direct calls using the
 * <code>EndpointCaller.direct()</code> method on a worker thread.
 *
 * @see com.dormelio.net.EndpointCaller
 */
public class DirectCaller extends Caller implements Runnable
{
   private Thread thread;
   protected String    method = i18n.getString("DirectCaller.method");    //$NON-NLS-1$

   public DirectCaller()
   {
   }

   protected void startCall()
   {
      thread = new WorkerThread(this, "Caller"); //$NON-NLS-1$
      thread.start();
   }

   public void run()
   {
      Endpoint ep;
      String why;

      why = null;
      ep = null;
      try
      {
         // Resolving first lets the connected endpoint be checked afterwards; an unresolvable host
         // throws IOException and ends through finish(ex).
         InetAddress addr = InetAddress.getByName(host);

         ep = EndpointCaller.direct(url.getHost(), url.getPort());

         if(DebugFlags.CALLER.show())
            Debug.message(this, "run", "call to " + getTarget() + " connected..."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

         // A different address or port counts as a redirect: the endpoint is closed and finish
         // receives null with the reason.
         if(ep.getInetAddress().equals(addr) && ep.getPort() == port)
         {
            if(url.getProtocol().equals("ssljinx")) //$NON-NLS-1$
            {
               ep = EndpointSecurity.secureClient(ep, url.getHost(), url.getPort());
               EndpointSecurity.verifyDestination(ep, url.getHost(), targetQuery);
            }
            sayHello(ep);
         }
         else
         {
            why = i18n.getString("Caller.redirected", ep.getInetAddress().toString(), Integer.toString(ep.getPort())); //$NON-NLS-1$
            ep.close();
            ep = null;
         }
      }
      catch(IOException ex)
      {
         // On failure any partly opened endpoint is force-closed so no socket is left behind.
         if(ep != null)
            ep.closeForce();
         ep = null;
         finish(ex);
         return;
      }

      finish(ep, why);
   }

   public String getTarget()
   {
      if(host == null)
         return "none"; //$NON-NLS-1$

      Integer iPort = new Integer(port);
      // Under a SOCKS proxy the description also names the proxy host and port from system
      // properties.
      if (ProxyUtils.getCurrentProxyType().equals("socks") )
      {
         return i18n.getString("DirectCaller.socksTarget", method, host, iPort,  //$NON-NLS-1$
         System.getProperty("socksProxyHost"),  //$NON-NLS-1$
         System.getProperty("socksProxyPort")); //$NON-NLS-1$
      }
      else
      {
         return i18n.getString("DirectCaller.target", method, host, iPort); //$NON-NLS-1$
      }
   }

   @Override
public String toString()
   {
      String desc;

      // Done state, endpoint and reason are read under the caller's lock so they describe one
      // consistent moment.
      synchronized(getLock())
      {
         if(isDone())
         {
            if(getEndpoint() != null)
               desc = i18n.getString("DirectCaller.successDesc", getTarget()); //$NON-NLS-1$
            else
               desc = i18n.getString("DirectCaller.failedDesc", getTarget(), getReason()); //$NON-NLS-1$
         }
         else
            desc = i18n.getString("DirectCaller.workingDesc", getTarget()); //$NON-NLS-1$
      }
      return desc;
   }

}
