package com.dormelio.groupware.appshare.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.ShareApplicationCommand;
import com.dormelio.groupware.Module;

/**
 * Starts sharing an application window that the user picks.
 */
public class ShareApplicationCmd extends AbstractCommand implements ShareApplicationCommand {

    /**
     * Creates the command for the app sharing module.
     *
     * @param module the app sharing module
     */
    public ShareApplicationCmd(Module module) {
        super(module);
    }

    protected void doexecute() throws CommandExecutionException {
        validateIsOnline();

        AppShareBean bean = AppShareBean.of(module);

        if (!bean.canHostApps() || bean.getState() != AppShareBean.ST_IDLE) {
            throw new CommandExecutionException("Cannot share an application in state " +
                AppShareBean.getStateName(bean.getState()));
        }

        bean.selectApplication();
    }
}
