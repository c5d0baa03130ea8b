package com.dormelio.groupware.video.module;

class VideoBean$8 implements Runnable
{
    private final VideoBean$7 adapter;

    VideoBean$8(VideoBean$7 adapter)
    {
        this.adapter = adapter;
    }

    public void run()
    {
        // usingAuxCon is read when this runs, not when it was posted. If it has turned false
        // since, the content stays visible.
        if (adapter.videoBean.usingAuxCon)
            adapter.videoBean.setContentVisible(false);
    }
}
