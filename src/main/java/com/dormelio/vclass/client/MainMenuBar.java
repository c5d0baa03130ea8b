/*
 * Builds the main window's menu bar and turns each File submenu (New, Open, Save, Print) into a
 * pick-list dialog. Each of those submenus holds a dialog command at index 0, a separator at index
 * 1, and its real entries from index 2 onward. SortedMenu keeps the index-0 command enabled only
 * while at least one entry from index 2 on is enabled, and it tracks entries through property
 * change listeners. showMenuDialog lists the visible, enabled entries in a one-column table, runs
 * the chosen entry's click, and remembers that choice per submenu so the same row is preselected
 * next time.
 */
package com.dormelio.vclass.client;

import com.dormelio.gui.CMenu;
import com.dormelio.gui.CMenuItem;
import com.dormelio.gui.CSortedMenu;
import com.dormelio.gui.CTable;
import com.dormelio.gui.EasyDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * The main window's menubar.
 *
 */
class MainMenuBar extends JMenuBar
{
	/**
	 * Create the main menubar
	 */
	public MainMenuBar()
	{
		// Field initializers, including i18n and every menu, run before this body, so all of them
		// exist by the time they are labelled and added here.
		menuFile.setText(i18n.getString("VClass.fileMenu"));
		add(menuFile);

			menuNew.setText(i18n.getString("VClass.newMenu"));
			menuFile.add(menuNew);

				// The first item of each submenu opens the dialog over that same submenu, so it
				// must stay at index 0; setMenuActionEnabled and every scan that starts at index 2
				// depend on this layout.
				itemNew.setAction(new AbstractAction()
				{
					public void actionPerformed(ActionEvent e)
					{
						showMenuDialog(menuNew,
								i18n.getString("VClass.newDialogTitle"),
								i18n.getString("VClass.newDialogButtonText"));
					}
				});
				itemNew.setText(i18n.getString("VClass.newItem"));
				itemNew.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N,
						getToolkit().getMenuShortcutKeyMask()));
				menuNew.add(itemNew);

 				// This separator fills index 1, so the entries that are added later begin at index
 				// 2.
 				menuNew.addSeparator();

			menuOpen.setText(i18n.getString("VClass.openMenu"));
			menuFile.add(menuOpen);

				itemOpen.setAction(new AbstractAction()
				{
					public void actionPerformed(ActionEvent e)
					{
						showMenuDialog(menuOpen,
								i18n.getString("VClass.openDialogTitle"),
								i18n.getString("VClass.openDialogButtonText"));
					}
				});
				itemOpen.setText(i18n.getString("VClass.openItem"));
				itemOpen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O,
						getToolkit().getMenuShortcutKeyMask()));
				menuOpen.add(itemOpen);

				menuOpen.addSeparator();

			menuSave.setText(i18n.getString("VClass.saveMenu"));
			menuFile.add(menuSave);

				itemSave.setAction(new AbstractAction()
				{
					public void actionPerformed(ActionEvent e)
					{
						showMenuDialog(menuSave,
								i18n.getString("VClass.saveDialogTitle"),
								i18n.getString("VClass.saveDialogButtonText"));
					}
				});
				itemSave.setText(i18n.getString("VClass.saveItem"));
				itemSave.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
						getToolkit().getMenuShortcutKeyMask()));
				menuSave.add(itemSave);

				menuSave.addSeparator();

			// Page Setup and the Print submenu exist only when printing is possible, so menuPrint
			// can stay empty and never be added to the bar.
			if(VClass.getInstance().canPrint())
			{
				menuFile.addSeparator();

				itemPrintSetup.setText(i18n.getString("VClass.pageSetupMenu"));
				itemPrintSetup.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						VClass.getInstance().doPageSetup();
					}
				});
				menuFile.add(itemPrintSetup);

				menuPrint.setText(i18n.getString("VClass.printMenu"));
				menuFile.add(menuPrint);

					itemPrint.setAction(new AbstractAction()
						{
							public void actionPerformed(ActionEvent e)
							{
								showMenuDialog(menuPrint,
										i18n.getString("VClass.printDialogTitle"),
										i18n.getString("VClass.printDialogButtonText"));
							}
						});
					itemPrint.setText(i18n.getString("VClass.printItem"));
					itemPrint.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P,
							getToolkit().getMenuShortcutKeyMask()));
					menuPrint.add(itemPrint);

					menuPrint.addSeparator();
			}

			//----- platform 2 is Mac
			if(Platform.getPlatform()!=2)
			{
				// The Exit item and its separator are built only on platforms other than 2, which
				// the code marks as Mac.
				menuFile.addSeparator();

				itemExit.setText(i18n.getString("VClass.exitMenu"));
				itemExit.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						VClass.getInstance().doQuit();
					}
				});
				menuFile.add(itemExit);
			}

		// These top-level menus are only labelled and added here; their items are filled in
		// somewhere outside this constructor.
		menuSession.setText(i18n.getString("VClass.sessionMenu"));
		add(menuSession);

		menuView.setText(i18n.getString("VClass.viewMenu"));
		add(menuView);

		menuTools.setText(i18n.getString("VClass.toolsMenu"));
		add(menuTools);

		menuWindow.setText(i18n.getString("VClass.windowMenu"));
		add(menuWindow);

		menuHelp.setText(i18n.getString("VClass.helpMenu"));
		add(menuHelp);
	}

	/**
	 * Custom menu class to handle the sorting of the menu items, and the automatic enabling
	 * of the menu dialog action.
	 */
	static class SortedMenu extends CSortedMenu implements PropertyChangeListener
	{
		/**
		 * Main menuBar
		 */
		private final MainMenuBar	menuBar;

		/**
		 * Create a sorted menu
		 * @param menuBar	the main menubar
		 */
		private SortedMenu(MainMenuBar menuBar)
		{
			this.menuBar=menuBar;
		}

		/**
		 * Overridden to provide sorted order
		 * @param item
		 */
		protected void insertSorted(JMenuItem item)
		{
			// Each new item goes before the first existing entry for which isAfter(newText,
			// entryText) is true; if there is no such entry it is appended at the end.
			boolean		added=false;
			JMenuItem	comp;

			// The scan starts at 2 to skip the dialog command and the separator; JMenu.getItem
			// returns null for a separator, so index 1 cannot be read as an item.
			for(int i=2;i<getItemCount();i++)
			{
				comp=getItem(i);
				if(isAfter(item.getText(),comp.getText()))
				{
					insertNormally(item,i);
					added=true;
					break;
				}
			}
			if(!added)
				addNormally(item);
			// The menu listens to every entry it holds so that later enable or disable changes
			// update the dialog command; remove takes the listener away again.
			item.addPropertyChangeListener(this);

			//----- re-evaluate whether the menu action is enabled
			evaluateMenuActionEnabled();
		}

		/**
		 * Override to remove the change listener
		 * @param item
		 */
		public void remove(JMenuItem item)
		{
			super.remove(item);
			item.removePropertyChangeListener(this);
			evaluateMenuActionEnabled();
		}

		/**
		 * @see PropertyChangeListener#propertyChange
		 */
		public void propertyChange(PropertyChangeEvent e)
		{
			if(e.getPropertyName().equals("enabled"))
			{
				// Enabling one entry is enough to enable the command, so no scan is needed;
				// disabling an entry needs a full rescan because another entry may still be
				// enabled.
				if(((Boolean)e.getNewValue()).booleanValue())
					setMenuActionEnabled(true);
				else
					evaluateMenuActionEnabled();
			}
		}

		/**
		 * Set the flag by looking through the entire menu.
		 */
		private void evaluateMenuActionEnabled()
		{
			boolean		enabled=false;
			JMenuItem	comp;

			// The command is enabled only if some entry from index 2 on is enabled. With no
			// entries at all the loop does not run, and the command is disabled.
			for(int i=2;i<getItemCount();i++)
			{
				comp=getItem(i);
				if(comp.isEnabled())
				{
					enabled=true;
					break;
				}
			}
			setMenuActionEnabled(enabled);
		}

		/**
		 * Sets the enabled state of the menu dialog action (the first item).
		 * @param enabled	the new state
		 */
		private void setMenuActionEnabled(boolean enabled)
		{
			// If item 0 carries an Action, the Action's state is set, and the item follows its
			// Action; otherwise the item itself is set directly.
			JMenuItem	mi=getItem(0);
			Action		a=mi.getAction();

			if(a!=null)
				a.setEnabled(enabled);
			else
				mi.setEnabled(enabled);
		}
	}

	//---------------------------------------------------------------------------------------------
	//----- Menu dialog stuff
	//---------------------------------------------------------------------------------------------

	/**
	 * Show dialog for the given menu
	 * @param menu			menu to display
	 * @param title			title of the dialog
	 * @param buttonText	OK or Set button text
	 */
	final void showMenuDialog(final JMenu menu,String title,String buttonText)
	{
		Vector	menuItems=new Vector();
		int		selectedRow=-1;
		JMenuItem	lastSelection=null;

		// Only the four File submenus keep a remembered choice; for any other menu lastSelection
		// stays null and the first row is preselected.
		if(menu==menuNew)
		{
			lastSelection=lastNewSelection;
		}
		else if(menu== menuOpen)
		{
			lastSelection=lastOpenSelection;
		}
		else if(menu== menuSave)
		{
			lastSelection=lastSaveSelection;
		}
		else if(menu== menuPrint)
		{
			lastSelection=lastPrintSelection;
		}

		//----- build the items
		Vector		tableData=new Vector();

		int	n=menu.getItemCount();
		// Rows and menuItems are filled together, so a table row index maps directly to its menu
		// item later on. Hidden items, disabled items and nested submenus are skipped.
		for(int i=2;i<n;i++)
		{
			JMenuItem	mi=menu.getItem(i);

			if(mi.isVisible() && mi.isEnabled() && !(mi instanceof JMenu))
			{
				Vector	row=new Vector();

				String text=mi.getText();
				// A trailing ellipsis is dropped for display only; "Report..." shows as "Report",
				// and the item's own text is left unchanged.
				if(text.endsWith("..."))
					text=text.substring(0,text.length()-3);
				row.add(text);
				tableData.add(row);
				menuItems.add(mi);

				// Row numbers count only the items that were listed. In [New, separator, Alpha,
				// (disabled) Beta, Gamma], Gamma is row 1, so remembering Gamma preselects row 1.
				if(selectedRow==-1 && mi==lastSelection)
					selectedRow=menuItems.size()-1;
			}
		}

		EasyDialog		d=new EasyDialog(VClass.getInstance().getMainContainer(),title);

		final JButton	okButton=d.makeButton(buttonText);
		d.addActionButton(okButton,true);
		d.addCancelButton(d.makeButton(0));

		Vector	cols=new Vector();
		cols.add("");

		DefaultTableModel	m=new DefaultTableModel(tableData,cols)
		{
			public boolean isCellEditable(int row,int column)
			{
				return false;
			}
		};
		final CTable	t=new CTable(m);

		t.setTableHeader(null);
		t.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		t.setPreferredScrollableViewportSize(new Dimension(200,200));

		// If the remembered item is no longer listed, the first row is chosen instead; an empty
		// table has no selection, which leaves OK disabled.
		if(selectedRow!=-1)
			t.addRowSelectionInterval(selectedRow,selectedRow);
		else if(m.getRowCount()>0)
			t.addRowSelectionInterval(0,0);

		//----- enable the ok button based on valid selection
		t.getSelectionModel().addListSelectionListener(new ListSelectionListener()
			{
				public void valueChanged(ListSelectionEvent e)
				{
					okButton.setEnabled(t.getSelectedRow()!=-1);
				}
			});
		t.addMouseListener(new MouseAdapter()
			{
				public void mouseReleased(MouseEvent e)
				{
					// A double-click acts like OK, but only while OK is enabled, which means a row
					// is selected.
					if(e.getClickCount()==2)
						if(okButton.isEnabled())
							okButton.doClick();
				}
			});

		JScrollPane	sp=new JScrollPane(t,JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
										JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		d.setContent(sp);
		okButton.setEnabled(t.getSelectedRow()!=-1);

		// Code after show reads the result, so it relies on show returning only after the dialog
		// closes.
		d.show();
		if(!d.wasCanceled())
		{
			int	row=t.getSelectedRow();
			if(row>=0)
			{
				JMenuItem	mi=(JMenuItem)menuItems.get(row);

				// The chosen item is clicked as if picked from the menu, and it is then stored as
				// that submenu's remembered choice.
				mi.doClick();

				if(menu==menuNew)
					lastNewSelection=mi;
				else if(menu== menuOpen)
					lastOpenSelection=mi;
				else if(menu== menuSave)
					lastSaveSelection=mi;
				else if(menu== menuPrint)
					lastPrintSelection=mi;
			}
		}
	}

	//****************************************   Data Fields   ***************************************


	I18n	i18n=new I18n(this);

	/**
	 * Menus
	 */
	public JMenu		menuFile=new CMenu();
		/**
		 * Each submenu's dialog item is created here but added as child 0 in the constructor; the
		 * SortedMenu instances get this menu bar when the outer object is built.
		 */
		public JMenuItem	itemNew=new CMenuItem();
		public SortedMenu	menuNew=new SortedMenu(this);
		public JMenuItem	itemOpen=new CMenuItem();
		public SortedMenu	menuOpen=new SortedMenu(this);
		public JMenuItem	itemSave=new CMenuItem();
		public SortedMenu	menuSave=new SortedMenu(this);
		public JMenuItem	itemPrintSetup=new CMenuItem();
		public JMenuItem	itemPrint=new CMenuItem();
		public SortedMenu	menuPrint=new SortedMenu(this);
		public JMenuItem	itemExit=new CMenuItem();
	public JMenu		menuSession=new CMenu();
	public JMenu		menuView=new CMenu();
	public ModuleMenu	menuTools=new ModuleMenu();
	public CSortedMenu	menuWindow=new CSortedMenu();
	public JMenu		menuHelp=new CMenu();

	/**
	 * Last selection in menu dialogs
	 */
	private JMenuItem	lastNewSelection=null;
	/**
	 * These are written only after a dialog is confirmed with a row selected, and each keeps a
	 * reference to the item itself, not to a row number.
	 */
	private JMenuItem	lastOpenSelection=null;
	private JMenuItem	lastSaveSelection=null;
	private JMenuItem	lastPrintSelection=null;
}
