/*
 * Swing dialog that edits the debug settings held by Debug: the set of enabled flags, the log
 * destination and the timestamp style. Construction builds the widgets in jbInit and then copies
 * Debug's current state into them in fill. User edits only change the list model and controls and
 * mark the dialog modified. Apply writes the controls back to Debug in order: destination,
 * timestamp type, then flag enablement. OK closes the dialog only after an apply that succeeded. A
 * toggle button opens a popup of utility actions; some are added only when supported, and
 * addAction appends more.
 */
package com.dormelio.util;

import com.dormelio.compatibility.CFileChooser;
import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.gui.CList;
import com.dormelio.gui.CPopupMenu;
import com.dormelio.gui.EasyDialog;
import com.dormelio.gui.ModalDialog;
import com.dormelio.platform.Platform;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A gui dialog to graphically set Debug flags.
 */

@SuppressWarnings({"unchecked", "rawtypes"})
public class DebugDialog extends EasyDialog implements ListSelectionListener
{
   // ---- Members ------------------------------------

   JPanel debugPanel = new JPanel();
   JButton cancelButton = new JButton();
   BorderLayout debugLayout = new BorderLayout();
   JPanel flagPanel = new JPanel();
   JPanel outputPanel = new JPanel();
   TitledBorder outputBorder;
   GridLayout outputLayout = new GridLayout();
   JRadioButton consoleButton = new JRadioButton();
   JPanel filePanel = new JPanel();
   GridBagLayout fileLayout = new GridBagLayout();
   JRadioButton fileButton = new JRadioButton();
   JButton browseButton = new JButton();
   JTextField filePath = new JTextField();
   TitledBorder flagBorder;
   BorderLayout flagLayout = new BorderLayout();
   JScrollPane flagScroller = new JScrollPane();
   JList flagList = new CList();
   JButton addButton = new JButton();
   JButton removeButton = new JButton();
   JPanel editPanel = new JPanel();
   GridBagLayout editPanelLayout = new GridBagLayout();
   // Holds the flag names the user wants enabled; fill seeds it from Debug and apply treats it as
   // the complete list of flags to turn on.
   DefaultListModel model = new DefaultListModel();
   // Taken at field initialisation, so it relies on flagList being declared and built above it.
   ListSelectionModel selection = flagList.getSelectionModel();
   ButtonGroup outputGroup = new ButtonGroup();
   JButton okButton = new JButton();
   JButton applyButton = new JButton();
   JPanel contentPanel = new JPanel();
   BorderLayout borderLayout1 = new BorderLayout();
   JComboBox timestamps = new JComboBox();
   JToggleButton actionButton = new JToggleButton();
   JPopupMenu actionMenu = new CPopupMenu();
   // True while the controls hold edits not yet written to Debug; only setCanSave changes it, and
   // it gates the OK and Apply buttons.
   boolean modified = false;

   static I18n i18n;

   // Caches the Class passed to the I18n lookup so loadClass runs only once.
   static Class debugDialogClass;

   static
   {
      // create a test deadlock whenever the deadlock test flag is turned on
      PropertyChangeListener pcl = new PropertyChangeListener()
      {
         public void propertyChange(PropertyChangeEvent ev)
         {
            // The listener is registered for every property, so it re-checks the flag and only
            // builds the test deadlock when the flag is on; DebugFlag fires only when the state
            // actually changes.
            if(UtilDebug.DEADLOCK_TEST.show())
               ThreadUtils.createTestDeadlock();
         }
      };
      UtilDebug.DEADLOCK_TEST.addPropertyChangeListener(pcl);
      i18n = new I18n(debugDialogClass == null
            ? (debugDialogClass = loadClass("com.dormelio.util.DebugDialog"))
            : debugDialogClass);
   }

   // ---- Initialization -----------------------------

   /**
    * Construct a dialog to edit debug flags.
    *
    * @param parent the parent window, or null.
    */
   public DebugDialog(Frame parent)
   {
      super(parent, "");
      setResizable(true);

      try
      {
         jbInit();
      }
      catch(Exception e)
      {
         // Layout failures are logged rather than thrown, and fill still runs on whatever widgets
         // were built.
         Debug.exception(this, "DebugDialog", e, true);
      }

      // Must follow jbInit because it fills the model, radio buttons and combo box that jbInit
      // wires up.
      fill();
   }

   /**
    * Construct a dialog to edit debug flags.
    *
    * @param parent the parent window, or null.
    * @param title  The title for the dialog.
    */
   public DebugDialog(Frame parent, String title)
   {
      super(parent, title);
      setResizable(true);

      try
      {
         jbInit();
      }
      catch(Exception e)
      {
         Debug.exception(this, "DebugDialog", e, true);
      }

      fill();
   }

   // ---- Private Methods ----------------------------

   private void fill()
   {
      File f = Debug.getLogFile();
      String path;

      // Only enabled flags are listed; a disabled flag that is later added is enabled on apply.
      for(Iterator i = Debug.iterator(); i.hasNext();)
      {
         DebugFlag flag = (DebugFlag) i.next();
         if(flag.isEnabled())
         {
            model.addElement(flag.getName());
         }
      }

      // A log file takes precedence; if there is none and the stream is not System.err, neither
      // radio button ends up selected.
      if(f != null)
      {
         try
         {
            path = f.getAbsolutePath();
         }
         catch(Exception ex)
         {
            Debug.exception(this, "fill", ex, false);
            // Returning here also skips the timestamp selection and the setCanSave(false) call
            // below.
            return;
         }

         fileButton.setSelected(true);
         filePath.setText(path);
         filePath.setEnabled(true);
         browseButton.setEnabled(true);
      }

      else if(Debug.getLogStream() == System.err)
      {
         consoleButton.setSelected(true);
      }

      // The combo box entries are added in jbInit in the order of the timestamp type values, so
      // the type is used directly as an index; type 2 selects the date-and-time entry.
      timestamps.setSelectedIndex(Debug.getTimestampType());
      // Selecting the timestamp index fires the item listener, which marks the dialog modified;
      // this resets it so an unedited dialog starts with OK and Apply disabled.
      setCanSave(false);
   }

   private void jbInit() throws Exception
   {
      outputBorder = new TitledBorder(i18n.getString("DebugDialog.destination")); //$NON-NLS$
      flagBorder = new TitledBorder(
            i18n.getString("DebugDialog.flagBorder")); //$NON-NLS$
      cancelButton.setText(i18n.getString("Dialog.cancel")); //$NON-NLS$
      cancelButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            cancelButton_actionPerformed(e);
         }
      });
      debugPanel.setLayout(debugLayout);
      debugLayout.setVgap(6);
      outputPanel.setBorder(BorderFactory.createCompoundBorder(outputBorder,
            BorderFactory.createEmptyBorder(0, 10, 10, 10)));
      outputPanel.setLayout(outputLayout);
      outputLayout.setRows(2);
      consoleButton.setText(i18n.getString("DebugDialog.console")); //$NON-NLS$
      consoleButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            consoleButton_actionPerformed(e);
         }
      });
      filePanel.setLayout(fileLayout);
      fileButton.setText(i18n.getString("DebugDialog.logFile")); //$NON-NLS$
      fileButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            fileButton_actionPerformed(e);
         }
      });
      // The browse button and path field stay disabled until the file destination is chosen, here
      // or in fill.
      browseButton.setEnabled(false);
      browseButton.setText(i18n.getString("DebugDialog.browse")); //$NON-NLS$
      browseButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            browseButton_actionPerformed(e);
         }
      });
      flagPanel.setBorder(BorderFactory.createCompoundBorder(flagBorder,
            BorderFactory.createEmptyBorder(0, 10, 10, 10)));
      flagPanel.setLayout(flagLayout);
      flagLayout.setHgap(6);
      addButton.setText(i18n.getString("DebugDialog.add")); //$NON-NLS$
      addButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            addButton_actionPerformed(e);
         }
      });
      removeButton.setEnabled(false);
      removeButton.setText(i18n.getString("DebugDialog.remove")); //$NON-NLS$
      removeButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            removeButton_actionPerformed(e);
         }
      });
      flagList.setModel(model);
      okButton.setText(i18n.getString("Dialog.ok")); //$NON-NLS$
      okButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            okButton_actionPerformed(e);
         }
      });
      applyButton.setText(i18n.getString("Dialog.apply")); //$NON-NLS$
      applyButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            applyButton_actionPerformed(e);
         }
      });
      // The toggle button's selected state mirrors whether the popup is open; the popup listener
      // below clears it when the menu closes.
      actionButton.setIcon(i18n.getIcon("DebugDialog.actionIcon")); //$NON-NLS$
      actionButton.setText(i18n.getString("DebugDialog.actionMenu")); //$NON-NLS$
      actionButton.setHorizontalTextPosition(SwingConstants.LEFT);

      // Platform-specific styling applies only when Platform.getLAF() returns 502, and the version
      // checks then pick between two button styles.
      if(Platform.getLAF() == 502)
      {
         boolean leopard15 = Platform.checkJavaVersion("1.5+") //$NON-NLS$
               && Platform.checkOSVersion(202, "10.5+"); //$NON-NLS$

         // use the square button in Java 1.5 and Leopard, otherwise the toolbar button
         actionButton.putClientProperty("JButton.buttonType", leopard15 ? "square" : "toolbar"); //$NON-NLS$ //$NON-NLS$ //$NON-NLS$

         Font f = UIManager.getFont("Button.font"); //$NON-NLS$
         // Copying into a new Font gives the button the same face, style and size as the
         // look-and-feel button font without using the UIManager object itself.
         actionButton.setFont(new Font(f.getName(), f.getStyle(), f.getSize()));

         // adjust the icon/long text button margin
         Insets m = actionButton.getMargin();
         // Widens the margin by 4 pixels on each side, and in the first case also by 2 pixels on
         // top and bottom; a margin of 2,14,2,14 becomes 4,18,4,18 there or 2,18,2,18 otherwise.
         actionButton.setMargin(leopard15 ? new Insets(m.top + 2, m.left + 4, m.bottom + 2, m.right + 4) : new Insets(m.top, m.left + 4, m.bottom, m.right + 4));
      }
      actionButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // Anchors the popup at the button's lower-left corner so it drops straight below it.
            actionMenu.show(actionButton, 0, actionButton.getSize().height);
         }
      });
      actionMenu.setLabel(i18n.getString("DebugDialog.actionTitle")); //$NON-NLS$
      actionMenu.addPopupMenuListener(new PopupMenuListener()
      {
         public void popupMenuWillBecomeVisible(PopupMenuEvent e)
         {
         }

         // Closing or cancelling the menu releases the toggle button; without this it would stay
         // pressed after the menu is gone.
         public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
         {
            actionButton.setSelected(false);
         }

         public void popupMenuCanceled(PopupMenuEvent e)
         {
            actionButton.setSelected(false);
         }
      });
      addAction(i18n.getString("DebugDialog.garbageCollect"), new ActionListener() //$NON-NLS$
      {
         public void actionPerformed(ActionEvent e)
         {
            System.gc();
         }
      });

      // Thread dump, console and deadlock entries are added only when the supporting utility
      // reports them available, so the menu contents vary by environment.
      if(ThreadDump.isAvailable())
      {
         addAction(i18n.getString("DebugDialog.threadDump"), new ActionListener() //$NON-NLS$
         {
            public void actionPerformed(ActionEvent e)
            {
               ThreadDump.print();
            }
         });
      }

      if(JWSUtils.isConsoleAvailable())
      {
         addAction(i18n.getString("DebugDialog.showConsoleAction"), new ActionListener() //$NON-NLS$
         {
            public void actionPerformed(ActionEvent ev)
            {
               JWSUtils.showConsole();
            }
         });
      }

      if(ThreadUtils.isTrackingDeadlocksSupported())
      {
         String itemText = i18n.getString("DebugDialog.trackDeadlocksAction");
         final JCheckBoxMenuItem trackerItem = new JCheckBoxMenuItem(itemText);
         // Starts the check box from the current tracking state rather than a fixed default.
         trackerItem.setSelected(ThreadUtils.isTrackingDeadlocksEnabled());
         ChangeListener cl = new ChangeListener()
         {
            public void stateChanged(ChangeEvent e)
            {
               ThreadUtils.setTrackingDeadlocksEnabled(trackerItem.isSelected());
            }
         };
         // Each state change pushes the check box's current selection into ThreadUtils, so menu
         // and tracker stay in step.
         trackerItem.addChangeListener(cl);
         actionMenu.add(trackerItem);

         ActionListener checker = new ActionListener()
         {
            public void actionPerformed(ActionEvent ev)
            {
               // A null report means no deadlock was found; either result goes to the debug log,
               // not to a dialog.
               String report = ThreadUtils.reportDeadlocks(null);
               if(report == null)
                  Debug.message(this, "actionPerformed", //$NON-NLS$
                        "No deadlocks detected."); //$NON-NLS$
               else
                  Debug.message(this, "actionPerformed", report); //$NON-NLS$
            }
         };
         addAction(i18n.getString("DebugDialog.checkDeadlocksAction"), checker); //$NON-NLS$
      }

      // These four items must stay in this order because their indices are exchanged directly with
      // Debug's timestamp type in fill and apply.
      timestamps.addItem(
            i18n.getString("DebugDialog.noTimestamps")); //$NON-NLS$
      timestamps
            .addItem(i18n.getString("DebugDialog.tsTime")); //$NON-NLS$
      timestamps
            .addItem(i18n.getString("DebugDialog.tsDateTime")); //$NON-NLS$
      timestamps.addItem(
            i18n.getString("DebugDialog.tsMillisecond")); //$NON-NLS$
      // Added after the items so that filling the combo box does not mark the dialog modified.
      timestamps.addItemListener(new ItemListener()
      {
         public void itemStateChanged(ItemEvent e)
         {
            timestamps_itemStateChanged(e);
         }
      });
      filePath.setEnabled(false);
      contentPanel.setLayout(borderLayout1);
      borderLayout1.setVgap(6);
      debugPanel.add(flagPanel, BorderLayout.CENTER);
      flagPanel.add(editPanel, BorderLayout.EAST);
      editPanel.setLayout(editPanelLayout);
      editPanel.add(addButton,
            new GridBagConstraint(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      editPanel.add(removeButton,
            new GridBagConstraint(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 0, 0, 0), 0, 0));
      // Vertical glue in the last row takes the spare height, keeping Add and Remove at the top of
      // the column.
      editPanel.add(Box.createVerticalGlue(),
            new GridBagConstraint(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
      flagPanel.add(contentPanel, BorderLayout.CENTER);
      contentPanel.add(flagScroller, BorderLayout.CENTER);
      contentPanel.add(timestamps, BorderLayout.SOUTH);
      flagScroller.setViewportView(flagList);
      // The vertical scroll bar is always shown, so the list width does not jump as flags are
      // added.
      flagScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
      if(Platform.getLAF() == 502)
      {
         flagScroller.setBackground(null);
         flagScroller.setBorder(BorderFactory.createCompoundBorder(
               BorderFactory.createEmptyBorder(2, 2, 2, 2),
               flagScroller.getBorder()));
      }
      debugPanel.add(outputPanel, BorderLayout.SOUTH);
      outputPanel.add(consoleButton);
      outputPanel.add(filePanel);
      filePanel.add(fileButton,
            new GridBagConstraint(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      filePanel.add(filePath,
            new GridBagConstraint(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
      filePanel.add(browseButton,
            new GridBagConstraint(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 6, 0, 0), 0, 0));
      // Grouping makes console and file mutually exclusive; each button's own listener toggles the
      // path controls.
      outputGroup.add(consoleButton);
      outputGroup.add(fileButton);
      // Registers this dialog so valueChanged can enable Remove only while something is selected.
      selection.addListSelectionListener(this);
      setContent(debugPanel);
      addPassiveComponent(actionButton);
      addActionButton(okButton, true);
      addAlternateActionButton(applyButton);
      addCancelButton(cancelButton);
      setInitialFocus(flagList);
   }

   ////////////////////////////////////////////////////////////////////////////
   //
   // PUBLIC METHODS
   //
   ////////////////////////////////////////////////////////////////////////////
   
   public void addAction(String labelText, ActionListener al)
   {
      // Items appear in the order added; after the built-in actions, callers may append more once
      // the dialog exists.
      JMenuItem menu = new JMenuItem(labelText);
      menu.addActionListener(al);
      actionMenu.add(menu);   
   }

   ////////////////////////////////////////////////////////////////////////////
   //
   // PRIVATE METHODS
   //
   ////////////////////////////////////////////////////////////////////////////
   
   private void setCanSave(boolean mod)
   {
      // Apply and OK are enabled only while there are edits to write, so both turn off again after
      // a successful apply.
      modified = mod;
      applyButton.setEnabled(modified);
      okButton.setEnabled(modified);
   }

   ////////////////////////////////////////////////////////////////////////////
   //
   // LISTENER METHODS
   //
   ////////////////////////////////////////////////////////////////////////////
   
   public void valueChanged(ListSelectionEvent e)
   {
      Object[] values = flagList.getSelectedValues();
      // Remove is enabled only when at least one flag is selected; an empty selection gives a
      // zero-length array.
      removeButton.setEnabled(values.length > 0);
   }

   void cancelButton_actionPerformed(ActionEvent e)
   {
      // Discards unapplied edits; Debug is only changed by apply.
      setVisible(false);
      dispose();
   }

   void addButton_actionPerformed(ActionEvent e)
   {
      String flag = ModalDialog.showInputDialog(this, i18n.getString("DebugDialog.addPrompt"), i18n.getString("DebugDialog.addTitle"), 3);  //$NON-NLS$ //$NON-NLS$

      // A null result means the input was dismissed, so nothing is added.
      if(flag == null)
         return;

      // Trimming before the checks means a name of only spaces counts as blank and " x " matches
      // an existing "x".
      flag = flag.trim();

      if(flag.equals(""))
      {
         ModalDialog.showMessageDialogAsync(-1, this, i18n.getString("DebugDialog.blankMsg"), //$NON-NLS$
               i18n.getString("DebugDialog.blankTitle"), 0); //$NON-NLS$
      }
      else if(model.contains(flag))
      {
         ModalDialog.showMessageDialogAsync(-1, this, i18n.getString("DebugDialog.dupMsg", flag), //$NON-NLS$
               i18n.getString("DebugDialog.dupTitle"), 0); //$NON-NLS$
      }
      else
      {
         // A name Debug does not know needs confirmation; any response other than 0 drops it,
         // otherwise it is added like a known flag.
         if(!Debug.exists(flag))
         {
            int response = ModalDialog.showConfirmDialog(this,
                  i18n.getString("DebugDialog.unknownMsg", flag), //$NON-NLS$
                  i18n.getString("DebugDialog.unknownTitle"), //$NON-NLS$
                  2);

            if(response != 0)
            {
               return;
            }
         }

         model.addElement(flag);
         setCanSave(true);
      }
   }

   void removeButton_actionPerformed(ActionEvent e)
   {
      int[] which = flagList.getSelectedIndices();

      // Removes from the highest index down so earlier removals do not shift later ones; with
      // indices 1 and 3 selected, 3 goes first, whereas removing 1 first would make index 3 hit
      // the former fourth entry.
      for(int i = which.length - 1; i >= 0; i--)
      {
         model.remove(which[i]);
      }

      // Nothing is selected after removal, and removal does not always fire the selection
      // listener, so Remove is turned off here.
      removeButton.setEnabled(false);
      setCanSave(true);
   }

   void fileButton_actionPerformed(ActionEvent e)
   {
      filePath.setEnabled(true);
      browseButton.setEnabled(true);
      setCanSave(true);
   }

   void consoleButton_actionPerformed(ActionEvent e)
   {
      filePath.setEnabled(false);
      browseButton.setEnabled(false);
      setCanSave(true);
   }

   void timestamps_itemStateChanged(ItemEvent e)
   {
      setCanSave(true);
   }

   void browseButton_actionPerformed(ActionEvent e)
   {
      String curPath = filePath.getText();
      File f = new File(curPath);

      // A relative path is resolved against Platform.getDefaultDir() only when the working
      // directory is the file system root or Platform.getOS() returns 201; otherwise it is left
      // relative to the working directory.
      if(!f.isAbsolute()
            && (new File("").getAbsolutePath().equals(File.separator) //$NON-NLS$
            || Platform.getOS() == 201))
      {
         f = new File(Platform.getDefaultDir(), curPath);
      }

      JFileChooser dlg = new CFileChooser(f);

      // An existing directory opens the chooser inside it, an existing file is preselected, and a
      // path that does not exist leaves the chooser's own start.
      if(f.isDirectory())
      {
         dlg.setCurrentDirectory(f);
      }
      else if(f.isFile())
      {
         dlg.setSelectedFile(f);
         dlg.ensureFileIsVisible(f);
      }

      if(dlg.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
      {
         f = dlg.getSelectedFile();
         // The field always receives an absolute path from the chooser, so apply does not need to
         // resolve it again.
         filePath.setText(f.getAbsolutePath());
         setCanSave(true);
      }
   }

   void applyButton_actionPerformed(ActionEvent event)
   {
      // Only a real change of stream is passed to Debug; if the console is already the stream,
      // Debug is not touched.
      if(consoleButton.isSelected())
      {
         if(Debug.getLogStream() != System.err)
         {
            Debug.setLogStream(System.err);
         }
      }
      else if(fileButton.isSelected())
      {
         File old = Debug.getLogFile();
         boolean set = old == null;

         String path = filePath.getText();

         // A blank path stops apply before the timestamp and flags are written, leaving the dialog
         // modified.
         if(path == null || path.trim().equals(""))
         {
            ModalDialog.showMessageDialogAsync(-1, this, i18n.getString("DebugDialog.blankPathMsg"), //$NON-NLS$
                  i18n.getString("DebugDialog.invalidPathTitle"), //$NON-NLS$
                  0);

            return;
         }

         try
         {
            File f = new File(path);

            if(!f.isAbsolute())
            {
               // A relative path typed in the field is resolved against
               // Platform.getLogRelPathRoot(), not the directory browse uses.
               f = new File(Platform.getLogRelPathRoot(), path);
            }

            Debug.setLogFile(f);
         }
         catch(Exception ex)
         {
            ModalDialog.showMessageDialogAsync(-1, this,
                  i18n.getString("DebugDialog.invalidPathMsg", //$NON-NLS$
                        ex.getMessage()),
                  i18n.getString("DebugDialog.invalidPathTitle"), //$NON-NLS$
                  0);

            // Any failure from Debug.setLogFile is shown with its message and, like a blank path,
            // stops the rest of apply.
            return;
         }
      }

      int ts = timestamps.getSelectedIndex();

      // The combo box index doubles as the timestamp type, as set up in jbInit and read back in
      // fill.
      Debug.setTimestampType((byte) ts);
      ArrayList flags = new ArrayList();

      // Enabled names are collected before any change, so the disable pass compares the model with
      // Debug's state as it was when apply started.
      for(Iterator debugIterator = Debug.iterator(); debugIterator.hasNext();)
      {
         DebugFlag f = (DebugFlag) debugIterator.next();

         if(f.isEnabled())
         {
            flags.add(f.getName());
         }
      }

      for(Iterator enabledIterator = flags.iterator(); enabledIterator.hasNext();)
      {
         String s = (String) enabledIterator.next();

         // Disables only flags that are on now and missing from the model; flags the user never
         // touched stay as they are.
         if(!model.contains(s))
         {
            DebugFlag f = Debug.getDebugFlag(s);
            f.setEnabled(false);
         }
      }

      Enumeration e = model.elements();

      while(e.hasMoreElements())
      {
         String s = (String) e.nextElement();
         DebugFlag f = Debug.getDebugFlag(s);
         // Enabling an already enabled flag fires nothing, because DebugFlag only fires on a real
         // change.
         f.setEnabled(true);
      }

      setCanSave(false);
   }

   void okButton_actionPerformed(ActionEvent e)
   {
      applyButton_actionPerformed(e);

      // A successful apply clears modified; if apply stopped on a bad path, modified stays true
      // and the dialog remains open with the error shown.
      if(!modified)
      {
         cancelButton_actionPerformed(e);
      }
   }

   static Class loadClass(String className)
   {
      try
      {
         return Class.forName(className);
      }
      catch(ClassNotFoundException e)
      {
         // A missing class is turned into an error, so a failure inside the static initialiser
         // stops the class from loading.
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
