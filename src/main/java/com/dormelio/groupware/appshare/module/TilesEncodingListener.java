package com.dormelio.groupware.appshare.module;

import java.util.EventListener;

/**
 * Receives encoded tiles of the shared screen.
 */
public interface TilesEncodingListener extends EventListener {
    /**
     * A run of encoded tiles is available.
     */
    public void tilesEncoded(TilesEncodingEvent e);

    /**
     * The end of a frame: tiles buffered so far must be passed on.
     */
    public void flushBufferedTiles(TilesEncodingEvent e);
}
