package com.dormelio.groupware;

import java.util.EventObject;

/**
 * Tells a {@link ParticipantSelectionListener} of a change of the participant
 * selection. Type 1: the listener was added and gets the selector; type 2:
 * the listener was removed; type 3: the selection changed.
 */
public class ParticipantSelectionEvent
    extends EventObject
{
    private int type;
    private ParticipantSelector selector;

    /**
     * Creates an event.
     *
     * @param source the source of the event
     * @param type the type of the event
     * @param selector the selector giving the current selection
     */
    public ParticipantSelectionEvent(
        Object source,
        int type,
        ParticipantSelector selector)
    {
        super(source);
        this.type = type;
        this.selector = selector;
    }

    public int getType()
    {
        return type;
    }

    public ParticipantSelector getParticipantSelector()
    {
        return selector;
    }
}
