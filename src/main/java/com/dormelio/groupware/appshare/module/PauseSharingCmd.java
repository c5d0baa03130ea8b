package com.dormelio.groupware.appshare.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.PauseSharingCommand;
import com.dormelio.groupware.Module;

/**
 * Pauses the local sharing; the viewers keep the last picture.
 */
public class PauseSharingCmd extends AbstractCommand implements PauseSharingCommand {

    /**
     * Creates the command for the app sharing module.
     *
     * @param module the app sharing module
     */
    public PauseSharingCmd(Module module) {
        super(module);
    }

    protected void doexecute() throws CommandExecutionException {
        validateIsOnline();

        AppShareBean bean = AppShareBean.of(module);

        if (!bean.isHosting()) {
            throw new CommandExecutionException("Not sharing");
        }

        bean.setPaused(true);
    }
}
