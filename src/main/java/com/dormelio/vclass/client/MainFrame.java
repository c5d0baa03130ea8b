package com.dormelio.vclass.client;

import com.dormelio.compatibility.Compatibility;
import com.dormelio.compatibility.attendeeService.SwingCaptureFrame;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.vclass.VClassFlags;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * The main window for VClass.
 *
 */
public class MainFrame extends SwingCaptureFrame
{
	/**
	 * Create the frame
	 */
	public MainFrame()
	{
		// The close box neither hides nor disposes the frame, so closing has to be handled by a
		// window listener.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// Lets processComponentEvent receive component events even when no ComponentListener is
		// registered.
		enableEvents(AWTEvent.COMPONENT_EVENT_MASK);
		try
		{
			jbInit();
		}
		catch(Throwable t)
		{
			Debug.message(this,"MainFrame","***** frame initialization failed: "+t);
		}

		addWindowListener(new WindowAdapter()
		{
			public void windowIconified(WindowEvent e)
			{
				// Read by isShown on JVMs older than 1.2, where the frame state cannot be queried.
				mainIconified=true;
			}

			public void windowDeiconified(WindowEvent e)
			{
				mainIconified=false;
				//----- platform 1 is Windows
				if(Platform.getPlatform()==1)
				{
					Rectangle	bounds=getBounds();

					// Bounds are reapplied only when fixBoundsOnScreen changed them and left them
					// non-empty. An empty rectangle means no screen was found.
					if(fixBoundsOnScreen(bounds))
						if(!bounds.isEmpty())
							setBounds(bounds);
				}
			}
		});
	}

	/**
	 * Initializes the frame
	 * @exception Exception
	 */
	private void jbInit() throws Exception
	{
		addNotify();
		//----- platform 2 is Mac
		if(Platform.getPlatform()!=2)
		{
			setIconImage(VClass.getInstance().getAppIconImage());
		}

		Dimension	screenSize=Toolkit.getDefaultToolkit().getScreenSize();
		Dimension	newSize;

		// The default size is used only when the screen is strictly larger in both dimensions. For
		// example, 1024x768 gives 940x705, while 800x600 gives 800x600.
		if(screenSize.width>DEFAULT_WIDTH && screenSize.height>DEFAULT_HEIGHT)
			newSize=new Dimension(DEFAULT_WIDTH,DEFAULT_HEIGHT);
		else
			newSize=screenSize;
		setSize(newSize);

		//----- make and validate the rectangle we are to be set to
		Rectangle	bounds=VClass.getInstance().getPreferences().getRectangleSetting("vclass.bounds",null);

		// fixBoundsOnScreen can zero the rectangle, so the emptiness test must come after it.
		if(bounds!=null)
			fixBoundsOnScreen(bounds);
		if(bounds==null||bounds.isEmpty())
		{
			newSize=getSize();
			// Keeps a 54 pixel margin before centring. On an 800x600 screen, 800x600 becomes
			// 746x546 and the location becomes (27,27). Both the size and the location are applied here.
			if(newSize.height>screenSize.height-54)
				newSize.height=screenSize.height-54;
			if(newSize.width>screenSize.width-54)
				newSize.width=screenSize.width-54;
			setBounds((screenSize.width-newSize.width)/2,(screenSize.height-newSize.height)/2,newSize.width,newSize.height);
		}
		else
			setBounds(bounds);
	}

	/**
	 * Verifies that the bounds passed in are actually on the current screen, and if not
	 * it adjusts the bounds accordingly.<br>
	 * <br>
	 * This finds a screen in the system that is large enough to hold the given bounds, and
	 * centers the bounds on it if we find one.  Otherwise we take the widest screen and make
	 * the app nearly fill that screen.<br>
	 * <br>
	 * As an extra measure, this routine steers clear of the menubar area under Macintosh (or, at least the
	 * part of the menubar we can't influence), returning true if any fix was made.
	 *
	 * @param bounds	the bounds to be verified
	 * @return		true if any change was made to the bounds
	 */
	final boolean fixBoundsOnScreen(Rectangle bounds)
	{
		boolean		changed=false;
		Rectangle	screenBounds=new Rectangle();
		// screens is indexed below, and screens[0] is treated as the menubar screen.
		Rectangle[]	screens=Compatibility.getScreenBounds(screenBounds);

		//----- if the screen bounds don't include the bounds at all, try to fix it
		if(!SwingUtilities.isRectangleContainingRectangle(screenBounds,bounds))
		{
			boolean		found=false;
			Rectangle	largest=null;

			//----- search intelligently for a bounds that can hold us
			for(int ix=0;ix<screens.length && !found;ix++)
			{
				// The first screen that can hold the bounds wins, and the loop then stops. largest
				// only tracks screens that were too small.
				if(screens[ix].width>=bounds.width && screens[ix].height>=bounds.height)
				{
					//----- this bounds will fit the whole bounds
					bounds.x=screens[ix].x+((screens[ix].width-bounds.width)/2);
					bounds.y=screens[ix].y+((screens[ix].height-bounds.height)/2);
					found=true;
				}
				else if(largest==null || screens[ix].width>largest.width)
				{
					//----- this is the largest so far
					largest=screens[ix];
				}
			}
			if(!found)
			{
				//----- fill the widest screen, inset from its upper left hand corner
				if(largest==null)
					bounds.x=bounds.y=bounds.width=bounds.height=0;
				else
				{
					// Leaves a 24 pixel inset at the top and left and a 30 pixel gap at the right
					// and bottom. A 1280x1024 screen at (0,0) gives (24,24) 1226x970.
					bounds.x=largest.x+24;
					bounds.y=largest.y+24;
					bounds.width=largest.width-54;
					bounds.height=largest.height-54;
				}
			}
			// Reported as changed whenever the bounds were not fully on screen, even if centring
			// lands on the same values.
			changed=true;
		}

		//----- if mac, avoid the menubar if the bar is on the screen we are being set to
		if(Platform.getPlatform()==2 && !bounds.isEmpty())
		{
			//----- the menubar should be in the first bounds
			Rectangle	screen=new Rectangle(screens[0]);

			// A 22 pixel strip at the top of the first screen. If the top-left corner falls in it,
			// y moves below the strip and height shrinks by the same amount, so the bottom edge
			// stays put. With y=10 on a screen at y=0, y becomes 22 and height drops by 12.
			screen.height=22;		// only at the top
			if(screen.contains(bounds.x,bounds.y))
			{
				int	adjust=bounds.y;

				bounds.y=screen.y+screen.height;
				adjust=bounds.y-adjust;
				if(adjust<0)
					adjust=0;
				bounds.height-=adjust;
				changed=true;
			}
		}

		return changed;
	}

	/**
	 * We may be iconified, or hidden behind another window, or hidden by another application.
	 * @return true if the main window is not iconified and it visible.
	 */
	public boolean isShown()
	{
		if(!isVisible())
			return false;

		// Without frame state, this falls back on the flag kept by the window listener.
		if(Platform.checkJavaVersion("1.2+"))
		{
			int		stateMask=Compatibility.getFrameState(this);

			if(stateMask==Frame.ICONIFIED)
				return false;
		}
		else
		{
			if(mainIconified)
				return false;
		}

		return true;
	}


	/**
	 * Reshape the frame, applying the root pane's minimum size and ignoring
	 * far off-screen positions.
	 */
	public void reshape(int x,int y,int width,int height)
	{
		if(VClassFlags.RESHAPE.show())
			Debug.message(this,"reshape",x+","+y+" "+width+"x"+height+"\n"+
				"  was: "+getBounds());

		JRootPane	rp=getRootPane();
		if(rp!=null)
		{
			Dimension	min=rp.getMinimumSize();

			if(min!=null)
			{
				int	origWidth=width,origHeight=height;

				// Never lets the frame go below the root pane's minimum size.
				width=(width<min.width)?min.width:width;
				height=(height<min.height)?min.height:height;
				if(width!=origWidth || height!=origHeight)
				{
					if(VClassFlags.RESHAPE.show())
						Debug.message(this,"reshape","applied minimums: "+width+"x"+height);
				}
			}
		}

		// When both coordinates are at or below -30000, the call is only logged and the current
		// bounds are kept.
		if(x<=-30000 && y<=-30000)
			Debug.message(this,"reshape","***** invalid reshape: "+x+","+y+" "+width+"x"+height+"\n"+
				"  was: "+getBounds());
		else
			super.reshape(x,y,width,height);
	}

	/**
	 * Process the component event                             <br>
	 * Our component listeners don't seem to be very reliable, so we use the overloaded
	 * processing instead.  This seems to catch all component events.
	 *
	 * @param e the component event
	 */
	protected void processComponentEvent(ComponentEvent e)
	{
		// Calling super first keeps delivery to any registered listeners.
		super.processComponentEvent(e);

		if(e.getID()==ComponentEvent.COMPONENT_RESIZED)
		{
			if(VClassFlags.RESHAPE.show())
				Debug.message(this,"processComponentEvent",e.paramString());
			JRootPane	rp=getRootPane();
			if(rp!=null)
			{
				Dimension	s=getSize();

				//----- fix the size if it is smaller than the minimum
				Dimension	min=rp.getMinimumSize();
				if(min!=null && (s.width<min.width || s.height<min.height))
				{
					if(VClassFlags.RESHAPE.show())
						Debug.message(this,"processComponentEvent","new size violates minimums: "+min);
					// Re-setting the current size goes through reshape, which raises it to the
					// minimums.
					setSize(s);
				}
			}
		}
		else if(e.getID()==ComponentEvent.COMPONENT_MOVED)
		{
			if(VClassFlags.RESHAPE.show())
				Debug.message(this,"processComponentEvent",e.paramString());
			// Only logged. The position is left as it is.
			if(getX()<=-30000 && getY()<=-30000)
				Debug.message(this,"processComponentEvent","***** invalid move: "+getBounds());
		}
	}


	//****************************************   Data Fields   ***************************************


	/**
	 * Default sizes
	 */
	private static final int	DEFAULT_WIDTH=940,DEFAULT_HEIGHT=705;

	/**
	 * Main window has been iconified
	 */
	boolean	mainIconified=false;
}
