package com.dormelio.groupware.video.module;

import java.awt.Dialog;

class VideoBean$32 implements Runnable
{
    private final VideoBean$31 task;

    VideoBean$32(VideoBean$31 task)
    {
        this.task = task;
    }

    /**
     * Event-thread restore for VideoBean$30. There is no main-view reservation to release here.
     */
    public void run()
    {
        task.listener.videoBean.stateMessage("restoring buttons after properties dialog");

        task.listener.videoBean.refreshButtonState();

        // Make sure something is giving the component
        //  keyboard focus.
        Dialog ourFrame = task.listener.videoBean.getDialog();
        // getDialog may return null, in which case only the button asks for focus.
        if (ourFrame != null)
            ourFrame.requestFocus();

        task.listener.videoBean.advancedBtn.requestFocus();
    }
}
