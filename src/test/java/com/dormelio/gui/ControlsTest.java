package com.dormelio.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormelio.util.Preferences;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The shared controls the modules build their screens from. */
class ControlsTest
{
    @Test
    @Timeout(60)
    void modalDialogShowsQueuedMessagesOneAtATime() throws Exception
    {
        ModalDialog.showMessageDialogAsync(0, null, "first message");
        ModalDialog.showMessageDialogAsync(0, null, "second message");

        assertTrue(Find.waitFor(() -> shown("first message"), 10000));
        Thread.sleep(500);
        assertTrue(!shown("second message"));

        close("first message");
        assertTrue(Find.waitFor(() -> shown("second message") && !shown("first message"), 10000));
        close("second message");
        assertTrue(Find.waitFor(() -> !shown("second message"), 10000));
    }

    private static boolean shown(String text)
    {
        return Find.showing(MultilineLabel.class, l -> text.equals(l.getText())) != null;
    }

    private static void close(String text) throws Exception
    {
        SwingUtilities.invokeAndWait(() ->
        {
            for (Window w : Window.getWindows())
                if (w.isShowing() && Find.in(w, MultilineLabel.class, l -> text.equals(l.getText())) != null)
                    Find.button(w, UIManager.getString("OptionPane.okButtonText")).doClick();
        });
    }

    @Test
    @Timeout(20)
    void keyConfigPanelShowsAndEditsManagedKey() throws Exception
    {
        Preferences prefs = new Preferences();
        HotKeyMgr mgr = new HotKeyMgr();
        mgr.setPropertyStore(prefs);
        mgr.register("test.snapKey", "Snap", () -> {}, KeyEvent.VK_F5, InputEvent.CTRL_MASK);

        KeyConfigPanel panel = new KeyConfigPanel(mgr.getKeyCode("test.snapKey"),
            mgr.getModifiers("test.snapKey"));
        JTextField field = (JTextField)panel.getPrimaryComponent();
        assertEquals(KeyEvent.getKeyText(KeyEvent.VK_F5), field.getText());
        assertEquals(InputEvent.CTRL_MASK, panel.getKeyModifiers());

        // The user presses Shift+F7 in the key field.
        KeyEvent press = new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
            InputEvent.SHIFT_MASK, KeyEvent.VK_F7, KeyEvent.CHAR_UNDEFINED);
        SwingUtilities.invokeAndWait(() ->
        {
            for (KeyListener l : field.getKeyListeners())
                l.keyPressed(press);
        });
        assertTrue(Find.waitFor(() -> panel.getKeyCode() == KeyEvent.VK_F7
            && panel.getKeyModifiers() == InputEvent.SHIFT_MASK, 5000));

        // Applying the panel stores the key, and the manager follows the setting.
        prefs.setSetting("test.snapKey", HotKeyMgr.formatHotKey(
            HotKeyMgr.serializeHotKey(panel.getKeyCode(), panel.getKeyModifiers())));
        assertEquals(KeyEvent.VK_F7, mgr.getKeyCode("test.snapKey"));
        assertEquals(InputEvent.SHIFT_MASK, mgr.getModifiers("test.snapKey"));
        mgr.cleanup();
    }

    @Test
    @Timeout(20)
    void searchFieldReportsTextOnceTypingStops() throws Exception
    {
        List<String> searches = new CopyOnWriteArrayList<>();
        SearchTextField[] field = new SearchTextField[1];
        SwingUtilities.invokeAndWait(() ->
        {
            field[0] = new SearchTextField();
            field[0].setTypingDelayInterval(200);
            field[0].addTextChangeListener(e -> searches.add(field[0].getText()));
            // Typed, not set: setText reports at once.
            field[0].replaceSelection("f");
            field[0].replaceSelection("ox");
        });
        assertTrue(Find.waitFor(() -> !searches.isEmpty(), 5000));
        Thread.sleep(400);
        assertEquals(List.of("fox"), searches);
    }

    @Test
    @Timeout(20)
    void timerSpinnerStepsTheEditedField() throws Exception
    {
        TimerSpinnerField spinner = new TimerSpinnerField(TimerSpinnerField.MM_SS_FORMAT);
        spinner.setValue(0, 5, 30);
        // The arrow buttons step the minutes field of an MM:SS spinner.
        spinner.setValue(spinner.getNextValue());
        assertEquals(6 * 60 + 30, spinner.getTotalSeconds());
        spinner.setValue(spinner.getPreviousValue());
        spinner.setValue(spinner.getPreviousValue());
        assertEquals(4 * 60 + 30, spinner.getTotalSeconds());
    }

    @Test
    @Timeout(20)
    void statusBarPaneSwapsItsPanesAndShowsItsBarWhenForced() throws Exception
    {
        javax.swing.JPanel first = new javax.swing.JPanel();
        javax.swing.JPanel second = new javax.swing.JPanel();
        StatusBarPane pane = new StatusBarPane(first);
        StatusBarPane.StatusBar bar = (StatusBarPane.StatusBar) pane.getStatusBarPane();
        bar.add(new javax.swing.JLabel("ready"));
        pane.setSize(200, 100);

        // A new content pane takes the old one's place.
        pane.setContentPane(second);
        assertEquals(null, first.getParent());
        assertEquals(2, pane.getComponentCount());

        // A bar that hid by itself shows at full height when shown while the pane is hidden.
        pane.setShowMode(StatusBarPane.MODE_HIDE);
        assertTrue(Find.waitFor(() -> !bar.isVisible(), 5000));
        pane.setVisible(false);
        pane.setShowMode(StatusBarPane.MODE_SHOW);
        pane.setVisible(true);
        pane.doLayout();
        assertEquals(bar.getPreferredSize().height, bar.getHeight());

        // Without a status bar the pane still takes mouse moves.
        pane.setStatusBarPane(null);
        pane.setShowMode(StatusBarPane.MODE_AUTO);
        second.dispatchEvent(new java.awt.event.MouseEvent(second, java.awt.event.MouseEvent.MOUSE_MOVED,
            System.currentTimeMillis(), 0, 10, 90, 0, false));
        assertEquals(1, pane.getComponentCount());
    }
}
