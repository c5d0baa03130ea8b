package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

import java.awt.Component;
import java.awt.Image;

/**
 * An image acceptance API.  This API manages image data transfers that
 * can take place between applications that support cut and paste or
 * other image transfer mechanisms.
 *
 */
public interface ImageAcceptAPI extends ImpsAPI {
    /**
     * Set the specified image in the interface.
     *
     * @param image    the image to set
     * @param name     the name of the image file or <code>null</code> to create
     *  a suggested local file name
     * @param data the image setting data
     * @return a copy of the specified data with all values set as indicated
     * by the user's selections
     */
    public ImageAcceptData setImage(Image image, String name, ImageAcceptData data);

    /**
     * Set the specified component in the interface, rendering it to an image
     * first.
     *
     * @param comp the component to set
     * @param name the name of the image file or <code>null</code> to create
     *  a suggested local file name
     * @param data the image setting data
     * @return a copy of the specified data with all values set as indicated
     * by the user's selections
     */
    public ImageAcceptData setImage(Component comp, String name, ImageAcceptData data);

    /**
     * Add a listener for accessibility events.
     *
     * @param l the accessible listener to add
     */
    public void addAccessibleListener(ImageAcceptAccessibleListener l);

    /**
     * Remove a listener for accessibility events.
     *
     * @param l the accessible listener to remove
     */
    public void removeAccessibleListener(ImageAcceptAccessibleListener l);

    /**
     * Determine if the specified accessible feature is enabled.
     *
     * @param features the accessible features to check
     * @return true if the specified feature is enabled
     */
   	public boolean isAccessible(int features);
}
