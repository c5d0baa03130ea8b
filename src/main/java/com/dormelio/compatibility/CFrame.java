package com.dormelio.compatibility;

import com.dormelio.platform.Platform;

import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JFrame;

/**
 * This class is designed to behave identically to {@link
 * javax.swing.JFrame} but correct some operations which are version
 * dependent.  This class may be freely instantiated or sub-classed.
 * <dl>
 *  <dt>On JVMs older than 1.4,<dd> {@link #setUndecorated} has no effect
 *  and {@link #isUndecorated} returns false.
 *  <dt>On affected Mac JREs,<dd> {@link #getLocation} and {@link
 *  #getBounds} report the on-screen location, falling back to the last
 *  location set via {@link #setLocation} or {@link #setBounds}.
 * </dl>
 * <p>
 * In addition to the JFrame-like API, this class provides access
 * to the native 'windowModified' property.
 *
 * @see #setModified
 * @see #isModified
 * @see #isUndecoratedImplemented
 */
public class CFrame extends JFrame
{
	private static final String WINDOW_MODIFIED_PROP = "windowModified";

	///////////////////////////  PUBLIC API  \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\

	/**
	 * Creates a new, initially invisible <code>CFrame</code> with the
	 * specified <code>GraphicsConfiguration</code>.
	 * @param gc the <code>GraphicsConfiguration</code> of the target
	 * screen device. If <code>gc</code> is <code>null</code>, the system
	 * default <code>GraphicsConfiguration</code> is assumed.
	 * @see java.awt.GraphicsConfiguration#getBounds
	 */
	public CFrame(GraphicsConfiguration gc)
	{
		super(gc);
	}
	/**
	 * Creates a new, initially invisible <code>CFrame</code> with the
	 * specified title and <code>GraphicsConfiguration</code>.
	 * @param title the title to be displayed in the frame's border.
	 *		<code>null</code> is treated as an empty string, "".
	 * @param gc the <code>GraphicsConfiguration</code> of the target
	 * screen device. If <code>gc</code> is <code>null</code>, the system
	 * default <code>GraphicsConfiguration</code> is assumed.
	 * @see java.awt.GraphicsConfiguration#getBounds
	 */
	public CFrame(String title, GraphicsConfiguration gc)
	{
		super(title, gc);
	}

	/**
	 * Creates a new, initially invisible <code>CFrame</code> with the
	 * specified title.
	 * @param title the title to be displayed in the frame's border.
	 *		<code>null</code> is treated as an empty string, "".
	 */
	public CFrame(String title)
	{
		super(title);
	}

	/**
	 * Creates a new, initially invisible <code>CFrame</code>.
	 */
	public CFrame()
	{
		super();
	}

	//////////////// {{HACK:UNDECORATED}} \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\

	// Detect JVM version because setUndecorated() was not in JFrame until 1.4
	private final static boolean HAS_UNDECORATED =
		Platform.checkJavaVersion("1.4+");
	
	/**
	 * Indicates whether <code>setUndecorated</code> will have any effect
	 * given the JVM version.
	 * 
	 * @return  True iff this version of the JVM implements {@link
	 *          #setUndecorated}
	 * 
	 * @see #isUndecorated
	 * @see #setUndecorated
	 */
	public static boolean isUndecoratedImplemented()
	{
		return HAS_UNDECORATED;
	}
	
	/**
	 * Returns false when undecorated frames are not supported by the JVM.
	 */
	public boolean isUndecorated()
	{

		if(!HAS_UNDECORATED)
			return false;

		try
		{
			// Throwable is caught so that a missing method (NoSuchMethodError) reads as false.
			return super.isUndecorated();
		}
		catch (Throwable ignored)
		{
			// predates 1.4   
			return false;
		}
	}

	public void setUndecorated(boolean undecorated)
	{		
		if (!HAS_UNDECORATED)
			return;
		
		try
		{
			super.setUndecorated(undecorated);
		}
		catch (NoSuchMethodError ignored)
		{
			// ignore exception - 'setUndecorated' doesn't exist prior to 1.4
		}
	}

	//////////////// {{HACK:GET_LOC_MAC_BUG}} \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\

	// {{HACK:MAC_GET_LOC_BUG}} - on the affected Mac JRE versions,
	// getBounds() and getLocation() may report incorrect values.  This
	// hack prefers the on-screen location and otherwise falls back to the
	// last location that was set or observed.
	//
	private final static boolean MAC_GET_LOC_BUG =
		Platform.getOS() == 202 &&
		Platform.checkJREVersion("1.4.1_01-40+") && 
		!Platform.checkJREVersion("1.4.2_05-141.4+");
	/**
	 * Null until a location is set or read on screen. Updated by setLocation, setBounds and
	 * getLocationOnScreen.
	 */
	private Point lastKnownLoc = null;
	  
	public Rectangle getBounds()
	{
		Rectangle bounds = super.getBounds();
		
		if (MAC_GET_LOC_BUG)
		{
			try
			{
				// try to get the actual location
				Point screenLoc = getLocationOnScreen();
				bounds.setLocation(screenLoc);
			}
			catch (Throwable t)
			{
				// fall back to the last known location
				if (lastKnownLoc != null)
					bounds.setLocation(lastKnownLoc);
			}
		}
		return bounds;
	}

	public Point getLocation()
	{
		if (MAC_GET_LOC_BUG)
		{
			try
			{
				// try to get the actual location
				return super.getLocationOnScreen();
			}
			catch (Throwable t)
			{
				// fall back to the last known location
				if (lastKnownLoc != null)
					return new Point(lastKnownLoc);
			}
		}

		// JVM implementation is not broken _or_ is broken but the
		// location could not be retrieved 
		return super.getLocation();
	}

	public void setLocation(int x, int y)
	{
		super.setLocation(x, y);
		// Recorded after super.setLocation, from the requested coordinates rather than the
		// reported ones.
		if (MAC_GET_LOC_BUG)
		{
			if (lastKnownLoc == null)
				lastKnownLoc = new Point(x, y);
			else lastKnownLoc.setLocation(x, y);
		}
	}

	public void setBounds(int x, int y, int w, int h)
	{
		super.setBounds(x, y, w, h);
		if (MAC_GET_LOC_BUG)
		{
			if (lastKnownLoc == null)
				lastKnownLoc = new Point(x, y);
			else lastKnownLoc.setLocation(x, y);
		}
	}

	public Point getLocationOnScreen()
	{
		Point p = super.getLocationOnScreen();
		
		if (MAC_GET_LOC_BUG)
		{
			if (lastKnownLoc == null)
				lastKnownLoc = new Point(p);
			else lastKnownLoc.setLocation(p);
		}
		return p;
	}

	//////////////  {{HACK:MODIFIED_PROP_CONVENIENCE}} \\\\\\\\\\\\\\\\\\\\\\\\\\

	public void setModified(boolean modified)
	{
		// Stored as a root pane client property under "windowModified".
		getRootPane().putClientProperty(WINDOW_MODIFIED_PROP,
			modified ? Boolean.TRUE : Boolean.FALSE);
	}
	public boolean isModified()
	{
		Object val = getRootPane().getClientProperty(WINDOW_MODIFIED_PROP);
		// A missing or non-Boolean value reads as false.
		return val instanceof Boolean ? ((Boolean) val).booleanValue() : false;
	}
}
