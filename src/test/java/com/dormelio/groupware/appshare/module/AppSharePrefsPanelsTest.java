package com.dormelio.groupware.appshare.module;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dormelio.gui.AbstractPreferencesPanel;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.dormelio.util.VersionManager;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The four preference panels read and write the settings the module and the
 * bean listen to, under the module's prefix.
 */
@Timeout(30)
class AppSharePrefsPanelsTest
{
    /** Shows the settings in the panel, then writes them to empty preferences. */
    private static Preferences roundTrip(AbstractPreferencesPanel panel, Preferences from)
    {
        panel.populateSettings(from);
        Preferences to = new Preferences();
        panel.applySettings(to);
        return to;
    }

    @Test
    void panelsKeepTheirSettingsAndResetToTheDefaults()
    {
        // Main registers the product before any module registers itself as a component.
        VersionManager.getInstance().registerProduct("com.dormelio.vclass.client");
        AppShareModule module = new AppShareModule();
        module.setPrefix("AppShare");
        I18n i18n = new I18n(module);
        Preferences p = new Preferences();
        p.setSetting("AppShare.colorCompression", Integer.valueOf(4));
        p.setSetting("AppShare.scaleToFit", Boolean.TRUE);
        String keys = KeyEvent.VK_F1 + ":" + InputEvent.SHIFT_MASK + "=" + KeyEvent.VK_F2 + ":0;"
            + KeyEvent.VK_ESCAPE + ":" + InputEvent.CTRL_MASK;
        p.setSetting("AppShare.keystrokes", keys);

        HostingOptionsPrefsPanel hosting = new HostingOptionsPrefsPanel(module, i18n);
        assertEquals(4, roundTrip(hosting, p).getIntegerSetting("AppShare.colorCompression", -1));
        assertEquals("true", roundTrip(new RemoteControlPrefsPanel(module, i18n), p).getSetting("AppShare.scaleToFit"));
        assertEquals(keys, roundTrip(new SimulatedKeysPrefsPanel(module, i18n), p).getSetting("AppShare.keystrokes"));
        assertEquals(AppShareBean.DEFAULT_KEYFILTER,
            roundTrip(new FilteredKeysPrefsPanel(module, i18n), p).getSetting("AppShare.keyfilter"));

        hosting.resetSettings(p);
        assertEquals(2, p.getIntegerSetting("AppShare.colorCompression", -1));

        List strokes = SimulatedKeyStroke.parseList(keys + ";junk;" + KeyEvent.VK_A);
        assertEquals(3, strokes.size(), "malformed entries are skipped");
        SimulatedKeyStroke k = (SimulatedKeyStroke)strokes.get(0);
        assertEquals(KeyEvent.VK_F1, k.getKeyCode());
        assertEquals(InputEvent.SHIFT_MASK, k.getKeyModifiers());
        assertEquals(KeyEvent.VK_F2, k.getTriggerKeyCode());
        assertEquals(false, ((SimulatedKeyStroke)strokes.get(1)).isTriggerKeyDefined());
    }
}
