package com.dormelio.groupware.appshare.module;

import com.dormelio.gui.AbstractPreferencesPanel;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel in the preferences dialog that sets the colour compression of the
 * screen this participant shares.
 */
class HostingOptionsPrefsPanel extends AbstractPreferencesPanel {

    /** Preference suffix and default of the colour compression. */
    static final String COLOR_COMPRESSION_PREF = ".colorCompression";
    static final int COLOR_COMPRESSION_DEFAULT = 2;

    /** I18n for all components */
    private I18n i18n;

    private JComboBox compressionBox;

    /**
     * Create an instance for the given owner.
     *
     * @param owner the app sharing module
     * @param i18n the localized strings source
     */
    public HostingOptionsPrefsPanel(AppShareModule owner, I18n i18n) {
        super(owner, i18n.getString("HostingOptions.title"));
        this.i18n = i18n;
    }

    protected void populate(Preferences preferences) {
        int q = preferences.getIntegerSetting(
            getOwnerPrefix() + COLOR_COMPRESSION_PREF, COLOR_COMPRESSION_DEFAULT);

        compressionBox.setSelectedIndex(Math.max(0, Math.min(4, q)));
    }

    protected void apply(Preferences preferences) {
        preferences.setSetting(getOwnerPrefix() + COLOR_COMPRESSION_PREF,
            Integer.valueOf(compressionBox.getSelectedIndex()));
    }

    protected void reset(Preferences preferences) {
        preferences.setSetting(getOwnerPrefix() + COLOR_COMPRESSION_PREF,
            Integer.valueOf(COLOR_COMPRESSION_DEFAULT));
    }

    protected void createContent() {
        setLayout(new BorderLayout());

        JPanel p = new JPanel(new BorderLayout(0, 20));

        add(p, BorderLayout.NORTH);
        p.add(new MultilineLabel(i18n.getString("HostingOptions.usageMsg")),
              BorderLayout.NORTH);

        String[] levels = new String[5];

        for (int i = 0; i < levels.length; i++) {
            levels[i] = i18n.getString("HostingOptions.colorCompression" + i);
        }

        compressionBox = new JComboBox(levels);
        compressionBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setModified(true);
            }
        });

        JPanel row = new JPanel(new BorderLayout(10, 0));

        row.add(new JLabel(i18n.getString("HostingOptions.colorCompression")),
                BorderLayout.WEST);
        row.add(compressionBox, BorderLayout.CENTER);
        p.add(row, BorderLayout.CENTER);
    }
}
