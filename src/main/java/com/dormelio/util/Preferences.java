package com.dormelio.util;

import java.awt.Rectangle;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * User settings: named string values kept in a properties file. The file is
 * read by {@link #load()} (from the first alternate file when the main one
 * does not exist yet) and written by {@link #save()}. Each change of a
 * setting is reported to the listeners of that setting and to those of all
 * settings, as a property change event named after the setting, with the old
 * and new string values.
 */
public class Preferences
{
    /** The settings */
    private Properties settings = new Properties();

    /** The file the settings are loaded from and saved to, or null */
    private File file = null;

    /** Files to load from when the main file does not exist */
    private ArrayList alternates = new ArrayList();

    /** Header line of the saved file */
    private String comments = null;

    /** Setting change listeners */
    private PropertyChangeSupport listeners = new PropertyChangeSupport(this);

    /**
     * Creates empty preferences with no file.
     */
    public Preferences()
    {
    }

    /**
     * Creates a copy of the settings, file names and comments of another
     * preferences object. Listeners are not copied.
     */
    public Preferences(Preferences copy)
    {
        synchronized (copy)
        {
            settings.putAll(copy.settings);
            file = copy.file;
            alternates.addAll(copy.alternates);
            comments = copy.comments;
        }
    }

    /**
     * Sets the header line of the saved file.
     */
    public void setComments(String comments)
    {
        this.comments = comments;
    }

    /**
     * Sets the file to load from and save to; <code>null</code> for none.
     */
    public void setFile(File file)
    {
        this.file = file;
    }

    /**
     * Adds a file to load from when the main file does not exist. Alternates
     * are tried in the order they were added.
     */
    public void addAlternateFile(File alt)
    {
        alternates.add(alt);
    }

    /**
     * Reads the settings from the file, or from the first existing alternate
     * file. Settings read replace those of the same name; listeners are told
     * of each change.
     *
     * @throws IOException if the file cannot be read.
     */
    public void load() throws IOException
    {
        File from = null;

        if (file != null && file.isFile())
        {
            from = file;
        }
        else if (file != null)
        {
            for (Iterator i = alternates.iterator(); i.hasNext() && from == null; )
            {
                File alt = (File)i.next();
                if (alt != null && alt.isFile())
                    from = alt;
            }
        }

        if (from == null)
            return;

        Properties loaded = new Properties();
        InputStream in = new FileInputStream(from);
        try
        {
            loaded.load(in);
        }
        finally
        {
            in.close();
        }

        for (Iterator i = loaded.entrySet().iterator(); i.hasNext(); )
        {
            Map.Entry ent = (Map.Entry)i.next();
            setSetting((String)ent.getKey(), ent.getValue());
        }
    }

    /**
     * Writes the settings to the file, creating its folder if needed. Does
     * nothing when there is no file.
     *
     * @throws IOException if the file cannot be written.
     */
    public void save() throws IOException
    {
        if (file == null)
            return;

        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.isDirectory())
            dir.mkdirs();

        Properties copy = new Properties();
        synchronized (this)
        {
            copy.putAll(settings);
        }

        OutputStream out = new FileOutputStream(file);
        try
        {
            copy.store(out, comments);
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Sets every setting of <code>prefs</code> here; listeners are told of
     * each change.
     */
    public void setSettings(Preferences prefs)
    {
        Properties copy = new Properties();
        synchronized (prefs)
        {
            copy.putAll(prefs.settings);
        }

        for (Iterator i = copy.entrySet().iterator(); i.hasNext(); )
        {
            Map.Entry ent = (Map.Entry)i.next();
            setSetting((String)ent.getKey(), ent.getValue());
        }
    }

    /**
     * The value of a setting, or <code>null</code> if it is not set.
     */
    public synchronized String getSetting(String name)
    {
        return settings.getProperty(name);
    }

    /**
     * The value of a setting, or <code>dft</code> if it is not set.
     */
    public synchronized String getSetting(String name, String dft)
    {
        return settings.getProperty(name, dft);
    }

    /**
     * A setting as a boolean ("true" or "false"), or <code>dft</code> if it is
     * not set or is neither.
     */
    public boolean getBooleanSetting(String name, boolean dft)
    {
        return booleanValue(getSetting(name), dft);
    }

    /**
     * A setting as an integer, or <code>dft</code> if it is not set or is not
     * a number.
     */
    public int getIntegerSetting(String name, int dft)
    {
        return integerValue(getSetting(name), dft);
    }

    /**
     * A setting as a rectangle (stored as "x,y,width,height"), or
     * <code>dft</code> if it is not set or not in that form.
     */
    public Rectangle getRectangleSetting(String name, Rectangle dft)
    {
        String value = getSetting(name);

        if (value == null)
            return dft;

        StringTokenizer tok = new StringTokenizer(value, ",");
        if (tok.countTokens() != 4)
            return dft;

        try
        {
            return new Rectangle(Integer.parseInt(tok.nextToken().trim()),
                                 Integer.parseInt(tok.nextToken().trim()),
                                 Integer.parseInt(tok.nextToken().trim()),
                                 Integer.parseInt(tok.nextToken().trim()));
        }
        catch (NumberFormatException nfx)
        {
            return dft;
        }
    }

    /**
     * Sets a setting. A rectangle is stored as "x,y,width,height", any other
     * value as its string form; <code>null</code> removes the setting.
     * Listeners are told if the stored value changes.
     */
    public void setSetting(String name, Object value)
    {
        String newValue;

        if (value instanceof Rectangle)
        {
            Rectangle r = (Rectangle)value;
            newValue = r.x + "," + r.y + "," + r.width + "," + r.height;
        }
        else if (value != null)
        {
            newValue = value.toString();
        }
        else
        {
            newValue = null;
        }

        String oldValue;
        synchronized (this)
        {
            if (newValue == null)
                oldValue = (String)settings.remove(name);
            else
                oldValue = (String)settings.setProperty(name, newValue);
        }

        // PropertyChangeSupport fires only when old and new values differ.
        if (oldValue != null || newValue != null)
            listeners.firePropertyChange(name, oldValue, newValue);
    }

    /**
     * Adds a listener told of changes to every setting.
     */
    public void addSettingChangeListener(PropertyChangeListener l)
    {
        listeners.addPropertyChangeListener(l);
    }

    /**
     * Adds a listener told of changes to one setting.
     */
    public void addSettingChangeListener(String name, PropertyChangeListener l)
    {
        listeners.addPropertyChangeListener(name, l);
    }

    public void removeSettingChangeListener(PropertyChangeListener l)
    {
        listeners.removePropertyChangeListener(l);
    }

    public void removeSettingChangeListener(String name, PropertyChangeListener l)
    {
        listeners.removePropertyChangeListener(name, l);
    }

    /**
     * A setting value (a Number or its string form) as an integer, or
     * <code>dft</code> if it is neither.
     */
    public static int integerValue(Object value, int dft)
    {
        if (value instanceof Number)
            return ((Number)value).intValue();

        if (value != null)
        {
            try
            {
                return Integer.parseInt(value.toString().trim());
            }
            catch (NumberFormatException nfx)
            {
            }
        }

        return dft;
    }

    /**
     * A setting value (a Boolean or "true"/"false" in any case) as a boolean,
     * or <code>dft</code> if it is neither.
     */
    public static boolean booleanValue(Object value, boolean dft)
    {
        if (value instanceof Boolean)
            return ((Boolean)value).booleanValue();

        if (value != null)
        {
            String s = value.toString().trim();
            if (s.equalsIgnoreCase("true"))
                return true;
            if (s.equalsIgnoreCase("false"))
                return false;
        }

        return dft;
    }
}
