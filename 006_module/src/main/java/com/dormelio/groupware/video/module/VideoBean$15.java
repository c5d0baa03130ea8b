package com.dormelio.groupware.video.module;

import java.awt.Dialog;

class VideoBean$15 implements Runnable
{
    private final VideoBean$14 task;

    VideoBean$15(VideoBean$14 task)
    {
        this.task = task;
    }

    public void run()
    {
        // Runs on the event thread after the properties dialog closes.
        task.listener.videoBean.stateMessage("restoring buttons after properties dialog");
        task.listener.videoBean.refreshButtonState();

        // Make sure something is giving the component
        //  keyboard focus.
        Dialog ourFrame = task.listener.videoBean.getDialog();

        if (ourFrame != null)
            ourFrame.requestFocus();

        task.listener.videoBean.advancedBtn.requestFocus();

        // Released last, after focus is restored, to match reserveMainView(true) in VideoBean$13.
        task.listener.videoBean.reserveMainView(false);
    }
}
