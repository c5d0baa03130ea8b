package com.dormelio.groupware.video.module;

import com.dormelio.gui.ModalDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * Handler for the advanced button's action event.  Displays the camera's own
 * property dialog, if any.
 */
class VideoBean$30 implements ActionListener
{
    final VideoBean videoBean;

    VideoBean$30(VideoBean videoBean)
    {
        this.videoBean = videoBean;
    }

    public void actionPerformed(ActionEvent e)
    {
        // Checked before the pending-updates test, so this error shows even while button updates
        // are pending.
        if (videoBean.cameraIsOpen)
        {
            String msg = videoBean.i18n.getString("VideoBean.notWhenOpenMsg");
            String title = videoBean.i18n.getString("VideoBean.videoErrorTitle");
            ModalDialog.showMessageDialog(videoBean.advancedBtn, msg, title, JOptionPane.ERROR_MESSAGE);
            return;
        }

        //  Do nothing while button updates are still pending.
        if (videoBean.buttonUpdatesPending > 0)
            return;

        // Unlike VideoBean$13, this shows the aux content and neither sets childWindowShowing nor
        // reserves the main view.
        videoBean.showAuxContent(true);
        videoBean.stateMessage("disabling buttons before properties dialog");

        videoBean.advancedBtn.setEnabled(false);
        videoBean.deviceBtn.setEnabled(false);
        videoBean.previewBtn.setEnabled(false);
        videoBean.transmitBtn.setEnabled(false);

        // The connect and property dialog work runs on serialThread.
        videoBean.serialThread.invokeLater(new VideoBean$31(this));
    }
}
