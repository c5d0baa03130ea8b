package com.dormelio.groupware.video.module;

import java.awt.Dialog;

class VideoBean$12 implements Runnable
{
    private final VideoBean$11 task;

    VideoBean$12(VideoBean$11 task)
    {
        this.task = task;
    }

    /**
     * Runs on the event thread and re-enables the buttons that VideoBean$10 disabled, then returns
     * focus to the device button.
     */
    public void run()
    {
        task.listener.videoBean.stateMessage("restoring buttons after device dialog");
        task.listener.videoBean.refreshButtonState();

        // Make sure something is giving the component
        //  keyboard focus.
        Dialog ourFrame = task.listener.videoBean.getDialog();

        // getDialog may return null; then only the button asks for focus.
        if (ourFrame != null)
            ourFrame.requestFocus();

        task.listener.videoBean.deviceBtn.requestFocus();
    }
}
