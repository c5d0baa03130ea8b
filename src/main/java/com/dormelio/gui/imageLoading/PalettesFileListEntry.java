package com.dormelio.gui.imageLoading;

/**
 * A palette file (JAR or ZIP) to read, with the name it is known by.
 */
public class PalettesFileListEntry
{
    private String path;
    private String name;

    /**
     * @param path the path of the palette file
     * @param name the name of the entry
     */
    public PalettesFileListEntry(String path, String name)
    {
        this.path = path;
        this.name = name;
    }

    public String getPath()
    {
        return path;
    }
}
