package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;
import com.dormelio.util.DataChangeListener;

/**
 * An API for accessing the playing time of playback modules.
 *
 */
public interface PlaybackTimeAPI extends ImpsAPI {
    /**
     * Add the specified listener to listen for change events on the
     * playing time.
     *
     * @param l a data change listener to attach to the time source.
     * @return <code>true</code> if the listener was added successfully.
     * @see #removeDataChangeListener
     */
    public boolean addDataChangeListener(DataChangeListener l);

    /**
     * Remove the specified data change listener.
     *
     * @param l specifies a listener which is no longer interested in
     * receiving time updates.
     * @see #addDataChangeListener
     */
    public void removeDataChangeListener(DataChangeListener l);

    /**
     * Suspend the compression of the time in the timer. The reason for this
     * suspension is identified by the unique owner.
     *
     * @param o specifies the owner of the request to suspend time
     * compression. This must be the same value passed to the corresponding
     * {@link #resumeTimeCompression} call.
     * @see #resumeTimeCompression
     */
    public void suspendTimeCompression(Object o);

    /**
     * Resume the compression of the time in the timer if it was stopped for
     * a suspension specified by this particular owner.
     *
     * @param o specifies the owner of the request to re-enable time
     * compression.
     * @see #suspendTimeCompression
     */
    public void resumeTimeCompression(Object o);

    /**
     * Return the playback time as measured from start of the session.
     *
     * @return the time from the start of the session in milliseconds.
     */
    public long getPlayingTime();

    /**
     * Return the duration of the current session in milliseconds.
     *
     * @return the length of this recording in milliseconds.
     */
    public long getDuration();
}
