/*
 * Runs a resizable dialog for editing palettes. Each palette appears as a PaletteBuilderPane in
 * its own tab and is loaded from palette JAR files that the user picks or that a constructor
 * receives; all tabs are saved together as one JAR. Toolbar actions create, load, add, delete and
 * save tabs, and each action ends in enableButtons, which sets every button from the shared
 * modifiedData and dups flags, blank tab titles and the entry count. A save first needs
 * hasAllTitles and validateDups to pass; saveAs then writes each tab as a numbered folder of
 * properties and image bytes, followed by a manifest. The public callbacks titleChanged and
 * paletteChanged keep tab titles and the modified flag current, and progressShow, progressAdvance
 * and progressHide drive the progress bar.
 */
package com.dormelio.gui.imageLoading;

import com.dormelio.compatibility.CFileChooser;
import com.dormelio.compatibility.Compatibility;
import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.gui.EasyDialog;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.RollOverBehavior;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PaletteBuilderDialog extends EasyDialog implements ChangeListener, PaletteModificationListener
{
    /**
     * Text written as the JAR manifest entry after all palette folders; its CRLF line endings are
     * part of the written bytes.
     */
    private static String MANIFEST_HEADER =
       "Manifest-Version: 1.0\r\n" +
       "Created-By: vClass 4 (palette-tools.example)\r\n";

    /**
     * Static, so the last folder or saved file is shared by every instance of this dialog. It can
     * hold a file, in which case the save chooser preselects that file instead of only opening its
     * folder.
     */
    private static File defaultDirectory = null;

    // I18n
    private static I18n i18n = new I18n(new Object() {});
    private static String closeButtonText =
        i18n.getString("PaletteBuilderDialog.closeButtonText");
    private static String closeButtonToolTip =
        i18n.getString("PaletteBuilderDialog.closeButtonToolTip");
    private static String cancelButtonText =
        i18n.getString("PaletteBuilderDialog.cancelButtonText");
    private static String cancelButtonToolTip =
        i18n.getString("PaletteBuilderDialog.cancelButtonToolTip");

    private JPanel northPanel = new JPanel();
    private JPanel toolBar = new JPanel();
    private JButton newButton = new JButton();
    private JButton loadButton = new JButton();
    private JButton addButton = new JButton();
    private JButton saveButton = new JButton();
    private JButton saveAsButton = new JButton();
    private JButton deleteButton = new JButton();
    private JPanel browsePanel = new JPanel();
    private JLabel filePathLabel = new JLabel();
    private JLabel filePath = new JLabel();
    private JPanel centerPanel =  new JPanel();
    private JLabel noPaletteslabel = new JLabel();
    private JTabbedPane palettesTabbedPane = new JTabbedPane();
    private JButton okButton = new JButton();
    private JButton cancelButton  = new JButton();

    /**
     * True when tab content differs from what was last loaded or saved. saveAs clears it on
     * success, buildPalettePanes clears it after loading, and paletteChanged sets it.
     */
    private boolean modifiedData = false;
    /**
     * Result of the last validateDups pass. enableButtons reads it, so saving and creating stay
     * blocked while two tabs share a title.
     */
    private boolean dups = false;
    /**
     * Recomputed by every enableButtons call. It is true when any tab title is empty, and in that
     * case New is disabled.
     */
    boolean blankTitle = true;
    private boolean listEntrySelected = false;
    /**
     * Canonical path of the last successful save, or the plain path if canonicalisation failed;
     * stays null until a save succeeds.
     */
    private String savedFilePath = null;
    private JProgressBar progressIndicator = new JProgressBar();

    /**
     * The other constructors all delegate here. Layout errors are sent to Debug instead of being
     * thrown, so the dialog is still built even if jbInit fails partway.
     */
    public PaletteBuilderDialog(Frame frame, String title, boolean modal)
    {
        super(frame, title, modal);
        setResizable(true);

        try
        {
            jbInit();
            pack();
            int height = 400;
            // Width is the height scaled by the constant: 400 * 1.61803398875 = 647.2, truncated
            // to 647, so the dialog opens at 647x400 whatever size pack chose.
            int width = (int)((float)height * 1.61803398875);
            setSize(width, height);
        }
        catch (Exception ex)
        {
            Debug.exception(this, "PaletteBuilderDialog", ex, true);
        }
    }

    /**
     * Opens the dialog with one tab per palette in the given collection. No file path is set, so
     * Save stays disabled until Save As picks a file.
     */
    public PaletteBuilderDialog(Frame frame, String title, boolean modal,
       Palettes palettes)
    {
        this(frame, title, modal);
        buildPalettePanes(palettes);
    }

    /**
     * Loads the single JAR at path and shows its palettes. Because the path is shown in the file
     * label, Save can write straight back to it, and the next chooser starts at that file.
     */
    public PaletteBuilderDialog(Frame frame, String title, boolean modal,
                                String path, String addedPalettesKey)
    {
        this(frame, title, modal);
        LinkedList urls = new LinkedList();
        urls.add(new PalettesFileListEntry(path, path));
        Palettes palettes = Palettes.palettesFactory(
           "com.dormelio.util.imageLoading.palette", urls, true, this,
           addedPalettesKey, null);
        buildPalettePanes(palettes);
        filePath.setText(path);
        defaultDirectory = new File(path);
    }

    /**
     * Builds a modal dialog with no owner frame and an empty title.
     */
    public PaletteBuilderDialog()
    {
        this(null,"",true);
    }

    private void jbInit()
       throws Exception
    {
        JPanel contentPane = new JPanel();
        contentPane.setLayout(new BorderLayout());

        // The tabs or the empty-state label fill the center, below the toolbar and the file-path
        // row.
        contentPane.add(northPanel,BorderLayout.NORTH);
        contentPane.add(centerPanel, BorderLayout.CENTER);

        northPanel.setLayout(new BorderLayout());
        northPanel.add(toolBar, BorderLayout.NORTH);
        northPanel.add(browsePanel, BorderLayout.SOUTH);

        toolBar.setLayout(new BoxLayout(toolBar, BoxLayout.X_AXIS));
        toolBar.add(newButton);
        toolBar.add(loadButton);
        toolBar.add(saveButton);
        toolBar.add(saveAsButton);
        toolBar.add(deleteButton);
        JSeparator sep = new JToolBar.Separator();
        sep.setOrientation(JSeparator.VERTICAL);
        toolBar.add(sep);
        toolBar.add(addButton);
        toolBar.add(Box.createHorizontalGlue());

        browsePanel.setLayout(new GridBagLayout());
        browsePanel.add(filePathLabel, new GridBagConstraint(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE, new Insets(5,5,5,0),0,0));
        browsePanel.add(filePath, new GridBagConstraint(1,0,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL, new Insets(5,5,5,5),0,0));

        centerPanel.setLayout(new GridBagLayout());
        // The no-palettes label and the tabbed pane share grid cell (0,0). enableButtons shows
        // exactly one of them, depending on whether any tab exists.
        centerPanel.add(noPaletteslabel, new GridBagConstraint(0,0,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,0), 0, 0));
        centerPanel.add(palettesTabbedPane, new GridBagConstraint(0,0,1, 1,1.0,1.0,GridBagConstraints.CENTER, GridBagConstraints.BOTH,new Insets(0,0,0,0), 0, 0));
        palettesTabbedPane.setBorder(new EmptyBorder(0, 0, 0, 0));

        progressIndicator.setVisible(false);

        filePathLabel.setText(i18n.getString("PaletteBuilderDialog.filePathLabel"));

        noPaletteslabel.setText(i18n.getString("PaletteBuilderDialog.noPalettes"));
        noPaletteslabel.setHorizontalAlignment(SwingConstants.CENTER);
        noPaletteslabel.setVerticalAlignment(SwingConstants.CENTER);

        initButton(newButton, "newButton", new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                createButton_actionPerformed(e);
            }
        });

        initButton(loadButton, "loadButton", new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                loadButton_actionPerformed(e);
            }
        });

        initButton(addButton, "addButton", new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                addButton_actionPerformed(e);
            }
        });

        initButton(saveButton, "saveButton", new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                saveButton_actionPerformed(e);
            }
        });

        initButton(saveAsButton, "saveAsButton", new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                saveAsButton_actionPerformed(e);
            }
        });

        initButton(deleteButton, "deleteButton", new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                removePaletteButton_actionPerformed(e);
            }
        });

        initButton(okButton, "okButton", new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                okButton_actionPerformed(e);
            }
        });

        // The cancel button's caption starts from the close-button keys; enableButtons later swaps
        // between Close and Cancel text.
        initButton(cancelButton, "closeButton", new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                closeDialog(false);
            }
        });

        palettesTabbedPane.addChangeListener(this);

        // Closing from the window frame does nothing by itself, so the title-bar close goes
        // through closeDialog(false) and can ask about unsaved changes or be cancelled.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                closeDialog(false);
            }
            // Re-evaluates button states once the window is shown, after any constructor has
            // filled the tabs.
            public void windowOpened(WindowEvent e)
            {
                enableButtons();
            }
        });

        filePath.setText("");

        setContent(contentPane);

        // The OK button is the dialog's action button; the cancel/close button and progress bar
        // are placed by EasyDialog.
        this.addActionButton(okButton,true);
        this.addCancelButton(cancelButton);
        this.addPassiveComponent(progressIndicator);

        enableButtons();
    }

    /**
     * Looks up text, icon and tooltip under the keys "PaletteBuilderDialog." + name + "Text",
     * "Icon" and "ToolTip". Each lookup has its own try, so a missing text does not stop the icon
     * or tooltip from being set. The listener is attached in every case.
     */
    private void initButton(final JButton button,String buttonName,ActionListener listener)
    {
        String buttonData = "PaletteBuilderDialog." + buttonName;

        try
        {
            button.setText(i18n.getString(buttonData + "Text"));
        }
        catch (Exception ex) {}
        try
        {
            button.setIcon(i18n.getIcon(buttonData + "Icon"));
            // A button with an icon but no text becomes a square 28x28 rollover button; a button
            // with both keeps its default size.
            if (button.getText() == null || "".equals(button.getText()))
            {
                button.setPreferredSize(new Dimension(28,28));
                RollOverBehavior.install(button);
            }
        }
        catch (Exception ex) {}
        try
        {
            button.setToolTipText(i18n.getString(buttonData + "ToolTip"));
        }
        catch (Exception ex) {}

        button.addActionListener(listener);
    }

    /**
     * With no pending changes OK closes at once. Otherwise the titles and duplicates must pass,
     * and the user is sent through Save As. modifiedData stays true if the chooser was cancelled
     * or the write failed, and the dialog then stays open.
     */
    private void okButton_actionPerformed(ActionEvent e)
    {
        if (modifiedData)
        {
            if (!hasAllTitles()) return;

            enableButtons();

            if (!validateDups(true)) return;

            saveAsButton_actionPerformed(e);
            if (modifiedData) return;
        }

        closeDialog(true);
    }

    /**
     * Hides the dialog, first dealing with unsaved changes when modifiedData is set and Save As is
     * enabled. With save=true the YES answer is assumed without asking. NO falls through to hide
     * and drops the edits; CANCEL keeps the dialog open.
     */
    final void closeDialog(boolean save)
    {
        if (modifiedData && saveAsButton.isEnabled())
        {
            int which = JOptionPane.YES_OPTION;

            if (!save)
            {
                which = ModalDialog.showConfirmDialog(
                   this,
                   i18n.getString("PaletteBuilderDialog.modifiedData"),
                   i18n.getString("PaletteBuilderDialog.modifiedTitle"),
                   JOptionPane.YES_NO_CANCEL_OPTION);
            }

            switch (which)
            {
                case JOptionPane.YES_OPTION:
                    // There is nowhere to save without a file path. The title and duplicate checks
                    // still run so their messages come first; then the error is shown and the
                    // dialog stays open.
                    if (filePath.getText().equals(""))
                    {
                        if (!hasAllTitles()) return;

                        enableButtons();

                        if (!validateDups(true)) return;

                        ModalDialog.showMessageDialog(
                           this,
                           i18n.getString("PaletteBuilderDialog.noSavepath"),
                           i18n.getString("PaletteBuilderDialog.noSavePathTitle"),
                           JOptionPane.ERROR_MESSAGE);
                        return;
                    }

                    saveAs(new File(filePath.getText()));
                    break;

                case JOptionPane.CANCEL_OPTION:
                    // They decided they did not want to close the dialog!
                    return;
            }
        }

        hide();
    }

    /**
     * Writes to the path shown in the label. enableButtons enables this button only while that
     * label is non-blank.
     */
    private void saveButton_actionPerformed(ActionEvent e)
    {
        saveAs(new File(filePath.getText()));
    }

    /**
     * Checks titles and duplicates before opening the chooser, so no file is picked for content
     * that cannot be saved. The chosen name is forced to a .jar suffix, an existing file can be
     * backed up first, and saveAs does the write.
     */
    private void saveAsButton_actionPerformed(ActionEvent e)
    {
        if (!hasAllTitles()) return;

        enableButtons();

        if (!validateDups(true)) return;

        if (defaultDirectory == null)
        {
            defaultDirectory = Platform.getDefaultDir();
        }
        JFileChooser chooser = new CFileChooser(defaultDirectory);
        chooser.setDialogTitle(i18n.getString("PaletteBuilderDialog.saveTitle"));
        // Only the palette file filter is offered; the accept-all filter is removed.
        chooser.resetChoosableFileFilters();
        chooser.removeChoosableFileFilter(
           chooser.getAcceptAllFileFilter());
        chooser.addChoosableFileFilter(new PaletteFileFilter());
        if (defaultDirectory != null && defaultDirectory.exists())
        {
            if (defaultDirectory.isFile())
            {
                chooser.setSelectedFile(defaultDirectory);
                chooser.ensureFileIsVisible(defaultDirectory);
            }
            else
            {
                chooser.setCurrentDirectory(defaultDirectory);
            }
        }

        if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
        {
            File fileToSave = chooser.getSelectedFile();

            // Check file extension
            String fileName = fileToSave.getAbsolutePath();
            // Ensures a .jar suffix without doubling it. "pal.JAR" is cut to "pal" and becomes
            // "pal.jar"; "pal.txt" keeps its name and becomes "pal.txt.jar"; "pal" becomes
            // "pal.jar".
            int cutIndex = fileName.lastIndexOf('.');
            String suffix = cutIndex < 0 ? "" : fileName.substring(cutIndex+1);
            if (!suffix.equalsIgnoreCase("jar"))
            {
                suffix = "jar";
            }
            else
            {
                fileName = fileName.substring(0,cutIndex);
            }
            fileToSave = new File(fileName + "." + suffix);

            if (fileToSave.exists())
            {
                // YES copies the old file to a backup and then overwrites it. NO overwrites
                // without a backup. CANCEL abandons the save.
                int which = ModalDialog.showConfirmDialog(
                   this,
                   i18n.getString("PaletteBuilderDialog.existsMessage"),
                   i18n.getString("PaletteBuilderDialog.existsTitle"),
                   JOptionPane.YES_NO_CANCEL_OPTION);

                switch (which)
                {
                    case JOptionPane.YES_OPTION:
                        // Copy the existing file to a backup
                        FileInputStream in = null;
                        FileOutputStream out = null;

                        try
                        {
                            // Backup names are tried in order, "pal.0.jar", "pal.1.jar", up to
                            // "pal.999.jar". The first name that does not exist receives a byte
                            // copy. If all 1000 exist, no backup is made but the save still goes
                            // ahead.
                            for (int i=0; i<1000; i++)
                            {
                                File renameFile = new File(fileName + "." + i + "." + suffix);
                                if (!renameFile.exists())
                                {
                                    out = new FileOutputStream(renameFile);
                                    in = new FileInputStream(fileToSave);
                                    // The buffer holds between 1 and 100000 bytes, sized from
                                    // available(). A file of 0 bytes still gets a 1-byte buffer,
                                    // so read can return -1 and end the loop.
                                    byte buffer[] = new byte[Math.max(1, Math.min(100000,in.available()))];
                                    int bytesRead = 0;
                                    while (true)
                                    {
                                        try
                                        {
                                            bytesRead = in.read(buffer);
                                        }
                                        catch (EOFException ex)
                                        {
                                            break;
                                        }
                                        if (bytesRead < 0)
                                        {
                                            break;
                                        }
                                        else
                                        if (bytesRead > 0)
                                        {
                                            out.write(buffer,0,bytesRead);
                                        }
                                    }
                                    buffer = null;
                                    out.close();
                                    in.close();
                                    break;
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            // A failed backup is only reported to Debug; the overwrite below still
                            // happens.
                            Debug.exception(this, "saveAsButton_actionPerformed", ex, true);
                        }
                        finally
                        {
                            try
                            {
                                if (in != null) in.close();
                                if (out != null) out.close();
                            }
                            catch (Exception ex)
                            {
                                Debug.exception(this, "saveAsButton_actionPerformed", ex, true);
                            }
                        }

                        break;

                    case JOptionPane.CANCEL_OPTION:
                        return;

                        // default handles NO_OPTION, the old file is overwritten
                }
            }

            // Reached by YES, by NO, or when the target does not yet exist.
            saveAs(fileToSave);
        }
    }

    /**
     * Replaces all tabs with newly chosen files. If a file path is shown, the user must confirm
     * first. Clearing the tabs makes the add flow below treat a single chosen file as the new save
     * path.
     */
    private void loadButton_actionPerformed(ActionEvent e)
    {
        if (!filePath.getText().equals(""))
        {
            int option = ModalDialog.showConfirmDialog(this,
               i18n.getString("PaletteBuilderDialog.willOverwrite",
                              filePath.getText()),
               i18n.getString("PaletteBuilderDialog.willOverwriteTitle"),
               JOptionPane.OK_CANCEL_OPTION,
               JOptionPane.WARNING_MESSAGE);

            if (option != JOptionPane.OK_OPTION) return;
        }

        filePath.setText("");
        palettesTabbedPane.removeAll();
        addButton_actionPerformed(e);
    }

    /**
     * Adds palettes from one or more chosen files as new tabs. Only entries that are regular files
     * are used, and the folder of the last one becomes the next starting directory.
     */
    private void addButton_actionPerformed(ActionEvent e)
    {
        File[] files;

        if (defaultDirectory == null)
        {
            defaultDirectory = Platform.getDefaultDir();
        }
        JFileChooser chooser = new CFileChooser(defaultDirectory);
        chooser.setDialogTitle(i18n.getString("PaletteBuilderDialog.loadTitle"));
        chooser.resetChoosableFileFilters();
        chooser.removeChoosableFileFilter(chooser.getAcceptAllFileFilter());
        chooser.addChoosableFileFilter(new PaletteFileFilter());
        chooser.setMultiSelectionEnabled(true);

        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
        {
            files = chooser.getSelectedFiles();
            // Some choosers return an empty multi-selection for a single pick, so the single
            // selected file is used instead.
            if (files.length == 0)
            {
                files = new File[1];
                files[0] = chooser.getSelectedFile();
            }

            ArrayList urls = new ArrayList();
            for (int i=0; i<files.length; i++)
            {
                if (files[i].isFile())
                {
                    urls.add(new PalettesFileListEntry(
                       files[i].getAbsolutePath(), files[i].getAbsolutePath()));
                    defaultDirectory = new File(files[i].getParent());
                }
            }

            boolean noFiles = true;
            // The file label is set only when loading into an empty dialog from exactly one file.
            // Adding to existing tabs or loading several files leaves the path unchanged, so Save
            // then needs Save As.
            if (palettesTabbedPane.getTabCount() == 0 && urls.size() > 0)
            {
                modifiedData = false;
                if (files.length == 1)
                {
                    filePath.setText(((PalettesFileListEntry)urls.get(0)).getPath());
                }
            }
            if (urls.size() > 0)
            {
                Palettes palettes = Palettes.palettesFactory(
                    "com.dormelio.util.imageLoading.palette", urls, true, this,
                    "",/*addedPalettesKey*/ null);
                buildPalettePanes(palettes);
                // The no-files message appears only if the tabbed pane is still empty after
                // building. When tabs already existed, any completed add marks the data modified
                // through paletteChanged.
                noFiles = palettesTabbedPane.getTabCount() == 0;
            }

            if (noFiles)
            {
                ModalDialog.showMessageDialog(this,
                   i18n.getString("PaletteBuilderDialog.noFilesAdded"),
                   i18n.getString("PaletteBuilderDialog.noFilesAddedTitle"),
                   JOptionPane.INFORMATION_MESSAGE);
            }
            else
            {
                paletteChanged();
            }
        }

        // Runs even when the chooser was cancelled, so a duplicate title among the tabs is always
        // announced.
        validateDups(true);
    }

    /**
     * Adds one tab per palette entry, titled from its pane, and then treats the result as
     * unmodified. Callers that want the load to count as a change call paletteChanged afterwards.
     */
    private void buildPalettePanes(Palettes palettes)
    {
        Iterator iter = palettes.paletteEntryIterator();
        while (iter.hasNext())
        {
            PaletteEntry palette = (PaletteEntry)iter.next();
            PaletteBuilderPane pane = new PaletteBuilderPane(palette,this);
            pane.setBorder(BorderFactory.createEmptyBorder(6,10,10,10));
            palettesTabbedPane.add(pane.getTitle(), pane);
            // Re-syncs the tab title with the pane's title through the same path that later title
            // edits take.
            titleChanged(pane.getTitle(), pane);
        }
        modifiedData = false;
        enableButtons();
    }

    /**
     * Public callback taking a pane's new title. A pane that is not among the tabs (index -1) is
     * ignored, and the tab is only touched when its title actually differs.
     */
    public void titleChanged(String title,PaletteBuilderPane pane)
    {
        int tabIndex = palettesTabbedPane.indexOfComponent(pane);
        if (tabIndex >= 0 && !palettesTabbedPane.getTitleAt(tabIndex).equals(title))
        {
            palettesTabbedPane.setTitleAt(tabIndex, title);
        }
    }

    /**
     * Removes the selected tab after confirmation and marks the data modified. Duplicate detection
     * then reruns without messages, so a title that is no longer shared clears the dups flag.
     */
    private void removePaletteButton_actionPerformed(ActionEvent e)
    {
        int tabIndex = palettesTabbedPane.getSelectedIndex();
        if (tabIndex >= 0)
        {
            if (ModalDialog.showConfirmDialog(this,
                i18n.getString("PaletteBuilderDialog.confirm", palettesTabbedPane.getTitleAt(tabIndex)),
                i18n.getString("PaletteBuilderDialog.confirmTitle"),
                JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
            {
                 palettesTabbedPane.removeTabAt(tabIndex);
                 paletteChanged();
            }
        }

        validateDups(false);
        enableButtons();
    }

    /**
     * Refuses to add a tab while any titles clash. The new pane gets a null entry and is selected.
     * modifiedData is not set here, so the pane's own edits decide when saving becomes possible.
     */
    private void createButton_actionPerformed(ActionEvent e)
    {
        if (!validateDups(true)) return;

        PaletteBuilderPane pane = new PaletteBuilderPane(null,this);
        pane.setBorder(BorderFactory.createEmptyBorder(6,10,10,10));
        palettesTabbedPane.add(pane.getTitle(), pane);
        palettesTabbedPane.setSelectedComponent(pane);

        enableButtons();
    }

    /**
     * Scans the tabs in order and stops at the first empty title: it selects that tab, shows an
     * error and returns false. With no tabs it returns true.
     */
    private boolean hasAllTitles()
    {
        boolean blankTitle = false;

        for(int i=0;i<palettesTabbedPane.getTabCount();i++)
        {
            if (palettesTabbedPane.getTitleAt(i).equals(""))
            {
                blankTitle = true;
                palettesTabbedPane.setSelectedIndex(i);
                ModalDialog.showMessageDialog(this,
                   i18n.getString("PaletteBuilderDialog.emptyTitle"),
                   i18n.getString("PaletteBuilderDialog.emptyTitleTitle"),
                   JOptionPane.ERROR_MESSAGE);
                break;
            }
        }

        return !blankTitle;
    }

    /**
     * Sets every button from current state. Delete needs at least one tab. Save as and OK need
     * modifiedData, no duplicates and at least one entry across all tabs. Save also needs a
     * non-blank path. New needs either no tabs, or no blank titles and no duplicates.
     */
    public void enableButtons()
    {
        boolean valid = palettesTabbedPane.getTabCount() > 0;
        boolean dataToSave = !dups && entriesCount() > 0;

        blankTitle = false;
        for(int i=0;i<palettesTabbedPane.getTabCount();i++)
        {
            if (palettesTabbedPane.getTitleAt(i).equals(""))
            {
                blankTitle = true;
                break;
            }
        }

        deleteButton.setEnabled(valid);
        saveButton.setEnabled(modifiedData && dataToSave && valid && !"".equals(filePath.getText().trim()));
        saveAsButton.setEnabled(modifiedData && valid && dataToSave);
        newButton.setEnabled(palettesTabbedPane.getTabCount() == 0 || (!blankTitle && !dups));
        saveButton.setToolTipText(i18n.getString("PaletteBuilderDialog.saveButtonToolTip",filePath.getText()));

        noPaletteslabel.setVisible(!valid);
        palettesTabbedPane.setVisible(valid);
        okButton.setEnabled(modifiedData && dataToSave);
        // The cancel button reads Cancel only while there are tabs with unsaved edits; otherwise
        // it reads Close, because closing then loses nothing.
        if (valid && modifiedData)
        {
            cancelButton.setText(cancelButtonText);
            cancelButton.setToolTipText(cancelButtonToolTip);
        }
        else
        {
            cancelButton.setText(closeButtonText);
            cancelButton.setToolTipText(closeButtonToolTip);
        }
    }

    /**
     * Totals the entries of every tab's table model by walking each iterator, since only an
     * iterator is used. Every tab component is cast to PaletteBuilderPane.
     */
    private int entriesCount()
    {
        int entryCount = 0;

        for (int paletteIndex = 0; paletteIndex < palettesTabbedPane.getTabCount(); paletteIndex++)
        {
            PaletteBuilderPane pane =
               (PaletteBuilderPane)palettesTabbedPane.getComponentAt(paletteIndex);
            PropertyTableModel model = pane.getPropertyTableModel();

            for (Iterator entryIterator = model.iterator(); entryIterator.hasNext(); entryCount++)
            {
                entryIterator.next();
            }
        }

        return entryCount;
    }

    /**
     * Writes all tabs into one ZIP/JAR at file. The same title and duplicate checks run first, and
     * the parent folder must exist. An existing file must be writable. On success modifiedData is
     * cleared, and both the label and defaultDirectory point at the saved file.
     */
    private void saveAs(File file)
    {
        ZipEntry zipEntry;
        ZipOutputStream out = null;
        int sequence = 0;
        String packagePath = "com.dormelio.util.imageLoading.palette";

        if (!hasAllTitles()) return;

        if (!validateDups(true)) return;

        // Tab n is stored under this path turned into folders. With two tabs the entries are
        // com/dormelio/util/imageLoading/palette/0/Palette.properties, then /1/Palette.properties,
        // each followed by its images.
        packagePath = packagePath.replace('.', '/');
        File dir = new File(file.getParent());
        if (!dir.exists())
        {
            ModalDialog.showMessageDialogAsync(JOptionPane.PLAIN_MESSAGE,
               this, i18n.getString("PaletteBuilderDialog.noParentFolder",dir.getAbsolutePath()));
            return;
        }

        if (file.exists() && !file.canWrite())
        {
            ModalDialog.showMessageDialogAsync(JOptionPane.PLAIN_MESSAGE,
               this, i18n.getString("PaletteBuilderDialog.cannotWrite",file.getAbsolutePath()));
            return;
        }

        try
        {
            // The file is truncated here. From this point a failure leaves a partial archive, and
            // modifiedData stays true.
            out = new ZipOutputStream(
               new BufferedOutputStream(
                  new FileOutputStream(file)));

            Format fmt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
               DateFormat.MEDIUM);
            out.setComment("vClass Palette JAR: " + file.getName()
               + ", Created: " + fmt.format(new Date()));

            for (int paletteIndex = 0; paletteIndex < palettesTabbedPane.getTabCount(); paletteIndex++)
            {
                PaletteBuilderPane pane =
                   (PaletteBuilderPane)palettesTabbedPane.getComponentAt(paletteIndex);
                PropertyTableModel model = pane.getPropertyTableModel();
                Properties properties = model.createProperties();

                String entryPath =
                   packagePath + '/' + sequence + '/';

                zipEntry = new ZipEntry(entryPath + "Palette.properties");
                out.putNextEntry(zipEntry);
                Compatibility.storeProperties(properties,out,"Palette.properties for " + model.getTitle());
                out.closeEntry();

                for (Iterator entryIterator = model.iterator(); entryIterator.hasNext(); )
                {
                    PropertyTableEntry propertyTableEntry = (PropertyTableEntry)entryIterator.next();
                    ImageData data = propertyTableEntry.getData();
                    // Each image is stored under its own pathname inside the tab's folder, next to
                    // that tab's Palette.properties.
                    zipEntry = new ZipEntry(entryPath + data.getPathname());
                    out.putNextEntry(zipEntry);
                    out.write(data.getImageBytes());
                    out.closeEntry();

                }

                sequence++;
            }

            // Write a manifest
            zipEntry = new ZipEntry("META-INF/MANIFEST.MF");
            out.putNextEntry(zipEntry);
            out.write(MANIFEST_HEADER.getBytes());
            out.closeEntry();

            modifiedData = false;
            try
            {
                // The canonical form is preferred for the label and getSavedFilePath; the plain
                // path is used if resolving it throws.
                savedFilePath = file.getCanonicalPath();
            }
            catch (Exception e)
            {
                savedFilePath = file.getPath();
            }

            filePath.setText(savedFilePath);
            defaultDirectory = file;
        }
        catch (Exception e)
        {
            // Errors are shown with their message. The label and modified flag keep their earlier
            // values, so the user can retry.
            ModalDialog.showMessageDialog(this,
               i18n.getString("PaletteBuilderDialog.saveAsError", e.getMessage()));
        }
        finally
        {
            try
            {
                // finish completes the ZIP central directory before close, and it runs even after
                // a write error.
                if (out != null)
                {
                    out.finish();
                    out.close();
                }
            }
            catch (Exception ex)
            {
                Debug.exception(this, "saveAs", ex, true);
            }
        }

        // Refreshes buttons after success or failure, but not after the early returns above.
        enableButtons();
    }

    /**
     * Null until a save succeeds in this dialog instance.
     */
    public String getSavedFilePath()
    {
        return savedFilePath;
    }

    /**
     * Public callback that marks content as changed, which enables Save, Save As and OK when the
     * other conditions hold.
     */
    public void paletteChanged()
    {
        modifiedData = true;
        enableButtons();
    }

    /**
     * Sets dups when any two tabs share a title, selects the first later tab holding a repeat, and
     * returns false in that case. With titles A, B, A, pass i=0 finds j=2, selects tab 2 and sets
     * dups. The message per repeated title appears only when announce is true and no title is
     * blank; otherwise hasAllTitles reports the blank one.
     */
    public boolean validateDups(boolean announce)
    {
        String title;
        int titleCount;

        dups = false;
        for (int i=0; i<palettesTabbedPane.getComponentCount(); i++)
        {
            title = palettesTabbedPane.getTitleAt(i);
            titleCount = 0;
            boolean firstDupIndex = true;
            for (int j=i+1; j<palettesTabbedPane.getComponentCount(); j++)
            {
                if (title.equals(palettesTabbedPane.getTitleAt(j)))
                {
                    titleCount++;
                    if (firstDupIndex)
                    {
                        palettesTabbedPane.setSelectedIndex(j);
                        firstDupIndex = false;
                    }
                }
            }
            if (titleCount > 0)
            {
                if (announce && hasAllTitles())
                {
                    ModalDialog.showMessageDialog(this,
                       i18n.getString("PaletteBuilderDialog.duplicate", title),
                       i18n.getString("PaletteBuilderDialog.duplicateTitle"),
                       JOptionPane.ERROR_MESSAGE);
                }
                dups = true;
            }
        }

        // Buttons are refreshed here, so New, Save and OK react to the new dups value even when no
        // message is shown.
        enableButtons();

        return !dups;
    }

    /**
     * Resets the bar to min with no text shown. When the bar first becomes visible, its parent is
     * invalidated so the layout makes room for it.
     */
    public void progressShow(int min, int max)
    {
        progressIndicator.setMinimum(min);
        progressIndicator.setMaximum(max);
        progressIndicator.setValue(min);
        progressIndicator.setString("");
        progressIndicator.setStringPainted(false);
        progressIndicator.setEnabled(true);
        if (!progressIndicator.isVisible())
        {
            progressIndicator.setVisible(true);
            progressIndicator.getParent().invalidate();
        }
    }

    /**
     * Values outside the current min..max are ignored rather than clamped. A null message keeps
     * the earlier text, and a non-null one turns text painting on.
     */
    public void progressAdvance(int val, String msg)
    {
        if (val >= progressIndicator.getMinimum() &&
            val <= progressIndicator.getMaximum())
        {
            progressIndicator.setValue(val);
        }
        if (msg != null)
        {
            progressIndicator.setString(msg);
            progressIndicator.setStringPainted(true);
        }
    }

    /**
     * Invalidates the parent only when the bar was visible, so repeated calls do nothing.
     */
    public void progressHide()
    {
        if (progressIndicator.isVisible())
        {
            progressIndicator.setVisible(false);
            progressIndicator.getParent().invalidate();
        }
    }

    /**
     * A tab switch is mapped to the newly selected pane, and that pane is asked for its selected
     * image data. Sources other than the tabbed pane are used as they are, if they are panes.
     */
    public void stateChanged(ChangeEvent e)
    {
        Object obj = e.getSource();

        if (obj instanceof JTabbedPane)
        {
            obj = palettesTabbedPane.getSelectedComponent();
        }

        if (obj instanceof PaletteBuilderPane)
        {
            PaletteBuilderPane pane = (PaletteBuilderPane)obj;
            pane.getSelectedImageData();
        }
    }
}
