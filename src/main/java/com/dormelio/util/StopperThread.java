/*
 * Background thread that sleeps 1.5 seconds, then stops the given serializer thread so it cannot
 * restart.
 */
package com.dormelio.util;

class StopperThread
    extends Thread
{
    private final SerializerThread st;

    StopperThread(SerializerThread st)
    {
        this.st = st;
    }

    public void run()
    {
        // Any throwable during the sleep, including an interrupt, is ignored, so the stop still
        // happens.
        try {
            Thread.sleep(1500);
        }
        catch (Throwable t) {
        }

        Debug.message("Stopping...");
        st.stop();
    }
}
