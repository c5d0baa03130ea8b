package com.dormelio.groupware.video.module;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Handler for the advanced button's action event.  Displays the camera's own
 * property dialog, if any.
 */
class VideoBean$13 implements ActionListener
{
    final VideoBean videoBean;

    VideoBean$13(VideoBean videoBean)
    {
        this.videoBean = videoBean;
    }

    /**
     * Same flow as VideoBean$10, but it also reserves the main view. VideoBean$15 releases it, so
     * every reserve here must be matched there.
     */
    public void actionPerformed(ActionEvent e)
    {
        //  Do nothing while button updates are still pending.
        if (videoBean.buttonUpdatesPending > 0)
            return;

        videoBean.childWindowShowing = true;
        videoBean.stateMessage("disabling buttons before properties dialog");

        videoBean.advancedBtn.setEnabled(false);
        videoBean.deviceBtn.setEnabled(false);
        videoBean.previewBtn.setEnabled(false);
        videoBean.transmitBtn.setEnabled(false);

        //  Keep the local view in the main view while the properties
        //  dialog is showing.
        videoBean.reserveMainView(true);

        // The connect and property dialog work runs on serialThread, not on the event thread.
        videoBean.serialThread.invokeLater(new VideoBean$14(this));
    }
}
