package com.dormelio.groupware.video.module;

import com.dormelio.gui.AbstractPreferencesPanel;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.gui.PreferencesPanelOwner;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * A panel in the preferences dialog that allows the user to set the "disconnect
 * device when video window is closed" persistent preference.
 */
class DeviceDisconnectionPrefsPanel extends AbstractPreferencesPanel
{
    /**
     * Create an instance for the given owner.
     *
     * @param owner the preferences panel's owner
     * @param i18n the localized strings source
     */
    public DeviceDisconnectionPrefsPanel(PreferencesPanelOwner owner, I18n i18n)
    {
        // Uses the i18n parameter, not the field, because the field is not assigned until the
        // superclass constructor has returned.
        super(owner, i18n.getString("DeviceDisconnection.title"));
        this.i18n = i18n;
    }

    /**
     * Populate the <code>disconnectOnCloseCheckBox</code> with the current
     * preference setting.
     *
     * @param preferences the source preferences
     */
    protected void populate(Preferences preferences)
    {
        // The owner prefix scopes the preference key, so populate, apply and reset must use the
        // same prefix to reach the same setting.
        String prefix = getOwnerPrefix();
        disconnectOnCloseCheckBox.setSelected(
                VideoBean.getPreferredDisconnectOnClose(prefix, preferences));
    }

    /**
     * Apply the <code>disconnectOnCloseCheckBox</code>'s value to the
     * persistent setting.
     *
     * @param preferences the target preferences
     */
    protected void apply(Preferences preferences)
    {
        String prefix = getOwnerPrefix();
        VideoBean.setPreferredDisconnectOnClose(prefix, preferences,
                disconnectOnCloseCheckBox.isSelected());
    }

    /** Reset the persistent disconnect-on-close setting to false. */
    protected void reset(Preferences preferences)
    {
        String prefix = getOwnerPrefix();
        // Writes false straight to the preferences and leaves the check box unchanged.
        VideoBean.setPreferredDisconnectOnClose(prefix, preferences, false);
    }

    /**
     * Create the disconnect-on-close check box and accompanying controls.
     */
    protected void createContent()
    {
        setLayout(new BorderLayout());

        JPanel p;

        // The 20-pixel vertical gap separates the usage message from the check box.
        p = new JPanel(new BorderLayout(0, 20));
        // Placed at NORTH so the controls keep their preferred height at the top instead of
        // stretching to fill the panel.
        add(p, BorderLayout.NORTH);

        p.add(new MultilineLabel(i18n.getString("DeviceDisconnection.usageMsg")),
                BorderLayout.NORTH);

        JPanel center = new JPanel(new BorderLayout());
        p.add(center, BorderLayout.CENTER);

        // populate and apply use this field, so createContent must run before either of them, or
        // they hit a null check box.
        disconnectOnCloseCheckBox = new JCheckBox(
            i18n.getString("DeviceDisconnection.disconnectOnCloseCheckBox"));
        disconnectOnCloseCheckBox.setToolTipText(
            i18n.getString("DeviceDisconnection.disconnectOnCloseTip"));
        // Any toggle marks the panel modified, even one that returns the box to its stored value.
        disconnectOnCloseCheckBox.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    setModified(true);
                }
            });
        center.add(disconnectOnCloseCheckBox, BorderLayout.NORTH);
    }

    /** The check box for enabling the disconnect-on-close feature. */
    private JCheckBox disconnectOnCloseCheckBox;

    /** I18n for all components */
    private I18n i18n;
}
