package com.dormelio.groupware;

/**
 * A filter that keeps the participants it matches at the top of the
 * participant list.
 */
public interface ParticipantInfoKeepOnTopFilter
{
    /**
     * Returns the name of the filter, used as its menu text.
     */
    String getName();

    /**
     * Returns the description of the filter, used as its tooltip.
     */
    String getDescription();
}
