package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;
import com.dormelio.util.I18nMessage;

/**
 * An API for dropping an index mark into the recording file.
 *
 */
public interface RecorderIndexAPI extends ImpsAPI {
    /**
     * Add an <code>IndexMark</code> to record at the current time with the
     * specified values given.
     *
     * @param title the title of the marker message.
     * @param message the message to add into the document.
     * @param comment an optional comment that may be added.
     */
    public void addIndexMark(I18nMessage title,
                             I18nMessage message,
                             I18nMessage comment);
}
