package com.dormelio.groupware;

import com.dormelio.gui.ManagedHotKey;
import com.dormelio.gui.Mnemonic;
import com.dormelio.gui.PreferencesPanelOwner;
import com.dormelio.jinx.Client;
import com.dormelio.util.Debug;
import com.dormelio.util.Preferences;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

/**
 * A base implementation of {@link Module}. Interface items, hot keys,
 * notifications and preference listeners are recorded by the module and
 * passed to the {@link ModularApp} when {@link #install()} is called.
 */
public abstract class ModuleAdapter
    implements Module, PropertyChangeListener, PreferencesPanelOwner
{
    /**
     * Null until setApplication is called. postNotification, getPreferences, isVisible and
     * propertyChange check for null, while install, setVisible, setColumnVisible and
     * isColumnVisible use it directly.
     */
    protected ModularApp app = null;

    private ApplicationBean bean = null;
    private String modName = null;
    private Icon icon = null;
    private ArrayList interfaceItems = new ArrayList();
    private ArrayList hotKeys = new ArrayList();
    private ArrayList notifications = new ArrayList();
    private ArrayList prefListeners = new ArrayList();
    private boolean transientModule = false;
    private ParticipantInfoColumn column = null;
    private boolean autoShowColumn = false;
    private boolean recursive = false;
    /**
     * Stays hidden unless a subclass registers another type; getModuleType may still override it
     * through an edition option.
     */
    private int moduleType = MOD_HIDDEN;
    private ParticipantSelectionListener selectionListener = null;
    private boolean nonlinear = false;
    private String title = null;
    private String prefix = null;
    private Character mnemonic = null;
    /**
     * Copy-on-write list. Add and remove build a new list under modStatusLocker and swap it in,
     * and no list is changed after it is assigned. fireModuleUIStatusListener iterates without the
     * lock, so a listener that adds or removes listeners during dispatch does not disturb the
     * iteration in progress.
     */
    private ArrayList modStatusListeners = new ArrayList();
    private boolean installed = false;
    private final Object modStatusLocker = new Object();

    /**
     * Creates a module with the provided {@link #getModuleName() name}.
     *
     * @param name the name of this module
     */
    public ModuleAdapter(String name)
    {
        modName = name;
    }

    /**
     * Records a user interface item of this module. It is added to the
     * application with {@link ModularApp#addInterfaceItem(Module, int, int,
     * Component)} when the module is installed.
     *
     * @param loc the location of the item
     * @param type the type of interface item that is being registered, one of
     *        the <code>UI_</code>&nbsp;<i>XXX</i> constants
     * @param item the interface item being registered
     */
    protected void registerInterfaceItem(
        int loc,
        int type,
        Component item)
    {
        interfaceItems.add(new ModuleInterfaceItemInfo(loc, type, item));
    }

    /**
     * Records a hot key for this module. It is registered with the
     * application when the module is installed.
     *
     * @param name a name for the hot key
     * @param desc a description of the hot key
     * @param action the action of the hot key
     * @param key the default key code
     * @param mod the default modifiers
     */
    protected void registerHotKey(
        String name,
        String desc,
        Runnable action,
        int key,
        int mod)
    {
        hotKeys.add(new ModuleHotKeyInfo(name, desc, action, key, mod));
    }

    /**
     * Records an information column for this module. The column is shown and
     * hidden automatically together with the module.
     *
     * @param col the information column to register
     */
    protected void registerUserInfoColumn(ParticipantInfoColumn col)
    {
        // Only one column is kept; a later registration replaces the earlier one. This overload
        // always turns automatic showing on.
        column = col;
        autoShowColumn = true;
    }

    /**
     * Records an information column for this module.
     *
     * @param col the information column to register
     * @param autoShow whether the column should be shown and hidden
     *        automatically together with the module
     */
    protected void registerUserInfoColumn(
        ParticipantInfoColumn col,
        boolean autoShow)
    {
        column = col;
        autoShowColumn = autoShow;
    }

    /**
     * Records the icon for this module.
     *
     * @param icon the icon for this module
     */
    protected void registerIcon(Icon icon)
    {
        this.icon = icon;
    }

    /**
     * Records the type of this module, one of the <code>MOD_</code>
     * constants.
     *
     * @param type the type of this module
     */
    protected void registerModuleType(int type)
    {
        moduleType = type;
    }

    /**
     * Records the listener returned by {@link #getSelectionListener()}.
     *
     * @param lst the listener to notify of selection changes
     */
    protected void registerSelectionListener(ParticipantSelectionListener lst)
    {
        selectionListener = lst;
    }

    /**
     * Records a notification type. It is registered with the application when
     * the module is installed.
     *
     * @param name the name of the notification type
     * @param enabledByDefault whether the notification is enabled by default
     */
    protected void registerNotification(
        String name,
        boolean enabledByDefault)
    {
        notifications.add(new NotificationInfo(name, enabledByDefault));
    }

    /**
     * Posts a notification through the application, if there is one.
     *
     * @param name the notification registered earlier through {@link
     *        #registerNotification(String, boolean)}
     * @param title the title for the notification
     * @param message the text of the notification
     * @param timeout the timeout of the notification
     */
    protected void postNotification(
        String name,
        String title,
        String message,
        int timeout)
    {
        if (app != null)
        {
            app.postNotification(name, title, message, timeout);
        }
    }

    /**
     * Gets a hot key registered for this module.
     *
     * @param name the name of the hot key
     * @return the corresponding hot key or <code>null</code>
     */
    protected ManagedHotKey getHotKey(String name)
    {
        Iterator i = hotKeys.iterator();

        while (i.hasNext())
        {
            ModuleHotKeyInfo inf = (ModuleHotKeyInfo)i.next();

            // name must not be null. The first entry with a matching name wins, and its hot key
            // stays null until install() has run.
            if (name.equals(inf.name))
            {
                return inf.hotKey;
            }
        }

        return null;
    }

    /**
     * Records this module's title.
     *
     * @param title the module title
     */
    protected void registerTitle(String title)
    {
        this.title = title;
    }

    /**
     * Records a mnemonic for this module's title.
     *
     * @param mnemonic the module title mnemonic
     */
    protected void registerMnemonic(char mnemonic)
    {
        // Boxed so that null means no mnemonic was registered; install() then skips
        // setModuleMnemonic.
        this.mnemonic = new Character(mnemonic);
    }

    /**
     * Records this module's title and its mnemonic.
     *
     * @param title the title of this module
     * @param mnemonic the mnemonic for the title of this module
     */
    protected void registerTitleAndMnemonic(String title, char mnemonic)
    {
        this.title = title;
        this.mnemonic = new Character(mnemonic);
    }

    /**
     * Records this module's title and mnemonic, both parsed from
     * <code>mixed</code> with {@link Mnemonic}.
     *
     * @param mixed the title of this module with its mnemonic marked
     */
    protected void registerTitleAndMnemonic(String mixed)
    {
        title = Mnemonic.getText(mixed);
        mnemonic = new Character(Mnemonic.getMnemonic(mixed));
    }

    public String getModuleName()
    {
        return modName;
    }

    public Component getComponent()
    {
        return bean;
    }

    public Icon getIcon()
    {
        return icon;
    }
    
    public String getTitle()
    {
        return title;
    }

    /**
     * An edition option named "moduleType." plus the module name overrides the registered type; a
     * module named chat reads "moduleType.chat". Any Throwable, including a ClassCastException
     * from a non-Integer value, is ignored and the registered type is used. Without an application
     * the registered type is returned.
     */
    public int getModuleType()
    {
        if (app != null)
        {
            try
            {
                Integer typeOverride =
                    (Integer)app.getEditionOption(
                        "moduleType." + modName);

                if (typeOverride != null)
                {
                    return typeOverride.intValue();
                }
            }
            catch (Throwable t)
            {
                // Ignore.
            }
        }

        return moduleType;
    }

    public ModularApp getApplication()
    {
        return app;
    }

    public Preferences getPreferences()
    {
        return (app != null ? app.getPreferences() : null);
    }

    /**
     * Unknown codes return null so getLayoutHint(int, boolean) falls back to its default.
     * Maximizable follows the resizable hint through this method, so a subclass overriding
     * resizable changes both. Closable and iconifiable are opposites: a transient module is
     * closable and not iconifiable, a non-transient one the reverse.
     */
    public Object getLayoutHint(int which)
    {
        switch (which)
        {
            case LAYOUT_IS_CLOSABLE:
                return (isTransient() ? Boolean.TRUE : Boolean.FALSE);
            case LAYOUT_IS_RESIZABLE:
                return Boolean.TRUE;
            case LAYOUT_IS_MAXIMIZABLE:
                return getLayoutHint(LAYOUT_IS_RESIZABLE);
            case LAYOUT_IS_ICONIFIABLE:
                return (!isTransient() ? Boolean.TRUE : Boolean.FALSE);
            case LAYOUT_IS_INSET:
                return Boolean.TRUE;
            case LAYOUT_IS_ANCHORED:
                return Boolean.FALSE;
            case LAYOUT_WHILE_PRESENTING:
                return Boolean.FALSE;
            case LAYOUT_IS_REPARENTABLE:
                return Boolean.TRUE;
            case LAYOUT_IS_ALWAYS_ON_TOP:
                return Boolean.FALSE;
            case LAYOUT_EMPTY_WHEN_PRESENTED:
                return Boolean.TRUE;
            case LAYOUT_ON_ONE_DISPLAY:
                return Boolean.TRUE;
            case LAYOUT_BOUNDS_PERSIST:
                return Boolean.TRUE;
            case LAYOUT_REPOSITION_WHEN_SHOWN:
                return Boolean.FALSE;
            case LAYOUT_REPOSITION_WHEN_RESIZED:
                return Boolean.FALSE;
            case LAYOUT_POSITION_AS_CONTENT:
                return (getModuleType() == MOD_MULTIMEDIA ? Boolean.TRUE : 
                            Boolean.FALSE);
            default:
                return null;
        }
    }

    /**
     * A non-null hint must be a Boolean, or the cast throws ClassCastException.
     */
    public final boolean getLayoutHint(
        int which,
        boolean defaultValue)
    {
        Object result = getLayoutHint(which);

        return (result == null ? defaultValue : ((Boolean)result).booleanValue());
    }

    public Class[] getCommandClasses()
    {
        return null;
    }

    public ParticipantSelectionListener getSelectionListener()
    {
        return selectionListener;
    }

    /**
     * contains() compares with equals, so adding a listener already present is ignored.
     */
    public void addModuleUIStatusListener(ModuleUIStatusListener listener)
    {
        Debug.lockEnter(
            this,
            "addModuleUIStatusListener",
            "modStatusLocker",
            modStatusLocker);

        synchronized (modStatusLocker)
        {
            if (!modStatusListeners.contains(listener))
            {
                ArrayList list = new ArrayList(modStatusListeners);

                list.add(listener);
                modStatusListeners = list;
            }
        }

        Debug.lockLeave(
            this,
            "addModuleUIStatusListener",
            "modStatusLocker",
            modStatusLocker);
    }

    /**
     * Removing a listener that is not present leaves the list untouched.
     */
    public void removeModuleUIStatusListener(ModuleUIStatusListener listener)
    {
        Debug.lockEnter(
            this,
            "removeModuleUIStatusListener",
            "modStatusLocker",
            modStatusLocker);

        synchronized (modStatusLocker)
        {
            if (modStatusListeners.contains(listener))
            {
                ArrayList list = new ArrayList(modStatusListeners);

                list.remove(listener);
                modStatusListeners = list;
            }
        }

        Debug.lockLeave(
            this,
            "removeModuleUIStatusListener",
            "modStatusLocker",
            modStatusLocker);
    }

    public boolean hasModuleUIStatusListeners()
    {
        return !modStatusListeners.isEmpty();
    }

    /**
     * Each listener is called in its own try block, so a Throwable from one is logged and the rest
     * are still notified. Element codes 1 to 9 select the callback. Any other code throws
     * IllegalArgumentException, which is caught and logged once per listener.
     */
    public void fireModuleUIStatusListener(ModuleUIStatusEvent ev)
    {
        for (Iterator it = modStatusListeners.iterator(); it.hasNext();)
        {
            try
            {
                ModuleUIStatusListener listener =
                    (ModuleUIStatusListener)it.next();

                switch (ev.getElement())
                {
                    case 1:
                        listener.moduleContainerChanged(ev);
                        break;
                    case 2:
                        listener.moduleParentChanged(ev);
                        break;
                    case 3:
                        listener.moduleColumnChanged(ev);
                        break;
                    case 4:
                        listener.moduleMenuChanged(ev);
                        break;
                    case 5:
                        listener.moduleParticipantMenuChanged(ev);
                        break;
                    case 6:
                        listener.moduleToolbarChanged(ev);
                        break;
                    case 7:
                        listener.moduleStatusBarChanged(ev);
                        break;
                    case 8:
                        listener.moduleAuxControllerChanged(ev);
                        break;
                    case 9:
                        listener.moduleAuxContentChanged(ev);
                        break;

                    default:
                        throw new IllegalArgumentException(
                            "Invalid UI element in status event: " + ev);
                }
            }
            catch (Throwable t)
            {
                Debug.exception(
                    this,
                    "fireModuleUIStatusListener",
                    t,
                    true);
            }
        }
    }

    public final void setApplication(ModularApp app)
    {
        this.app = app;
    }

    /**
     * Marks the module installed first, because setVisible(true) below throws
     * IllegalStateException unless isInstalled() is true. app must already be set through
     * setApplication, since it is used here without a null check. A module whose type is shown by
     * default must also have a bean already, or setVisible(true) fails as unconfigured.
     */
    public final void install()
    {
        installed = true;

        /*
         * Insert user interface elements.
         */
        if (title != null)
        {
            app.setModuleTitle(this, title);
        }

        if (mnemonic != null)
        {
            app.setModuleMnemonic(this, mnemonic);
        }

        Iterator i = interfaceItems.iterator();

        while (i.hasNext())
        {
            ModuleInterfaceItemInfo inf = (ModuleInterfaceItemInfo)i.next();

            // Visibility items are only added for transient modules.
            if (!isTransient() && inf.type == UI_VISIBILITY_ITEM)
            {
                continue;
            }

            app.addInterfaceItem(this, inf.loc, inf.type, inf.item);
        }

        /*
         * Insert hot keys.
         */
        i = hotKeys.iterator();

        while (i.hasNext())
        {
            ModuleHotKeyInfo inf = (ModuleHotKeyInfo)i.next();

            // The returned hot key is stored so getHotKey can find it.
            inf.hotKey =
                app.registerHotKey(
                    this,
                    inf.name,
                    inf.desc,
                    inf.action,
                    inf.defaultKey,
                    inf.defaultMod);
        }

        /*
         * Insert notifications.
         */
        i = notifications.iterator();

        while (i.hasNext())
        {
            NotificationInfo inf = (NotificationInfo)i.next();

            // Notifications recorded with a null name are skipped.
            if (inf.name != null)
            {
                app.registerNotification(inf.name, inf.enabledByDefault);
            }
        }

        /*
         * Add configuration listeners to the application's preferences.
         */
        Preferences prefs = app.getPreferences();

        i = prefListeners.iterator();

        while (i.hasNext())
        {
            PrefListenerInfo inf = (PrefListenerInfo)i.next();

            // A null setting means the listener hears every setting change.
            if (inf.setting != null)
            {
                prefs.addSettingChangeListener(inf.setting, inf.listener);
            }
            else
            {
                prefs.addSettingChangeListener(inf.listener);
            }
        }

        /*
         * Show modules by default according to their type.
         */
        switch (getModuleType())
        {
            case MOD_HIDDEN:
                break;
            case MOD_PARTICIPANT:
            case MOD_CONTENT:
            case MOD_INTERACTION:

                // Shown by default unless transient.
                if (!isTransient())
                {
                    setVisible(true);
                }

                break;
            case MOD_STATUS:

                // Always shown by default.
                setVisible(true);
                break;
            case MOD_MULTIMEDIA:
            case MOD_INDEPENDENT:
            default:

                // Not shown by default.
                break;
        }

        // The hook runs after default visibility is applied, and updateUI runs last.
        installHook();
        updateUI();
    }

    /**
     * The hook runs first, while interface items and preference listeners are still in place.
     * Without an application only the installed flag is cleared. Hot keys and notifications
     * registered in install() are left as they are here.
     */
    public final void uninstall()
    {
        uninstallHook();

        if (app != null)
        {
            // The module is hidden before its interface items are taken away.
            if (app.isModuleVisible(this))
            {
                setVisible(false);
            }

            /*
             * Remove all added user interface elements.
             */
            Iterator i = interfaceItems.iterator();

            while (i.hasNext())
            {
                ModuleInterfaceItemInfo inf =
                    (ModuleInterfaceItemInfo)i.next();

                app.removeInterfaceItem(this, inf.loc, inf.type, inf.item);
            }

            /*
             * Remove configuration listeners from the application's preferences.
             */
            Preferences prefs = app.getPreferences();

            i = prefListeners.iterator();

            while (i.hasNext())
            {
                PrefListenerInfo inf = (PrefListenerInfo)i.next();

                if (inf.setting != null)
                {
                    prefs.removeSettingChangeListener(inf.setting, inf.listener);
                }
                else
                {
                    prefs.removeSettingChangeListener(inf.listener);
                }
            }
        }

        installed = false;
    }

    protected void installHook()
    {
        // Do nothing by default.
    }

    protected void uninstallHook()
    {
        // Do nothing by default.
    }

    public boolean isInstalled()
    {
        return installed;
    }

    public abstract void configure(
        Client app,
        Frame frame)
        throws ModuleException;

    public abstract void configure()
        throws ModuleException;

    public void unconfigure()
    {
        // Ignore by default.
    }

    /**
     * Sets the bean that is the module's component. This module listens to
     * the bean's <code>printable</code>, <code>saveable</code> and
     * <code>loadable</code> properties. For closable modules, a menu shortcut
     * with W is bound to {@link #requestClose()}.
     *
     * @param newBean the new bean for this module
     *
     * @see #getBean
     */
    protected void setBean(ApplicationBean newBean)
    {
        // Detaches from the old bean first so its property changes no longer reach this module.
        if (bean != null)
        {
            bean.removePropertyChangeListener(
                "printable",
                this);
            bean.removePropertyChangeListener(
                "saveable",
                this);
            bean.removePropertyChangeListener(
                "loadable",
                this);
        }

        bean = newBean;

        if (bean != null)
        {
            bean.addPropertyChangeListener(
                "printable",
                this);
            bean.addPropertyChangeListener(
                "saveable",
                this);
            bean.addPropertyChangeListener(
                "loadable",
                this);

            // The identity comparison works because getLayoutHint returns the Boolean.TRUE
            // constant. A subclass returning another Boolean instance equal to true would skip the
            // binding. Closability is read only here and by default follows isTransient(), so
            // setTransient must come before setBean for the shortcut to be bound.
            if (getLayoutHint(LAYOUT_IS_CLOSABLE) == Boolean.TRUE)
            {
                String closeWindowAction = "close-window";
                // The menu shortcut mask is Control on Windows and Linux and Command on Mac OS,
                // giving Ctrl+W or Cmd+W. WHEN_IN_FOCUSED_WINDOW fires it wherever focus lies
                // inside the bean's window.
                KeyStroke acc =
                    KeyStroke.getKeyStroke(
                        KeyEvent.VK_W,
                        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());

                newBean.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                    acc,
                    closeWindowAction);
                newBean.getActionMap().put(
                    closeWindowAction,
                    new AbstractAction(closeWindowAction)
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            // The default requestClose() returns false, so the shortcut has no
                            // effect unless a subclass overrides it.
                            requestClose();
                        }
                    });
            }
        }
    }

    public ApplicationBean getBean()
    {
        return bean;
    }

    public void setPrefix(String prefix)
    {
        this.prefix = prefix;
    }

    public String getPrefix()
    {
        return prefix;
    }

    /**
     * A module counts as configured once it has a bean; setVisible(true) depends on this.
     */
    public boolean isConfigured()
    {
        return bean != null;
    }

    public void reset()
    {
        // Do nothing by default.
    }

    /**
     * Showing requires a bean (isConfigured) and a completed install(). Hiding has neither check
     * but still calls app, which must be set.
     */
    public boolean setVisible(boolean visible)
    {
        if (visible && !isConfigured())
        {
            throw new IllegalStateException(
                "Module " +
                getModuleName() +
                " cannot be made visible until it is configured.");
        }

        if (visible && !isInstalled())
        {
            throw new IllegalStateException(
                "Module " +
                getModuleName() +
                " cannot be made visible until it is added to a ModularApp");
        }

        // Captured before the request so the column is toggled only on a real transition; showing
        // an already visible module leaves the column alone.
        boolean wasVisible = isVisible();

        if (app.setModuleVisible(this, visible))
        {
            if (autoShowColumn && (wasVisible != visible))
            {
                setColumnVisible(visible);
            }

            return true;
        }

        return false;
    }

    public boolean isVisible()
    {
        return (app != null ? app.isModuleVisible(this) : false);
    }

    public boolean isContentVisible()
    {
        return isVisible();
    }

    public void setColumnVisible(boolean visible)
    {
        if (column != null)
        {
            app.setColumnVisible(this, column, visible);
        }
    }

    public boolean isColumnVisible()
    {
        if (column == null)
        {
            return false;
        }

        return app.isColumnVisible(this, column);
    }

    public void setNonLinear(boolean nonLinear)
    {
        nonlinear = nonLinear;
    }

    public boolean isNonLinear()
    {
        return nonlinear;
    }

    public void setTransient(boolean transientModule)
    {
        this.transientModule = transientModule;
    }

    public boolean isTransient()
    {
        return transientModule;
    }

    /**
     * Returns false only when a visible module of a closing type refuses requestClose(). The
     * default requestClose() returns false, so such a module blocks presenting unless a subclass
     * overrides it.
     */
    public boolean prepareToPresent()
    {
        switch (getModuleType())
        {
            case MOD_CONTENT:
            case MOD_INTERACTION:

                // Non-transient modules of these types stay as they are.
                if (!isTransient())
                {
                    return true;
                }

            // Deliberate fall-through: a transient content or interaction module is treated like a
            // multimedia or independent one and must close before presenting.
            case MOD_MULTIMEDIA:
            case MOD_INDEPENDENT:

                // Close the module if it is visible; fail if that is refused.
                if (isVisible())
                {
                    if (GroupwareDebug.PRESENTATION.show())
                    {
                        Debug.message(
                            this,
                            "prepareToPresent",
                            "Attempting to close " + getModuleName());
                    }

                    if (!requestClose())
                    {
                        return false;
                    }
                }

                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Receives a <code>PropertyChangeEvent</code> from the bean and asks the
     * application, if there is one, to update its user interface.
     *
     * @param e the property change event
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        if (app != null)
        {
            app.updateUI();
        }
    }

    public void updateUI()
    {
        // Do nothing by default.
    }

    public void updateLookAndFeel()
    {
        // Do nothing by default.
    }

    /**
     * Does nothing without preferences or a bean; otherwise it delegates to the bean with the same
     * prefix.
     */
    public void savePreferences(
        String prefix,
        Preferences preferences)
    {
        if (preferences == null)
        {
            return;
        }

        if (bean == null)
        {
            return;
        }

        bean.savePreferences(prefix, preferences);
    }

    public void loadPreferences(
        String prefix,
        Preferences preferences)
    {
        if (preferences == null)
        {
            return;
        }

        if (bean == null)
        {
            return;
        }

        bean.loadPreferences(prefix, preferences);
    }

    /**
     * Adds a listener that will be installed onto the application's
     * preferences whenever <code>install()</code> is called.
     *
     * @param listener the listener to remember
     */
    protected void registerPreferenceChangeListener(PropertyChangeListener listener)
    {
        // Recorded listeners are added only in install(). One registered after install() takes
        // effect at the next install. A null setting means all settings.
        prefListeners.add(new PrefListenerInfo(null, listener));
    }

    /**
     * Adds a listener that will be installed onto the application's
     * preferences whenever <code>install()</code> is called.
     *
     * @param setting the preference name to listen for
     * @param listener the listener to remember
     */
    protected void registerPreferenceChangeListener(
        String setting,
        PropertyChangeListener listener)
    {
        prefListeners.add(new PrefListenerInfo(setting, listener));
    }

    public boolean checkArgument(String arg, Iterator argIter)
    {
        return false; // Never does anything by default.
    }

    public void start()
    {
        // This trivial implementation does nothing by default.
    }

    public void stop()
    {
        // This trivial implementation does nothing by default.
    }

    /**
     * Shows or hides this module according to a selection or deselection
     * event of a visibility item.
     *
     * @param e the item event describing this state
     */
    protected void visibilityItemStateChanged(ItemEvent e)
    {
        boolean z;

        // Only selection and deselection change visibility; other state changes return early.
        switch (e.getStateChange())
        {
            case ItemEvent.SELECTED:
                z = true;

                break;
            case ItemEvent.DESELECTED:
                z = false;

                break;
            default:

                // Only handle selection and deselection.
                return;
        }

        visibilityItemStateChanged(z);
    }

    /**
     * Makes this module visible or hidden and updates the selection state of
     * the registered visibility items.
     *
     * @param state the new state of the module
     */
    protected void visibilityItemStateChanged(boolean state)
    {
        // Setting the selection of a visibility item below may fire its item listener, which calls
        // back here. This flag makes such re-entry return at once.
        if (recursive)
        {
            return;
        }

        recursive = true;

        try
        {
            // If the application refuses the change, the items are set back to the old state so
            // they keep matching the real visibility.
            boolean oldState = isVisible();

            if (!setVisible(state))
            {
                state = oldState;
            }

            Iterator i = interfaceItems.iterator();

            while (i.hasNext())
            {
                ModuleInterfaceItemInfo info =
                    (ModuleInterfaceItemInfo)i.next();

                if (info.type != UI_VISIBILITY_ITEM)
                {
                    continue;
                }

                // JCheckBoxMenuItem is not a JToggleButton, so both are checked. Visibility items
                // of any other component type keep their state.
                if (info.item instanceof JToggleButton)
                {
                    JToggleButton tb = (JToggleButton)info.item;

                    tb.setSelected(state);
                }
                else if (info.item instanceof JCheckBoxMenuItem)
                {
                    JCheckBoxMenuItem cb =
                        (JCheckBoxMenuItem)info.item;

                    cb.setSelected(state);
                }
            }
        }
        finally
        {
            // Cleared in finally so the guard is released even when setVisible throws
            // IllegalStateException.
            recursive = false;
        }
    }

    public boolean mayQuit()
    {
        return true;
    }

    public boolean requestClose()
    {
        return false;
    }

    private static class ModuleInterfaceItemInfo
    {
        public Component item = null;
        public int loc = 0;
        public int type = 0;

        public ModuleInterfaceItemInfo(
            int loc,
            int type,
            Component item)
        {
            this.loc = loc;
            this.type = type;
            this.item = item;
        }
    }

    private static class ModuleHotKeyInfo
    {
        public String name = null;
        public String desc = null;
        public Runnable action = null;
        public int defaultKey = 0;
        public int defaultMod = 0;
        /**
         * Null until install() stores the key returned by the application.
         */
        public ManagedHotKey hotKey = null;

        public ModuleHotKeyInfo(
            String name,
            String desc,
            Runnable action,
            int defaultKey,
            int defaultMod)
        {
            this.name = name;
            this.desc = desc;
            this.action = action;
            this.defaultKey = defaultKey;
            this.defaultMod = defaultMod;
        }
    }

    private static class NotificationInfo
    {
        public String name = null;
        public boolean enabledByDefault = true;

        public NotificationInfo(String name, boolean enabledByDefault)
        {
            this.name = name;
            this.enabledByDefault = enabledByDefault;
        }
    }

    private static class PrefListenerInfo
    {
        public String setting;
        public PropertyChangeListener listener;

        public PrefListenerInfo(
            String setting,
            PropertyChangeListener listener)
        {
            this.setting = setting;
            this.listener = listener;
        }
    }
}
