package com.dormelio.groupware.video.module.linux;

import com.dormelio.groupware.video.VideoDebug;
import com.dormelio.groupware.video.module.VideoBean;
import com.dormelio.groupware.video.module.VideoSupport;
import com.dormelio.util.Debug;
import com.dormelio.util.Preferences;

import java.awt.Component;

import stubs.camera.StandInCamera;

/**
 * Video module for the Linux platform. The capture devices are the video
 * devices of the system, named by their device file; this class connects to
 * one at a time, opens it at the size and rate the bean asks for and reads its
 * frames.
 * <p>
 * Linux configures its video devices with its own tools, so there is no
 * properties dialog.
 * </p>
 */
public class LinuxVideo implements VideoSupport
{
    /**
     * Guards device and capturing.
     */
    private final Object lock = new Object();

    /** The connected device, or null. */
    private StandInCamera device = null;

    private boolean capturing = false;

    private int width = 0;

    private int height = 0;

    private boolean debug = false;

    public void setBean(VideoBean videoBean)
    {
        // Nothing to do here
    }

    public void setDebug(boolean enabled)
    {
        debug = enabled;
    }

    private boolean showDebug()
    {
        return debug || VideoDebug.NATIVE.show();
    }

    /**
     * The display name of a device is the name its driver reports, or the
     * device file when it reports none.
     */
    public String getDisplayName(String ticket)
    {
        if (ticket == null) {
            return null;
        }

        String name = StandInCamera.getCardName(ticket);

        return (name != null) ? name + " (" + ticket + ")" : ticket;
    }

    /**
     * The device files of the capture devices present.
     */
    public String[] enumerate()
    {
        return StandInCamera.list();
    }

    /**
     * Connects to a device.
     *
     * @throws NullPointerException if <code>id</code> is null
     * @throws IllegalArgumentException if there is no such device
     * @throws IllegalStateException if a device is already connected
     */
    public void connect(String id)
    {
        if (id == null) {
            throw new NullPointerException("Video source device is null");
        }

        synchronized (lock) {
            if (device != null) {
                throw new IllegalStateException("Already connected to " + device.getDevice());
            }
            device = StandInCamera.open(id);
        }

        if (showDebug()) {
            Debug.message(this, "connect", id);
        }
    }

    /**
     * Disconnects from the connected device, closing its stream first. Does
     * nothing when no device is connected.
     */
    public void disconnect()
    {
        synchronized (lock) {
            if (device == null) {
                return;
            }
            if (capturing) {
                close();
            }
            device.close();

            if (showDebug()) {
                Debug.message(this, "disconnect", device.getDevice());
            }
            device = null;
        }
    }

    /**
     * Starts capturing at the given size and maximum rate.
     *
     * @throws IllegalStateException if no device is connected
     * @throws IllegalArgumentException if a value is less than 1
     */
    public void open(int width, int height, int frameRate)
    {
        StandInCamera dev;

        synchronized (lock) {
            if (device == null) {
                throw new IllegalStateException("No device connected");
            }
            if (width < 1 || height < 1 || frameRate < 1) {
                throw new IllegalArgumentException("Invalid format: " + width + "x" + height
                        + "@" + frameRate);
            }

            device.start(width, height, frameRate);
            capturing = true;
            this.width = width;
            this.height = height;
            dev = device;
        }

        if (showDebug()) {
            Debug.message(this, "open", dev.getDevice() + " " + width + "x" + height + "@"
                    + frameRate);
        }
    }

    /**
     * Stops capturing.
     */
    public void close()
    {
        synchronized (lock) {
            if (device != null) {
                device.stop();
            }
            capturing = false;
            width = 0;
            height = 0;
        }
    }

    /**
     * Waits for the next frame and reads it, packed RGB in rows.
     *
     * @throws IllegalArgumentException if <code>data</code> is too small
     * @throws IllegalStateException if the device is not connected or not open
     */
    public void read(int[] data)
    {
        StandInCamera dev;

        synchronized (lock) {
            if (data.length < width * height) {
                throw new IllegalArgumentException("Pixel buffer is too small");
            }
            if (device == null) {
                throw new IllegalStateException("No video source connected");
            }
            if (!capturing) {
                throw new IllegalStateException("Video source " + device.getDevice()
                        + " is not open");
            }
            dev = device;
        }

        // The wait for the frame is outside the lock, so close and disconnect are not held up.
        dev.grab(data);
    }

    public boolean havePropsDialog()
    {
        return false;
    }

    public void showPropsDialog(Component parent)
    {
        // Nothing to do here
    }

    public void loadPreferences(String prefix, Preferences prefs)
    {
        // Nothing to do here
    }

    public void savePreferences(String prefix, Preferences prefs)
    {
        // Nothing to do here
    }
}
