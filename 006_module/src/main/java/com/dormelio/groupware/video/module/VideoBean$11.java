package com.dormelio.groupware.video.module;

import com.dormelio.util.Debug;

/**
 * Runs on serialThread and disconnects the old device only when a different camera was chosen.
 */
class VideoBean$11 implements Runnable
{
    final VideoBean$10 listener;

    VideoBean$11(VideoBean$10 listener)
    {
        this.listener = listener;
    }

    public void run()
    {
        String oldCamera = listener.videoBean.currentCameraHandle;

        // Compared against the handle read before selectCamera, so a cancelled choice or the same
        // camera disconnects nothing.
        if (listener.videoBean.selectCamera(listener.videoBean.deviceBtn, false)
                && !listener.videoBean.currentCameraHandle.equals(oldCamera))

        {
            //  Disconnect from the old device.
            Debug.lockEnter(this, "actionPerformed", "stateLock",
                    listener.videoBean.stateLock);

            synchronized (listener.videoBean.stateLock)
            {
                // An open camera stays connected and is only logged; disconnect is tried only when
                // connected but not open.
                if (listener.videoBean.cameraIsOpen)
                {
                    String diagnostic = "Camera is open";

                    Debug.exception(this, "actionPerformed",
                            new IllegalStateException(diagnostic),
                            false);
                }
                else if (listener.videoBean.cameraIsConnected)
                {
                    try
                    {
                        listener.videoBean.videoSupport.disconnect();
                        // Cleared only after disconnect returns; if disconnect throws,
                        // cameraIsConnected stays true.
                        listener.videoBean.cameraIsConnected = false;
                    }
                    catch (Throwable t)
                    {
                        //  Squelch any exceptions during
                        //  disconnect.
                        Debug.exception(this, "actionPerformed", t,
                                false);
                    }
                }
            }

            Debug.lockLeave(this, "actionPerformed", "stateLock",
                    listener.videoBean.stateLock);
        }

        // Cleared on this thread before the button restore is posted to the event thread.
        listener.videoBean.childWindowShowing = false;
        Debug.swingInvokeLater(new VideoBean$12(this));
    }
}
