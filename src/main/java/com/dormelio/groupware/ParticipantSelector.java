package com.dormelio.groupware;

import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;

/**
 * Gives access to the participants and groups selected in the participant
 * list.
 */
public interface ParticipantSelector
{
    /**
     * Returns the number of selected participants.
     */
    int getSelectedParticipantCount();

    /**
     * Returns the selected participants.
     */
    ClientInfo[] getSelectedParticipants();

    /**
     * Returns the number of selected groups.
     */
    int getSelectedGroupCount();

    /**
     * Returns the selected groups.
     */
    ClientGroup[] getSelectedGroups();
}
