package com.dormelio.vclass.client;

import com.dormelio.compatibility.CFrame;
import com.dormelio.compatibility.Compatibility;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.Module;
import com.dormelio.gui.CCheckBoxMenuItem;
import com.dormelio.gui.CPopupMenu;
import com.dormelio.gui.PopupGestureHandler;
import com.dormelio.gui.RollOverBehavior;
import com.dormelio.gui.ToggleGroup;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.vclass.VClassFlags;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JWindow;
import javax.swing.RootPaneContainer;
import javax.swing.border.Border;

/**
 * Floating auxiliary controller panel holding module controls and content.
 */
@SuppressWarnings("serial")
public class AuxiliaryController extends JPanel
{
   /** True if floating windows are supported. */
   private static final boolean HAS_FLOATING_WINDOWS =
      Platform.isFloatingSupported();
   /** True if can tell if we are on top */
   private static final boolean CAN_TELL_IF_ON_TOP =
      Platform.checkJavaVersion("1.4+");

   /** Flag value for 'right' corner. */
   private static final int CORNER_RIGHT_FLAG = 0x01;
   /** Flag value for 'bottom' corner. */
   private static final int CORNER_BOTTOM_FLAG = 0x02;

   /** Top-left corner ID. */
   public static final int CORNER_TOP_LEFT = 0;
   /** Top-right corner ID. */
   public static final int CORNER_TOP_RIGHT = CORNER_RIGHT_FLAG;
   /** Bottom-left corner ID. */
   public static final int CORNER_BOTTOM_LEFT = CORNER_BOTTOM_FLAG;
   /** Bottom-right corner ID. */
   public static final int CORNER_BOTTOM_RIGHT = CORNER_TOP_RIGHT | CORNER_BOTTOM_FLAG;
   /** Default corner ID; bottom-right is default. */
   public static final int CORNER_DEFAULT = CORNER_BOTTOM_RIGHT;

   private static final Color DIVIDER_COLOR = Color.gray;

   /** Internationalization helper */
   I18n i18n = new I18n(this);

   /** Active corner. */
   int corner = CORNER_DEFAULT;

   /** Panel holding the knob and the controls panel. */
   private JPanel drawer;
   /** Left pointing arrow icon; for opening auxiliary controls sliding drawer. */
   ImageIcon leftIcon;
   /** Right pointing arrow icon; for closing auxiliary controls sliding drawer. */
   ImageIcon rightIcon;
   /** Texture to be used on the 'knob' that slides the drawer */
   private ImageIcon knobTextureIcon;
   /** Icon of the arc on the top of the 'knob'. */
   private ImageIcon knobTopIcon;
   /** Icon of the arc on the bottom of the 'knob'. */
   private ImageIcon knobBottomIcon;
   /** Border for the right side of the drawer panel. */
   Border rightBorder;
   /** Border for the left size of the drawer panel. */
   Border leftBorder;
   /** Label acting as the knob that opens and closes the drawer. */
   KnobButton knob;

   /** Pop-up menu to handle options like moving the auxiliary controller around. */
   private JPopupMenu knobPopup;
   /** Check box for top-left corner menu item. */
   private CCheckBoxMenuItem topLeftCornerItem;
   /** Check box for top-right corner menu item. */
   private CCheckBoxMenuItem topRightCornerItem;
   /** Check box for bottom-left corner menu item. */
   private CCheckBoxMenuItem bottomLeftCornerItem;
   /** Check box for bottom-right corner menu item. */
   private CCheckBoxMenuItem bottomRightCornerItem;
   
   /** List of additional items for the controller context menu. */
   private ArrayList menuItemList = new ArrayList();
   
   /** Layout of the controls panel when the knob is on the right of the controls. */
   private FlowLayout leftAlignedLayout;
   /** Layout of the controls panel when the knob is on the left of the controls. */
   private FlowLayout rightAlignedLayout;
   /** Container for the auxiliary control panel. */
   JPanel controls;
   /** Used to group exclusive controls together. */
   ToggleGroup controlGroup;

   /** Borders for the content panel in bottom and top corners. */
   private Border bottomContentBorder;
   private Border topContentBorder;
   /** Content panel beside the drawer. There should only ever be one thing in here. */
   JPanel content;

   /** Top level application, for listener notification. */
   ModularApp application = null;
   private Module providingModule = null;
   private Component moduleContent = null;
   private boolean installed = false;
   /** True once the corner menu items have their item listeners. */
   private boolean cornerListenersAdded = false;

   /**
    * Runnable that might be used to reposition the window when content changes
    * or corner changes.
    */
   Runnable repositioner = null;
   /**
    * Runnable that might be used to repack the window when contents are
    * rearranged.
    */
   Runnable repacker = null;
   /**
    * Worker that raises floaters above other windows that might activate.
    */
   private LightweightTimer floater = null;
   
   /** Maps modules to control panels. */
   private HashMap modPanels;

   /** Window containing auxiliary controller. */
   Window parentWindow;
   /** Shadow of visibility state of parentWindow. */
   private boolean windowShowing;
   /** Shadow of activated state. */
   boolean activated;


   /**
    * Create an auxiliary control panel.
    */
   public AuxiliaryController (ModularApp app)
   {
      super(new BorderLayout());

      drawer = new JPanel(new GridBagLayout());
      /*
       * Cache the icons so they are not resolved again during corner changes.
       */
      leftIcon = i18n.getIcon("AuxiliaryController.openDrawerIcon");
      rightIcon = i18n.getIcon("AuxiliaryController.closeDrawerIcon");
      knobTextureIcon = i18n.getIcon("AuxiliaryController.knobTextureIcon");
      knobTopIcon = i18n.getIcon("AuxiliaryController.knobTopIcon");
      knobBottomIcon = i18n.getIcon("AuxiliaryController.knobBottomIcon");
      rightBorder = BorderFactory.createMatteBorder(0, 0, 0, 1, DIVIDER_COLOR);
      leftBorder = BorderFactory.createMatteBorder(0, 1, 0, 0, DIVIDER_COLOR);
      knob = new KnobButton(this);
      knobPopup = new CPopupMenu();
      topLeftCornerItem = new CCheckBoxMenuItem(i18n.getString("AuxiliaryController.auxTLCornerMenu"));
      topRightCornerItem = new CCheckBoxMenuItem(i18n.getString("AuxiliaryController.auxTRCornerMenu"));
      bottomLeftCornerItem = new CCheckBoxMenuItem(i18n.getString("AuxiliaryController.auxBLCornerMenu"));
      bottomRightCornerItem = new CCheckBoxMenuItem(i18n.getString("AuxiliaryController.auxBRCornerMenu"));
      leftAlignedLayout = new FlowLayout(FlowLayout.LEFT, 4, 0);
      rightAlignedLayout = new FlowLayout(FlowLayout.RIGHT, 4, 0);
      controls = new JPanel(rightAlignedLayout);
      controlGroup = new ToggleGroup();
      bottomContentBorder = BorderFactory.createCompoundBorder(
         BorderFactory.createMatteBorder(0, 0, 1, 0, DIVIDER_COLOR),
         BorderFactory.createEmptyBorder(6, 6, 6, 6));
      topContentBorder = BorderFactory.createCompoundBorder(
         BorderFactory.createMatteBorder(1, 0, 0, 0, DIVIDER_COLOR),
         BorderFactory.createEmptyBorder(6, 6, 6, 6));
      content = new JPanel(new BorderLayout());
      modPanels = new HashMap();
      parentWindow = null;
      windowShowing = false;
      activated = false;

      /*
       * Put a colored box around the entire auxcon, except on platform 202.
       */
      if (Platform.getOS() != 202)
      {
         setBorder(BorderFactory.createLineBorder(DIVIDER_COLOR, 1));
      }

      application = app;

      repositioner = new Runnable()
      {
         public void run ()
         {
            repack();
            repositionWindow();
         }
      };
      repacker = new Runnable()
      {
         public void run ()
         {
            repack();
         }
      };
      // Throwables from updateFloating are swallowed so a failure never reaches the timer. It is
      // first scheduled 250 ms after the window opens.
      floater = new LightweightTimer((byte) 2,
         new Runnable()
         {
            public void run ()
            {
               try
               {
                  updateFloating();
               }
               catch (Throwable ex)
               {
                  // ignore
               }
            }
         });

      /*
       * Start in the default corner.
       */
      corner = CORNER_BOTTOM_RIGHT;
      bottomRightCornerItem.setSelected(true);

      knob.setIcon(rightIcon);
      knob.setToolTipText(i18n.getString("AuxiliaryController.knobOpenTip"));
      knob.addMouseListener(new PopupGestureHandler(knobPopup)
         {
         /**
          * After super.mouseReleased handles the pop-up menu's tasks, process
          * the release of the main button. If the release was still over the
          * knob then toggle button state.
          */
         public void mouseReleased (MouseEvent e)
         {
            super.mouseReleased(e);

            // A release that opened the popup must not also toggle the drawer.
            if (wasPopupTriggered())
               return;

            Rectangle b = new Rectangle(new Point(0, 0), knob.getSize());

            // Like a button, releasing outside the knob cancels the toggle.
            if (!b.contains(e.getPoint()))
               return;

            // vis is the new drawer state, the opposite of the current one.
            boolean vis = !controls.isVisible();
            boolean onRight = ((corner & CORNER_RIGHT_FLAG) != 0);

            // When closing, content is removed before the controls are hidden, while the module
            // still owns the panel.
            if (!vis)
               uninstallContent();
            controls.setVisible(vis);
            controlGroup.deselectAll();
            if (onRight)
            {
               knob.setIcon(vis ? rightIcon : leftIcon);
            }
            else
            {
               knob.setIcon(vis ? leftIcon : rightIcon);
            }
            knob.setToolTipText(vis
               ? i18n.getString("AuxiliaryController.knobOpenTip")
               : i18n.getString("AuxiliaryController.knobClosedTip"));
            if (application != null)
            {
               int prevState, state;

               // 1 is the open drawer state, 9 the closed one
               if (vis)
               {
                  prevState = 9;
                  state = 1;
               }
               else
               {
                  prevState = 1;
                  state = 9;
               }

               // The status event's source is the window when there is one, otherwise this panel.
               Object src = parentWindow;

               if (src == null)
               {
                  src = this;
               }
               application.fireModuleUIStatusListener(src, prevState, state,
                  8, vis);
            }

            // if the module has control of the content pane, it can draw
            // until it is not visible.
            if (vis)
            {
               // When opening, content is installed only after the drawer status event, so the
               // module is told the drawer is open first.
               installContent();
            }
            if (!vis)
               knob.setBorder(null);
            else if ((corner & CORNER_RIGHT_FLAG) != 0)
               knob.setBorder(rightBorder);
            else
               knob.setBorder(leftBorder);
            controls.revalidate();
            content.revalidate();
            // The repack is deferred so it runs after the revalidations above are processed.
            Debug.swingInvokeLater(repacker);
         }

         protected boolean prepareToShow (MouseEvent me)
         {
            // The menu is rebuilt before every showing, so items added or removed since the last
            // popup appear.
            setupMenu();
            return true;
         }
         });

      // The initial border matches the default bottom-right corner.
      content.setBorder(bottomContentBorder);
      content.setVisible(false);
      this.add(content, BorderLayout.CENTER);
      assembleDrawer();


      /*
       * If Java 1.4 is used then create an undecorated frame/window to hold
       * the auxiliary controller.
       */
      if (Platform.checkJavaVersion("1.4+"))
      {
         try
         {
            JFrame frm = new AuxFrame(this);

            frm.getContentPane().setLayout(new BorderLayout());
            frm.getContentPane().add(this, BorderLayout.CENTER);
            parentWindow = frm;
         }
         catch (Throwable t)
         {
            parentWindow = null;
            Debug.message(this, "<init>",
               "Error creating undecorated frame: " + Debug.getStackTrace(t));
         }
      }

      // if we were not able to create an undecorated frame then just
      // fallback to a window.
      if (parentWindow == null)
      {
         AuxWindow win = new AuxWindow(this);
         win.getContentPane().setLayout(new BorderLayout());
         win.getContentPane().add(this, BorderLayout.CENTER);
         parentWindow = win;
      }

      // These events keep 'activated' in step for isWindowOnTop.
      parentWindow.addWindowListener(new WindowAdapter()
      {
         public void windowActivated (WindowEvent wev)
         {
            activated = true;
         }

         public void windowDeactivated (WindowEvent wev)
         {
            activated = false;
         }
      });

      // Runs one event-queue turn after openHandler, which is itself deferred from componentShown.
      // Content is therefore installed before the window is repacked, moved to its corner and
      // raised.
      final Runnable setupHandler = new Runnable()
      {
         public void run ()
         {
            repositioner.run();
            raiseWindow();
            floater.scheduleIn(250L);
         }
      };
      /* Code to execute when the window is opened. */
      final Runnable openHandler = new Runnable()
      {
         public void run ()
         {
            installContent();
            Debug.swingInvokeLater(setupHandler);
         }
      };

      /*
       * Add a handler to put the window in the correct place when it's opened.
       * In addition, the window is raised to the top.
       */
      parentWindow.addComponentListener(new ComponentAdapter()
      {
         public void componentShown (ComponentEvent ev)
         {
            Debug.swingInvokeLater(openHandler);
            if (VClassFlags.AUXCON.show())
               Debug.message(this, "componentShown", "AuxCon showing: "
                  + ev.paramString());
         }

         public void componentHidden (ComponentEvent ev)
         {
            if (VClassFlags.AUXCON.show())
               Debug.message(this, "componentHidden", "AuxCon hiding: "
                  + ev.paramString());
         }

         public void componentResized (ComponentEvent ev)
         {
            if (VClassFlags.AUXCON.show())
               Debug.message(this, "componentResized", "AuxCon resizing: "
                  + ev.paramString());
            // Each resize re-anchors the window, so growth from pack keeps the chosen corner fixed
            // on screen.
            Debug.swingInvokeLater(repositioner);
         }
      });
      controls.addComponentListener(new ComponentAdapter()
      {
         public void componentResized (ComponentEvent ev)
         {
            if (VClassFlags.AUXCON.show())
               Debug.message(this, "componentResized", "controls resized: "
                  + ev.paramString());
            // Resizes of the controls or content only repack. Repositioning follows from the
            // window resize that packing causes.
            Debug.swingInvokeLater(repacker);
         }
      });
      content.addComponentListener(new ComponentAdapter()
      {
         public void componentResized (ComponentEvent ev)
         {
            if (VClassFlags.AUXCON.show())
               Debug.message(this, "componentResized", "content resized: "
                  + ev.paramString());
            Debug.swingInvokeLater(repacker);
         }
      });

   }

   /**
    * Returns the window containing the AuxiliaryController.
    */
   public Window getWindow ()
   {
      return parentWindow;
   }

   /**
    * Writes the component tree of container <code>c</code> to string buffer
    * <code>buf</code>. The <code>indent</code> string is prepended to
    * each line as they are recursively added.
    */
   private void dumpComponentTree (Container c, StringBuffer buf, String indent)
   {
      if (c == null)
         return;

      Component[] cmp = c.getComponents();

      for (int ix = 0; ix < cmp.length; ix++)
      {
         buf.append("\n").append(indent).append(ix).append(": ");
         dumpComponent(cmp[ix], buf);
         // Only visible containers are descended into. A hidden subtree shows as a single
         // "invisible" line.
         if (cmp[ix].isVisible() && cmp[ix] instanceof Container)
            dumpComponentTree((Container) cmp[ix], buf, indent + "  ");
      }
   }

   /**
    * Writes information to string buffer <code>buf</code> about component
    * <code>c</code>: its class, its location and size, its preferred size,
    * and its layout.
    */
   private void dumpComponent (Component c, StringBuffer buf)
   {
      buf.append(c.getClass().getName()).append(" ");
      if (!c.isVisible())
         buf.append("invisible\n");
      else
      {
         Rectangle r = c.getBounds();

         buf.append(r.x).append(",").append(r.y).append(" ").append(r.width)
            .append("x").append(r.height);
         if (c instanceof JComponent)
         {
            Dimension dim = ((JComponent) c).getPreferredSize();

            buf.append(" pref=").append(dim.width).append("x")
               .append(dim.height);
         }
         if (c instanceof Container)
         {
            LayoutManager lm = ((Container) c).getLayout();

            if (lm != null)
               buf.append(" layout=").append(lm.getClass().getName());
         }
      }
   }

   /**
    * Moves the floating window containing the AuxiliaryController into the
    * selected corner of the available desktop, clipping its size to the
    * desktop.
    *
    * If the window is already in the correct location then nothing is done.
    */
   private void repositionWindow ()
   {
      if (parentWindow == null)
         return;

      Rectangle r = new Rectangle();
      r.setBounds(parentWindow.getBounds());

      int x = r.x;
      int y = r.y;
      int w = r.width;
      int h = r.height;

      putInCorner(r, corner);

      // setBounds is only scheduled when the bounds differ. Window resizes schedule the
      // repositioner, which calls this method, so a window already in its corner ends the cycle.
      if (r.x != x || r.y != y || r.width != w || r.height != h)
      {
         if (VClassFlags.AUXCON.show())
         {
            Container content =
               ((RootPaneContainer) parentWindow).getContentPane();

            Debug.message(this, "repositionWindow", "Repositioning auxcon to: "
               + r + "\n" + "was: " + x + "," + y + " " + w + "x" + h
               + "  contentPane: " + content.getPreferredSize());
         }

         // Final copy so the anonymous Runnable can capture the computed bounds.
         final Rectangle r2 = r;
         Runnable rebounder = new Runnable()
         {
            public void run ()
            {
               parentWindow.setBounds(r2.x, r2.y, r2.width, r2.height);
            };
         };
         Debug.swingInvokeLater(rebounder);
      }
   }

   /**
    * Pack the auxiliary controller in case of changes.
    */
   public void repack ()
   {
      // Skips hidden windows, because packing makes a window displayable. packWindow packs without
      // this check.
      if (parentWindow == null || !parentWindow.isVisible())
         return;
      parentWindow.pack();
   }

   /**
    * Repack the auxiliary controller. This forces the auxcon to accept its
    * preferred size, despite any subsequent resizing.
    */
   public void packWindow ()
   {
      if (parentWindow != null)
         parentWindow.pack();
   }

   /**
    * Raises a visible auxiliary controller window to the top.
    */
   public void raiseWindow ()
   {
      if (parentWindow != null)
      {
         // Set before toFront so isWindowOnTop reports true right away.
         activated = true;
         parentWindow.toFront();
      }
   }

   /**
    * Shows the auxiliary controller window.
    */
   public void showWindow ()
   {
      if (VClassFlags.AUXCON.show())
         Debug.message(this, "showWindow", "show AuxCon");
      // The AuxFrame and AuxWindow overrides of show and hide keep windowShowing in step;
      // isWindowVisible reads that flag.
      parentWindow.show();
   }

   /**
    * Hides the auxiliary controller if it is visible.
    */
   public void hideWindow ()
   {
      if (VClassFlags.AUXCON.show())
         Debug.message(this, "hideWindow", "hide AuxCon");
      parentWindow.hide();
      // Hiding also releases any selected exclusive control.
      controlGroup.deselectAll();
   }

   /**
    * Returns true if the auxiliary controller is visible. This may be
    * different than the result returned by actually querying the window.
    */
   public boolean isWindowVisible ()
   {
      return windowShowing;
   }

   /**
    * Returns true if the auxiliary controller is both visible and active
    * (topmost). This depends on whether the Java runtime is able to tell
    * if the controller has become active.
    */
   public boolean isWindowOnTop ()
   {
      // Where windows float, or where activation cannot be detected, showing is taken to mean on
      // top.
      if (!windowShowing)
         return false;
      if (HAS_FLOATING_WINDOWS)
         return true;
      if (!CAN_TELL_IF_ON_TOP)
         return true;

      return activated;
   }

   /**
    * Returns the open/closed state of the auxcon drawer: 1 when open,
    * 9 when closed.
    */
   int getDrawerState ()
   {
      if (controls.isVisible())
         return 1;

      return 9;
   }

   /**
    * Add the specified menuItem into the controller context menu.
    */
   void addControllerMenuItem (JMenuItem item)
   {
      // Duplicates are ignored so each item appears once in the menu.
      if (menuItemList.contains(item))
         return;

      menuItemList.add(item);
   }

   /**
    * Remove the specified menuItem from the controller context menu.
    */
   void removeControllerMenuItem (JMenuItem item)
   {
      menuItemList.remove(item);
   }

   /**
    * Builds the popup menu that is used to control various options.
    */
   final void setupMenu ()
   {
      // Cleared first so menu items are not added twice.
      knobPopup.removeAll();

      Iterator it = menuItemList.iterator();
      while (it.hasNext())
      {
         try
         {
            JMenuItem popupItem = (JMenuItem) it.next();
            knobPopup.add(popupItem);
         }
         catch (Throwable t)
         {
            Debug.exception(this, "setupMenu", t, true);
         }
      }
      JMenu locSubmenu = new JMenu(i18n.getString("AuxiliaryController.auxLocationMenu"));
      // A new group each build keeps the four corner items mutually exclusive.
      ButtonGroup grp = new ButtonGroup();
      if (!cornerListenersAdded)
      topLeftCornerItem.addItemListener(new ItemListener()
         {
         public void itemStateChanged (ItemEvent e)
         {
            boolean selected = (e.getStateChange() == ItemEvent.SELECTED);

            // Only SELECTED events move the window. The deselection of the previous item, which
            // the group fires, is ignored.
            if (selected)
               setCorner(CORNER_TOP_LEFT);
         }
         });
      grp.add(topLeftCornerItem);
      locSubmenu.add(topLeftCornerItem);
      if (!cornerListenersAdded)
      topRightCornerItem.addItemListener(new ItemListener()
         {
         public void itemStateChanged (ItemEvent e)
         {
            boolean selected = (e.getStateChange() == ItemEvent.SELECTED);

            if (selected)
               setCorner(CORNER_TOP_RIGHT);
         }
         });
      grp.add(topRightCornerItem);
      locSubmenu.add(topRightCornerItem);
      if (!cornerListenersAdded)
      bottomLeftCornerItem.addItemListener(new ItemListener()
         {
         public void itemStateChanged (ItemEvent e)
         {
            boolean selected = (e.getStateChange() == ItemEvent.SELECTED);

            if (selected)
               setCorner(CORNER_BOTTOM_LEFT);
         }
         });
      grp.add(bottomLeftCornerItem);
      locSubmenu.add(bottomLeftCornerItem);
      if (!cornerListenersAdded)
      bottomRightCornerItem.addItemListener(new ItemListener()
         {
         public void itemStateChanged (ItemEvent e)
         {
            boolean selected = (e.getStateChange() == ItemEvent.SELECTED);

            if (selected)
               setCorner(CORNER_BOTTOM_RIGHT);
         }
         });
      cornerListenersAdded = true;
      grp.add(bottomRightCornerItem);
      locSubmenu.add(bottomRightCornerItem);
      knobPopup.add(locSubmenu);
   }

   /**
    * Construct the auxiliary control drawer. If the drawer panel is already
    * added to this container, it is removed. Then both the knob button and the
    * controls panel are added in a horizontal order that depends on the
    * selected corner.
    */
   private void assembleDrawer ()
   {
      GridBagConstraints gbc = new GridBagConstraints();

      /*
       * When this method is called, the drawer panel may already exist as a
       * child of this container. If so then remove it.
       */
      this.remove(drawer);
      // Removing the drawer is harmless when it is not yet a child, as on the first call from the
      // constructor.
      drawer.removeAll();

      if ((corner & CORNER_RIGHT_FLAG) != 0)
      {
         // RELATIVE followed by REMAINDER places both parts in one row. The knob fills vertically
         // with no extra width, and the controls take the spare width.
         gbc.gridwidth = GridBagConstraints.RELATIVE;
         gbc.fill = GridBagConstraints.VERTICAL;
         drawer.add(knob, gbc);
         gbc.gridwidth = GridBagConstraints.REMAINDER;
         gbc.fill = GridBagConstraints.HORIZONTAL;
         gbc.weightx = 1.0;
         drawer.add(controls, gbc);
         knob.setBorder(rightBorder);
         // Right-aligned flow pushes the module controls toward the window side that sits at the
         // screen edge.
         controls.setLayout(rightAlignedLayout);
      }
      else
      {
         gbc.gridwidth = GridBagConstraints.RELATIVE;
         gbc.fill = GridBagConstraints.HORIZONTAL;
         gbc.weightx = 1.0;
         drawer.add(controls, gbc);
         gbc.gridwidth = GridBagConstraints.REMAINDER;
         gbc.fill = GridBagConstraints.VERTICAL;
         // gbc is reused, so the weight must be reset for the knob.
         gbc.weightx = 0.0;
         drawer.add(knob, gbc);
         knob.setBorder(leftBorder);
         controls.setLayout(leftAlignedLayout);
      }

      // In bottom corners the drawer sits at the bottom edge and content grows above it. In top
      // corners it is the reverse.
      if ((corner & CORNER_BOTTOM_FLAG) != 0)
         add(drawer, BorderLayout.SOUTH);
      else
         add(drawer, BorderLayout.NORTH);
   }

   /**
    * Returns the currently active corner of the auxiliary controller.
    */
   public int getCorner ()
   {
      return corner;
   }

   /**
    * Sets the active corner and moves the auxiliary controller window into
    * that corner of the screen holding the given component.
    *
    * @param comp the component whose screen is used, usually the main window
    * @param which the corner, one of the <code>CORNER_</code> constants
    */
   public void setLocationRelativeTo (Component comp, int which)
   {
      setCorner(which);
      if (parentWindow == null || comp == null || !comp.isShowing())
         return;

      Point p = comp.getLocationOnScreen();
      Insets ins = new Insets(0, 0, 0, 0);
      Rectangle scr = Compatibility.getDeviceBounds(p.x + comp.getWidth() / 2,
         p.y + comp.getHeight() / 2, comp, ins);
      Rectangle r = parentWindow.getBounds();
      int left = scr.x + ins.left;
      int top = scr.y + ins.top;
      int right = scr.x + scr.width - ins.right;
      int bottom = scr.y + scr.height - ins.bottom;

      r.x = ((corner & CORNER_RIGHT_FLAG) != 0) ? right - r.width : left;
      r.y = ((corner & CORNER_BOTTOM_FLAG) != 0) ? bottom - r.height : top;
      if (!r.equals(parentWindow.getBounds()))
         parentWindow.setBounds(r);
   }

   /**
    * Applies the window's opacity to the auxiliary controller window again,
    * so that the window system draws it with that opacity. This works around
    * window systems that lose the setting when a window moves.
    *
    * @param force apply the opacity even when the window is fully opaque
    */
   public void adjustWindowOpacity (boolean force)
   {
      if (parentWindow == null)
         return;

      float opacity = parentWindow.getOpacity();

      if (force || opacity < 1.0F)
      {
         try
         {
            parentWindow.setOpacity(opacity);
         }
         catch (Throwable t)
         {
            // Opacity is not supported by this window system.
            Debug.exception(this, "adjustWindowOpacity", t, false);
         }
      }
   }

   /**
    * Sets the active corner of the auxiliary controller and adjusts the
    * control button icon and panel accordingly. If the specified corner
    * is already active then nothing is done.
    */
   public void setCorner (int which)
   {
      if (corner == which)
         return;

      CCheckBoxMenuItem item = null;
      ImageIcon openIcon = null;
      ImageIcon closeIcon = null;
      Border contentBorder = null;

      switch (which)
      {
         // openIcon is shown while the drawer is closed and closeIcon while it is open. This
         // pairing matches the one the knob release handler uses for each side.
         case CORNER_TOP_LEFT:
            item = topLeftCornerItem;
            openIcon = rightIcon;
            closeIcon = leftIcon;
            contentBorder = topContentBorder;
            break;

         case CORNER_TOP_RIGHT:
            item = topRightCornerItem;
            openIcon = leftIcon;
            closeIcon = rightIcon;
            contentBorder = topContentBorder;
            break;

         case CORNER_BOTTOM_LEFT:
            item = bottomLeftCornerItem;
            openIcon = rightIcon;
            closeIcon = leftIcon;
            contentBorder = bottomContentBorder;
            break;

         case CORNER_BOTTOM_RIGHT:
            item = bottomRightCornerItem;
            openIcon = leftIcon;
            closeIcon = rightIcon;
            contentBorder = bottomContentBorder;
            break;

         default:
            // An unknown ID throws before any field changes, so the current corner stays in
            // effect.
            throw new IllegalArgumentException("Invalid corner: " + which);
      }

      // The corner is stored before the menu item is selected. Selecting the item fires its
      // listener, which calls setCorner again, and that call returns at once because the corner
      // already matches.
      corner = which;
      if (item != null && !item.isSelected())
         item.setSelected(true);
      content.setBorder(contentBorder);
      if (controls.isVisible())
         knob.setIcon(closeIcon);
      else
         knob.setIcon(openIcon);
      assembleDrawer();
      drawer.revalidate();
      if (isWindowVisible())
         Debug.swingInvokeLater(repositioner);
   }

   /**
    * Performs various cosmetic adjustments on the passed button.
    */
   private void adjustButton (AbstractButton btn)
   {
      if (Platform.getLAF() == 502)
         btn.putClientProperty("JButton.buttonType", "toolbar");

      Insets ins = btn.getMargin();
      // The margin is made square from the smaller of top and left. Top 2 and left 14 give 2 on
      // every side.
      int val = Math.min(ins.top, ins.left);

      btn.setMargin(new Insets(val, val, val, val));

      RollOverBehavior.install(btn);
   }

   /**
    * Add an action item button to the controls panel. Anything added as an
    * action item is added with flow layout using minimal margins.
    */
   void addActionItem (Module mod, Component item)
   {
      if (item instanceof AbstractButton)
         adjustButton((AbstractButton) item);

      JPanel panel = getModuleControlPanel(mod);

      panel.add(item);
      panel.setVisible(true);
      repack();
   }

   /**
    * Add a configuration item button to the controls panel. These buttons
    * are added to the exclusive control group. Only AbstractButtons can be
    * added as configuration controls.
    */
   void addConfigurationItem (Module mod, Component item)
   {
      // The type is checked before the cast, and the rejected class is named in the message.
      if (!(item instanceof AbstractButton))
         throw new IllegalArgumentException(
            "UI_AUX_CON configuration item must be an AbstractButton, not "
               + item.getClass().getName());
      AbstractButton btn = (AbstractButton) item;

      adjustButton(btn);

      JPanel panel = getModuleControlPanel(mod);
      panel.add(btn);
      controlGroup.add(btn);
      panel.setVisible(true);
      repack();
   }

   /**
    * Removes an item from the module's control panel. This method will hide
    * that panel if the last item is removed through this call.
    */
   void removeItem (Module mod, Component item)
   {
      // This lookup creates a hidden panel for a module that has none yet.
      JPanel panel = getModuleControlPanel(mod);

      panel.remove(item);

      if (item instanceof AbstractButton)
         controlGroup.remove((AbstractButton) item);

      // if the control panel is empty then hide it.
      if (panel.getComponentCount() < 1)
      {
         panel.setVisible(false);
      }

      repack();
   }

   /**
    * Returns true if the specified module/component is the current owner of the
    * content area. If either the component or the module do not match then it
    * returns false.
    */
   public boolean isContentProvider (Module mod, Component c)
   {
      return (providingModule == mod && moduleContent == c);
   }

   /**
    * Returns true if some component has control of the content panel.
    *
    * @return true if some component already has control of the content panel.
    */
   public boolean hasContentProvider ()
   {
      return moduleContent != null;
   }

   /**
    * Makes the given module's component the content of the content panel,
    * replacing any previous content. If it already is the content then the
    * content panel is just updated.
    */
   public void setContentProvider (Module mod, Component c)
   {
      // Ownership is compared by identity. The same module with a different component counts as a
      // new provider.
      if (!isContentProvider(mod, c))
      {
         uninstallContent();
         providingModule = mod;
         moduleContent = c;
         installContent();

         content.revalidate();
         content.repaint();

         Debug.swingInvokeLater(repacker);
      }
      else
         updateContent();
   }

   /**
    * Update the content panel: revalidate, repaint and repack.
    */
   public void updateContent ()
   {
      content.revalidate();
      content.repaint();

      Debug.swingInvokeLater(repacker);
   }

   public void setAuxContent (Module module, Component item)
   {
      // Unlike setContentProvider, the current owner passing its own content is a no-op, not an
      // update.
      if (isContentProvider(module, item))
         return;

      setContentProvider(module, item);
   }

   public void updateAuxContent (Module module, Component item)
   {
      if (isContentProvider(module, item))
         updateContent();
   }

   public void removeAuxContent (Module module, Component item)
   {
      // Only the current owner can clear the content area.
      if (isContentProvider(module, item))
         setContentProvider(null, null);
   }

   public boolean isAuxContentInUse ()
   {
      return hasContentProvider();
   }

   /**
    * Makes the window floating if it is showing and floating is supported.
    */
   private void updateFloating ()
   {
      if (VClassFlags.AUXCON.show())
         Debug.message(this, "", "isFloatingSupported=" + HAS_FLOATING_WINDOWS
            + ",isShowing=" + windowShowing + ",win=" + parentWindow);
      // The timer can fire after the window is hidden, so floating is only applied while it is
      // showing.
      if (parentWindow != null && HAS_FLOATING_WINDOWS && windowShowing)
         Platform.setFloating(parentWindow, true);
   }

   /**
    * Display module supplied content pane. A module has complete ownership
    * of the content pane while it is visible and is responsible for its own
    * set of content.
    */
   final void installContent ()
   {
      // Guards against adding the component and firing the open event twice. Both the window-open
      // handler and the knob call this method.
      if (installed)
         return;

      // Until this panel and the drawer controls are visible nothing is installed, and the flag
      // stays false so a later call can install it.
      if (!isVisible() || !controls.isVisible())
         return;

      if (providingModule != null)
      {
         if (moduleContent != null)
         {
            if (VClassFlags.AUXCON.show())
               Debug.message(this, "", "Installing content pane for "
                  + providingModule + ": " + moduleContent);

            content.add(moduleContent, BorderLayout.CENTER);
            content.setVisible(true);
         }

         ModularApp app = providingModule.getApplication();
         Object src = parentWindow;

         if (src == null)
         {
            src = this;
         }
         app.fireModuleUIStatusListener(providingModule, src,
            9, 1, 9, true);
      }

      // Set even when no module provides content. uninstallContent still clears the panel, and
      // setContentProvider always uninstalls before installing.
      installed = true;
   }

   final void uninstallContent ()
   {
      if (!installed)
         return;

      // Removes the module's component. Only a provider, when present, is sent the closed event.
      content.removeAll();
      content.setVisible(false);

      if (providingModule != null)
      {
         ModularApp app = providingModule.getApplication();
         Object src = parentWindow;

         if (src == null)
         {
            src = this;
         }
         app.fireModuleUIStatusListener(providingModule, src,
            1, 9, 9, false);
      }

      installed = false;
   }

   /**
    * Locates the control panel associated with a specified master module.
    */
   private JPanel getModuleControlPanel (Module mod)
   {
      // A null module is rejected so no panel is ever keyed by null.
      if (mod == null)
         throw new NullPointerException("Module argument is null");

      JPanel panel = null;

      Debug.lockEnter(this, "getModuleControlPanel", "modPanels", modPanels);
      try
      {
         // The panel is added to the controls inside the lock, so the map and the controls panel
         // stay consistent. Each module gets one panel, created on first use and hidden until an
         // item is added.
         synchronized (modPanels)
         {
            panel = (JPanel) modPanels.get(mod);

            if (panel == null)
            {
               panel = createControlPanel();
               controls.add(panel);
               modPanels.put(mod, panel);
            }
         }
      }
      finally
      {
         Debug.lockLeave(this, "getModuleControlPanel", "modPanels", modPanels);
      }

      return panel;
   }

   /**
    * Creates (but does not install) a panel to accept controls from a module.
    * All panels are left-aligned and start out hidden.
    */
   private static JPanel createControlPanel ()
   {
      // Module panels have no gaps of their own. The 4-pixel gap comes from the controls panel's
      // flow layout between module panels.
      JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

      panel.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
      panel.setVisible(false);

      return panel;
   }

   /**
    * Returns the name for a given corner ID.
    */
   private static String cornerName (int which)
   {
      String result = null;

      switch (which)
      {
         case CORNER_TOP_LEFT:
            result = "Top-Left";
            break;

         case CORNER_TOP_RIGHT:
            result = "Top-Right";
            break;

         case CORNER_BOTTOM_LEFT:
            result = "Bottom-Left";
            break;

         case CORNER_BOTTOM_RIGHT:
            result = "Bottom-Right";
            break;

         default:
            result = "Unknown";
            break;
      }

      return result;
   }

   /**
    * Sets a rectangle to a given corner of the container display area. The
    * container display area consists of the main screen minus its insets.
    */
   private static void putInCorner (Rectangle bounds, int curCorner)
   {
      Dimension scrnSiz = Toolkit.getDefaultToolkit().getScreenSize();
      Insets scrnIns = Compatibility.getMainScreenInsets();

      // The usable area is the screen minus its insets. On a 1280x800 screen with a 22-pixel top
      // inset, the height is 778, and a 100-pixel-tall window in a bottom corner gets y = 22 + 778
      // - 100 = 700.
      scrnSiz.width -= scrnIns.left + scrnIns.right;
      scrnSiz.height -= scrnIns.top + scrnIns.bottom;

      // The size is clipped before the position is computed, so x and y never fall before the
      // inset origin.
      if (bounds.width > scrnSiz.width)
         bounds.width = scrnSiz.width;
      if (bounds.height > scrnSiz.height)
         bounds.height = scrnSiz.height;

      switch (curCorner)
      {
         case CORNER_TOP_LEFT:
            bounds.x = scrnIns.left;
            bounds.y = scrnIns.top;
            break;

         case CORNER_TOP_RIGHT:
            bounds.x = scrnIns.left + scrnSiz.width - bounds.width;
            bounds.y = scrnIns.top;
            break;

         case CORNER_BOTTOM_LEFT:
            bounds.x = scrnIns.left;
            bounds.y = scrnIns.top + scrnSiz.height - bounds.height;
            break;

         case CORNER_BOTTOM_RIGHT:
         // Any other value is treated as bottom-right.
         default:
            bounds.x = scrnIns.left + scrnSiz.width - bounds.width;
            bounds.y = scrnIns.top + scrnSiz.height - bounds.height;
            break;
      }
   }

   /**
    * An undecorated frame used to hold the AuxCon.
    */
   private static class AuxFrame extends CFrame
   {
      private final AuxiliaryController owner;

      AuxFrame (AuxiliaryController owner)
      {
         super("ELive Mini-controller");
         this.owner = owner;

         setUndecorated(true);
      }

      public void show ()
      {
         if (VClassFlags.AUXCON.show())
            Debug.message(this, "show", "show AuxFrame");
         // The flag is set before the window shows, so code running during the show sees it as
         // showing.
         owner.windowShowing = true;
         super.show();
      }

      public void hide ()
      {
         if (VClassFlags.AUXCON.show())
            Debug.message(this, "hide", "hide AuxFrame");
         // Order matters here. The flag is cleared, then content is uninstalled and the module
         // notified, then floating is turned off, all before the window actually hides.
         owner.windowShowing = false;
         owner.uninstallContent();
         if (AuxiliaryController.HAS_FLOATING_WINDOWS)
            Platform.setFloating(this, false);
         super.hide();
         owner.activated = false;
      }
   }

   /**
    * A window used to hold the AuxCon when an undecorated frame cannot be
    * created.
    */
   private static class AuxWindow extends JWindow
   {
      private final AuxiliaryController owner;

      private AuxWindow (AuxiliaryController owner)
      {
         super();
         this.owner = owner;
      }

      public void show ()
      {
         if (VClassFlags.AUXCON.show())
            Debug.message(this, "show", "show AuxWindow");
         owner.windowShowing = true;
         super.show();
      }

      public void hide ()
      {
         if (VClassFlags.AUXCON.show())
            Debug.message(this, "show", "hide AuxWindow");
         owner.windowShowing = false;
         owner.uninstallContent();
         if (AuxiliaryController.HAS_FLOATING_WINDOWS)
            Platform.setFloating(this, false);
         super.hide();
         owner.activated = false;
      }
   }

   /**
    * Custom label that draws itself as a slide that is congruent
    * with the drawer.
    */
   static class KnobButton extends JLabel
   {
      private final AuxiliaryController owner;

      public KnobButton (AuxiliaryController owner)
      {
         super();
         this.owner = owner;
         // The preferred height of 1 lets the knob add only width. Its real height comes from the
         // VERTICAL fill in the drawer's GridBag row.
         setPreferredSize(new Dimension(owner.knobTextureIcon.getIconWidth(), 1));
      }

      public void setBounds (int x, int y, int width, int height)
      {
         super.setBounds(x, y, width, height);
         // Keeps the preferred height equal to the laid-out height, so a later pack does not
         // shrink the knob back to 1 pixel.
         setPreferredSize(new Dimension(owner.knobTextureIcon.getIconWidth(), height));
      }

      protected void paintComponent (Graphics g)
      {
         Dimension s = getSize();
         Insets ins = getInsets();
         int y = ins.top;

         // The do/while paints the texture at least once, even when the knob has no height. Tiles
         // are stacked downward from the top inset. With no insets, a 4-pixel tile and a 10-pixel
         // height, tiles land at y = 0, 4 and 8.
         do
         {
            owner.knobTextureIcon.paintIcon(this, g, ins.left, y);
            y += owner.knobTextureIcon.getIconHeight();
         }
         while (y < s.height - ins.top - ins.bottom);

         owner.knobTopIcon.paintIcon(this, g, ins.left, ins.top);
         owner.knobBottomIcon.paintIcon(this, g, ins.left, s.height - ins.bottom - 1);
         
         Icon ic = getIcon();
         if (ic != null)
         {
            int w = ic.getIconWidth();
            int h = ic.getIconHeight();
            // Centers the arrow inside the insets. For example, an inner width of 12 and an icon
            // width of 8 put the icon 2 pixels in from the left inset.
            ic.paintIcon(this, g, ins.left + (s.width - ins.left - ins.right - w) / 2, ins.top
               + (s.height - ins.top - ins.bottom - h) / 2);
         }
      }
   }
}
