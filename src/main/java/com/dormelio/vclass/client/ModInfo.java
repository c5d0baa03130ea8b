package com.dormelio.vclass.client;

import com.dormelio.compatibility.Compatibility;
import com.dormelio.groupware.ModularAppSizeNegotiator;
import com.dormelio.groupware.Module;
import com.dormelio.groupware.ModuleUIStatusEvent;
import com.dormelio.groupware.ParticipantInfoColumn;
import com.dormelio.gui.LabeledBorder;
import com.dormelio.platform.Platform;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

//------------------------------------------------------------------------------
/**
 * Information about a module attached to a container for use by the containing
 * application.
 *
 */
public class ModInfo
{
    /** The owning module. */
    public Module module = null;
    /** The title of the module, to be used in dialogs and menus. */
    public String title = null;
    /** The mnemonic for use in GUI menus, if any. */
    public Character mnemonic = null;
    /** The note, if any, that may be added to the title. */
    public String note = null;
    /** The container this module is attached to, if any. */
    private Container container = null;
    /** The border wrapped around the module, if any. */
    private LabeledBorder border = null;
    /** The GUI component for the module. */
    public Component component = null;
    /** True if the module is presently visible. */
    public boolean visible = false;
    /** The bounds loaded from a previous session, if possible. */
    public Rectangle initBounds = null;
    /** The default bounds for the module's container. */
    public Rectangle dftBounds = null;
    /** The bounds of the container on screen */
    public Rectangle boundsOnScreen = null;
    /** The requested size of the module. */
    public Dimension reqSize = null;
    /** The size negotiator used by the module. */
    public ModularAppSizeNegotiator sizeNegotiator = null;
    /** The load order of the module for resizing. */
    public int loadOrder = -1;
    /** Stored container identifier. */
    public String prefix = null;
    /** Stored container instance. */
    public int instance = 1;
    /** Number of toolbar items installed by this module. */
    public int nToolbarItems = 0;
    /** Number of per-module popup menu items added by this module. */
    public int nPopupItems = 0;
    /** Optional component whose visibility controls popup menu section separator. */
    public Component popupSeparator = null;
    /** List of toolbar menu items owned by this module. */
    public ArrayList uiItems = new ArrayList();
    /** Optional component whose visibility controls toolbar section separator. */
    public Component toolbarSeparator = null;
    /** Participant roster column added by the module, if any. */
    public ParticipantInfoColumn column = null;
    /** New menu for a module. */
    public JMenuItem newMenu = null;
    /** Open menu for a module. */
    public JMenuItem openMenu = null;
    /** Save menu for a module. */
    public JMenuItem saveMenu = null;
    /** Print menu for a module. */
    public JMenuItem printMenu = null;
    /** Keys requested by the module. */
    public HashMap hotKeys = new HashMap();

    /** Current container status from previously received module UI status
        event. */
    int prevContainerState;
    /** Current parent status from previously received module UI status
        event. */
    private int prevParentState;

    /** Container state indicating whether module has focus */
    private boolean active = false;
    /** Parent state indicating whether module has focus */
    private boolean parentActive = false;
    /** true if module is presentable */
    private boolean presentable = false;
    /** true if module is presenting */
    private boolean presented = false;
    /** Current annotation. */
    private static String presentedAnno = "";

    //--------------------------------------------------------------------------
    /*
     * Internal frame listener for the module's container, if attached.
     */
    private InternalFrameListener frameListener = new InternalFrameListener()
    {
        public void internalFrameOpened(InternalFrameEvent e) {
        } // end of internalFrameOpened(InternalFrameEvent)

        public void internalFrameClosing(InternalFrameEvent e) {
            // Closing is turned into a close request to the module. The listener does nothing else
            // to the frame.
            module.requestClose();
        } // end of internalFrameClosing(InternalFrameEvent)

        public void internalFrameClosed(InternalFrameEvent e) {
        } // end of internalFrameClosed(InternalFrameEvent)

        public void internalFrameIconified(InternalFrameEvent e) {
            // Iconifying reports 11 as unavailable. It leaves the active flag as it is, so a later
            // deactivation is still passed on.
            fireContainerStatusEvent(e.getSource(),
                ModuleUIStatusEvent.STATE_ICONIFIED, false);
        } // end of internalFrameIconified(InternalFrameEvent)

        public void internalFrameDeiconified(InternalFrameEvent e) {
            fireContainerStatusEvent(e.getSource(),
                ModuleUIStatusEvent.STATE_UNLOCKED, true);
        } // end of internalFrameDeiconified(InternalFrameEvent)

        public void internalFrameActivated(InternalFrameEvent e) {
            JInternalFrame frm = (JInternalFrame)e.getSource();
            // Activation of a closed or iconified frame is not reported. Active then stays false,
            // and the matching deactivation is dropped as a repeat.
            if(!frm.isClosed() && !frm.isIcon()) {
                fireContainerStatusEvent(frm,
                    ModuleUIStatusEvent.STATE_ACTIVE, true);
            }
        } // end of internalFrameActivated(InternalFrameEvent)

        public void internalFrameDeactivated(InternalFrameEvent e) {
            JInternalFrame frm = (JInternalFrame)e.getSource();
            // Deactivation is always passed on. Available is false when the frame is closed or
            // iconified.
            fireContainerStatusEvent(frm,
                ModuleUIStatusEvent.STATE_INACTIVE,
                !(frm.isClosed() || frm.isIcon()));
        } // end of internalFrameDeactivated(InternalFrameEvent)
    };

    //--------------------------------------------------------------------------
    /*
     * Internal dialog listener for the module's container, if attached.
     */
    private WindowListener dialogListener = new WindowListener()
    {
        public void windowOpened(WindowEvent e) {
        } // end of windowOpened(WindowEvent)

        public void windowClosing(WindowEvent e)
        {
            // As with the internal frame, closing only sends a close request to the module.
            module.requestClose();
        } // end of windowClosing(WindowEvent)

        public void windowClosed(WindowEvent e) {
        } // end of windowClosed(WindowEvent)

        public void windowIconified(WindowEvent e)
        {
            fireContainerStatusEvent(e.getWindow(),
                ModuleUIStatusEvent.STATE_ICONIFIED, false);
        } // end of windowIconified(WindowEvent)

        public void windowDeiconified(WindowEvent e)
        {
            fireContainerStatusEvent(e.getWindow(),
                ModuleUIStatusEvent.STATE_DETACHED, true);
        } // end of windowDeiconified(WindowEvent)

        public void windowActivated(WindowEvent e)
        {
            Window win = e.getWindow();
            // A window is available only while it is showing. Where Platform reports a 1.2 or
            // later runtime, an iconified Frame is also unavailable; on older runtimes showing
            // alone decides.
            boolean avail = win.isShowing();
            if(avail && win instanceof Frame &&
                Platform.checkJavaVersion("1.2+")) {

                int frameState = Compatibility.getFrameState((Frame)win);
                if(frameState == Frame.ICONIFIED) {
                    avail = false;
                }
            }
            if(avail) {
                // An unavailable window reports no activation, the same rule as for internal
                // frames.
                fireContainerStatusEvent(win,
                    ModuleUIStatusEvent.STATE_ACTIVE, true);
            }
        } // end of windowActivated(WindowEvent)

        public void windowDeactivated(WindowEvent e)
        {
            Window win = e.getWindow();
            boolean avail = win.isShowing();
            if(avail && win instanceof Frame &&
                Platform.checkJavaVersion("1.2+")) {

                int frameState = Compatibility.getFrameState((Frame)win);
                if(frameState == Frame.ICONIFIED) {
                    avail = false;
                }
            }
            // Deactivation is reported even for an unavailable window, with that flag passed
            // along.
            fireContainerStatusEvent(win,
                ModuleUIStatusEvent.STATE_INACTIVE, avail);
        } // end of windowDeactivated(WindowEvent)
    };

    //--------------------------------------------------------------------------
    /**
     * Create a new module info object for the given module, with an optional
     * GUI component.
     *
     * @param  module     The module
     * @param  component  The module GUI, which may be null.
     */
    public ModInfo(Module module, Component component)
    {
        this.module = module;
        this.component = component;
        // module must be non-null here; its name becomes the default title.
        title = module.getModuleName();
        // Each instance gets its own separator component, so different modules never share one.
        popupSeparator = new JPopupMenu.Separator();

            //Setup previous states.
        prevContainerState = 0;
        // Zero is the start state, so a first event with state 0 is dropped as a repeat.
        prevParentState = 0;

    } // end of ModInfo(Module, Component)

    //--------------------------------------------------------------------------
    /**
     * Set the container this module is attached to.
     *
     * @param  container  The module container.
     */
    public void setContainer(Container container)
    {
        // The old container loses the listener before the new one is stored, so only the current
        // container feeds status events here. Passing null detaches without attaching.
        Container oldContainer = this.container;
        if(oldContainer != null) removeListener(oldContainer);
        this.container = container;
        if(container != null) addListener(container);
    } // end of setContainer(Container)

    //--------------------------------------------------------------------------
    /**
     * Get the container this module is attached to.  May return null.
     *
     * @return    The module container.
     */
    public Container getContainer() {
        return container;
    } // end of getContainer()

    //--------------------------------------------------------------------------
    /**
     * Gets the presentable state of the module.
     *
     * @return true if module is presentable
     */
    public boolean isPresentable() {
        return presentable;
    } // end: isPresentable()

    //--------------------------------------------------------------------------
    /**
     * Sets the presentable state of the module.
     *
     * @param p true if module is presentable, false otherwise
     */
    public void setPresentable(boolean p) {
        // Only the three types below can be presentable. Any other type, or a null module, forces
        // false whatever p is.
        int type = (module == null) ? 0 : module.getModuleType();
        boolean isContent = (type == 4);
        boolean isMultimedia = (type == 6);
        boolean isIndependent = (type == 7);
        presentable = p && (isContent || isMultimedia || isIndependent);
    } // end: setPresentable()

    //--------------------------------------------------------------------------
    /**
     * Get the presented state of the module.
     *
     * @return true if the module is presenting or active presentable,
     * false otherwise
     */
    public boolean isPresented() {
        return presented ;
    } // end: isPresented()

    //--------------------------------------------------------------------------
    /**
     * Sets presented state of the module. Place in title banner as additional
     * annotation.
     *
     * @param p true if module is presented, false otherwise
     */
    public void setPresented(boolean p) {
        // Only the flag changes here; the banner picks it up on the next makeBanner call.
        presented = p ;
    } // end: setPresented()

    //--------------------------------------------------------------------------
    /**
     * Set the presenting annotation for the module.
     *
     * @param s annotation
     */
    public static void setPresentedAnnotation(String s) {
        // This is static, so one annotation serves every instance. Changing it alters the banner
        // of every presented module.
        presentedAnno = s ;
    } // end: setPresentedAnnotation()

    //--------------------------------------------------------------------------
    /**
     * Get the module's border, if any.
     *
     * @return  The module's border.
     */
    public LabeledBorder getModuleBorder()
    {
        return border;
    } // end of getModuleBorder()

    //--------------------------------------------------------------------------
    /**
     * Set the module's border.
     *
     * @param  b  The new border.
     */
    public void setModuleBorder(LabeledBorder b)
    {
        border = b;
    } // end of setModuleBorder(LabeledBorder)


    //--------------------------------------------------------------------------
    /**
     * Return the banner text this module should have, based on its title,
     * annotation, and presenting status.
     *
     * @return  Banner text.
     */
    public String makeBanner()
    {
        // Example: title "Chat", note "(2)", presented, with annotation "*" gives "Chat (2) *". A
        // null note adds nothing, and a null title shows as "null".
        return title +
            (note != null ? " " + note : "") +
            (presented ? " " + presentedAnno : "");
    } // end of makeBanner()

    //--------------------------------------------------------------------------
    /**
     * Get the preferences settings prefix for this module instance.
     *
     * @return  Prefix string.
     */
    public String getSettingsPrefix()
    {
        // Example: prefix "chat" and instance 2 give "chat.2". A null prefix gives "null.2".
        return prefix + '.' + instance;
    } // end of getSettingsPrefix()

    //--------------------------------------------------------------------------
    /**
     * Add a window listener for this module's container.
     *
     * @param  container  The module container.
     */
    private void addListener(Container container)
    {
        // Removing first keeps the listener from being registered twice on the same container,
        // which would deliver each event twice. Containers that are neither internal frames nor
        // windows get no listener.
        if(container instanceof JInternalFrame) {
            ((JInternalFrame)container).removeInternalFrameListener(
                frameListener);
            ((JInternalFrame)container).addInternalFrameListener(frameListener);
        } else if(container instanceof Window) {
            ((Window)container).removeWindowListener(dialogListener);
            ((Window)container).addWindowListener(dialogListener);
        }
    } // end of addListener(Container)

    //--------------------------------------------------------------------------
    /**
     * Remove the window listener for this module's container.
     *
     * @param  container  The module container.
     */
    private void removeListener(Container container)
    {
        // Containers of other types are ignored, matching addListener.
        if(container instanceof JInternalFrame) {
            ((JInternalFrame)container).removeInternalFrameListener(
                frameListener);
        } else if(container instanceof Window) {
            ((Window)container).removeWindowListener(dialogListener);
        }
    } // end: removeListener(Container)

    //--------------------------------------------------------------------------
    /**
     * Fire a module UI status event when module container's status changes.
     *
     * @param src the source
     * @param state the new state.
     * @param available true if state can be reported.
     */
    public void fireContainerStatusEvent(Object src, int state,
        boolean available) {
        // Don't know if this is necessary.  Will check for activation and
        // deactivation states because there can either be a mouse click to
        // change the windows order on the desktop or they can alt-tab between
        // various applications.
        if(state == prevContainerState) return;
        // States 7 and 8 never update prevContainerState, so the active flag filters them instead.
        // A repeated 7 while active, or an 8 while inactive, is dropped.
        if(state == 7 && active) return;
        if(state == 8 && !active) return;
        // The event carries the last stored state as its old value and 1 as its kind, where
        // fireParentStatusEvent passes 2. The flags below are updated even with no listeners, so
        // duplicate filtering works either way.
        if(module != null && module.hasModuleUIStatusListeners()) {
            ModuleUIStatusEvent ev = new ModuleUIStatusEvent(src,
                prevContainerState, state,
                1, available);
            module.fireModuleUIStatusListener(ev);
        }
        //Set the active states.
        if(state == 7) {
            // Example: a 7 while inactive fires and sets active, a second 7 is dropped, and an 8
            // then fires and clears it.
            active = true;
        } else if(state == 8) {
            active = false;
        } else {
            // Only other states become the old state of the next event, so an activation in
            // between leaves it unchanged.
            prevContainerState = state;
        }
    } // end: fireContainerStatusEvent

    //--------------------------------------------------------------------------
    /**
     * Fire a module UI status event when module container's parent status
     * changes.
     *
     * @param src the source
     * @param state the new state.
     * @param available true if state can be reported.
     */
    public void fireParentStatusEvent(Object src, int state,
        boolean available) {
        // Don't know if this is necessary.  Will check for activation and
        // deactivation states because there can either be a mouse click to
        // change the windows order on the desktop or they can alt-tab between
        // various applications.
        if(state == prevParentState) return;
        // These are the same rules as fireContainerStatusEvent, but with their own previous state
        // and active flag. Container and parent events therefore never suppress each other.
        if(state == 7 && parentActive) return;
        if(state == 8 && !parentActive) return;
        if(module != null && module.hasModuleUIStatusListeners()) {
            ModuleUIStatusEvent ev = new ModuleUIStatusEvent(src,
                prevParentState, state,
                2, available);
            module.fireModuleUIStatusListener(ev);
        }
        //Set the active states.
        if(state == 7) {
            parentActive = true;
        } else if(state == 8) {
            parentActive = false;
        } else {
            prevParentState = state;
        }
    } // end: fireParentStatusEvent

} // end of ModInfo
