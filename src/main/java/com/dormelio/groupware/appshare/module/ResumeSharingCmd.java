package com.dormelio.groupware.appshare.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.ResumeSharingCommand;
import com.dormelio.groupware.Module;

/**
 * Resumes the local sharing after a pause.
 */
public class ResumeSharingCmd extends AbstractCommand implements ResumeSharingCommand {

    /**
     * Creates the command for the app sharing module.
     *
     * @param module the app sharing module
     */
    public ResumeSharingCmd(Module module) {
        super(module);
    }

    protected void doexecute() throws CommandExecutionException {
        validateIsOnline();

        AppShareBean bean = AppShareBean.of(module);

        if (!bean.isHosting()) {
            throw new CommandExecutionException("Not sharing");
        }

        bean.setPaused(false);
    }
}
