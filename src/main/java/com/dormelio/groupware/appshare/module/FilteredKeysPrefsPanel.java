package com.dormelio.groupware.appshare.module;

import com.dormelio.util.I18n;

/**
 * A panel in the preferences dialog that edits the keystrokes this
 * participant, as host, does not accept from the participant it gave
 * control to.
 */
class FilteredKeysPrefsPanel extends KeyStrokesPrefsPanel {

    /**
     * Create an instance for the given owner.
     *
     * @param owner the app sharing module
     * @param i18n the localized strings source
     */
    public FilteredKeysPrefsPanel(AppShareModule owner, I18n i18n) {
        super(owner, i18n, "FilteredKeys", AppShareBean.KEYFILTER_PREF,
              AppShareBean.DEFAULT_KEYFILTER, false);
    }
}
