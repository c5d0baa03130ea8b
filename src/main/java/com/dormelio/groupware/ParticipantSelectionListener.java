package com.dormelio.groupware;

import java.util.EventListener;

/**
 * Listens for changes of the participant selection.
 */
public interface ParticipantSelectionListener
    extends EventListener
{
    void participantSelectionChanged(ParticipantSelectionEvent e);
}
