package com.dormelio.jinx.client;

/**
 * A receiver of the state of a playback: its length, what is buffered and
 * where it is playing.
 */
public interface PlaybackListener
{
    public void playbackStatus(PlaybackEvent e);
}
