/*
 * Shows preference panels in a two-level tree on the left, with owner nodes under a hidden root
 * and panel nodes under each owner, and displays the selected panel in a scrollable pane on the
 * right. When shown, the dialog makes a working copy of the Preferences object, and each panel
 * that has its own store gets a copy through getStore(true), cached in copiedStores. Panels edit
 * these copies, and switching away from a panel applies its controls back into the copy. Apply or
 * OK writes the modified panels and passes the copied preferences to the original through
 * setSettings. Closing without applying drops the copies when hide clears them.
 */
package com.dormelio.gui;

import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * <code>PreferencesDialog</code> is the user preferences dialog box.
 */
public class PreferencesDialog extends EasyDialog
{
    /**
     * Scopes passed from the restore menu's listener to restoreSettings: only the displayed panel,
     * every panel under the same owner node, or every panel in the tree.
     */
    private static final int SCOPE_PANEL = 1;
    private static final int SCOPE_MODULE = 2;
    private static final int SCOPE_ALL = 3;

    /**
     * Resolves the "PreferencesDialog.*" keys used for the title, button labels, menu texts, the
     * restore icon and the close confirmation.
     */
    I18n i18n = new I18n(this);

    /**
     * Its nodes are always two levels deep below panelRootNode: owner nodes at the first level and
     * panel nodes at the second. checkModified, applyChanges and the other tree walks cast on that
     * basis.
     */
    private CTree panelTree;
    /**
     * Holds at most one panel, at index 0, because doListSelection empties it before adding.
     * getSelection, applyChanges and doListSelection all treat getComponent(0) as the displayed
     * panel.
     */
    private ContentPane content;
    private JButton applyButton;
    private JButton cancelButton;
    private JButton okButton;
    /**
     * The selected state of the toggle shows that the restore menu is open; the popup listener
     * clears it when the menu closes or is cancelled.
     */
    private JToggleButton restoreButton;
    /**
     * Built on the first press of the restore button and reused afterwards; only its items change
     * between presses.
     */
    private CPopupMenu restoreMenu;
    private CMenuItem restorePanelItem;
    private CMenuItem restoreModuleItem;
    private CMenuItem restoreAllItem;

    /**
     * Hidden root of the panel tree. It also serves as the lock object for every walk over or
     * change to the tree's children.
     */
    private SortableTreeNode panelRootNode = new SortableTreeNode();
    /**
     * Orders owner nodes by owner title and panel nodes by panel title. prepareShow uses it once,
     * before the dialog is first shown.
     */
    private Comparator panelComparator;
    /**
     * One listener instance shared by every panel. addPanel registers it and removePanel
     * unregisters it.
     */
    private PropertyChangeListener panelChangeListener;

    /**
     * The settings object the dialog edits. It changes only when applyChanges hands it the working
     * copy.
     */
    private Preferences preferences;
    /**
     * Working copy created on each show and set to null by hide. Panels without a store populate
     * from it and apply into it, and they do nothing while it is null.
     */
    private Preferences copiedPreferences;
    /**
     * Maps each panel to its copied store. Entries are created lazily on first populate or
     * restore, dropped by removePanel, and all cleared by hide.
     */
    private HashMap copiedStores = new HashMap();

    /**
     * True while any panel reports itself modified. It decides whether OK and Apply are enabled
     * and whether closing the window asks for confirmation.
     */
    boolean modified = false;
    /**
     * Set once prepareShow has sorted and expanded the tree, so sorting happens only before the
     * first showing.
     */
    private boolean shown = false;


    /**
     * Constructs the settings dialog using the specified parent frame and
     * settings object for our page panels to manage.
     */
    public PreferencesDialog(Frame parent, Preferences preferences)
    {
        super(parent, "");
        this.preferences = preferences;

        setTitle(i18n.getString("PreferencesDialog.title"));
        setResizable(true);
        setSize(700, 500);

        JSplitPane split = new JSplitPane();
        split.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        split.setDividerSize(10);
        split.setContinuousLayout(true);
        // With the initial width of 700, this gives the tree 200 pixels and leaves the rest to the
        // content pane.
        split.setDividerLocation(200);
        setContent(split);

        panelTree = new CTree(panelRootNode);
        panelTree.setRootVisible(false);
        panelTree.setShowsRootHandles(true);
        panelTree.setRowHeight(18);
        panelTree.setCellRenderer(new TreeItemRenderer());
        panelTree.getSelectionModel().setSelectionMode(
            TreeSelectionModel.SINGLE_TREE_SELECTION);

        // The tree pane always shows a vertical bar and never a horizontal one, so long titles are
        // cut at the divider rather than scrolled.
        JScrollPane sp = new JScrollPane(panelTree,
            JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // For this look-and-feel value, the tree pane drops its own background and gets a 2-pixel
        // empty margin outside its existing border.
        if (Platform.getLAF() == 502)
        {
            sp.setBackground(null);
            sp.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(2, 2, 2, 2), sp.getBorder()));
        }
        split.setLeftComponent(sp);

        content = new ContentPane(new BorderLayout());
        // ContentPane tracks the viewport width, so the horizontal bar normally stays hidden and
        // only tall panels scroll.
        sp = new JScrollPane(content, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        Color c = UIManager.getColor("Panel.background");
        // Rebuilding the colour from its red, green and blue parts gives a plain opaque Color
        // instead of the object UIManager returned; this is done only for this OS value.
        if (Platform.getOS() == 211)
            c = new Color(c.getRed(), c.getGreen(), c.getBlue());
        sp.getViewport().setBackground(c);
        split.setRightComponent(sp);

        // Every selection change, including one made by showPanel, swaps the displayed panel
        // through doListSelection.
        panelTree.addTreeSelectionListener(new TreeSelectionListener()
        {
            @Override
            public void valueChanged(TreeSelectionEvent e)
            {
                doListSelection();
            }
        });

        applyButton = new JButton(i18n.getString("PreferencesDialog.apply"));
        applyButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                doApplyButton();
            }
        });
        addAlternateActionButton(applyButton);

        cancelButton = new JButton(i18n.getString("PreferencesDialog.cancel"));
        cancelButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                doCancelButton();
            }
        });
        addCancelButton(cancelButton);

        okButton = new JButton(i18n.getString("PreferencesDialog.ok"));
        okButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                doOKButton();
            }
        });
        addActionButton(okButton, true);

        restoreButton = new JToggleButton(
            i18n.getString("PreferencesDialog.restore"));
        restoreButton.setIcon(i18n.getIcon("PreferencesDialog.revertIcon"));
        restoreButton.setHorizontalTextPosition(JButton.LEFT);
        if (Platform.getLAF() == 502)
        {
            // True only when both the Java version check and the OS version check pass; it picks
            // the button type and the margin below.
            boolean leopard15 = Platform.checkJavaVersion("1.5+") &&
                Platform.checkOSVersion(202, "10.5+");

            // Pick the button type depending on the OS version
            restoreButton.putClientProperty("JButton.buttonType",
                leopard15 ? "square" : "toolbar");

            // Use a plain copy of the default button font
            Font f = UIManager.getFont("Button.font");
            restoreButton.setFont(new Font(f.getName(), f.getStyle(),
                f.getSize()));

            // Give the restore button some extra space around the content
            Insets m = restoreButton.getMargin();
            // Both branches widen the left and right margins by 4 pixels. Only the square button
            // type also gets 2 extra pixels above and below.
            restoreButton.setMargin(leopard15 ?
                new Insets(m.top + 2, m.left + 4, m.bottom + 2, m.right + 4) :
                new Insets(m.top, m.left + 4, m.bottom, m.right + 4));
        }
        restoreButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                doRestoreButton();
            }
        });
        addPassiveComponent(restoreButton);

        // Reacts only to "settingsModified". It recomputes the flag over all panels instead of
        // trusting the event, so one panel going back to unmodified does not clear the flag while
        // another panel is still modified.
        panelChangeListener = new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent e)
            {
                String prop = e.getPropertyName();
                if (prop.equals("settingsModified"))
                {
                    modified = checkModified();
                    enableButtons();
                }
            }
        };

        // Compares user objects by title, and only when both nodes hold the same kind: two owners
        // or two panels. Identical references, including two null titles, compare equal, and a
        // null title sorts first. For example, owners titled "Audio" and "General" give a negative
        // result, so Audio comes first. A mixed pair or a non-node argument throws
        // ClassCastException.
        panelComparator = new Comparator()
        {
            @Override
            public int compare(Object obj1, Object obj2)
            {
                if (obj1 instanceof SortableTreeNode)
                {
                    Object val1 = ((SortableTreeNode) obj1).getUserObject();
                    Object val2 = ((SortableTreeNode) obj2).getUserObject();

                    if (val1 instanceof PreferencesPanelOwner &&
                        val2 instanceof PreferencesPanelOwner)
                    {
                        String title1 =
                            ((PreferencesPanelOwner)val1).getTitle();
                        String title2 =
                            ((PreferencesPanelOwner)val2).getTitle();

                        if (title1 == title2)
                            return 0;
                        else if (title1 == null)
                            return -1;
                        else if (title2 == null)
                            return 1;
                        else
                            return title1.compareTo(title2);
                    }
                    else if (val1 instanceof AbstractPreferencesPanel &&
                        val2 instanceof AbstractPreferencesPanel)
                    {
                        String title1 =
                            ((AbstractPreferencesPanel)val1).getTitle();
                        String title2 =
                            ((AbstractPreferencesPanel)val2).getTitle();

                        if (title1 == title2)
                            return 0;
                        else if (title1 == null)
                            return -1;
                        else if (title2 == null)
                            return 1;
                        else
                            return title1.compareTo(title2);
                    }
                    else
                        throw new ClassCastException("Unknown class: " +
                            obj1.getClass().getName());
                }
                else  // obj1 is not SortableTreeNode
                    throw new ClassCastException("Unknown class: " +
                        obj1.getClass().getName());
            }
        };

        // Window closing is handled here: confirm before discarding
        // modified settings
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        // Closing an unmodified dialog just hides it. Otherwise the confirmation result decides: 0
        // applies and hides, 1 hides and discards the edits, and any other result leaves the
        // dialog open with the edits kept.
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                if (!modified)
                    setVisible(false);
                else
                {
                    int which = ModalDialog.showConfirmDialog(
                        PreferencesDialog.this,
                        i18n.getString(
                        "PreferencesDialog.closeConfirmationMessage"));

                    switch (which)
                    {
                        case 0:  // yes
                            applyChanges();
                            setVisible(false);
                            break;
                        case 1:  // no
                            setVisible(false);
                            break;
                    }
                }
            }
        });
        // modified starts false, so OK and Apply begin disabled and the cancel button is labelled
        // close.
        enableButtons();
    }


    //
    //  private methods
    //

    private void doListSelection()
    {
        // Maps the tree selection to a panel: an owner node stands for its first panel, and a
        // panel node stands for itself. An owner with no panels, or an empty selection, maps to
        // null, which leaves the content pane empty.
        AbstractPreferencesPanel p = null;

        SortableTreeNode node = (SortableTreeNode)
            panelTree.getLastSelectedPathComponent();
        Object obj = (node != null ? node.getUserObject() : null);
        if (obj instanceof PreferencesPanelOwner)
        {
            if (node.getChildCount() > 0)
            {
                node = (SortableTreeNode)node.getChildAt(0);
                p = (AbstractPreferencesPanel)node.getUserObject();
            }
        }
        else if (obj instanceof AbstractPreferencesPanel)
            p = (AbstractPreferencesPanel)obj;

        AbstractPreferencesPanel cp = null;
        if (content.getComponentCount() > 0)
            cp = (AbstractPreferencesPanel)content.getComponent(0);
        if (cp != null)
        {
            // Reselecting what is already displayed, for example clicking an owner whose first
            // panel is on screen, keeps the panel and its edits untouched.
            if (p == cp)
                return;

            // The outgoing panel writes its controls into the working copy, not permanently, so
            // its edits survive switching panels until Apply, OK or hide.
            applyPanel(cp, false);
            content.removeAll();
        }
        if (p != null)
        {
            // Populating the panel must not change its modified state
            boolean modified = p.isModified();
            populatePanel(p);
            p.setModified(modified);

            content.add(p, BorderLayout.NORTH);
        }

        // Layout and repaint are queued until after the current event, so they run after the panel
        // swap is complete.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                content.revalidate();
                content.repaint();
            }
        });
    }

    /**
     * applyChanges runs before hiding because hide drops the working copies that applyChanges
     * writes from.
     */
    private void doOKButton()
    {
        applyChanges();
        setVisible(false);
    }

    private void doApplyButton()
    {
        applyChanges();
    }

    /**
     * Only hides the dialog. Unapplied edits live only in the copies, which hide discards.
     */
    private void doCancelButton()
    {
        setVisible(false);
    }

    /**
     * Rebuilds the menu contents on every press to fit the current selection. The panel item
     * appears only when a panel is displayed, the module item only when that panel has an owner,
     * and the restore-all item always appears. The menu opens just below the button.
     */
    private void doRestoreButton()
    {
        if (restoreMenu == null)
        {
            restoreMenu = new CPopupMenu();
            restoreMenu.addPopupMenuListener(new PopupMenuListener()
            {
                @Override
                public void popupMenuWillBecomeVisible(PopupMenuEvent e)
                {
                }

                @Override
                public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
                {
                    restoreButton.setSelected(false);
                }

                @Override
                public void popupMenuCanceled(PopupMenuEvent e)
                {
                    restoreButton.setSelected(false);
                }
            });

            ActionListener al = new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    Object src = e.getSource();

                    // Tells the three items apart by identity, since they share one listener.
                    if (src == restorePanelItem)
                        restoreSettings(SCOPE_PANEL);
                    else if (src == restoreModuleItem)
                        restoreSettings(SCOPE_MODULE);
                    else if (src == restoreAllItem)
                        restoreSettings(SCOPE_ALL);
                }
            };

            // The panel and module items get their text at each press, because the text includes
            // the current panel or owner title.
            restorePanelItem = new CMenuItem();
            restorePanelItem.addActionListener(al);

            restoreModuleItem = new CMenuItem();
            restoreModuleItem.addActionListener(al);

            restoreAllItem = new CMenuItem(
                i18n.getString("PreferencesDialog.restoreAll"));
            restoreAllItem.addActionListener(al);
        }
        restoreMenu.removeAll();

        Selection sel = getSelection();
        if (sel.panel != null)
        {
            restorePanelItem.setText(i18n.getString(
                "PreferencesDialog.restorePanel", sel.panel.getTitle()));
            restoreMenu.add(restorePanelItem);
        }
        if (sel.owner != null)
        {
            restoreModuleItem.setText(i18n.getString(
                "PreferencesDialog.restoreModule", sel.owner.getTitle()));
            restoreMenu.add(restoreModuleItem);
        }
        restoreMenu.add(restoreAllItem);

        restoreMenu.show(restoreButton, 0, restoreButton.getHeight());
    }

    /**
     * Returns true at the first modified panel found. An empty tree, or a tree with no modified
     * panel, gives false.
     */
    private boolean checkModified()
    {
        synchronized (panelRootNode)
        {
            for (int i = 0; i < panelRootNode.getChildCount(); i++)
            {
                SortableTreeNode modNode =
                    (SortableTreeNode)panelRootNode.getChildAt(i);

                for (int j = 0; j < modNode.getChildCount(); j++)
                {
                    SortableTreeNode panelNode =
                        (SortableTreeNode)modNode.getChildAt(j);
                    AbstractPreferencesPanel p =
                        (AbstractPreferencesPanel)panelNode.getUserObject();

                    if (p.isModified())
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the selection from the content pane, not the tree, so it describes the panel actually
     * on screen. When nothing is displayed, both fields stay null.
     */
    private Selection getSelection()
    {
        Selection sel = new Selection();
        if (content.getComponentCount() > 0)
        {
            sel.panel = (AbstractPreferencesPanel)content.getComponent(0);
            sel.owner = sel.panel.getOwner();
        }
        return sel;
    }


    //
    //  public methods
    //

    /**
     * Adds the specified page panel to our preference dialog box.  The
     * panel will be arranged under its module in the left-hand panel tree.
     */
    public void addPanel(AbstractPreferencesPanel panel)
    {
        // Finds the owner node by reference identity, or appends a new one if there is none. The
        // new panel node goes last under that owner, and the order is fixed only by the sort in
        // prepareShow, which runs just once. Panels added after the first showing therefore stay
        // in insertion order.
        DefaultTreeModel model = (DefaultTreeModel)panelTree.getModel();
        SortableTreeNode moduleNode = null;
        synchronized (panelRootNode)
        {
            PreferencesPanelOwner owner = panel.getOwner();
            for (int i = 0; i < panelRootNode.getChildCount(); i++)
            {
                SortableTreeNode modNode =
                    (SortableTreeNode)panelRootNode.getChildAt(i);
                PreferencesPanelOwner o =
                    (PreferencesPanelOwner)modNode.getUserObject();

                if (o == owner)
                {
                    moduleNode = modNode;
                    break;
                }
            }

            if (moduleNode == null)
            {
                moduleNode = new SortableTreeNode(owner);
                model.insertNodeInto(moduleNode, panelRootNode,
                    panelRootNode.getChildCount());

                // The root is hidden, so it is expanded when its first owner node arrives; without
                // this, owner nodes would not appear.
                if (panelRootNode.getChildCount() == 1)
                    panelTree.expandPath(new TreePath(panelRootNode.getPath()));
            }
        }

        SortableTreeNode panelNode = new SortableTreeNode(panel);
        model.insertNodeInto(panelNode, moduleNode, moduleNode.getChildCount());
        // Lets the panel's "settingsModified" events update the modified flag and the buttons.
        panel.addPropertyChangeListener(panelChangeListener);
    }

    /**
     * Removes the specified page panel from our preference dialog box's
     * tree list.
     */
    public void removePanel(AbstractPreferencesPanel panel)
    {
        // Undoes everything addPanel and populatePanel set up for the panel: the cached store, the
        // listener, its place in the content pane, and its tree node. An owner node left with no
        // panels is removed too. The break leaves only the inner loop, so the remaining owners are
        // still scanned.
        synchronized (panelRootNode)
        {
            for (int i = 0; i < panelRootNode.getChildCount(); i++)
            {
                SortableTreeNode modNode =
                    (SortableTreeNode)panelRootNode.getChildAt(i);
                for (int j = 0; j < modNode.getChildCount(); j++)
                {
                    SortableTreeNode panelNode =
                        (SortableTreeNode)modNode.getChildAt(j);
                    AbstractPreferencesPanel p =
                        (AbstractPreferencesPanel)panelNode.getUserObject();

                    if (p == panel)
                    {
                        copiedStores.remove(p);
                        p.removePropertyChangeListener(panelChangeListener);
                        content.remove(p);

                        DefaultTreeModel model =
                            (DefaultTreeModel)panelTree.getModel();
                        model.removeNodeFromParent(panelNode);
                        if (modNode.getChildCount() == 0)
                            model.removeNodeFromParent(modNode);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Selects and shows the specified panel in the dialog box.
     */
    public void showPanel(AbstractPreferencesPanel panel)
    {
        // Sorting and expanding first ensures the path selected below matches the final tree
        // layout.
        if (!isVisible())
            prepareShow();

        synchronized (panelRootNode)
        {
            for (int i = 0; i < panelRootNode.getChildCount(); i++)
            {
                SortableTreeNode modNode =
                    (SortableTreeNode)panelRootNode.getChildAt(i);

                for (int j = 0; j < modNode.getChildCount(); j++)
                {
                    SortableTreeNode panelNode =
                        (SortableTreeNode)modNode.getChildAt(j);
                    AbstractPreferencesPanel p =
                        (AbstractPreferencesPanel)panelNode.getUserObject();

                    if (p == panel)
                    {
                        // Selecting the path fires the tree selection listener, which displays the
                        // panel through doListSelection. This method does not itself make the
                        // dialog visible.
                        panelTree.setSelectionPath(
                            new TreePath(panelNode.getPath()));
                        break;
                    }
                }
            }
        }
    }


    //
    //  helper methods
    //

    private void populatePanel(AbstractPreferencesPanel panel)
    {
        // A panel with a store reads from its cached copy. On first use the copy is fetched
        // through getStore(true) and cached when it is not null, so later switches reuse the same
        // edited copy. A panel without a store reads from the working preferences copy.
        if (panel.hasStore())
        {
            Object copiedStore = copiedStores.get(panel);
            if (copiedStore == null)
            {
                copiedStore = panel.getStore(true);
                if (copiedStore != null)
                    copiedStores.put(panel, copiedStore);
            }
            if (copiedStore != null)
                panel.populateSettings(copiedStore);
        }
        else
        {
            if (copiedPreferences != null)
                panel.populateSettings(copiedPreferences);
        }
    }

    /**
     * With permanently false, the panel's controls go into its cached copy, and a panel with no
     * cached copy writes nothing. With permanently true, the panel is asked for getStore(false),
     * the controls are applied into that object, and the object is passed back through setStore
     * even when it is null. A panel without a store always applies into the working preferences
     * copy, whatever the flag.
     */
    private void applyPanel(AbstractPreferencesPanel panel, boolean permanently)
    {
        if (panel.hasStore())
        {
            Object store;
            if (permanently)
                store = panel.getStore(false);
            else
                store = copiedStores.get(panel);

            if (store != null)
                panel.applySettings(store);

            if (permanently)
                panel.setStore(store);
        }
        else
        {
            if (copiedPreferences != null)
                panel.applySettings(copiedPreferences);
        }
    }

    /**
     * Gets the store the same lazy way populatePanel does, then calls resetSettings on it. Only
     * the copy is changed; nothing persists until Apply or OK.
     */
    private void restorePanel(AbstractPreferencesPanel panel)
    {
        if (panel.hasStore())
        {
            Object copiedStore = copiedStores.get(panel);
            if (copiedStore == null)
            {
                copiedStore = panel.getStore(true);
                if (copiedStore != null)
                    copiedStores.put(panel, copiedStore);
            }
            if (copiedStore != null)
                panel.resetSettings(copiedStore);
        }
        else
        {
            if (copiedPreferences != null)
                panel.resetSettings(copiedPreferences);
        }
    }

    /**
     * Panels with a store are applied permanently when modified. Panels without a store are
     * applied only if they are on screen, because doListSelection already wrote the others into
     * the working copy when they were switched away from. For example, edit panel A with no store,
     * switch to panel B and edit it, then press Apply: A is skipped, B is applied, and both have
     * their modified flag cleared before the copy reaches setSettings.
     */
    final void applyChanges()
    {
        AbstractPreferencesPanel cp = null;
        if (content.getComponentCount() > 0)
            cp = (AbstractPreferencesPanel)content.getComponent(0);

        synchronized (panelRootNode)
        {
            // Apply all of the modified stores to their owners

            for (int i = 0; i < panelRootNode.getChildCount(); i++)
            {
                SortableTreeNode modNode =
                    (SortableTreeNode)panelRootNode.getChildAt(i);

                for (int j = 0; j < modNode.getChildCount(); j++)
                {
                    SortableTreeNode panelNode =
                        (SortableTreeNode)modNode.getChildAt(j);
                    AbstractPreferencesPanel p =
                        (AbstractPreferencesPanel)panelNode.getUserObject();
                    if (p.isModified())
                    {
                        if (p.hasStore() || p == cp)
                            applyPanel(p, true);
                        p.setModified(false);
                    }
                }
            }
        }
        preferences.setSettings(copiedPreferences);
    }

    /**
     * Each restored panel is marked modified, so the change can be applied or discarded like any
     * other edit. Finally, the displayed panel is repopulated so its controls show the reset
     * values.
     */
    private synchronized void restoreSettings(int scope)
    {
        Selection sel = getSelection();

        switch (scope)
        {
            case SCOPE_PANEL:
            {
                // Requires an owner as well as a panel, which matches when the module item is
                // offered in the restore menu.
                if (sel.panel != null && sel.owner != null)
                {
                    restorePanel(sel.panel);
                    sel.panel.setModified(true);
                }
                break;
            }

            // Works from the tree selection rather than the content pane. An owner node is used
            // directly, and a panel node is replaced by its parent owner node.
            case SCOPE_MODULE:
            {
                SortableTreeNode modNode = null;
                SortableTreeNode node = (SortableTreeNode)
                    panelTree.getLastSelectedPathComponent();
                Object obj = node.getUserObject();
                if (obj instanceof PreferencesPanelOwner)
                    modNode = node;
                else if (obj instanceof AbstractPreferencesPanel)
                    modNode = (SortableTreeNode)node.getParent();

                if (modNode != null)
                {
                    PreferencesPanelOwner mod = (PreferencesPanelOwner)modNode
                        .getUserObject();
                    for (int i = 0; i < modNode.getChildCount(); i++)
                    {
                        SortableTreeNode panelNode =
                            (SortableTreeNode)modNode.getChildAt(i);
                        AbstractPreferencesPanel p =
                            (AbstractPreferencesPanel)panelNode.getUserObject();

                        restorePanel(p);
                        p.setModified(true);
                    }
                }
                break;
            }

            case SCOPE_ALL:
            {
                // Covers every owner and every panel, whether or not it has ever been displayed.
                // Panels never displayed get their copies created here.
                for (int i = 0; i < panelRootNode.getChildCount(); i++)
                {
                    SortableTreeNode modNode =
                        (SortableTreeNode)panelRootNode.getChildAt(i);
                    PreferencesPanelOwner mod = (PreferencesPanelOwner)modNode
                        .getUserObject();

                    for (int j = 0; j < modNode.getChildCount(); j++)
                    {
                        SortableTreeNode panelNode =
                            (SortableTreeNode)modNode.getChildAt(j);
                        AbstractPreferencesPanel p =
                            (AbstractPreferencesPanel)panelNode.getUserObject();
                        restorePanel(p);
                        p.setModified(true);
                    }
                }
                break;
            }
        }
        if (sel.panel != null && sel.owner != null)
            populatePanel(sel.panel);
    }

    /**
     * Called after each change to modified. The cancel label reads cancel while there are edits to
     * throw away, and close otherwise.
     */
    private void enableButtons()
    {
        okButton.setEnabled(modified);
        applyButton.setEnabled(modified);
        cancelButton.setText(modified ?
            i18n.getString("PreferencesDialog.cancel") :
            i18n.getString("PreferencesDialog.close"));
    }


    //
    //  class overrides
    //

    @Override
    public void show()
    {
        // AWT routes setVisible(true) through show(), so this runs for either call. The setup runs
        // only when the dialog goes from hidden to visible: it makes a fresh working copy, fills
        // the selected panel from it (an owner node stands for its first panel), and then clears
        // every panel's modified flag so freshly loaded values do not count as edits.
        if (!isVisible())
        {
            prepareShow();

            copiedPreferences = new Preferences(preferences);
            AbstractPreferencesPanel p = null;

            SortableTreeNode node = (SortableTreeNode)
                panelTree.getLastSelectedPathComponent();
            Object obj = (node != null ? node.getUserObject() : null);
            if (obj instanceof PreferencesPanelOwner)
            {
                if (node.getChildCount() > 0)
                {
                    node = (SortableTreeNode)node.getChildAt(0);
                    p = (AbstractPreferencesPanel)node.getUserObject();
                }
            }
            else if (obj instanceof AbstractPreferencesPanel)
                p = (AbstractPreferencesPanel)obj;

            if (p != null)
            {
                populatePanel(p);
                p.setModified(false);
            }
            // Covers every panel, including the one just populated, so no modified flag left from
            // the last session carries into this one.
            for (int i = 0; i < panelRootNode.getChildCount(); i++)
            {
                SortableTreeNode modNode =
                    (SortableTreeNode)panelRootNode.getChildAt(i);

                for (int j = 0; j < modNode.getChildCount(); j++)
                {
                    SortableTreeNode panelNode =
                        (SortableTreeNode)modNode.getChildAt(j);
                    p = (AbstractPreferencesPanel)panelNode.getUserObject();
                    p.setModified(false);
                }
            }
            setInitialFocus(panelTree);
        }
        super.show();
    }

    /**
     * Runs its body once per dialog. Sorting rearranges the node lists directly, without model
     * events, so the model is reloaded. A reload resets expansion, so each owner node is then
     * expanded again.
     */
    private void prepareShow()
    {
        if (!shown)
        {
            shown = true;
            panelRootNode.sortChildren(panelComparator, true);
            ((DefaultTreeModel)panelTree.getModel()).reload();

            for (int i = 0; i < panelRootNode.getChildCount(); i++)
            {
                TreeNode modNode = panelRootNode.getChildAt(i);
                TreePath modPath = new TreePath(
                    ((SortableTreeNode)modNode).getPath());
                panelTree.expandPath(modPath);
            }
        }
    }

    @Override
    public void hide()
    {
        // AWT routes setVisible(false) through hide(), so every close path drops the working
        // copies here. The next show starts from fresh copies of the current settings.
        super.hide();

        copiedPreferences = null;
        copiedStores.clear();
    }


    //
    //  inner classes
    //

    private static class SortableTreeNode extends DefaultMutableTreeNode {

        /**
         * Creates a tree node that has no parent and no children.
         */
        public SortableTreeNode()
        {
            super();
        }

        /**
         * Creates a tree node with no parent and no children, but which
         * stores the given user object.
         */
        public SortableTreeNode(Object userObject)
        {
            super(userObject);
        }

        /**
         * Sorts the node's own child list in place without firing model events, so callers must
         * reload the model afterwards. A node with no children has a null list and returns at
         * once. With recursive set, the same comparator is used at every level.
         */
        public void sortChildren(Comparator comparator, boolean recursive)
        {
            if (children == null)
                return;
            Collections.sort(children, comparator);

            if (recursive)
            {
                for (int i = 0; i < getChildCount(); i++)
                {
                    TreeNode node = getChildAt(i);
                    if (node instanceof SortableTreeNode)
                    {
                        ((SortableTreeNode)node).sortChildren(comparator,
                            recursive);
                    }
                }
            }
        }
    }

    /**
     * Owner nodes show their owner's title and icon, and panel nodes show the panel title with no
     * icon. Any other node keeps the default text from the superclass.
     */
    private static class TreeItemRenderer extends DefaultTreeCellRenderer
    {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value,
            boolean selected, boolean expanded, boolean leaf, int row,
            boolean focused)
        {
            super.getTreeCellRendererComponent(tree, value, selected, expanded,
                leaf, row, focused);

            SortableTreeNode node = (SortableTreeNode)value;
            Object obj = node.getUserObject();
            if (obj instanceof PreferencesPanelOwner)
            {
                PreferencesPanelOwner owner = (PreferencesPanelOwner)obj;
                setText(owner.getTitle());
                setIcon(owner.getIcon());
            }
            else if (obj instanceof AbstractPreferencesPanel)
            {
                AbstractPreferencesPanel p = (AbstractPreferencesPanel)obj;
                setText(p != null ? p.getTitle() : "<Unknown>");
                setIcon(null);
            }
            return this;
        }
    }

    /**
     * Plain holder returned by getSelection; both fields are null when no panel is displayed.
     */
    private static class Selection
    {
        public PreferencesPanelOwner owner;
        public AbstractPreferencesPanel panel;
    }

    /**
     * Tracks the viewport width but not its height, so a panel stretches to the pane's width and
     * scrolls vertically when it is taller than the pane.
     */
    private static class ContentPane extends JPanel implements Scrollable
    {
        private Dimension preferredViewportSize;

        public ContentPane(LayoutManager l)
        {
            super(l);
        }

        //
        //  Scrollable interface
        //

        public void setPreferredScrollableViewportSize(Dimension size)
        {
            preferredViewportSize = size;
        }

        @Override
        public Dimension getPreferredScrollableViewportSize()
        {
            // Falls back to the preferred size until a size is set through
            // setPreferredScrollableViewportSize.
            return (preferredViewportSize != null ?
                preferredViewportSize : getPreferredSize());
        }

        @Override
        public boolean getScrollableTracksViewportWidth()
        {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight()
        {
            return false;
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect,
            int orientation, int direction)
        {
            // One arrow click scrolls 16 pixels vertically or 100 pixels horizontally.
            if (orientation == SwingConstants.VERTICAL)
                return 16;  // ToDo: how tall are default controls?
            else
                return 100;  // ToDo: how wide are default controls?
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect,
            int orientation, int direction)
        {
            if (orientation == SwingConstants.VERTICAL)
            {
                int unit = getScrollableUnitIncrement(visibleRect, orientation,
                    direction);
                // When the visible height is at least 16, the block increment is that height
                // rounded down to a multiple of 16; for example, 410 gives 25 × 16 = 400. Below
                // 16 it is one unit of 16. The unit > 0 test guards the division.
                return (unit > 0 ? Math.max(1, visibleRect.height / unit) *
                    unit : visibleRect.height);
            }
            else
                return visibleRect.width;
        }
    }
}
