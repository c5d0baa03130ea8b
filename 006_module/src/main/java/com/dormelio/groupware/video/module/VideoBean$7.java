package com.dormelio.groupware.video.module;

import com.dormelio.groupware.ModuleUIStatusAdapter;
import com.dormelio.groupware.ModuleUIStatusEvent;
import com.dormelio.util.Debug;

/**
 * Adapter for minimizing and restoring the video window in response to other
 * modules' requests for focus as reported by the AuxiliaryController.
 */
class VideoBean$7 extends ModuleUIStatusAdapter
{
    final VideoBean videoBean;

    VideoBean$7(VideoBean videoBean)
    {
        this.videoBean = videoBean;
    }

    public void moduleAuxContentChanged(ModuleUIStatusEvent ev)
    {
        // New states other than 1 and 9 are ignored.
        switch (ev.getNewState())
        {
            case 1:
                videoBean.setContentVisible(true);
                break;
            // Hiding is deferred to the event thread. VideoBean$8 reads usingAuxCon only when it
            // runs.
            case 9:

                //  Hide the content later on the event thread.
                Debug.swingInvokeLater(new VideoBean$8(this));
                break;
        }
    }

    public void moduleAuxControllerChanged(ModuleUIStatusEvent ev)
    {
        // New states other than 1 and 12 are ignored.
        switch (ev.getNewState())
        {
            case 1:
                videoBean.showInAuxCon();

                //  If we were animating or in stop-frame prior to switching
                //  views, continue doing the same in the aux content view.
                if (videoBean.state == 11
                        || videoBean.state == 6
                        || videoBean.state == 5
                        || videoBean.state == 15)

                    videoBean.showAuxContent(true);

                break;

            // If content was visible, reopen the video window when it is hidden. Otherwise, if the
            // module window is visible, mark the content visible.
            case 12:

                videoBean.showInBean();

                if (videoBean.contentVisible)
                {
                    if (!videoBean.module.isVisible())
                        videoBean.module.showVideoWindow(true);
                }
                else if (videoBean.module.isVisible())
                    videoBean.setContentVisible(true);

                break;
        }
    }
}
