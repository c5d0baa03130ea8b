package com.dormelio.groupware.video.module;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A mouse listener for the view panes.  It handles mouse clicks by moving the
 * view with the associated filmer user to the MainView.
 */
class VideoBean$25 extends MouseAdapter
{
    private final VideoBean videoBean;

    VideoBean$25(VideoBean videoBean)
    {
        this.videoBean = videoBean;
    }

    public void mouseClicked(MouseEvent me)
    {
        Component source = me.getComponent();
        // Matches the clicked component by identity. A click from a component not in viewsInf does
        // nothing.
        for (int i = 0; i < videoBean.viewsInf.length; i++)
        {
            if (source == videoBean.viewsInf[i].viewPane)
            {
                short filmerAddr = videoBean.viewsInf[i].filmerAddr;

                //  -32767 marks a view without a filmer.
                if (filmerAddr != -32767)
                {
                    // In view 0, a click only fires byte 21 with the filmer address, and only when
                    // follow-me is checked and the main view is not reserved. In other views the
                    // filmer moves to the main view.
                    if (i == 0)
                    {
                        if (!videoBean.reservingMainView
                                && videoBean.followMeCheckBox.isSelected())
                        {
                            videoBean.fireChannelData(
                                    (byte) 21, filmerAddr);
                        }
                    }
                    else
                        videoBean.moveFilmerToMainView(filmerAddr, true);
                }

                // Stops at the first matching pane, even one without a filmer.
                break;
            }
        }
    }
}
