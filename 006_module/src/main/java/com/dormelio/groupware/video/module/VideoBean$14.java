package com.dormelio.groupware.video.module;

import com.dormelio.gui.ModalDialog;
import com.dormelio.util.Debug;

import javax.swing.JOptionPane;

/**
 * Runs on serialThread: connects the selected camera if needed, then shows its property dialog or
 * a message.
 */
class VideoBean$14 implements Runnable
{
    final VideoBean$13 listener;

    VideoBean$14(VideoBean$13 listener)
    {
        this.listener = listener;
    }

    public void run()
    {
        try
        {
            // Because && short-circuits, selectCamera is asked only when no camera is connected;
            // an existing connection is reused.
            if (!listener.videoBean.cameraIsConnected
                    && listener.videoBean.selectCamera(listener.videoBean.advancedBtn,
                            true))
            {
                try
                {
                    //  Connect to the current device.
                    listener.videoBean.videoSupport.connect(listener.videoBean.currentCameraHandle);
                    listener.videoBean.cameraIsConnected = true;
                }
                catch (Throwable t)
                {
                    // The transmit hotkey is ignored only while the modal error dialog is up.
                    listener.videoBean.ignoreTransmitHotkey = true;

                    ModalDialog.showMessageDialog(
                            listener.videoBean.advancedBtn,
                            listener.videoBean.i18n.getString(
                                    "VideoBean.cannotConnectMsg",
                                    listener.videoBean.currentCameraName,
                                    t.toString()),
                            listener.videoBean.i18n.getString(
                                    "VideoBean.videoErrorTitle"),
                            JOptionPane.ERROR_MESSAGE);

                    listener.videoBean.ignoreTransmitHotkey = false;
                }
            }

            // Checked again because the connect may have failed or been cancelled. A cancelled
            // selection skips the dialog with no message.
            if (listener.videoBean.cameraIsConnected)
            {
                if (listener.videoBean.videoSupport.havePropsDialog())
                {
                    try
                    {
                        // Parented to the main view pane, which reserveMainView(true) keeps on the
                        // local view.
                        listener.videoBean.videoSupport.showPropsDialog(listener.videoBean.mainView
                                .viewPane);
                    }
                    catch (Throwable t)
                    {
                        ModalDialog.showMessageDialog(
                                listener.videoBean.advancedBtn,
                                listener.videoBean.i18n.getString(
                                        "VideoBean.dialogFailedMsg",
                                        listener.videoBean.currentCameraName,
                                        t.toString()),
                                listener.videoBean.i18n.getString(
                                        "VideoBean.videoErrorTitle"),
                                JOptionPane.ERROR_MESSAGE);
                    }
                }
                else
                {
                    ModalDialog.showMessageDialog(
                            listener.videoBean.advancedBtn,
                            listener.videoBean.i18n.getString(
                                    "VideoBean.dialogMissingMsg",
                                    listener.videoBean.currentCameraName),
                            listener.videoBean.i18n.getString(
                                    "VideoBean.advanced"),
                            JOptionPane.INFORMATION_MESSAGE);
                }
            }
        }
        catch (Throwable t)
        {
            // Unexpected failures are only logged, so childWindowShowing is still cleared and the
            // buttons are still restored.
            Debug.exception(this, "actionPerformed", t, false);
        }

        listener.videoBean.childWindowShowing = false;

        Debug.swingInvokeLater(new VideoBean$15(this));
    }
}
