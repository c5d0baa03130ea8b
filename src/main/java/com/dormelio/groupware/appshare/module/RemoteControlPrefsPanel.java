package com.dormelio.groupware.appshare.module;

import com.dormelio.gui.AbstractPreferencesPanel;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.platform.HotKey;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * A panel in the preferences dialog for viewing and controlling another
 * participant's screen: scaling the picture to fit, and the hot key that
 * takes control back.
 */
class RemoteControlPrefsPanel extends AbstractPreferencesPanel {

    /** Preference suffix of the scale-to-fit setting. */
    static final String SCALE_TO_FIT_PREF = ".scaleToFit";

    /** I18n for all components */
    private I18n i18n;

    private AppShareModule module;
    private JCheckBox scaleBox;
    private MultilineLabel revokeLabel;

    /**
     * Create an instance for the given owner.
     *
     * @param owner the app sharing module
     * @param i18n the localized strings source
     */
    public RemoteControlPrefsPanel(AppShareModule owner, I18n i18n) {
        super(owner, i18n.getString("RemoteControl.title"));
        this.i18n = i18n;
        this.module = owner;
    }

    protected void populate(Preferences preferences) {
        scaleBox.setSelected(preferences.getBooleanSetting(
            getOwnerPrefix() + SCALE_TO_FIT_PREF, false));

        HotKey key = module.getRevokeKey();
        String desc = key == null ? null : key.getKeyDesc();

        revokeLabel.setText((desc == null || desc.length() == 0) ?
            i18n.getString("RemoteControl.noRevokeKeyMsg") :
            i18n.getString("RemoteControl.revokeMsg", desc));
    }

    protected void apply(Preferences preferences) {
        preferences.setSetting(getOwnerPrefix() + SCALE_TO_FIT_PREF,
                               Boolean.valueOf(scaleBox.isSelected()));
    }

    protected void reset(Preferences preferences) {
        preferences.setSetting(getOwnerPrefix() + SCALE_TO_FIT_PREF,
                               Boolean.FALSE);
    }

    protected void createContent() {
        setLayout(new BorderLayout());

        JPanel p = new JPanel(new BorderLayout(0, 20));

        add(p, BorderLayout.NORTH);
        scaleBox = new JCheckBox(i18n.getString("RemoteControl.scaleToFit"));
        scaleBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setModified(true);
            }
        });
        p.add(scaleBox, BorderLayout.NORTH);
        revokeLabel = new MultilineLabel(" ");
        p.add(revokeLabel, BorderLayout.CENTER);
    }
}
