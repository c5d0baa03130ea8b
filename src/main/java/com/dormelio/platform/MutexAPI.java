package com.dormelio.platform;

/**
 * Native helper for mutexes shared between processes.
 *
 * @see Platform#createNativeMutex()
 */
public interface MutexAPI
{
    /**
     * Creates a native mutex.
     *
     * @return The mutex object to hand to the other methods.
     */
    public Object createNativeMutex();

    /**
     * Destroys a native mutex.
     *
     * @param mutex The mutex from <code>createNativeMutex()</code>.
     */
    public void disposeNativeMutex(Object mutex);

    /**
     * Locks a native mutex.
     *
     * @param mutex The mutex to lock.
     *
     * @return A lock id for the matching unlock, or a negative error.
     */
    public int lockNativeMutex(Object mutex);

    /**
     * Unlocks a native mutex.
     *
     * @param mutex  The mutex to unlock.
     * @param lockID The id returned by the matching lock.
     *
     * @return 0 on success, or a negative error.
     */
    public int unlockNativeMutex(Object mutex, int lockID);
}
