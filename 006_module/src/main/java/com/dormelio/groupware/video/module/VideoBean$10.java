package com.dormelio.groupware.video.module;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Handler for the device button's action event.  Displays a selection dialog
 * from which the user selects a video device.  If the new device is different
 * from the old one, disconnect from the old one.
 */
class VideoBean$10 implements ActionListener
{
    final VideoBean videoBean;

    VideoBean$10(VideoBean videoBean)
    {
        this.videoBean = videoBean;
    }

    /**
     * Buttons are disabled here on the event thread before the dialog work moves to serialThread;
     * VideoBean$12 restores them.
     */
    public void actionPerformed(ActionEvent e)
    {
        //  Do nothing while button updates are still pending.
        if (videoBean.buttonUpdatesPending > 0)
            return;

        // Stays true until VideoBean$11 clears it after the device dialog.
        videoBean.childWindowShowing = true;
        videoBean.stateMessage("disabling buttons before device dialog");

        videoBean.advancedBtn.setEnabled(false);
        videoBean.deviceBtn.setEnabled(false);
        videoBean.previewBtn.setEnabled(false);
        videoBean.transmitBtn.setEnabled(false);

        videoBean.serialThread.invokeLater(new VideoBean$11(this));
    }
}
