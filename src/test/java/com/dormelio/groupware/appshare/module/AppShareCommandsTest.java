package com.dormelio.groupware.appshare.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.ConferencingEngine;
import com.dormelio.engine.command.PauseSharingCommand;
import com.dormelio.engine.command.ResumeSharingCommand;
import com.dormelio.engine.command.ShareScreenCommand;
import com.dormelio.engine.command.ShareScreenRegionCommand;
import com.dormelio.engine.command.StopSharingCommand;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.Client;
import com.dormelio.util.VersionManager;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The six commands the module registers, run through the conferencing engine
 * on a configured module.
 */
@Timeout(60)
class AppShareCommandsTest
{
    /** A client that counts as online; its channels never come up. */
    static class OnlineStandIn extends Client
    {
        public boolean isConnected()
        {
            return true;
        }

        protected void activateChannel(Channel chnl)
        {
        }
    }

    private static void waitForState(AppShareBean bean, int st) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (bean.getState() != st)
        {
            assertTrue(System.currentTimeMillis() < end,
                "state " + AppShareBean.getStateName(bean.getState()) + ", expected " + AppShareBean.getStateName(st));
            Thread.sleep(20);
        }
    }

    @Test
    void commandsShareScreenAndRegionPauseResumeAndStop() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
        // Main registers the product before any module registers itself as a component.
        VersionManager.getInstance().registerProduct("com.dormelio.vclass.client");
        AppShareModule module = new AppShareModule();
        module.configure(new OnlineStandIn(), null);
        AppShareBean bean = (AppShareBean)module.getBean();
        ConferencingEngine engine = new ConferencingEngine();
        engine.registerCommands(module);

        CommandExecutionException ex = assertThrows(CommandExecutionException.class,
            () -> engine.newCommand(PauseSharingCommand.class).execute());
        assertEquals("Not sharing", ex.getMessage());

        engine.newCommand(ShareScreenCommand.class).execute();
        waitForState(bean, AppShareBean.ST_HOSTING_DESKTOP);
        assertThrows(CommandExecutionException.class,
            () -> engine.newCommand(ShareScreenCommand.class).execute(), "already sharing");

        engine.newCommand(PauseSharingCommand.class).execute();
        assertEquals(AppShareBean.ST_PAUSED, bean.getState());
        engine.newCommand(ResumeSharingCommand.class).execute();
        assertEquals(AppShareBean.ST_HOSTING_DESKTOP, bean.getState());

        engine.newCommand(StopSharingCommand.class).execute();
        assertEquals(AppShareBean.ST_IDLE, bean.getState());
        assertThrows(CommandExecutionException.class,
            () -> engine.newCommand(StopSharingCommand.class).execute());

        ShareScreenRegionCommand region = (ShareScreenRegionCommand)engine.newCommand(ShareScreenRegionCommand.class);
        region.setRegion(new Rectangle(40, 30, 200, 100));
        region.execute();
        waitForState(bean, AppShareBean.ST_HOSTING_REGION);
        assertEquals(new Rectangle(40, 30, 200, 100), bean.getAOI());
        engine.newCommand(StopSharingCommand.class).execute();
        assertEquals(AppShareBean.ST_IDLE, bean.getState());
    }
}
