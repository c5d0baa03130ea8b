package com.dormelio.groupware.appshare.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.ShareScreenRegionCommand;
import com.dormelio.groupware.Module;

import java.awt.Rectangle;

/**
 * Starts sharing a region of the screen.
 */
public class ShareScreenRegionCmd extends AbstractCommand implements ShareScreenRegionCommand {

    private Rectangle region = null;

    /**
     * Creates the command for the app sharing module.
     *
     * @param module the app sharing module
     */
    public ShareScreenRegionCmd(Module module) {
        super(module);
    }

    /**
     * Sets the region to share, in screen coordinates. Without a region the
     * user drags it out on the screen.
     *
     * @param region the region, or null
     */
    public void setRegion(Rectangle region) {
        this.region = region == null ? null : new Rectangle(region);
    }

    protected void doexecute() throws CommandExecutionException {
        validateIsOnline();

        AppShareBean bean = AppShareBean.of(module);

        if (!bean.canHostRegions() || bean.getState() != AppShareBean.ST_IDLE) {
            throw new CommandExecutionException("Cannot share a region in state " +
                AppShareBean.getStateName(bean.getState()));
        }

        if (region != null) {
            bean.shareRegion(region);
        }
        else {
            bean.selectRegion();
        }
    }
}
