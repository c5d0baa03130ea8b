package com.dormelio.groupware;

import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.util.LightweightTimer;

import java.util.Iterator;

/**
 * Manages activity timers that clear a marker property after a short time,
 * as long as the activity continues to be updated. <P>
 * Each activity indication sets the property "on"; a timer resets it "off"
 * after the configured duration. Subsequent activity resets the timer. <p>
 */
public class ActivityTimer implements ClientListener
{
	ClientList clients;
	long delay = 1000;
	String property;
	String timerProp;

	/**
	 * @param cList ClientList with users whose activity we wish to timeout.
	 * @param prop Property name (eg. dissatisfied)
	 */
	public ActivityTimer(ClientList cList, String prop)
	{
		clients = cList;
		property = prop;
		// Each client's timer is kept in its own property, e.g. "dissatisfied" uses
		// "dissatisfiedTimer".
		timerProp = prop+"Timer";
		clients.addClientListener(this);	// for client change notifications
	}

	/**
	 * *** IMPORTANT ***
	 * Application must call this method for cleanup before discarding
	 * the timer object.
	 */
	public void shutdown()
	{
		clients.removeClientListener(this);

		// Release old timers associated with this timer
		for (Iterator i = clients.iterator(); i.hasNext(); ) {
			ClientInfo ci = (ClientInfo)i.next();
			LightweightTimer timer = (LightweightTimer)ci.getProperty(timerProp);
			if (timer != null)
				timer.cancel();
			ci.deleteProperty(timerProp);
		}
	}

	/**
	 * An activity indication for a user. The property will be set true and
	 * a timer (held in a client property) is scheduled to reset it. If the
	 * client is removed, the timer is cancelled.
	 */
	public void activity(short addr)
	{
		ClientInfo ci = clients.get(addr);

		if (ci == null)
			return;

		ci.setProperty(property, true);

		// One timer per client, created on first activity and reused. Rescheduling on each call
		// means the property clears delay ms after the latest activity.
		LightweightTimer timer = (LightweightTimer)ci.getProperty(timerProp);
		if (timer == null) {
			timer = new LightweightTimer(new ResetAction(addr));
			ci.setProperty(timerProp, timer);
		}
		timer.scheduleIn(delay);
	}

	/** Sets the duration before timer clears the property */
	public void setDuration(long duration)
	{
		delay = duration;
	}

	/** Returns the duration before timer clears the property */
	public long getDuration()
	{
		return delay;
	}

	// ClientListener methods

	public void onAddClient(ClientEvent e)
	{
	}

	public void onRemoveClient(ClientEvent e)
	{
		// Reference will disappear, so might as well release timer
		ClientInfo ci = clients.get(e.getAddress());
		if (ci == null)
			return;

		LightweightTimer timer = (LightweightTimer)ci.getProperty(timerProp);
		if (timer != null)
			timer.cancel();
	}

	private class ResetAction implements Runnable
	{
		private short addr;

		public ResetAction(short addr)
		{
			this.addr = addr;
		}

		public void run()
		{
			// The client is looked up again when the timer fires; if it has left, nothing is
			// reset.
			ClientInfo ci = clients.get(addr);
			if (ci != null)
				ci.setProperty(property, false);
		}
	}
}
