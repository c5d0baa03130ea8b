package com.dormelio.platform;

import java.io.File;

/**
 * Native helper that finds the application registered for a kind of file.
 * Platform implementations load their helper by reflection.
 */
public interface AppLookupAPI
{
    /**
     * Finds the application registered for a MIME type.
     *
     * @param mimeType The MIME type.
     *
     * @return The application, or null if none is registered.
     */
    public File findAppByMIME(String mimeType);

    /**
     * Finds the application registered for a file extension.
     *
     * @param extension The extension, without the dot.
     *
     * @return The application, or null if none is registered.
     */
    public File findAppByExtension(String extension);
}
