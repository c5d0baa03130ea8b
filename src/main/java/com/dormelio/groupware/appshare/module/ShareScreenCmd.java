package com.dormelio.groupware.appshare.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.ShareScreenCommand;
import com.dormelio.groupware.Module;

/**
 * Starts sharing the whole screen.
 */
public class ShareScreenCmd extends AbstractCommand implements ShareScreenCommand {

    /**
     * Creates the command for the app sharing module.
     *
     * @param module the app sharing module
     */
    public ShareScreenCmd(Module module) {
        super(module);
    }

    protected void doexecute() throws CommandExecutionException {
        validateIsOnline();

        AppShareBean bean = AppShareBean.of(module);

        if (!bean.canHost() || bean.getState() != AppShareBean.ST_IDLE) {
            throw new CommandExecutionException("Cannot share the screen in state " +
                AppShareBean.getStateName(bean.getState()));
        }

        bean.requestToHost();
    }
}
