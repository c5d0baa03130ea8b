package com.dormelio.groupware.appshare.module;

import java.util.EventObject;

/**
 * A run of encoded tiles of the shared screen.
 */
public class TilesEncodingEvent extends EventObject {

    private final byte[] encoding;

    /**
     * Creates the event.
     *
     * @param source the object that originated the event
     * @param encoding the tile encoding bytes
     */
    public TilesEncodingEvent(Object source, byte[] encoding) {
        super(source);
        this.encoding = encoding;
    }

    /**
     * @return the tile encoding bytes
     */
    public byte[] getEncoding() {
        return encoding;
    }
}
