package com.dormelio.gui;

import com.dormelio.util.Preferences;

import javax.swing.JPanel;

/**
 * One page of the Preferences dialog.  By default a page works on the
 * {@link Preferences} object the dialog hands it: subclasses build their
 * controls in {@link #createContent()} (called once, before the page is first
 * filled) and move values with {@link #populate}, {@link #apply} and
 * {@link #reset}.  A page that keeps its settings in a store object of its
 * own overrides {@link #hasStore()} and the store methods instead.
 * <p>
 * Changing the modified state fires the property "settingsModified".
 */
public abstract class AbstractPreferencesPanel extends JPanel
{
    private PreferencesPanelOwner owner;
    private String title;
    private boolean modified = false;
    private boolean contentCreated = false;

    /**
     * @param owner the module that owns the page
     * @param title the title of the page
     */
    public AbstractPreferencesPanel(PreferencesPanelOwner owner, String title)
    {
        this.owner = owner;
        this.title = title;
    }

    public PreferencesPanelOwner getOwner()
    {
        return owner;
    }

    public String getTitle()
    {
        return title;
    }

    /**
     * @return the owner's preference key prefix
     */
    protected String getOwnerPrefix()
    {
        return owner.getPrefix();
    }

    public boolean isModified()
    {
        return modified;
    }

    /**
     * Sets the modified state and fires "settingsModified" when it changes.
     *
     * @param modified the new state
     */
    public void setModified(boolean modified)
    {
        boolean old = this.modified;
        this.modified = modified;
        firePropertyChange("settingsModified", old, modified);
    }

    /**
     * Tells whether the page keeps a store object of its own.
     *
     * @return <code>false</code>: the page works on the Preferences
     */
    public boolean hasStore()
    {
        return false;
    }

    /**
     * Gives the page's own store, or a copy of it.
     *
     * @param copy <code>true</code> for a working copy
     * @return null, as the page has no store
     */
    public Object getStore(boolean copy)
    {
        return null;
    }

    /**
     * Takes back the store after changes were applied to it.
     *
     * @param store the store
     */
    public void setStore(Object store)
    {
    }

    /**
     * Shows the settings of the store (the Preferences by default).
     *
     * @param store the settings to show
     */
    public void populateSettings(Object store)
    {
        createContentOnce();
        populate((Preferences)store);
    }

    /**
     * Writes the page's values into the store (the Preferences by default).
     *
     * @param store the settings to change
     */
    public void applySettings(Object store)
    {
        createContentOnce();
        apply((Preferences)store);
    }

    /**
     * Resets the settings of the store (the Preferences by default) to their
     * defaults.
     *
     * @param store the settings to reset
     */
    public void resetSettings(Object store)
    {
        createContentOnce();
        reset((Preferences)store);
    }

    private void createContentOnce()
    {
        if (!contentCreated)
        {
            contentCreated = true;
            createContent();
        }
    }

    /** Builds the controls of the page. */
    protected abstract void createContent();

    /** Shows the given settings in the controls. */
    protected abstract void populate(Preferences preferences);

    /** Writes the controls' values into the given settings. */
    protected abstract void apply(Preferences preferences);

    /** Resets the page's settings to their defaults. */
    protected abstract void reset(Preferences preferences);
}
