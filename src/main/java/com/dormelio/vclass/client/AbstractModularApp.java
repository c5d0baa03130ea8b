package com.dormelio.vclass.client;

import com.dormelio.compatibility.Compatibility;
import com.dormelio.engine.ConferencingEngine;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ModularAppSizeNegotiator;
import com.dormelio.groupware.Module;
import com.dormelio.groupware.ModuleException;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.groupware.ModuleUIStatusEvent;
import com.dormelio.groupware.ParticipantInfoColumn;
import com.dormelio.groupware.ParticipantInfoManager;
import com.dormelio.groupware.ParticipantSelectionListener;
import com.dormelio.groupware.SessionModule;
import com.dormelio.groupware.StartupFailedException;
import com.dormelio.groupware.imps.PresentationLayoutAPI;
import com.dormelio.groupware.imps.PresentationModeAPI;
import com.dormelio.gui.LabeledBorder;
import com.dormelio.gui.ManagedHotKey;
import com.dormelio.gui.Mnemonic;
import com.dormelio.gui.ModalDialog;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientList;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;
import com.dormelio.vclass.VClassFlags;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 *  AbstractModularApp provides the bulk of the ModularApp implementation.
 */
public abstract class AbstractModularApp
    implements ModularApp
{
    protected I18n i18n = new I18n(this);

    /** List of loadlist (not loaded) */
    protected ArrayList loadList = new ArrayList();

    /** Map of loaded modules */
    protected HashMap modules = new HashMap();

    /** Holds the module implementing the SessionModule interface */
    protected SessionModule session = null;

    /** Nonlinear conference is active */
    protected boolean nonlinear = false;

    /** Info for the local client. */
    protected Client client = null;

    /** Info for other clients */
    protected ClientList clients = null;

    /** Participant list */
    protected ParticipantInfoManager participantList = null;

    /** PrintJob */
    protected PrinterJob printJob = null;

    /** PageFormat */
    protected PageFormat pageFormat = null;

    /** Root container. */
    private Container mainContainer = null;

    /** Listener attached to the root container. */
    private ComponentListener mainComponentListener = null;

    /** WindowListener attached to the root container. */
    private WindowListener mainWindowListener = null;

    /** Layout controller. */
    private LayoutController layoutController = null;

    /** Is the layout currently valid? */
    private boolean layoutValid = false;

    /** Synchronizing objects for layout operations. */
    private Object layoutLock = new Object();

    /** Previous bounds of main container. */
    protected Rectangle mainContainerBounds = null;

    /** Various preferences stuff */
    protected Preferences preferences = new Preferences();

    /** Various configuration options - set by edition config */
    private HashMap editionOptions = new HashMap();

    /** Fires property change events on the ModularApp */
    private PropertyChangeSupport propertySupport = new PropertyChangeSupport(this);

    /** Module type - normal */
    protected static final byte MOD_TYPE_NORMAL = 0;

    /** Module type - session */
    protected static final byte MOD_TYPE_SESSION = 1;

    /** Module type - participant list */
    protected static final byte MOD_TYPE_PARTICIPANT = 2;

    /** Module type - framework */
    protected static final byte MOD_TYPE_FRAMEWORK = 3;

    /** Cached class objects, looked up lazily by name. */
    static Class presentationLayoutApiClass;
    /**
     * These fields are not synchronized, so two threads may both perform a lookup on first use.
     */
    static Class presentationModeApiClass;
    static Class windowClass;

    /** Constructor.
     *
     *  @param opts Edition options
     */
    protected AbstractModularApp(Map opts)
    {
        // This sets a value shared by all ModInfo records, so every construction sets it again to
        // the localized text.
        ModInfo.setPresentedAnnotation(i18n.getString("VClass" +
            ".presentedAnnotation"));

        // With null options the map stays empty. The mappings are copied, so later changes to the
        // caller's map are not seen here.
        if (opts != null)
            editionOptions.putAll(opts);

        // Any failure to get a printer job leaves both fields null. canPrint then returns false
        // and doPageSetup does nothing.
        try
        {
            if ((printJob = PrinterJob.getPrinterJob()) != null)
                pageFormat = printJob.defaultPage();
        }
        catch (Throwable t)
        {
            printJob = null;
            pageFormat = null;
        }
    }

    /** Launch the application.
     */
    public void launch()
    {
        //  Make sure layout is valid.
        validateLayout();
    }

    /** Add a property change listener.
     *
     *  @param l the property change listener to be added
     */
    public void addPropertyChangeListener(PropertyChangeListener l)
    {
        propertySupport.addPropertyChangeListener(l);
    }

    /** Remove a property change listener.
     *
     *  @param l the property change listener to be removed
     */
    public void removePropertyChangeListener(PropertyChangeListener l)
    {
        propertySupport.removePropertyChangeListener(l);
    }

    /** Add a user interface item.
     *
     *  @param loc location id
     *  @param type object type
     *  @param item ui item to add
     *  @param module the module for which the item is being added
     */
    public abstract void addInterfaceItem(Module module, int loc, int type,
        Component item);

    /** Remove a user interface item.
     *
     *  @param loc location id
     *  @param type object type
     *  @param item ui item to remove
     *  @param module the module for which the item is being removed
     */
    public abstract void removeInterfaceItem(Module module, int loc, int type,
        Component item);

    /** Register a hot key.
     *
     *  @param id name of hotkey
     *  @param pns pns for hotkey
     *  @param module the module registering the hot key
     *  @param hot action to run for the hotkey
     */
    public abstract ManagedHotKey registerHotKey(Module module, String id,
        String pns, Runnable hot, int modifiers, int keyCode);

    /** Register a notification.
     *
     *  @param id notification ID
     */
    public abstract void registerNotification(String id, boolean required);

    /** Post a notification.
     *
     *  @param id notification ID
     *  @param text notification text
     *  @param ttlSecs how many seconds to display notification
     */
    public abstract void postNotification(String id, String text, String name,
        int ttlSecs);

    /** Specify the title of the edition.
     *
     *  @param title application title
     */
    public abstract void setAppTitle(String title);

    /** Get an edition-specific option.
     *
     *  @param name option name
     *  @return the value of the option, or null if none
     */
    public Object getEditionOption(String name)
    {
        return editionOptions.get(name);
    }

    /** Get edition-specific options from the map that begin with a given
     *  prefix.
     *
     *  @param prefix prefix of the option
     *  @return a map containing the option values
     */
    public Map getEditionOptions(String prefix)
    {
        // A new map is returned, so changes to it never touch the stored options.
        Map match = new HashMap();

        // A null or empty prefix returns a copy of all options. Otherwise matching is case
        // sensitive, so "ui." matches "ui.color" but not "UI.color".
        if (prefix == null || prefix.length() == 0)
            match.putAll(editionOptions);
        else
        {
            Iterator i = editionOptions.entrySet().iterator();

            while (i.hasNext())
            {
                Map.Entry e = (Map.Entry)i.next();
                // Option keys must be Strings, or this cast throws.
                String key = (String)e.getKey();

                if (key.startsWith(prefix))
                    match.put(key, e.getValue());
            }
        }

        return match;
    }

// User Interface
//---------------------------------------------------------------------------

    /** Request a size for a module. The request is passed on to the layout
     *  controller, if there is one.
     *
     *  @param mod calling module
     *  @param size requested size
     *  @param keepInFront whether to keep the module in front
     */
    public void requestSize(Module mod, Dimension size, boolean keepInFront)
    {
        requestSize(mod, size, keepInFront, null);
    }

    /** Request a size for a module. The request is passed on to the layout
     *  controller, if there is one.
     *
     *  @param mod calling module
     *  @param size requested size
     *  @param keepInFront whether to keep the module in front
     *  @param negotiator negotiator for the request, may be null
     */
    public void requestSize(Module mod, Dimension size, boolean keepInFront,
        ModularAppSizeNegotiator negotiator)
    {
        // Without a layout controller the request is dropped.
        if (layoutController != null)
            layoutController.requestSize(mod, size, keepInFront, negotiator);
    }

    /** Request to add a participant list column to the participant list. Only
     *  one column per module per participant list, any prior column is
     *  displaced.
     *
     *  @param module requesting module
     *  @param col the column
     */
    public void addColumn(Module module, ParticipantInfoColumn col)
    {
        int where;

        Debug.lockEnter(this, "addColumn", "getModuleListLock",
            getModuleListLock());

        try
        {
            synchronized(getModuleListLock())
            {
                ModInfo info = getModInfo(module);

                if (info == null)
                    return;

                // Adding the column a module already has does nothing and posts no UI change.
                if (info.column == col)
                    return;

                // removeColumn takes the same monitor again, which Java allows for the owning
                // thread. Its RemoveColumnUI is queued before the AddColumnUI below, so the old
                // column is removed before the new one is added.
                if (info.column != null)
                    removeColumn(module, info.column);

                where = getModuleColumn(info);
                info.column = col;
            }
        }
        finally
        {
            Debug.lockLeave(this, "addColumn", "getModuleListLock",
                getModuleListLock());
        }

        // The UI change runs outside the lock. When there is no participant list, the column is
        // still recorded in info but nothing is shown.
        if (participantList != null)
            moduleRun(new AddColumnUI(col, where));
    }

    /** Request to remove a participant list column for a module.
     *
     *  @param module requesting module
     *  @param col the column
     */
    public void removeColumn(Module module, ParticipantInfoColumn col)
    {
        Debug.lockEnter(this, "removeColumn", "getModuleListLock",
            getModuleListLock());

        try
        {
            synchronized(getModuleListLock())
            {
                ModInfo info = getModInfo(module);

                if ((info == null) || (info.column != col))
                    return;

                info.column = null;
            }
        }
        finally
        {
            Debug.lockLeave(this, "removeColumn", "getModuleListLock",
                getModuleListLock());
        }

        if (participantList != null)
            moduleRun(new RemoveColumnUI(col));
    }

    /** Set the visibility of a module participant list column.
     *
     *  @param module module the column relates to
     *  @param col the column itself
     *  @param visible column visibility setting
     */
    public void setColumnVisible(Module module, ParticipantInfoColumn col,
        boolean visible)
    {
        if (visible)
            addColumn(module, col);
        else
            removeColumn(module, col);
    }

    /** Get the visibility of a module participant list column.
     *
     *  @param module module the column relates to
     *  @param col the column itself
     *  @return whether the column is visible
     */
    public boolean isColumnVisible(Module module, ParticipantInfoColumn col)
    {
        // Without a participant list the result is false, even if a column is recorded for the
        // module.
        if (participantList == null)
            return false;

        boolean visible = false;

        Debug.lockEnter(this, "isColumnVisible", "getModuleListLock",
            getModuleListLock());

        synchronized(getModuleListLock())
        {
            ModInfo info = getModInfo(module);

            if (info != null)
                visible = (info.column == col);
        }

        Debug.lockLeave(this, "isColumnVisible", "getModuleListLock",
            getModuleListLock());

        return visible;
    }

    /** Return the column where this module's participant list column is sorted.
     *
     *  @param info module info for current column
     *  @return the column number where the module column is
     */
    protected int getModuleColumn(ModInfo info)
    {
        // The column index is the number of other modules that have a column and an earlier load
        // order. For example, if modules with load orders 0 and 2 have columns and module 1 asks,
        // the result is 1. Callers hold the module list lock while this runs.
        int col = 0;
        Iterator i = modules.values().iterator();
        ModInfo mi;

        while (i.hasNext())
        {
            mi = (ModInfo)i.next();

            if (mi.column == null)
                continue;

            if (mi.loadOrder < info.loadOrder)
                col += 1;
        }

        return col;
    }

    /** Request to add or remove a user interface item for a module.
     *
     *  @param module requesting module
     *  @param loc location id
     *  @param item the interface item
     *  @param type the type of interface item
     */
    public void setInterfaceItemVisible(Module module, int loc, int type,
        Component item, boolean visible)
    {
        if (visible)
            addInterfaceItem(module, loc, type, item);
        else
            removeInterfaceItem(module, loc, type, item);
    }

    /** Check whether a user interface of a module is visible.
     *
     *  @param module requesting module
     *  @param item the interface element itself
     *  @return true if the interface element is visible
     */
    public boolean isInterfaceItemVisible(Module module, Component item)
    {
        boolean visible = false;

        Debug.lockEnter(this, "isInterfaceItemVisible", "getModuleListLock",
            getModuleListLock());

        synchronized(getModuleListLock())
        {
            ModInfo info = getModInfo(module);

            if (info != null)
                visible = info.uiItems.contains(item);
        }

        Debug.lockLeave(this, "isInterfaceItemVisible", "getModuleListLock",
            getModuleListLock());

        return visible;
    }

// ModuleUIStatusListener management
//---------------------------------------------------------------------------

    /** Send a ModuleUIStatusEvent.
     *
     *  @param mod the module being notified
     *  @param source object from where the event originated
     *  @param oldState old state of the element
     *  @param newState new state of the element
     *  @param element element that had a state change
     *  @param available availability flag for the element
     */
    public void fireModuleUIStatusListener(Module mod, Object source,
        int oldState, int newState, int element, boolean available)
    {
        // The event is built only if the module has listeners. Exceptions from the module are
        // logged and not passed on.
        try
        {
            if (!mod.hasModuleUIStatusListeners())
                return;

            mod.fireModuleUIStatusListener(
                new ModuleUIStatusEvent(source, oldState, newState, element,
                available));
        }
        catch (Throwable t)
        {
            Debug.exception(this, "fireModuleUIStatusListener(Module)", t,
                true);
        }
    }

    /** Dispatch a ModuleUIStatusEvent.
     *
     *  @param source object from where the event originated
     *  @param oldState old state of the element
     *  @param newState new state of the element
     *  @param element element that had a state change
     *  @param available whether or not the element has become available
     */
    public void fireModuleUIStatusListener(Object source, int oldState,
        int newState, int element, boolean available)
    {
        // A single event is created lazily and shared by every module that has listeners.
        ModuleUIStatusEvent ev = null;

        Iterator i = Arrays.asList(lockedModuleInfos()).iterator();

        while (i.hasNext())
        {
            // The try is inside the loop, so one failing module does not stop delivery to the
            // others.
            try
            {
                ModInfo info = (ModInfo)i.next();
                Module mod = info.module;

                if (mod.hasModuleUIStatusListeners())
                {
                    if (ev == null)
                        ev = new ModuleUIStatusEvent(source, oldState,
                            newState, element, available);

                    mod.fireModuleUIStatusListener(ev);
                }
            }
            catch (Throwable t)
            {
                Debug.exception(this, "fireModuleUIStatusListener", t, true);
            }
        }
    }

    /** Fire all events based on main container state.
     *
     *  @param source the event source
     *  @param state the event type
     *  @param available whether or not the event source has become available
     */
    final void fireMainStatusEvents(Container source, int state,
        boolean available)
    {
        //  Determine whether presentation mode is active.
        PresentationLayoutAPI presAPI = (PresentationLayoutAPI)Imps.findBest(
            presentationLayoutApiClass != null ? presentationLayoutApiClass
            : (presentationLayoutApiClass =
            classForName("com.dormelio.groupware.imps.PresentationLayoutAPI")));
        // presentedMod stays null unless the presentation API exists and a presentation is
        // engaged. In that case the presentation remapping below is skipped.
        Module presentedMod = null;

        if ((presAPI != null) && presAPI.isPresentationEngaged())
            presentedMod = presAPI.getPresentedModule();

        Iterator i = Arrays.asList(lockedModuleInfos()).iterator();

        while (i.hasNext())
        {
            // modState starts from the incoming state for every module, so a remap for one module
            // does not carry over to the next.
            int modState = state;

            try
            {
                ModInfo info = (ModInfo)i.next();

                // Modules with no component, and modules with no status listeners, receive
                // nothing.
                if ((info.component == null) ||
                    !info.module.hasModuleUIStatusListeners())
                    continue;

                //  Skip session modules
                if (info.module.getModuleType() == 1)
                    continue;

                Container cont = info.getContainer();
                Boolean whilePresented =  null;

                try
                {
                    // A missing hint, a non-Boolean value or an exception from getLayoutHint all
                    // count as FALSE. This is the same hint setModuleVisible checks before showing
                    // a module during a presentation.
                    if ((whilePresented = (Boolean)info.module.getLayoutHint(
                        7)) == null)
                        whilePresented = Boolean.FALSE;
                }
                catch (Throwable t)
                {
                    whilePresented = Boolean.FALSE;
                }

                // When a module is being presented and this module's hint is false, only an
                // incoming state of 1 is remapped: to 13 for the presented module and to 9 for the
                // others. In this branch container visibility is not checked.
                if ((presentedMod != null) && !whilePresented.booleanValue())
                {
                    if (presentedMod == info.module)
                    {
                        if (state == 1)
                            modState = 13;
                    }
                    else if (state == 1)
                        modState = 9;
                }
                else if (cont instanceof JInternalFrame)
                {
                    //  Only visible internal frames get the event
                    if (!cont.isVisible())
                        continue;

                    if (state == 1)
                        modState = 4;
                }
                else if (cont instanceof JPanel)
                {
                    if (!cont.isVisible())
                        continue;

                    if (state == 1)
                        modState = 2;
                }

                //  Fire event
                if (cont instanceof JInternalFrame || cont instanceof JPanel)
                    info.fireContainerStatusEvent(source, modState, available);

                //  Propagate window events on down
                if (source.isAncestorOf(info.component))
                {
                    //  Allow restore to fire only if the component was visible
                    //  before it was iconified
                    boolean iconification = false;

                    // State 11 is what windowIconified passes. State 1 counts as a return from
                    // iconification only when the module's prevContainerState is 11.
                    if (state == 11)
                        iconification = true;
                    else if (state == 1)
                        iconification =
                            (info.prevContainerState == 11);

                    // Only Window containers of modules marked visible by setModuleVisible get
                    // this extra event.
                    if (iconification && (cont instanceof Window) &&
                        info.visible)
                        info.fireContainerStatusEvent(source, modState,
                            available);

                    // The parent event carries the original state, not the remapped modState.
                    info.fireParentStatusEvent(source, state, available);
                }
            }
            catch (Throwable t)
            {
                Debug.exception(this, "fireMainStatusEvents", t, true);
            }
        }
    }

    /** Update any UI information in need of being refreshed. */
    public void updateUI()
    {
    }

    /** Rename a module.
     *
     *  @param module renaming module
     *  @param title new title
     */
    public void setModuleTitle(Module module, String title)
    {
        Debug.lockEnter(this, "setModuleTitle", "getModuleListLock",
            getModuleListLock());

        synchronized(getModuleListLock())
        {
            ModInfo info = getModInfo(module);

            if (info != null)
            {
                info.title = title;
                moduleRun(new SetTitleUI(module, info.getContainer(),
                    info.getModuleBorder(), info.makeBanner()));
            }
        }

        Debug.lockLeave(this, "setModuleTitle", "getModuleListLock",
            getModuleListLock());
    }

    /** Set the mnemonic for a module window.
     *
     *  @param module the module to change
     *  @param mnemonic the new mnemonic
     */
    public void setModuleMnemonic(Module module, char mnemonic)
    {
    }

    /** Change the title and mnemonic for a module interface element.
     *
     *  @param module renaming module
     *  @param title new title
     *  @param mnemonic new mnemonic
     *  @see Mnemonic
     */
    public void setModuleTitleAndMnemonic(Module module, String title,
        char mnemonic)
    {
        setModuleTitle(module, title);
        setModuleMnemonic(module, mnemonic);
    }

    /** Change the title and mnemonic for a module interface element. The
     *  <code>Mnemonic.getText()</code> and <code>Mnemonic.getMnemonic()</code>
     *  methods are used to parse the incoming module title for the mnemonic.
     *
     *  @param module renaming module
     *  @param mixed new title, with the mnemonic marked
     *  @see Mnemonic
     */
    public void setModuleTitleAndMnemonic(Module module, String mixed)
    {
        setModuleTitleAndMnemonic(module, Mnemonic.getText(mixed),
            Mnemonic.getMnemonic(mixed));
    }

    /** Change the annotation information for a module interface element.
     *
     *  @param module annotating module
     *  @param note new annotation message - may be null
     */
    public void setModuleDisplayAnnotation(Module module, String note)
    {
        Debug.lockEnter(this, "setModuleDisplayAnnotation",
            "getModuleListLock", getModuleListLock());

        synchronized(getModuleListLock())
        {
            ModInfo info = getModInfo(module);

            if (info != null)
            {
                info.note = note;
                moduleRun(new SetAnnotationUI(info.getContainer(),
                    info.getModuleBorder(), info.makeBanner()));
            }
        }

        Debug.lockLeave(this, "setModuleDisplayAnnotation",
            "getModuleListLock", getModuleListLock());
    }

    /** Check if a module is visible or not.
     *
     *  @param mod the module in question
     *  @return whether the module is visible
     *
     */
    public boolean isModuleVisible(Module mod)
    {
        boolean visible = false;

        // Type 1 is never visible and type 3 always is. Types 2 and 4 to 7 report the recorded
        // flag, and any other type reports false.
        switch (mod.getModuleType())
        {
            case 1:
            {
                visible = false;
                break;
            }
            case 3:
            {
                visible = true;
                break;
            }
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            {
                Debug.lockEnter(this, "isModuleVisible", "getModuleListLock",
                    getModuleListLock());

                synchronized(getModuleListLock())
                {
                    ModInfo info = getModInfo(mod);

                    visible = info.visible;
                }

                Debug.lockLeave(this, "isModuleVisible", "getModuleListLock",
                    getModuleListLock());

                break;
            }
            default:
                break;
        }

        return visible;
    }

    /** Change the visibility of a module interface element. While another
     *  module is being presented, a module that is not allowed to be shown
     *  during presentation is not made visible.
     *
     *  @param mod the module in question
     *  @param visible whether the container should be visible
     *  @return whether the request was accepted
     */
    public boolean setModuleVisible(Module mod, boolean visible)
    {
        PresentationModeAPI presAPI = (PresentationModeAPI)Imps.findBest(
            presentationModeApiClass != null ? presentationModeApiClass
            : (presentationModeApiClass =
            classForName("com.dormelio.groupware.imps.PresentationModeAPI")));
        boolean presenting = ((presAPI != null) && presAPI.isPresenting());

        // Only showing is refused. Hiding always proceeds, and the presented module itself is
        // never refused.
        if (visible && presenting)
        {
            Module pm = presAPI.getPresentedModule();

            if ((pm != null) && (pm != mod))
            {
                // During a presentation a missing hint 7 counts as false here.
                Boolean allowed = (Boolean)mod.getLayoutHint(7);

                if ((allowed == null) || !allowed.booleanValue())
                {
                    String msg = i18n.getString(
                        "AbstractModuleApp.moduleNotAllowedWhilePresentingMsg",
                        mod.getTitle(), pm.getTitle());
                    String title = i18n.getString(
                        "AbstractModuleApp.moduleNotAllowedWhilePresentingTitle");

                    // The dialog is shown asynchronously, so this call returns false without
                    // waiting for the user.
                    ModalDialog.showMessageDialogAsync(
                        15, mainContainer, msg,
                        title, JOptionPane.ERROR_MESSAGE);

                    return false;
                }
            }
        }

        Debug.lockEnter(this, "setModuleVisible", "getModuleListLock",
            getModuleListLock());

        try
        {
            synchronized(getModuleListLock())
            {
                ModInfo info = getModInfo(mod);

                if (info != null)
                {
                    Component comp = info.getContainer();

                    if (comp == null)
                        comp = info.component;

                    // The flag is recorded now, but the actual show or hide happens later in
                    // ShowModuleUI. true is returned even when the module is not registered.
                    info.visible = visible;
                    moduleRun(new ShowModuleUI(info, mod.getModuleType(),
                        visible));
                }
            }
        }
        finally
        {
            Debug.lockLeave(this, "setModuleVisible", "modules", modules);
        }

        return true;
    }

    /** Set the modules to nonlinear mode.
     *
     *  @param nLinear whether to set the modules to nonlinear mode
     */
    public void setNonLinear(boolean nLinear)
    {
        // The flag changes before the modules are told, so isNonLinear reports the new value
        // during the loop.
        nonlinear = nLinear;

        Debug.lockEnter(this, "setNonLinear", "getModuleListLock",
            getModuleListLock());

        synchronized(getModuleListLock())
        {
            Iterator i = modules.values().iterator();

            while (i.hasNext())
            {
                ModInfo info = (ModInfo)i.next();

                try
                {
                    info.module.setNonLinear(nonlinear);
                }
                catch (Throwable t)
                {
                    Debug.exception(this, "setNonLinear", t, true);
                }
            }
        }

        Debug.lockLeave(this, "setNonLinear", "getModuleListLock",
            getModuleListLock());
    }

    /** Check whether we are in nonlinear mode now.
     *
     *  @return whether we are in nonlinear mode
     *
     */
    public boolean isNonLinear()
    {
        return nonlinear;
    }

    /** Reset all modules. */
    public void reset()
    {
        Debug.lockEnter(this, "reset", "getModuleListLock",
            getModuleListLock());

        synchronized(getModuleListLock())
        {
            Iterator i = modules.values().iterator();

            while (i.hasNext())
            {
                ModInfo info = (ModInfo)i.next();

                try
                {
                    // A failing module is logged and the remaining modules are still reset.
                    info.module.reset();
                }
                catch (Throwable t)
                {
                    Debug.exception(this, "reset", t, true);
                }
            }
        }

        Debug.lockLeave(this, "reset", "getModuleListLock",
            getModuleListLock());
    }

// Miscellaneous
//---------------------------------------------------------------------------

    /** Return PrinterJob. Returns null if unable to create <code>PrinterJob</code>.
     *
     *  @return the printer job, or null if no printer job
     */
    public PrinterJob getPrintJob()
    {
        return printJob;
    }

    /** Return PageFormat.
     *
     *  @return the page format, or null if there is no printer job
     */
    public PageFormat getPageFormat()
    {
        return pageFormat;
    }

    /** Get the edition-specific preferences for use in modules.
     *
     *  @return preferences for the edition
     *
     */
    public Preferences getPreferences()
    {
        return preferences;
    }

    /** Get the directory in which preference settings should be stored.
     *
     *  @return directory to read and write session preferences from
     *
     */
    public File getPreferencesDir()
    {
        return (Platform.getPreferencesDir());
    }

    /** Get the conferencing engine. The default implementation has none.
     *
     *  @return the conferencing engine, always null here
     *
     */
    public ConferencingEngine getConferencingEngine()
    {
        return null;
    }

    /** Set the start-up load list.
     *
     *  @param loadList list of LoadInfo objects to load at startup
     *
     */
    public void setModuleLoadList(ArrayList loadList)
    {
        this.loadList = loadList;
    }

    /** Get the start-up load list.
     *
     *  @return load list of LoadInfo objects to load at startup
     *
     */
    public ArrayList getModuleLoadList()
    {
        return loadList;
    }

    /** Returns the lock that should be synchronized on to prevent concurrent
     *  access to the list of modules. This object should be used as the lock
     *  for <code>synchronized</code> statements.
     *
     *  @return the lock object for synchronizing modules access
     */
    protected Object getModuleListLock()
    {
        return modules;
    }

    /** Add a configured module and install it. A module that is not
     *  configured or is already loaded causes a ModuleException.
     *
     *  @param module module to add
     */
    protected void add(Module module) throws ModuleException
    {
        if (!module.isConfigured())
            throw new ModuleException("Module '" + module.getModuleName() +
                "' is not configured.");

        // Duplicates are detected by the module used as the map key.
        if (modules.containsKey(module))
            throw new ModuleException("Module '" + module.getModuleName() +
                "' is already loaded.");

        //  Set the application on the module
        module.setApplication(this);

        //  Set up the module record
        ModInfo info = setupModule(module);

        //  If there is saved bounds information, update to those bounds
        String prefix = info.getSettingsPrefix();
        // initBounds is null when no saved setting exists. The key matches the one shutdownModules
        // writes.
        info.initBounds = preferences.getRectangleSetting(prefix + ".bounds",
            null);

        module.loadPreferences(prefix, preferences);

        //  Add it to our list after doing preference stuff
        addToModuleList(info);

        // Without a controller, setLayoutController later sets up every module in load order.
        if (layoutController != null)
            layoutController.setupModule(info);

        module.install();

        ParticipantSelectionListener l = module.getSelectionListener();

        // The selection listener is registered only if the participant list module is already
        // loaded. Modules added before it are not registered here.
        if ((l != null) && (participantList != null))
            participantList.addParticipantSelectionListener(l);
    }

    /** Adds a module to the module list.
     *
     *  @param info the module info
     *
     */
    private void addToModuleList(ModInfo info)
    {
        Debug.lockEnter(this, "add", "getModuleListLock",
            getModuleListLock());

        synchronized(getModuleListLock())
        {
            // loadOrder is the map size before the put, so modules added one after another get 0,
            // 1, 2 and so on. setLayoutController's scan and getModuleColumn both depend on these
            // values being distinct.
            info.loadOrder = modules.size();
            modules.put(info.module, info);
        }

        Debug.lockLeave(this, "add", "getModuleListLock",
            getModuleListLock());
    }

    /** Initialize a module record.
     *
     *  @param module Module being setup.
     *
     *  @return ModInfo record for a module
     *
     */
    protected ModInfo setupModule(Module module) throws ModuleException
    {
        ModInfo info = new ModInfo(module, module.getComponent());

        Debug.lockEnter(this, "setupModule", "getModuleListLock",
            getModuleListLock());

        synchronized(getModuleListLock())
        {
            info.module.getModuleName();
            // The instance number ends up greater than every loaded instance of the same class,
            // and gaps are not reused. The module prefix becomes "<class name>.<instance>".
            info.prefix = info.module.getClass().getName();

            Iterator i = modules.values().iterator();

            while (i.hasNext())
            {
                ModInfo other = (ModInfo)i.next();

                if (other.prefix.equals(info.prefix) &&
                    (other.instance >= info.instance))
                    info.instance = other.instance + 1;
            }

            info.module.setPrefix(info.prefix + "."+info.instance);
        }

        Debug.lockLeave(this, "setupModule", "getModuleListLock",
            getModuleListLock());

        return info;
    }

    /** Load all modules of a given type from the preference-provided load list.
     *  If <code>required</code> is set then this method will terminate the
     *  whole application if exactly one module of the type cannot be loaded.
     *
     *  @param mtype module type to load
     *  @param required only one module will be loaded, and it is required
     */
    protected void loadModules(byte mtype, boolean required)
    {
        Module mod = null;

        //  Go through the loadlist looking for modules of the specified type
        Iterator i = loadList.iterator();

        while (i.hasNext())
        {
            // mod holds the result of the latest attempt, including null. With required set, a
            // second entry of the same type ends the program only if the earlier one actually
            // loaded.
            LoadInfo li = (LoadInfo)i.next();

            if (li.kind != mtype)
                continue;

            //  If mod is not null we've encountered another module of the same
            //  type. If required, we terminate the application, if not, we ignore
            if ((mod != null) && required)
            {
                ModalDialog.showMessageDialog(mainContainer,
                    i18n.getString("VClass.multRequiredModule",
                    moduleTypeName(mtype), mod.getModuleName(), li.name),
                    i18n.getString("VClass.initErrorTitle"),
                    JOptionPane.ERROR_MESSAGE);
                // The program exits with status 1 after the error dialog.
                System.exit(1);
            }

            //  Load the module, which returns null on module error
            mod = loadModule(li.name, li.isTransient, li.kind);
        }

        //  If required and no module load, die a terrible death
        if ((mod == null) && required)
        {
            ModalDialog.showMessageDialog(mainContainer,
                i18n.getString("VClass.noRequiredModule", moduleTypeName(mtype)),
                i18n.getString("VClass.initErrorTitle"), JOptionPane.ERROR_MESSAGE);
            // This is reached when no entry of the type was listed or the last attempt returned
            // null.
            System.exit(1);
        }

        //  Make sure layout is valid.
        invalidateLayout();
    }

    /** Load a module.
     *
     *  @param name name of the module to load
     *  @param isTransient load as transient module
     *
     *  @return the module, or null if could not be loaded
     *
     */
    protected Module loadModule(String name, boolean isTransient, byte kind)
    {
        // Class names are tried in order: the name as given, then forms built from it. For "Chat"
        // these are ...groupware.chat.module.ChatModule, then ...groupware.chat.ChatModule, then
        // ...groupware.ChatModule. name must be non-null.
        Class cls = null;
        Module module = null;

        //  Check for the module in a couple different places - first its full
        //  name, then the default package names
        String[] cNames = new String[]
            {
                name,
                "com.dormelio.groupware."+name.toLowerCase()+".module."+name+
                "Module",
                "com.dormelio.groupware."+name.toLowerCase()+"."+name+
                "Module",
                "com.dormelio.groupware."+name+"Module"
            };

        if (VClassFlags.MODULE.show())
            Debug.message(this, "loadModule", "Loading: " + name);

        //  Load the module class - try each of the class names listed above
        for (int i = 0; i < cNames.length; i++)
        {
            try
            {
                // The first class that resolves wins, even if it is not a Module. In that case the
                // cast below throws, and the failure is reported through the instantiation error
                // path. Errors other than ClassNotFoundException, such as a failed static
                // initializer, are not caught here.
                cls = Class.forName(cNames[i]);

                //  Found it, break
                break;
            }
            catch (ClassNotFoundException ex)
            {
            }
        }

        //  If we couldn't find the class, bail
        if (cls == null)
        {
            if (VClassFlags.MODULE.show())
            {
                StringBuffer classList = new StringBuffer(256);

                for (int ix = 0; ix < cNames.length; ix++)
                    classList.append((ix > 0 ? ", " : "") + cNames[ix]);

                Debug.message(this, "loadModule", "Failed to load " + name +
                    ", tried: " + classList);
            }

            ModalDialog.showMessageDialog(mainContainer,
                i18n.getString("VClass.cantLoadModule", name),
                i18n.getString("VClass.initErrorTitle"), JOptionPane.ERROR_MESSAGE);

            // Only normal modules may fail to load. Any other kind ends the program with status
            // -1.
            if (kind == MOD_TYPE_NORMAL)
                return null;

            System.exit(-1);
        }

        if (VClassFlags.MODULE.show())
            Debug.message(this, "loadModule", "Instantiating: " + cls.getName() +
                " for " + name);

        //  Create an instance of the module
        try
        {
            // The class needs an accessible no-argument constructor. Any exception here, including
            // a failed cast to Module, shows the dialog.
            module = (Module)cls.newInstance();
        }
        catch (Exception ex)
        {
            if (VClassFlags.MODULE.show())
                Debug.exception(this, "loadModule", ex, true,
                    "during instantiation");

            ModalDialog.showMessageDialog(mainContainer,
                i18n.getString("VClass.cantInstantiateModule", name,
                ex.toString()), i18n.getString("VClass.initErrorTitle"),
                JOptionPane.ERROR_MESSAGE);

            if (kind == MOD_TYPE_NORMAL)
                return null;

            System.exit(-1);
        }

        //  Finish loading the module implementation
        return loadModule(module, isTransient, kind);
    }

    /** Load a module from an instance. Configures the module and adds it.
     *
     *  @param module module instance to prep
     *  @param isTransient load as transient module
     *  @param kind type of module (one of the MOD_TYPE_ constants)
     *
     *  @return the module, or null if could not be loaded
     *
     */
    protected Module loadModule(Module module, boolean isTransient, byte kind)
    {
        //  Get the client info from the session module
        try
        {
            // The session fields are set before configure, so the session module is configured
            // with its own session client, and later modules receive that same client. Modules
            // configured before any session module are passed whatever client holds at that
            // moment, initially null. If getSessionClient or getClientList fails, session stays
            // assigned and the failure is only traced.
            if (kind == MOD_TYPE_SESSION)
            {
                session = (SessionModule)module;
                client = session.getSessionClient();
                clients = client.getClientList();
            }
        }
        catch (Exception ex)
        {
            if (VClassFlags.MODULE.show())
                Debug.exception(this, "loadModule", ex, true,
                    "while getting client list");
        }

        if (VClassFlags.MODULE.show())
            Debug.message(this, "loadModule", "Configuring: " +
                module.getModuleName());

        //  Try and configure the module
        try
        {
            module.setTransient(isTransient);
            // The main container is cast to Frame here. Any other non-null container type throws
            // ClassCastException, which the Throwable handler below turns into a null result with
            // no dialog.
            module.configure(client, (Frame)mainContainer);
            add(module);
        }
        catch (ModuleInapplicableException ex)
        {
            if (VClassFlags.MODULE.show())
                Debug.exception(this, "loadModule", ex, true,
                    "during configuration");

            return null;
        }
        catch (ModuleException ex)
        {
            if (VClassFlags.MODULE.show())
                Debug.exception(this, "loadModule", ex, true,
                    "during configuration");

            ModalDialog.showMessageDialog(mainContainer,
                i18n.getString("VClass.cantConfigureModule", module.getModuleName(),
                ex.toString()), i18n.getString("VClass.initErrorTitle"),
                JOptionPane.ERROR_MESSAGE);

            return null;
        }
        catch (Throwable t)
        {
            Debug.exception(this, "loadModule", t, true,
                "during configuration");

            return null;
        }

        // The participant list is set only after a successful add. That module's component must be
        // a ParticipantInfoManager.
        if (kind == MOD_TYPE_PARTICIPANT)
            participantList = (ParticipantInfoManager)module.getComponent();

        return module;
    }

    /** Invoke the start method for all the modules.
     */
    protected void startModules()
    {
        Debug.lockEnter(this, "startModules", "getModuleListLock",
            getModuleListLock());

        synchronized(getModuleListLock())
        {
            Iterator i = modules.values().iterator();

            while (i.hasNext())
            {
                ModInfo mi = (ModInfo)i.next();

                if (VClassFlags.MODULE.show())
                    Debug.message(this, "startModules", "Starting: " +
                        mi.module.getModuleName());

                try
                {
                    // Modules are started in HashMap iteration order, not in load order. A failure
                    // is logged and the next module is still started.
                    startModule(mi.module);
                }
                catch(StartupFailedException ex)
                {
                    Debug.exception(this, "startModules", ex, false);
                }
                catch(Throwable t)
                {
                    Debug.exception(this, "startModules", t, true);
                }
            }
        }

        Debug.lockLeave(this, "startModules", "getModuleListLock",
            getModuleListLock());
    }

    /** Start a module, separated out so subclasses can short circuit.
     *
     *  @param module module to be started
     */
    protected void startModule(Module module) throws StartupFailedException
    {
        module.start();
    }

    /** Shut down all modules, saving their bounds and preferences.
     *
     */
    protected void shutdownModules()
    {
        LinkedList modlist = new LinkedList();

        Debug.lockEnter(this, "shutdownModules", "getModuleListLock",
            getModuleListLock());

        // A snapshot is taken under the lock with the session module first and the rest in map
        // order. The modules are stopped after the lock is released.
        synchronized(getModuleListLock())
        {
            //  The SessionModule is shut down first.
            Iterator i = modules.values().iterator();

            while (i.hasNext())
            {
                ModInfo mi = (ModInfo)i.next();

                //  If the module info is for the session module, add it at the
                //  beginning of the list, otherwise at the end
                if (mi.module == session)
                    modlist.add(0, mi);
                else
                    modlist.add(mi);
            }
        }

        Debug.lockLeave(this, "shutdownModules", "getModuleListLock",
            getModuleListLock());

        //  Get the bounds of the main container before the modules are
        //  unconfigured.
        if (layoutController != null)
            mainContainerBounds = layoutController.detach(this);

        // The controller is detached before any module is stopped and is not reattached
        // afterwards.
        layoutController = null;

        // If the controller returned no bounds, mainContainer must be non-null here.
        if (mainContainerBounds == null)
            mainContainerBounds = mainContainer.getBounds();

        Iterator i = modlist.iterator();

        while (i.hasNext())
        {
            ModInfo info = (ModInfo)i.next();

            try
            {
                // The steps run in a fixed order. An exception at any step skips the remaining
                // steps for that module, including saving its preferences, and shutdown moves on
                // to the next module.
                info.module.stop();
                info.module.uninstall();

                String prefix = info.getSettingsPrefix();
                Container cont = info.getContainer();

                // Window bounds are stored relative to the main container. A window at screen
                // (500,300) with the main container at (100,100) is saved as (400,200). Without a
                // main container, a window's bounds are not saved.
                if (cont instanceof Window)
                {
                    if (mainContainer != null)
                    {
                        Rectangle b = cont.getBounds();
                        Point pos = new Point(b.x, b.y);
                        SwingUtilities.convertPointFromScreen(pos,
                            mainContainer);
                        b.x = pos.x;
                        b.y = pos.y;

                        preferences.setSetting(prefix + ".bounds", b);
                    }
                }
                else if (cont != null)
                    preferences.setSetting(prefix + ".bounds", cont.getBounds());

                info.module.savePreferences(prefix, preferences);
                info.module.unconfigure();
            }
            catch (Throwable t)
            {
                Debug.exception(this, "shutdownModules", t, true);
            }
        }
    }

// Main Container And Layout Controller
//---------------------------------------------------------------------------

    /** Set the main container.
     *
     *  @param mainContainer main container
     */
    public void setMainContainer(Container mainContainer)
    {
        Container oldContainer = this.mainContainer;

        // Listeners are removed from the old container before being added to the new one. Each
        // listener object is created once and reused across containers.
        if (oldContainer != null)
        {
            if (mainComponentListener != null)
                oldContainer.removeComponentListener(mainComponentListener);

            if ((oldContainer instanceof Window) &&
                (mainWindowListener != null))
                ((Window)oldContainer).removeWindowListener(mainWindowListener);
        }

        Rectangle originalBounds = null;

        // The controller is detached and reattached with the bounds it returned, so its geometry
        // carries over to the new container.
        if (layoutController != null)
            originalBounds = layoutController.detach(this);

        this.mainContainer = mainContainer;

        if (mainContainer != null)
        {
            if (mainComponentListener == null)
                mainComponentListener = createMainComponentListener();

            mainContainer.addComponentListener(mainComponentListener);

            if (mainContainer instanceof Window)
            {
                if (mainWindowListener == null)
                    mainWindowListener = createMainWindowListener();

                ((Window)mainContainer).addWindowListener(mainWindowListener);
            }
        }

        if (layoutController != null)
            layoutController.attach(this, originalBounds);

        //  If the layout was validated, invalidate it first, then validate.
        if (layoutValid)
        {
            // The layout is redone only if it was valid before. An invalid layout stays invalid
            // until validateLayout is called.
            invalidateLayout();
            validateLayout();
        }
    }

    /** Get the main container for this edition.
     *
     *  @return edition's main container
     *
     */
    public Container getMainContainer()
    {
        return mainContainer;
    }

    /** Returns the main window for the edition.
     *
     *  @return edition's main window
     *
     */
    public Window getMainWindow()
    {
        if (mainContainer == null)
            return null;

        if (mainContainer instanceof Window)
            return (Window)mainContainer;

        Window w = null;

        try
        {
            // This yields null when no Window ancestor exists or the class lookup fails.
            w = (Window)SwingUtilities.getAncestorOfClass(
                windowClass != null ? windowClass :
                (windowClass = classForName("java.awt.Window")), mainContainer);
        }
        catch (Throwable t)
        {
            w = null;
        }

        return w;
    }

    /** Set the layout controller for the system.
     *
     *  @param controller the new LayoutController
     */
    public void setLayoutController(LayoutController controller)
    {
        LayoutController oldController = layoutController;

        // Passing the current controller skips detach and attach, but still relayouts and fires
        // the property change.
        if (controller != oldController)
        {
            //  Save all bounds information to allow modules that can validate
            //  their bounds after being detached to do so.
            Debug.lockEnter(this, "setLayoutController", "getModuleListLock",
                getModuleListLock());

            synchronized(getModuleListLock())
            {
                // Screen bounds are captured before the old controller detaches, while the
                // containers are still in place.
                ModInfo[] infos = getModuleInfos();

                for (int i = 0; i < infos.length; i++)
                {
                    Container cont = infos[i].getContainer();

                    if (cont != null)
                    {
                        Point loc = new Point();
                        SwingUtilities.convertPointToScreen(loc, cont);

                        infos[i].boundsOnScreen =
                            new Rectangle(loc, cont.getSize());
                    }
                    else
                        infos[i].boundsOnScreen = null;
                }
            }

            Debug.lockLeave(this, "setLayoutController", "getModuleListLock",
                getModuleListLock());

            Rectangle originalBounds = null;

            //  Detach the old controller, replace with new one, and attach it.
            if (oldController != null)
                originalBounds = oldController.detach(this);

            layoutController = controller;

            //  Attach the new layout controller if there is one
            if (controller != null)
            {
                controller.attach(this, originalBounds);

                //  Set up all existing modules in the layout controller in the
                //  order in which they were loaded.  We do this by repeatedly
                //  iterating through the modules and selecting the module with
                //  the next load order.
                Debug.lockEnter(this, "setLayoutController",
                    "getModuleListLock", getModuleListLock());

                synchronized(getModuleListLock())
                {
                    ModInfo[] infos = getModuleInfos();
                    int order = 0;

                    // Each pass looks for the module whose loadOrder equals the current order
                    // value and sets it up, so the controller sees modules in load order rather
                    // than map order. This relies on every loadOrder being distinct and
                    // non-negative. A gap only costs an extra pass, but a duplicate would never be
                    // counted and the outer loop would not end.
                    for (int count = 0; count < infos.length;)
                    {
                        for (int i = 0; i < infos.length; i++)
                        {
                            if (infos[i].loadOrder == order)
                            {
                                controller.setupModule(infos[i]);
                                count++;

                                break;
                            }
                        }

                        order++;
                    }
                }

                Debug.lockLeave(this, "setLayoutController",
                    "getModuleListLock", getModuleListLock());
            }
        }

        //  If the layout was validated, invalidate it first, then validate.
        if (layoutValid)
        {
            invalidateLayout();
            validateLayout();
        }

        //  Fire property change event.
        propertySupport.firePropertyChange("layoutController", null,
            controller);
    }

    /** Get the layout controller for the system.
     *
     *  @return the current LayoutController
     */
    public LayoutController getLayoutController()
    {
        return layoutController;
    }

    /** Implementation of the layout.  Delegates work to the layout controller
     *  object if there is one.
     */
    private void doLayout()
    {
        LayoutController ctlr = layoutController;

        if (ctlr != null)
            ctlr.layout();
    }

    /** Invalidate the layout. */
    public void invalidateLayout()
    {
        // invalidate and layout both run under layoutLock, so a controller never has the two
        // overlapping.
        synchronized(layoutLock)
        {
            LayoutController ctlr = layoutController;

            if (ctlr != null)
                ctlr.invalidate();

            layoutValid = false;
        }
    }

    /** Validate the layout. */
    public void validateLayout()
    {
        if (!layoutValid)
        {
            synchronized(layoutLock)
            {
                doLayout();
                layoutValid = true;
            }
        }
    }

    /** Create the ComponentListener attached to the main container. The default
     *  implementation processes component hidden and shown events and converts
     *  them into ModuleUIStatusEvents.
     *
     *  @return a new ComponentListener
     */
    protected ComponentListener createMainComponentListener()
    {
        return (new ComponentAdapter()
            {
                public void componentShown(ComponentEvent e)
                {
                    // The cast holds because this listener is only attached to the main container.
                    Container cont = (Container)e.getSource();

                    // The status events are fired before the window is brought to the front.
                    fireMainStatusEvents(cont, 1, true);
                    if (cont instanceof Window)
                        ((Window)cont).toFront();
                }

                public void componentHidden(ComponentEvent e)
                {
                    Container cont = (Container)e.getSource();

                    fireMainStatusEvents(cont, 12, false);
                }
            });
    }

    /** Create the WindowListener attached to the main window. The default
     *  implementation processes window activation, deactivation, iconification,
     *  and deiconification events and converts them into ModuleUIStatusEvents.
     *
     *  @return a new WindowListener
     */
    protected WindowListener createMainWindowListener()
    {
        return (new WindowAdapter()
            {
                public void windowClosing(WindowEvent e)
                {
                    processMainContainerClosing();
                }

                public void windowActivated(WindowEvent e)
                {
                    Window w = e.getWindow();

                    //  If the window state is iconified, don't fire the event.
                    if (w instanceof Frame)
                    {
                        // Activation of an iconified frame fires no event.
                        int frameState = Compatibility.getFrameState((Frame)w);

                        if (frameState == java.awt.Frame.ICONIFIED)
                            return;
                    }

                    //  Report availability only if the frame is actually shown.
                    boolean state = w instanceof Frame ? isFrameShown((Frame)w)
                        : true;

                    fireMainStatusEvents(w, 7, state);
                }

                public void windowDeactivated(WindowEvent e)
                {
                    Window w = e.getWindow();
                    boolean state = w instanceof Frame ? isFrameShown((Frame)w)
                        : true;

                    fireMainStatusEvents(w, 8, state);
                }

                public void windowIconified(WindowEvent e)
                {
                    Window w = e.getWindow();
                    fireMainStatusEvents(w, 11, false);
                }

                public void windowDeiconified(WindowEvent e)
                {
                    Window w = e.getWindow();
                    fireMainStatusEvents(w, 1, true);
                }
            });
    }

    /** Process main container closing.
     */
    protected void processMainContainerClosing()
    {
    }

    /** Test status of a frame as whether or not it is being shown.
     *
     *  @param frame frame to test
     *  @return true if the frame is shown
     */
    final boolean isFrameShown(Frame frame)
    {
        if (!frame.isVisible())
            return false;

        // The frame state is only checked on 1.2+ VMs. On older VMs any visible frame counts as
        // shown.
        if (Platform.checkJavaVersion("1.2+"))
        {
            int frameState = Compatibility.getFrameState(frame);

            if (frameState == java.awt.Frame.ICONIFIED)
                return false;
        }

        return true;
    }

// Printing Support
//---------------------------------------------------------------------------

    /** Indicates whether the application is capable of printing. The default
     *  implementation returns true as long as <code>PrinterJob</code> could be
     *  instantiated.
     *
     *  @return true if can print
     */
    public boolean canPrint()
    {
        return printJob != null;
    }

    /** Do a page layout dialog.
     */
    public void doPageSetup()
    {
        if (printJob == null)
            return;

        //  Acquire the reveal lock, which a timer releases shortly after the
        //  page setup dialog is opened.
        final int revealLockID = ModalDialog.acquireRevealLock();
        // The reveal lock is released by the timer about 150 ms after scheduling. pageDialog
        // blocks until the user closes the dialog, so the release happens while the dialog is
        // open.
        LightweightTimer revealTimer = new LightweightTimer((byte)2,
            new Runnable()
            {
                public void run()
                {
                    ModalDialog.releaseRevealLock(revealLockID);
                }
            });
        revealTimer.scheduleIn(150L);

        // If the user cancels, pageDialog returns the format passed in, so pageFormat is
        // unchanged.
        pageFormat = printJob.pageDialog(pageFormat);
    }

// Module Management
//---------------------------------------------------------------------------

    /** Get the name for a module type.
     *
     *  @param kind type of module
     *  @return name of the module type
     *
     */
    protected String moduleTypeName(byte kind)
    {
        switch (kind)
        {
            case MOD_TYPE_NORMAL:
            {
                return i18n.getString("VClass.modNormal");
            }
            case MOD_TYPE_SESSION:
            {
                return i18n.getString("VClass.modSession");
            }
            case MOD_TYPE_PARTICIPANT:
            {
                return i18n.getString("VClass.modParticipant");
            }
            case MOD_TYPE_FRAMEWORK:
            {
                return i18n.getString("VClass.modFramework");
            }
        }

        // An unknown kind gets fixed, non-localized text.
        return "UNKNOWN MODULE TYPE";
    }

    /** Get ModInfo objects for all modules.
     *
     *  @return info for all modules loaded
     *
     */
    public ModInfo[] getModuleInfos()
    {
        return (ModInfo[])modules.values().toArray(new ModInfo[0]);
    }

    /** The module infos, taken under the module list lock so no registration is seen half done. */
    private ModInfo[] lockedModuleInfos()
    {
        synchronized(getModuleListLock())
        {
            return getModuleInfos();
        }
    }

    /** Get the ModInfo for a module.
     *
     *  @param module module whose info should be found
     */
    public ModInfo getModInfo(Module module)
    {
        // Returns null for a module that is not registered.
        return (ModInfo)modules.get(module);
    }

    /** Get Module for name
     *
     *  @param name the name of the module to locate
     *  @return the Module object
     */
    public Module getModule(String name)
    {
        // This is a linear search over the modules and returns the first name match in map order.
        // name must be non-null.
        Iterator i = modules.keySet().iterator();

        while (i.hasNext())
        {
            Module m = (Module)i.next();

            if (name.equals(m.getModuleName()))
                return m;
        }

        return null;
    }

    /** Get details of the last module loaded.
     *
     *  @return info for the last module loaded
     *
     */
    protected ModInfo getLastModule()
    {
        // Returns the module with the highest load order, or null when none are loaded.
        ModInfo last = null;

        Iterator i = modules.values().iterator();

        while (i.hasNext())
        {
            ModInfo mi = (ModInfo)i.next();

            if (last == null)
                last = mi;
            else if (mi.loadOrder > last.loadOrder)
                last = mi;
        }

        return last;
    }

// Internal Methods
//---------------------------------------------------------------------------

    /** Run something involved in module bookkeeping. This sends the runnable to
     *  the AWT thread for execution.
     *
     *  @param action runnable
     *
     */
    protected void moduleRun(final Runnable action)
    {
        try
        {
            // Only failures while scheduling are logged here. Exceptions thrown later by the
            // action itself are not caught.
            Debug.swingInvokeLater(action);
        }
        catch(Exception ex)
        {
            Debug.exception(this, "moduleRun", ex, true);
        }
    }

    /** Returns the class object for the specified class name.  Any exception
     *  thrown by {@link Class#forName} is converted to a
     *  {@link NoClassDefFoundError}.
     *
     *  @param  className Class name
     *
     *  @return Class object
     *
     *  @throws NoClassDefFoundError if class couldn't be loaded.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            // The checked exception becomes an unchecked error, so the lazy lookups inside
            // expressions need no try block.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

// LoadInfo Object
// *****************************************************************************

    /** This class is simply a holder for information required to load a module.
     *
     */
    protected static class LoadInfo
    {
        /** Name of the module to load. */
        public String name;

        /** Is the module transient? */
        public boolean isTransient;

        /** Type of module to load? */
        public byte kind;

        /** Constructor.
         *
         *  @param nm name of the module
         *  @param trans is the module transient
         *  @param type type of the module
         */
        public LoadInfo(String nm, boolean trans, byte type)
        {
            name = nm;
            isTransient = trans;
            kind = type;
        }
    }

// AddColumnUI Object
// *****************************************************************************

    /** UI runnable for adding a column to the participant list. Sent to the AWT
     *  event thread to actually do the addColumn.
     *
     */
    protected class AddColumnUI
        implements Runnable
    {
        ParticipantInfoColumn col;
        int where;

        /** Constructor
         *
         *  @param col column to add
         *  @param where position of the column
         */
        AddColumnUI(ParticipantInfoColumn col, int where)
        {
            this.col = col;
            this.where = where;
        }

        public void run()
        {
            // participantList is read when this runs, not when it was queued.
            participantList.addColumn(col, where);
        }
    }

// RemoveColumnUI Object
// *****************************************************************************

    /** UI runnable for removing a column from the participant list. Sent to the
     *  AWT event thread to actually do the removeColumn.
     *
     */
    protected class RemoveColumnUI
        implements Runnable
    {
        ParticipantInfoColumn col;

        /** Constructor
         *
         *  @param col column to remove
         */
        RemoveColumnUI(ParticipantInfoColumn col)
        {
            this.col = col;
        }

        public void run()
        {
            participantList.removeColumn(col);
        }
    }

// SetTitleUI Object
// *****************************************************************************

    /** Sets the title of the module frame. */
    protected class SetTitleUI
        implements Runnable
    {
        Module module;
        Container container;
        LabeledBorder border;
        String banner;

        /** Constructor. */
        public SetTitleUI(Module module, Container container,
            LabeledBorder border, String banner)
        {
            this.module = module;
            this.container = container;
            this.border = border;
            this.banner = banner;
        }

        public void run()
        {
            // Containers of other types get only the border update and the repaint.
            if (container instanceof Frame)
                ((Frame)container).setTitle(banner);
            else if (container instanceof Dialog)
                ((Dialog)container).setTitle(banner);
            else if (container instanceof JInternalFrame)
                ((JInternalFrame)container).setTitle(banner);

            if (border != null)
                border.setTitle(banner);

            if (container != null)
                container.repaint();
        }
    }

// SetAnnotationUI Object
// *****************************************************************************

    /** Sets the annotation of the module frame. */
    protected class SetAnnotationUI
        implements Runnable
    {
        Container container;
        LabeledBorder border;
        String banner;

        /** Constructor. */
        public SetAnnotationUI(Container container, LabeledBorder border,
            String banner)
        {
            this.container = container;
            this.border = border;
            this.banner = banner;
        }

        public void run()
        {
            if (container instanceof Frame)
                ((Frame)container).setTitle(banner);
            else if (container instanceof Dialog)
                ((Dialog)container).setTitle(banner);
            else if (container instanceof JInternalFrame)
                ((JInternalFrame)container).setTitle(banner);

            if (border != null)
                border.setTitle(banner);

            // Unlike SetTitleUI, this repaints only a visible container.
            if ((container != null) && container.isVisible())
                container.repaint();
        }
    }

// ShowModuleUI Object
// *****************************************************************************

    /** Sets the visibility of a module.  Sent to AWT event thread to do.
     */
    protected class ShowModuleUI
        implements Runnable
    {
        ModInfo info;
        int type;
        boolean visible;
        Component component;

        /** Constructor */
        public ShowModuleUI(ModInfo info, int type, boolean visible)
        {
            this.info = info;
            this.type = type;
            this.visible = visible;

            // The container is resolved when this object is built, while the caller holds the
            // module list lock. If there is no container, the module component is used.
            component = info.getContainer();

            if (component == null)
                component = info.component;
        }

        public void run()
        {
            // Type 2 modules are shown as participant list status panes. Types 4 to 7 are shown as
            // windows, and any other type is ignored.
            switch (type)
            {
                case 2:
                {
                    if (participantList != null)
                    {
                        if (visible)
                            participantList.addStatusPane(component);
                        else
                            participantList.removeStatusPane(component);
                    }

                    break;
                }

                //  Show window
                case 4:
                case 5:
                case 6:
                case 7:
                {
                    //  If the component is a window existing within the main
                    //  container framework, we need to show the framework
                    //  first.
                    if (visible && (component instanceof Window) &&
                        mainContainer.isAncestorOf(component))
                    {
                        // The frame-state check runs only on 1.2+ VMs. A hidden main container is
                        // shown, and an iconified one is restored, before a window inside it is
                        // shown.
                        if (!mainContainer.isVisible())
                            mainContainer.show();
                        else if (Platform.checkJavaVersion("1.2+") &&
                            (mainContainer instanceof Frame) &&
                            (Compatibility.getFrameState((Frame)mainContainer)
                            == java.awt.Frame.ICONIFIED))
                            Compatibility.setFrameState((Frame)mainContainer,
                                java.awt.Frame.NORMAL);
                    }

                    // Visibility is read before setVisible, so status events fire only on real
                    // transitions: hidden to shown, or shown to hidden.
                    boolean wasVisible = component.isVisible();

                    if (visible && !wasVisible)
                    {
                        if (component instanceof JInternalFrame)
                            info.fireContainerStatusEvent(component,
                                ModuleUIStatusEvent.STATE_UNLOCKED, true);
                        else if (component instanceof Window)
                            info.fireContainerStatusEvent(component,
                                ModuleUIStatusEvent.STATE_DETACHED, true);
                    }

                    //  Show the window
                    component.setVisible(visible);

                    // The inner component is also shown when it differs from its container. Hiding
                    // hides only the container.
                    if (visible && (component != info.component))
                        info.component.setVisible(visible);

                    if (visible)
                    {
                        component.repaint();

                        if (component instanceof JInternalFrame)
                        {
                            Window w = SwingUtilities.getWindowAncestor(component);

                            if (w != null)
                                w.show();

                            ((JInternalFrame)component).toFront();

                            // A veto is ignored, so the frame may be shown but not selected.
                            try  {((JInternalFrame)component).setSelected(true);}
                                catch (PropertyVetoException ex) {}

                            component.requestFocus();
                        }
                        else if (component instanceof Window)
                        {
                            //  Position the window if the module's layout hint
                            //  asks for it.
                            if (info.module.getLayoutHint(13, false))
                                ModalDialog.positionWindow((Window)component,
                                    component.getParent());
                        }
                    }
                    else if (!visible && wasVisible)
                    {
                        if (component instanceof JInternalFrame)
                            info.fireContainerStatusEvent(component,
                                ModuleUIStatusEvent.STATE_CLOSED, false);
                        else if (component instanceof Window)
                            info.fireContainerStatusEvent(component,
                                ModuleUIStatusEvent.STATE_CLOSED, false);
                    }

                    break;
                }
            }
        }
    }
}
