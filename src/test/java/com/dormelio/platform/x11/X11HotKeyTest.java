package com.dormelio.platform.x11;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormelio.platform.HotKey;
import com.dormelio.platform.Platform;

import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** A hot key made through the platform fires on its keys pressed anywhere on the display. */
class X11HotKeyTest
{
    @Test
    @Timeout(60)
    void pressedHotKeyRunsItsAction() throws Exception
    {
        CountDownLatch ran = new CountDownLatch(1);
        HotKey key = Platform.createHotKey(KeyEvent.VK_END, InputEvent.CTRL_MASK, ran::countDown);
        assertTrue(key.isValid(), String.valueOf(key));

        Robot robot = new Robot();
        press(robot, KeyEvent.VK_HOME);
        assertFalse(ran.await(2, TimeUnit.SECONDS), "Ctrl+Home is nobody's hot key");
        press(robot, KeyEvent.VK_END);
        assertTrue(ran.await(10, TimeUnit.SECONDS), "Ctrl+End ran the action");

        key.dispose();
    }

    private static void press(Robot robot, int keyCode)
    {
        robot.keyPress(KeyEvent.VK_CONTROL);
        robot.keyPress(keyCode);
        robot.keyRelease(keyCode);
        robot.keyRelease(KeyEvent.VK_CONTROL);
        robot.waitForIdle();
    }
}
