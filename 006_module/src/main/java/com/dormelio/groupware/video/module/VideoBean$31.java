package com.dormelio.groupware.video.module;

import com.dormelio.gui.ModalDialog;
import com.dormelio.util.Debug;

import javax.swing.JOptionPane;

/**
 * Serial-thread half of VideoBean$30, with the same connect-then-show logic as VideoBean$14.
 */
class VideoBean$31 implements Runnable
{
    final VideoBean$30 listener;

    VideoBean$31(VideoBean$30 listener)
    {
        this.listener = listener;
    }

    public void run()
    {
        try
        {
            // selectCamera is called only when no camera is connected, because && short-circuits.
            if (!listener.videoBean.cameraIsConnected
                    && listener.videoBean.selectCamera(listener.videoBean.advancedBtn, true))
            {
                try
                {
                    //  Connect to the current device.
                    listener.videoBean.videoSupport.connect(listener.videoBean.currentCameraHandle);
                    listener.videoBean.cameraIsConnected = true;
                }
                catch (Throwable t)
                {
                    // The strings are built before the hotkey flag is set, so only the modal
                    // dialog runs with the transmit hotkey ignored.
                    String msg = listener.videoBean.i18n.getString(
                            "VideoBean.cannotConnectMsg",
                            listener.videoBean.currentCameraName,
                            t.toString());
                    String title = listener.videoBean.i18n.getString("VideoBean.videoErrorTitle");

                    listener.videoBean.ignoreTransmitHotkey = true;
                    ModalDialog.showMessageDialog(listener.videoBean.advancedBtn, msg, title, JOptionPane.ERROR_MESSAGE);
                    listener.videoBean.ignoreTransmitHotkey = false;
                }
            }

            // Re-checked so that a failed or cancelled connect skips the property dialog.
            if (listener.videoBean.cameraIsConnected)
            {
                if (listener.videoBean.videoSupport.havePropsDialog())
                {
                    try
                    {
                        listener.videoBean.videoSupport.showPropsDialog(listener.videoBean.mainView.viewPane);
                    }
                    catch (Throwable t)
                    {
                        String msg = listener.videoBean.i18n.getString("VideoBean.dialogFailedMsg", listener.videoBean.currentCameraName, t.toString());
                        String title = listener.videoBean.i18n.getString("VideoBean.videoErrorTitle");
                        ModalDialog.showMessageDialog(listener.videoBean.advancedBtn, msg, title, JOptionPane.ERROR_MESSAGE);
                    }
                }
                else
                {
                    String msg = listener.videoBean.i18n.getString("VideoBean.dialogMissingMsg", listener.videoBean.currentCameraName);
                    String title = listener.videoBean.i18n.getString("VideoBean.advanced");
                    ModalDialog.showMessageDialog(listener.videoBean.advancedBtn, msg, title, JOptionPane.INFORMATION_MESSAGE);
                }
            }
        }
        catch (Throwable t)
        {
            // Only logged, so VideoBean$32 is still posted and the buttons are restored.
            Debug.exception(this, "actionPerformed", t, false);
        }

        // Unlike VideoBean$14, this path does not touch childWindowShowing.
        Debug.swingInvokeLater(new VideoBean$32(this));
    }
}
