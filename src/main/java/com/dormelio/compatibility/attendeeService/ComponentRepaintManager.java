package com.dormelio.compatibility.attendeeService;

import com.dormelio.util.LightweightTimer;

import java.awt.Container;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimerTask;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/*
 * Collects dirty regions of components that lie inside (or above) registered
 * top-level containers and hands them to the matching LogicalImageRoot.
 */

public class ComponentRepaintManager
{
	private Hashtable registeredContainer = new Hashtable();
	private LightweightTimer sendTimer;
	private boolean componentsDirty = false;

	/**
	 * Contructs a new ComponentRepaintManager
	 */
	private ComponentRepaintManager()
	{
		sendTimer = new LightweightTimer((byte) 2, new SendTimer(this));
	}
	
	private static ComponentRepaintManager instance = null;
	
	/**
	 * One shared instance, created on the first call.
	 */
	public static ComponentRepaintManager getInstance()
	{
		if(instance == null)
		{
			instance = new ComponentRepaintManager();
		}
		
		return(instance);
	}
	
	/**
	 * Add a Container to the list of registered top-level containers
	 * @param topLevelContainer The top-level container to register
	 * @param attendeeService The feed the container belongs to
	 */
	public void registerContainer(Container topLevelContainer, 
		AttendeeService attendeeService)
	{
		LogicalImageRoot logicalRoot = 
			new LogicalImageRoot(topLevelContainer, attendeeService);
		synchronized(this)
		{
			registeredContainer.put(topLevelContainer, logicalRoot);
		}
	}
	
	public void unregisterContainer(Container topLevelContainer)
	{
		synchronized(this)
		{
			LogicalImageRoot root = 
				(LogicalImageRoot)registeredContainer.remove(topLevelContainer);
			if(root != null)
				root.dispose();
		}
	}
	
	
	/**
	 * Records a dirty region of a component. The region is marked for
	 * sending if the component lies below a registered top-level container,
	 * or is itself an ancestor of one.
	 * @param c The Component that is to be repainted, potentially containing 
	 * a dirty region
	 * @param x The x-coordinate of the dirty region
	 * @param y The y-coordinate of the dirty region
	 * @param w The width of the dirty region
	 * @param h The height of the dirty region
	 */
	public synchronized void addDirtyRegion(JComponent c, int x, int y, int w,
		int h)
	{
		// if region is invalid, ignore
		if(	w <= 0 ||
			h <= 0 ||
			c == null || 
			c.getWidth() <= 0 || 
			c.getHeight() <= 0)
		{
			return;
		}
		
		// keep track of state of component (above or below a top-level)

		boolean 	isInferior = false;
		boolean 	isSuperior = false;

		synchronized(this)
		{

		LogicalImageRoot logicalRootForThisLevel; 
		Container 	logicalRoot;
		int 		level = 0;  
		int 		dx = x;  
		int 		dy = y;  

		// Walking up, dx/dy move into each parent's coordinates and level drops by one. Example:
		// x=3, c at x=10, parent at x=100 gives dx=13 at level -1 and dx=113 at level -2.
		for(Container currentContainer = c; 
			currentContainer != null;
			currentContainer = currentContainer.getParent())
		{
			// Any invisible or peerless ancestor drops the whole region.
			if(!currentContainer.isVisible() || 
			   !currentContainer.isDisplayable())
			{
				// the hierarchy must be fully realized, or return
				return;
			}
			logicalRootForThisLevel = 
				(LogicalImageRoot)registeredContainer.get(currentContainer);
			if(logicalRootForThisLevel != null)
			{
				logicalRoot = logicalRootForThisLevel.getLogicalRoot();
				if(logicalRoot != null)
				{
					isInferior = true;
					logicalRootForThisLevel.setDirtyUnion(dx, dy, w, h, c, level);
				}
			}
			// translate the region into the parent's coordinates
			dx += currentContainer.getBounds().x;
			dy += currentContainer.getBounds().y;
						
			level--;
		}

		// not below a registered container: check whether this component
		// is an ancestor of one
		if (!isInferior)
		{
			Iterator it = registeredContainer.values().iterator();
			while (it.hasNext())
			{
				level = 0;
				boolean isAncestor = false;
				logicalRootForThisLevel = (LogicalImageRoot)it.next();
				
				// only travel up for the root we are checking
				for(Container currentContainer = logicalRootForThisLevel.getLogicalRoot() ;
					currentContainer != null ;
					currentContainer = currentContainer.getParent() )
				{
					if(currentContainer == c)
					{
						isSuperior = true;
						isAncestor = true;
						break;
					}
				}
				
				// level is reset before each root and raised here, so ancestor marks are always
				// passed level 1.
				level++;
				if (isAncestor)
					logicalRootForThisLevel.setDirtyUnion(x, y, w, h, c, level);
				

			}
		
		}

		// The flag only accumulates here; sendDirtyRegions clears it.
		componentsDirty |= isInferior || isSuperior;
		// One pending send covers all regions added before it runs.
		if(!sendTimer.isScheduled())
		{
				// With no delay the paint runs later on the Swing event thread; otherwise the
				// timer waits sendDelay.
				if(AttendeeService.sendDelay == 0)
					SwingUtilities.invokeLater(new Runnable()
						{
							final public void run()
							{
								sendDirtyRegions();
							}
						});
				else
					sendTimer.scheduleIn(AttendeeService.sendDelay);
		}
		
		} // sync
	}
	
	/**
	 * Paints the dirty components of every registered container.
	 */
	public void sendDirtyRegions() 
	{
		LogicalImageRoot[] roots;
		// Painting happens under the manager lock, so addDirtyRegion calls wait until it finishes.
		synchronized(this)
		{
			long start = System.currentTimeMillis();
			roots = new LogicalImageRoot[registeredContainer.size()];
			roots = (LogicalImageRoot[])registeredContainer.values().toArray(roots);
			for(int i = 0; i<roots.length; i++)
			{
				roots[i].paintDirtyComponents();
			}
			componentsDirty = false;
		}
	}
	
	/**
	 * Get LogicalImageRoot based on top-level container
	 * @param topLevel the registered top-level container
	 * @return its LogicalImageRoot, or null if it is not registered
	 */
	public LogicalImageRoot getImageRoot(Container topLevel)
	{
		return (LogicalImageRoot)registeredContainer.get(topLevel); 
	}
	
	private Container displayComponentTree(JComponent c)
	{
		System.out.println("JComponent: " + 
			(c.getName() == null ? c.getClass().getName() : c.getName()) + 
			", bounds: " + c.getBounds());
		
		if(c.getParent() instanceof JComponent)
		{
			return(displayComponentTree((JComponent)c.getParent()));
		}
		else if(c.getParent() == null)
		{
			System.out.println("JComponent with null parent: " +
				c.getClass().getName());
			return(c);
		}
		else
		{
			System.out.println("Component parent: " + 
				c.getParent().getClass().getName());
			return(c.getParent());
		}
	}
	
	/**
	 * Get the top-level container associated with this component
	 * @param c the component to start from
	 * @return the first non-JComponent parent, or the topmost component
	 */
	public static Container returnRoot(Container c)
	{
		if(c.getParent() instanceof JComponent)
		{
			return(returnRoot((JComponent)c.getParent()));
		}
		else if(c.getParent() == null)
		{
			return(c);
		}
		else
		{
			return(c.getParent());
		}
	}

	static class SendTimer extends TimerTask
	{
		final private  ComponentRepaintManager  manager;
		
		SendTimer(ComponentRepaintManager a_manager)
		{
			manager = a_manager;
		}
		public void run()
		{
			// Skips the paint unless data is being captured and something was marked dirty since
			// the last send.
			if (AttendeeService.isCapturingData() && manager.componentsDirty)
			try
			{
				manager.sendDirtyRegions();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
	}
}
