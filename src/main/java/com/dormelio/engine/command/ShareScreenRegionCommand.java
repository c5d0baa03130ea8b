package com.dormelio.engine.command;

import java.awt.Rectangle;

/**
 * This command interface starts sharing a region of the client's screen. The
 * client must not already be sharing.
 */
public interface ShareScreenRegionCommand extends Command
{
    /**
     * Sets the region to share, in screen coordinates; without a region the
     * user drags it out on the screen.
     */
    public void setRegion(Rectangle region);
}
