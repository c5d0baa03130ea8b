package com.dormelio.groupware.appshare.module;

import com.dormelio.util.I18n;

/**
 * A panel in the preferences dialog that edits the keystrokes a controller
 * can send to the host without typing them: from the "Send keystroke" menu,
 * or by pressing a local trigger key.
 */
class SimulatedKeysPrefsPanel extends KeyStrokesPrefsPanel {

    /**
     * Create an instance for the given owner.
     *
     * @param owner the app sharing module
     * @param i18n the localized strings source
     */
    public SimulatedKeysPrefsPanel(AppShareModule owner, I18n i18n) {
        super(owner, i18n, "SimulatedKeys", AppShareBean.KEYSTROKES_PREF,
              AppShareBean.DEFAULT_KEYSTROKES, true);
    }
}
