package com.dormelio.groupware.video.module;

import com.dormelio.gui.CList;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JRootPane;

/**
 * A mouse listener for the video list.  When the mouse button is released
 * after a double click, it clicks the root pane's default button, if any.
 */
class VideoBean$44 extends MouseAdapter
{
    private final CList list;
    private final VideoBean videoBean;

    VideoBean$44(VideoBean videoBean, CList list)
    {
        this.videoBean = videoBean;
        this.list = list;
    }

    public void mouseReleased(MouseEvent e)
    {
        // Only a click count of exactly 2 acts; the release of a triple click reports 3 and is
        // ignored.
        if (e.getClickCount() == 2)
        {
            JRootPane rootPane = list.getRootPane();
            // Does nothing if the list is not yet in a root pane or the root pane has no default
            // button.
            if (rootPane != null)
            {
                JButton defaultBtn = rootPane.getDefaultButton();
                if (defaultBtn != null)
                    defaultBtn.doClick();
            }
        }
    }
}
