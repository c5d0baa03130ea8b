package com.dormelio.groupware.appshare.module;

import com.dormelio.gui.AbstractPreferencesPanel;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * The common part of the preference panels that edit a list of keystrokes
 * kept as text (see {@link SimulatedKeyStroke#parseList}).
 */
abstract class KeyStrokesPrefsPanel extends AbstractPreferencesPanel {

    /** I18n for all components */
    protected I18n i18n;

    private final String keyPrefix;
    private final String suffix;
    private final String dft;
    private final boolean withTrigger;
    private DefaultListModel model;
    private JList list;

    /**
     * Creates the panel.
     *
     * @param owner the app sharing module
     * @param i18n the localized strings source
     * @param keyPrefix prefix of the panel's resource keys
     * @param suffix the preference suffix
     * @param dft the default list
     * @param withTrigger whether a trigger key is asked for each keystroke
     */
    KeyStrokesPrefsPanel(AppShareModule owner, I18n i18n, String keyPrefix,
                         String suffix, String dft, boolean withTrigger) {
        super(owner, i18n.getString(keyPrefix + ".title"));
        this.i18n = i18n;
        this.keyPrefix = keyPrefix;
        this.suffix = suffix;
        this.dft = dft;
        this.withTrigger = withTrigger;
    }

    protected void populate(Preferences preferences) {
        model.clear();

        List keys = SimulatedKeyStroke.parseList(
            preferences.getSetting(getOwnerPrefix() + suffix, dft));

        for (Iterator i = keys.iterator(); i.hasNext();) {
            model.addElement(i.next());
        }
    }

    protected void apply(Preferences preferences) {
        List keys = new ArrayList();

        for (int i = 0; i < model.size(); i++) {
            keys.add(model.get(i));
        }

        preferences.setSetting(getOwnerPrefix() + suffix,
                               SimulatedKeyStroke.formatList(keys));
    }

    protected void reset(Preferences preferences) {
        preferences.setSetting(getOwnerPrefix() + suffix, dft);
    }

    protected void createContent() {
        setLayout(new BorderLayout(0, 10));
        add(new MultilineLabel(i18n.getString(keyPrefix + ".usageMsg")),
            BorderLayout.NORTH);

        model = new DefaultListModel();
        list = new JList(model);
        add(new JScrollPane(list), BorderLayout.CENTER);

        JButton addBtn = new JButton(i18n.getString("KeyStrokes.add"));
        JButton removeBtn = new JButton(i18n.getString("KeyStrokes.remove"));

        addBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addKeyStroke();
            }
        });
        removeBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int ix = list.getSelectedIndex();

                if (ix >= 0) {
                    model.remove(ix);
                    setModified(true);
                }
            }
        });

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));

        buttons.add(addBtn);
        buttons.add(removeBtn);
        add(buttons, BorderLayout.SOUTH);
    }

    private void addKeyStroke() {
        KeyField key = new KeyField();
        KeyField trigger = withTrigger ? new KeyField() : null;
        JPanel p = new JPanel(new GridLayout(0, 2, 8, 4));

        p.add(new JLabel(i18n.getString("KeyStrokes.key")));
        p.add(key);

        if (trigger != null) {
            p.add(new JLabel(i18n.getString("KeyStrokes.trigger")));
            p.add(trigger);
        }

        int choice = JOptionPane.showConfirmDialog(this, p,
            i18n.getString(keyPrefix + ".title"), JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.PLAIN_MESSAGE);

        if (choice != JOptionPane.OK_OPTION || !key.isDefined()) {
            return;
        }

        SimulatedKeyStroke k = (trigger != null && trigger.isDefined()) ?
            new SimulatedKeyStroke(key.code, key.mods, trigger.code,
                                   trigger.mods) :
            new SimulatedKeyStroke(key.code, key.mods);

        model.addElement(k);
        setModified(true);
    }

    /**
     * A field that shows the last key pressed in it, with its modifiers.
     */
    static final class KeyField extends JTextField {
        int code = KeyEvent.VK_UNDEFINED;
        int mods = 0;

        KeyField() {
            super(16);
            setEditable(false);
            setFocusTraversalKeysEnabled(false);
            addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent e) {
                    int c = e.getKeyCode();

                    e.consume();

                    if (c == KeyEvent.VK_SHIFT || c == KeyEvent.VK_CONTROL ||
                        c == KeyEvent.VK_ALT || c == KeyEvent.VK_META) {
                        return;
                    }

                    code = c;
                    mods = e.getModifiers();
                    setText(SimulatedKeyStroke.describe(code, mods));
                }
            });
        }

        boolean isDefined() {
            return code != KeyEvent.VK_UNDEFINED;
        }
    }
}
