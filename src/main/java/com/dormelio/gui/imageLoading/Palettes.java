package com.dormelio.gui.imageLoading;

import com.dormelio.util.Debug;

import java.awt.Component;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JComponent;

/**
 * Reads palette files into {@link PaletteEntry} objects.  A palette file is
 * a JAR or ZIP holding one folder per palette under the base package folder
 * (for example <code>com/dormelio/util/imageLoading/palette/0/</code>); each
 * folder holds the images and an optional <code>Palette.properties</code>
 * with the title, the order and the captions.
 */
public class Palettes
{
    private static final String PROPERTIES_NAME = "Palette.properties";

    private ArrayList entries = new ArrayList();

    private Palettes()
    {
    }

    /**
     * Reads the palettes of the listed files.  A file that cannot be read is
     * logged and passed over.
     *
     * @param basePackage the package whose folders hold the palettes
     * @param files the PalettesFileListEntry objects to read
     * @param editable whether the palettes may be edited
     * @param listener told about the progress (one step per file), or null;
     *                 when it is a component it is the parent of the
     *                 image-too-large question
     * @param addedPalettesKey the key under which the caller keeps its list of
     *                 added palettes; reading does not use it
     * @param hostPane the pane that will show the images, or null
     * @return the palettes read
     */
    public static Palettes palettesFactory(String basePackage, List files, boolean editable,
        PaletteModificationListener listener, String addedPalettesKey, JComponent hostPane)
    {
        Palettes palettes = new Palettes();
        Component host = listener instanceof Component ? (Component)listener : null;

        if (listener != null)
            listener.progressShow(0, files.size());
        for (int i = 0; i < files.size(); i++)
        {
            String path = ((PalettesFileListEntry)files.get(i)).getPath();
            if (listener != null)
                listener.progressAdvance(i, path);
            try
            {
                palettes.read(new File(path), basePackage, editable, host, hostPane);
            }
            catch (Exception ex)
            {
                Debug.exception(Palettes.class, "palettesFactory", ex, true, path);
            }
        }
        if (listener != null)
            listener.progressHide();
        return palettes;
    }

    /**
     * @return an iterator over the PaletteEntry objects, in file and folder order
     */
    public Iterator paletteEntryIterator()
    {
        return entries.iterator();
    }

    private void read(File file, String basePackage, boolean editable, Component host,
        JComponent hostPane) throws Exception
    {
        if (!file.isFile())
            return;
        String baseDir = basePackage.replace('.', '/') + '/';
        ZipFile zip = new ZipFile(file);
        try
        {
            // Folder name -> its entries; sorted so that folder "0" comes before "1".
            TreeMap folders = new TreeMap();
            for (Enumeration en = zip.entries(); en.hasMoreElements();)
            {
                ZipEntry ze = (ZipEntry)en.nextElement();
                String name = ze.getName();
                if (ze.isDirectory() || !name.startsWith(baseDir))
                    continue;
                String rest = name.substring(baseDir.length());
                int slash = rest.indexOf('/');
                if (slash <= 0 || rest.indexOf('/', slash + 1) >= 0)
                    continue;
                String folder = rest.substring(0, slash);
                if (!folders.containsKey(folder))
                    folders.put(folder, new ArrayList());
                ((ArrayList)folders.get(folder)).add(ze);
            }

            for (Iterator it = folders.keySet().iterator(); it.hasNext();)
            {
                String folder = (String)it.next();
                ArrayList list = (ArrayList)folders.get(folder);

                Properties props = null;
                for (int i = 0; i < list.size(); i++)
                {
                    ZipEntry ze = (ZipEntry)list.get(i);
                    if (ze.getName().endsWith('/' + PROPERTIES_NAME))
                    {
                        props = new Properties();
                        InputStream in = zip.getInputStream(ze);
                        try
                        {
                            props.load(in);
                        }
                        finally
                        {
                            in.close();
                        }
                    }
                }

                PaletteEntry entry = new PaletteEntry(basePackage + '.' + folder, props, hostPane);
                entry.setEditable(editable);
                for (int i = 0; i < list.size(); i++)
                {
                    ZipEntry ze = (ZipEntry)list.get(i);
                    String fileName = ze.getName().substring(ze.getName().lastIndexOf('/') + 1);
                    if (fileName.equals(PROPERTIES_NAME) || !ImageFileFilter.isValidExtension(fileName))
                        continue;
                    byte[] bytes;
                    InputStream in = zip.getInputStream(ze);
                    try
                    {
                        bytes = in.readAllBytes();
                    }
                    finally
                    {
                        in.close();
                    }
                    String url = "jar:" + file.toURI() + "!/" + ze.getName();
                    ImageData data = new ImageData(bytes, fileName, file.getPath(), url, null);
                    if (!data.hasImage())
                        continue;
                    if (entry.addImage(data, host).isStop())
                        break;
                }
                if (!entry.isEmpty())
                    entries.add(entry);
            }
        }
        finally
        {
            zip.close();
        }
    }
}
