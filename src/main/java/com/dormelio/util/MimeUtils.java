package com.dormelio.util;

import com.dormelio.platform.Platform;

import java.io.File;

/**
 * MIME type helpers.
 */
public class MimeUtils
{
    //  Do not allow any instances...
    private MimeUtils()
    {
    }

    /**
     * The type without its parameters: "text/html; charset=UTF-8" gives
     * "text/html".
     */
    public static String getRawType(String mimeType)
    {
        int semi = mimeType.indexOf(';');

        if (semi >= 0)
            mimeType = mimeType.substring(0, semi);

        return mimeType.trim();
    }

    /**
     * Whether a file is a readable image file: a plain file whose MIME type,
     * as the platform finds it, is an image type.
     */
    public static boolean isValidFile(File f)
    {
        if (f == null || !f.isFile() || !f.canRead())
            return false;

        String type = Platform.getMimeType(f);

        return (type != null) && getRawType(type).toLowerCase().startsWith("image/");
    }
}
