package com.dormelio.gui.imageLoading;

import com.dormelio.compatibility.CFileChooser;
import com.dormelio.gui.ModalDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Files;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * The editor of one palette, shown as a tab of the PaletteBuilderDialog: its
 * title, a table of its images with their captions (the captions can be
 * edited), a preview of the selected image, and buttons to add and remove
 * images.  Every change is reported to the PaletteModificationListener.
 */
public class PaletteBuilderPane extends JPanel
{
    private static final int PREVIEW_SIZE = 128;

    /** The folder images were last added from, shared by all panes. */
    private static File lastDirectory = null;

    private I18n i18n = new I18n(this);
    private PaletteModificationListener listener;
    private PropertyTableModel model = new PropertyTableModel();
    private JTextField titleField = new JTextField();
    private JTable table = new JTable(model);
    private JLabel preview = new JLabel();
    private JButton addButton = new JButton();
    private JButton removeButton = new JButton();

    /**
     * @param palette the palette to edit, or null for a new, untitled one
     * @param listener told about every change
     */
    public PaletteBuilderPane(PaletteEntry palette, PaletteModificationListener listener)
    {
        super(new BorderLayout(6, 6));
        this.listener = listener;

        if (palette != null)
            model.loadPaletteEntry(palette, this);
        else
            model.setTitle("");

        JPanel north = new JPanel(new BorderLayout(6, 0));
        north.add(new JLabel(i18n.getString("PaletteBuilderPane.titleLabel")), BorderLayout.WEST);
        titleField.setText(model.getTitle());
        north.add(titleField, BorderLayout.CENTER);
        add(north, BorderLayout.NORTH);

        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        add(new JScrollPane(table), BorderLayout.CENTER);

        preview.setPreferredSize(new Dimension(PREVIEW_SIZE, PREVIEW_SIZE));
        preview.setHorizontalAlignment(SwingConstants.CENTER);
        preview.setBorder(BorderFactory.createEtchedBorder());
        add(preview, BorderLayout.EAST);

        addButton.setText(i18n.getString("PaletteBuilderPane.addImage"));
        removeButton.setText(i18n.getString("PaletteBuilderPane.removeImage"));
        removeButton.setEnabled(false);
        JPanel buttons = new JPanel();
        buttons.add(addButton);
        buttons.add(removeButton);
        add(buttons, BorderLayout.SOUTH);

        titleField.getDocument().addDocumentListener(new DocumentListener()
        {
            public void insertUpdate(DocumentEvent e)
            {
                titleEdited();
            }

            public void removeUpdate(DocumentEvent e)
            {
                titleEdited();
            }

            public void changedUpdate(DocumentEvent e)
            {
            }
        });

        // The model does not report caption edits itself, so the end of an edit is watched.
        table.getDefaultEditor(model.getColumnClass(PropertyTableModel.TEXT_COLUMN))
            .addCellEditorListener(new CellEditorListener()
        {
            public void editingStopped(ChangeEvent e)
            {
                PaletteBuilderPane.this.listener.paletteChanged();
            }

            public void editingCanceled(ChangeEvent e)
            {
            }
        });

        table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                removeButton.setEnabled(getSelectedImageData() != null);
            }
        });

        addButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                addImages();
            }
        });

        removeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                ImageData data = getSelectedImageData();
                if (data != null)
                    model.deleteEntry(data.getName());
            }
        });

        // Registered last, so loading the palette above counts as no change.
        model.addTableModelListener(new TableModelListener()
        {
            public void tableChanged(TableModelEvent e)
            {
                PaletteBuilderPane.this.listener.paletteChanged();
            }
        });
    }

    /**
     * @return the title of the palette
     */
    public String getTitle()
    {
        return model.getTitle();
    }

    /**
     * @return the model holding the palette's images and captions
     */
    public PropertyTableModel getPropertyTableModel()
    {
        return model;
    }

    /**
     * Gives the image of the selected row and shows it in the preview.
     *
     * @return the selected image, or null if no row is selected
     */
    public ImageData getSelectedImageData()
    {
        PropertyTableEntry entry = model.getEntry(table.getSelectedRow());
        ImageData data = entry == null ? null : entry.getData();
        preview.setIcon(data == null ? null : data.getImageIcon(PREVIEW_SIZE, PREVIEW_SIZE));
        return data;
    }

    private void titleEdited()
    {
        model.setTitle(titleField.getText());
        listener.titleChanged(model.getTitle(), this);
        listener.paletteChanged();
    }

    /**
     * Lets the user choose image files and adds them at the end of the
     * palette.
     */
    private void addImages()
    {
        if (lastDirectory == null)
            lastDirectory = Platform.getDefaultDir();
        JFileChooser chooser = new CFileChooser(lastDirectory);
        chooser.setDialogTitle(i18n.getString("PaletteBuilderPane.addTitle"));
        chooser.setMultiSelectionEnabled(true);
        chooser.setAcceptAllFileFilterUsed(false);
        ImageFileFilter filter = new ImageFileFilter();
        filter.addChoosableFileFilter(chooser, PREVIEW_SIZE, PREVIEW_SIZE);
        try
        {
            if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
                return;
            File[] files = filter.getFiles();
            if (files.length == 0 || files[0] == null)
                files = chooser.getSelectedFiles();
            for (int i = 0; i < files.length && files[i] != null; i++)
            {
                File f = files[i];
                lastDirectory = f.getParentFile();
                ImageData data = new ImageData(Files.readAllBytes(f.toPath()), f.getName(),
                    f.getPath(), f.toURI().toString(), null);
                if (!data.hasImage())
                    continue;
                try
                {
                    model.addEntry(data, this);
                }
                catch (RuntimeException ex)
                {
                    // A second image with the same name is refused by the model.
                    ModalDialog.showMessageDialog(this, ex.getMessage(),
                        i18n.getString("PaletteBuilderPane.addTitle"), JOptionPane.ERROR_MESSAGE);
                }
            }
        }
        catch (Exception ex)
        {
            // The user cancelled at the image-too-large question, or a file could not be read.
            Debug.exception(this, "addImages", ex, true);
        }
        finally
        {
            filter.dispose();
        }
    }
}
