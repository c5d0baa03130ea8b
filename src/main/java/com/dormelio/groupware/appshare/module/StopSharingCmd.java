package com.dormelio.groupware.appshare.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.StopSharingCommand;
import com.dormelio.groupware.Module;

/**
 * Stops the local sharing, or the selection of what to share.
 */
public class StopSharingCmd extends AbstractCommand implements StopSharingCommand {

    /**
     * Creates the command for the app sharing module.
     *
     * @param module the app sharing module
     */
    public StopSharingCmd(Module module) {
        super(module);
    }

    protected void doexecute() throws CommandExecutionException {
        validateIsOnline();

        AppShareBean bean = AppShareBean.of(module);

        if (bean.isSelecting()) {
            bean.cancelSelection();
        }
        else if (bean.isHosting() || bean.getState() == AppShareBean.ST_STARTING) {
            bean.stopHosting(AppShareBean.STOP_USER);
        }
        else {
            throw new CommandExecutionException("Not sharing");
        }
    }
}
