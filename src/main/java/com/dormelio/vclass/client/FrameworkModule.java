package com.dormelio.vclass.client;

import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Module;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.imps.AuxiliaryControllerAPI;
import com.dormelio.groupware.imps.LayoutAPI;
import com.dormelio.groupware.imps.LayoutLockingAPI;
import com.dormelio.groupware.imps.PresentationLayoutAPI;
import com.dormelio.gui.ModalDialog;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The module of the application itself: the Help menu links and About, the
 * Preferences and Debug dialogs, the layout menu of the View menu (layouts,
 * locking of module windows, presenting and the mini-controller), and the
 * platform theme.
 */
public class FrameworkModule
    extends ModuleAdapter
{
    private I18n i18n = new I18n(this);

    /** Layout menu of the View menu, filled each time it opens. */
    private JMenu layoutMenu;

    /**
     * Creates the framework module.
     *
     * @param branding the branding resources of the edition
     */
    public FrameworkModule(I18n branding)
    {
        super("Framework");
        registerTitle(branding.getString("VClass.name"));

        // On platform 2 About and Preferences are in the application menu.
        boolean appMenu = (Platform.getPlatform() == 2);

        layoutMenu = new JMenu(i18n.getString("FrameworkModule.layoutMenu"));
        layoutMenu.addMenuListener(new MenuListener()
        {
            public void menuSelected(MenuEvent e)
            {
                populateLayoutMenu();
            }

            public void menuDeselected(MenuEvent e)
            {
            }

            public void menuCanceled(MenuEvent e)
            {
            }
        });
        registerInterfaceItem(UI_MENU, UI_VIEW_ITEM, layoutMenu);

        if (!appMenu)
        {
            registerInterfaceItem(UI_MENU, 1003, createItem("FrameworkModule.preferencesMenu",
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        VClass.getInstance().doPreferences();
                    }
                }));
        }

        registerInterfaceItem(UI_MENU, 1004, createItem("FrameworkModule.debugMenu",
            new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    VClass.getInstance().doDebugDialog();
                }
            }));

        registerInterfaceItem(UI_MENU, UI_HELP_ITEM, createItem("FrameworkModule.participantHelpMenu",
            new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    VClass.getInstance().gotoParticipantHelp();
                }
            }));
        registerInterfaceItem(UI_MENU, UI_HELP_ITEM, createItem("FrameworkModule.chairHelpMenu",
            new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    VClass.getInstance().gotoChairHelp();
                }
            }));
        registerInterfaceItem(UI_MENU, UI_HELP_ITEM, createItem("FrameworkModule.supportMenu",
            new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    VClass.getInstance().gotoSupport();
                }
            }));

        if (!appMenu)
        {
            registerInterfaceItem(UI_MENU, UI_HELP_ITEM, createItem("FrameworkModule.aboutMenu",
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        VClass.getInstance().doAbout();
                    }
                }));
        }
    }

    /**
     * Returns the layout menu of the View menu.
     */
    public JMenu getLayoutMenu()
    {
        return layoutMenu;
    }

    public void configure(Client client, Frame frame)
    {
        configure();
    }

    public void configure()
    {
        // The module has no view of its own; the bean only marks it configured.
        setBean(new ApplicationBean()
        {
        });
    }

    /**
     * Applies the platform's theme to the main window.
     */
    public void start()
    {
        VClass.getInstance().setTheme(Platform.getTheme());
    }

    /**
     * Creates a menu item with the text of an i18n key.
     */
    private JMenuItem createItem(String key, ActionListener action)
    {
        JMenuItem item = new JMenuItem(i18n.getString(key));
        item.addActionListener(action);
        return item;
    }

    /**
     * Fills the layout menu with the layouts, the locking of module windows,
     * the presentable modules and the mini-controller.
     */
    private void populateLayoutMenu()
    {
        layoutMenu.removeAll();

        final LayoutAPI layouts = (LayoutAPI)Imps.findBest(LayoutAPI.class);
        if (layouts != null)
        {
            String[] ids = layouts.getLayouts();
            String current = layouts.getCurrentLayout();
            ButtonGroup group = new ButtonGroup();
            for (int i = 0; i < ids.length; i++)
            {
                final String id = ids[i];
                JRadioButtonMenuItem item = new JRadioButtonMenuItem(layouts.getDisplayName(id),
                    layouts.getLayoutIcon(id, 16));
                item.setToolTipText(layouts.getToolTip(id));
                item.setSelected(id.equals(current));
                item.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        layouts.applyLayout(id);
                    }
                });
                group.add(item);
                layoutMenu.add(item);
            }
        }

        final LayoutLockingAPI locking = (LayoutLockingAPI)Imps.findBest(LayoutLockingAPI.class);
        if (locking != null)
        {
            layoutMenu.addSeparator();
            final JCheckBoxMenuItem lockItem =
                new JCheckBoxMenuItem(i18n.getString("FrameworkModule.lockMenu"), locking.isViewLocked());
            lockItem.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    locking.setViewLocked(lockItem.isSelected());
                }
            });
            layoutMenu.add(lockItem);
        }

        final PresentationLayoutAPI present =
            (PresentationLayoutAPI)Imps.findBest(PresentationLayoutAPI.class);
        if (present != null)
        {
            JMenu presentMenu = new JMenu(i18n.getString("FrameworkModule.presentMenu"));
            Module[] mods = present.getPresentable();
            // Only an engaged presentation is ticked: one left by its own controls is not shown.
            Module presented = present.isPresentationEngaged() ? present.getPresentedModule() : null;
            for (int i = 0; i < mods.length; i++)
            {
                final Module mod = mods[i];
                JCheckBoxMenuItem item = new JCheckBoxMenuItem(mod.getTitle(), mod == presented);
                item.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        presentModule(present, mod);
                    }
                });
                presentMenu.add(item);
            }
            presentMenu.addSeparator();
            JMenuItem stop = createItem("FrameworkModule.stopPresentingMenu", new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    present.setPresentedModule(null, false);
                }
            });
            stop.setEnabled(present.isPresenting());
            presentMenu.add(stop);
            layoutMenu.addSeparator();
            layoutMenu.add(presentMenu);
        }

        final AuxiliaryControllerAPI aux =
            (AuxiliaryControllerAPI)Imps.findBest(AuxiliaryControllerAPI.class);
        if (aux != null)
        {
            layoutMenu.addSeparator();
            layoutMenu.add(createItem("FrameworkModule.miniControllerMenu", new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    aux.showAuxiliary();
                }
            }));
        }
    }

    /**
     * Presents a module once the other modules agree, or engages its presentation again when it
     * is the presented one; a presentation that does not engage is ended.
     */
    private void presentModule(PresentationLayoutAPI present, Module mod)
    {
        StringBuffer reason = new StringBuffer();
        if (present.getPresentedModule() == mod)
        {
            present.setPresentationEngaged(true);
        }
        else if (present.prepareToPresent(mod, reason))
        {
            present.setPresentedModule(mod.getModuleName(), false);
        }
        else
        {
            Debug.message(this, "presentModule", "Refused: " + reason);
            ModalDialog.showMessageDialog(VClass.getInstance().getMainContainer(),
                reason.toString(), mod.getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        if (!present.isPresentationEngaged())
        {
            present.setPresentedModule(null, false);
        }
    }
}
