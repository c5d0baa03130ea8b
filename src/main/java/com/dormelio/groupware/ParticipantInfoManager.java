package com.dormelio.groupware;

import java.awt.Component;
import java.util.TooManyListenersException;

/**
 * The participant list as the application and the modules see it: its
 * columns, status panes, description, selection and context menu.
 */
public interface ParticipantInfoManager
    extends ParticipantSelector
{
    void addColumn(ParticipantInfoColumn col, int where);

    void removeColumn(ParticipantInfoColumn col);

    void addStatusPane(Component c, int idx);

    void addStatusPane(Component c);

    void removeStatusPane(Component c);

    int getStatusPaneCount();

    Component getStatusPane(int idx);

    String getParticipantDescription();

    void setParticipantDescription(String desc);

    void addParticipantSelectionListener(ParticipantSelectionListener lst);

    void removeParticipantSelectionListener(ParticipantSelectionListener lst);

    void addContextMenuListener(ContextMenuListener l)
        throws TooManyListenersException;

    void removeContextMenuListener(ContextMenuListener l);
}
