package com.dormelio.groupware.video.module;

import com.dormelio.util.Preferences;

import java.awt.Component;

/**
 * An instance of this interface abstracts the video capabilities of a given
 * operating system to allow the video bean to remain platform independent.
 */
public interface VideoSupport
{
    //   ╔═════════════════════════════════════════════════════════════════════╗
    //   ║ Bean Methods                                                         ║
    //   ╚══════════════════════════════════════════════════════════════════════╝
    /**
     * Set the associated videoBean.
     *
     * @param videoBean the bean to associate with
     */
    void setBean(VideoBean videoBean);

    /**
     * Debug method to turn on operating system debugging
     *
     * @param enabled true to enable debugging
     */
    void setDebug(boolean enabled);

    //   ╔═════════════════════════════════════════════════════════════════════╗
    //   ║ Device Enumeration                                                   ║
    //   ╚══════════════════════════════════════════════════════════════════════╝
    /**
     * Return a display name for the given device.
     *
     * @return the display name
     */
    String getDisplayName(String ticket);

    /**
     * Enumerate the available video capture devices.
     *
     * @return the list of supported devices
     */
    String [] enumerate();

    //   ╔═════════════════════════════════════════════════════════════════════╗
    //   ║ Life Cycle                                                           ║
    //   ╚══════════════════════════════════════════════════════════════════════╝
    /**
     * Connect to the device having the given ticket ID.
     *
     * @param id the device ID
     */
    void connect(String id);

    /** Disconnect the current device connection. */
    void disconnect();

    /**
     * Open the video stream with the given image size and frame rate.
     *
     * @param width the video width
     * @param height the video height
     * @param frameRate the frame rate
     */
    void open(int width, int height, int frameRate);

    /**
     * Close the current video stream.
     */
    void close();

    //   ╔═════════════════════════════════════════════════════════════════════╗
    //   ║ Video Transmission                                                   ║
    //   ╚══════════════════════════════════════════════════════════════════════╝
    /**
     * Read an array of image data from the current device.
     *
     * @param data the data to fill
     */
    void read(int [] data);

    //   ╔═════════════════════════════════════════════════════════════════════╗
    //   ║ Device Dialogs                                                       ║
    //   ╚══════════════════════════════════════════════════════════════════════╝
    /**
     * Informs the caller if the current device has a properties dialog.
     *
     * @return true if the current device has a properties dialog
     */
    boolean havePropsDialog();

    /**
     * Shows the properties dialog, if one is available.
     *
     * @param parent the parent component
     */
    void showPropsDialog(Component parent);

    //   ╔═════════════════════════════════════════════════════════════════════╗
    //   ║ Preferences                                                          ║
    //   ╚══════════════════════════════════════════════════════════════════════╝
    /**
     * Loads the device settings from preference storage.
     *
     * @param prefix the prefix to add to the preference keys
     * @param prefs the preferences
     */
    public void loadPreferences(String prefix, Preferences prefs);

    /**
     * Saves the device settings in preference storage.
     *
     * @param prefix the prefix to add to the preference keys
     * @param prefs the preferences
     */
    public void savePreferences(String prefix, Preferences prefs);
}
