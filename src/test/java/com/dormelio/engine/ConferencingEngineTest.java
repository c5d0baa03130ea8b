package com.dormelio.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.Command;
import com.dormelio.engine.command.PauseSharingCommand;
import com.dormelio.engine.command.ResumeSharingCommand;
import com.dormelio.groupware.Module;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.jinx.Client;

import java.awt.Frame;

import org.junit.jupiter.api.Test;

class ConferencingEngineTest
{
    static int executed = 0;

    /** A module's command class is found by its command interface and runs on execute(). */
    @Test
    void registeredCommandIsCreatedAndRun() throws Exception
    {
        ConferencingEngine engine = new ConferencingEngine();
        engine.registerCommands(new PausingModule());

        Command cmd = engine.newCommand(PauseSharingCommand.class);
        cmd.execute();

        assertEquals(1, executed);
        assertEquals(PauseCmd.class, cmd.getClass());
        assertThrows(CommandNotFoundException.class, () -> engine.newCommand(ResumeSharingCommand.class));
    }

    public static class PauseCmd extends AbstractCommand implements PauseSharingCommand
    {
        public PauseCmd(Module module)
        {
            super(module);
        }

        protected void doexecute()
        {
            executed++;
        }
    }

    static class PausingModule extends ModuleAdapter
    {
        PausingModule()
        {
            super("Pausing");
        }

        public Class[] getCommandClasses()
        {
            return new Class[] {PauseCmd.class};
        }

        public void configure(Client client, Frame frame)
        {
        }

        public void configure()
        {
        }
    }
}
