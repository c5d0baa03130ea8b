package com.dormelio.groupware.appshare.module;

import com.dormelio.groupware.AccessInfoColumn;
import com.dormelio.util.I18n;

/**
 * The participant list column of application sharing: whether each
 * participant may share and control, and who is sharing. The chair grants
 * or withdraws the access by clicking the cell, the group or the header.
 */
public class AppShareColumn extends AccessInfoColumn {

    private static final I18n I18N = new I18n(AppShareColumn.class);

    /**
     * Creates the column.
     */
    public AppShareColumn() {
        super(I18N.getString("AppShareColumn.description"),
              I18N.getIcon("AppShareColumn.headerIcon"),
              AppShareProtocol.ACCESS_PROPERTY,
              AppShareProtocol.HOST_PROPERTY);

        setIcons(I18N.getIcon("AppShareColumn.offIcon"),
                 I18N.getIcon("AppShareColumn.onIcon"),
                 I18N.getIcon("AppShareColumn.hostingIcon"),
                 null,
                 I18N.getIcon("AppShareColumn.groupIcon"));
        setHeaderTooltip(I18N.getString("AppShareColumn.headerTip"), false);
        setHeaderTooltip(I18N.getString("AppShareColumn.headerChairTip"), true);
    }
}
