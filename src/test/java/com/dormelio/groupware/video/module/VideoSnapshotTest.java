package com.dormelio.groupware.video.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormelio.util.I18n;

import java.awt.Dimension;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * A snapshot of the main view is handed to the image acceptor (the
 * whiteboard's, in the client).
 */
@Timeout(value = 20, unit = TimeUnit.SECONDS)
class VideoSnapshotTest
{
    @Test
    void thePreviewGoesToTheImageAcceptor() throws Exception
    {
        VideoSession.Acceptor acceptor = new VideoSession.Acceptor();
        VideoSession.provide(acceptor);
        try {
            VideoSession s = new VideoSession((short) 7, new short[0]).connect();
            I18n i18n = new I18n(s.bean);
            VideoDisplayPanel view = s.bean.mainView.viewPane;
            Dimension size = view.getPreferredSize();
            VideoSession.onEventThread(() -> view.setSize(size));

            VideoSession.onEventThread(() -> s.bean.previewBtn.doClick());
            VideoSession.await(() -> s.bean.state == 11, 5000);
            AbstractButton snapshot = VideoSession.findButton(s.bean,
                    i18n.getString("VideoBean.snapshotTip"));
            VideoSession.await(() -> snapshot.isEnabled(), 5000);
            VideoSession.await(() -> VideoSession.litPixels(VideoSession.render(view)) > 0, 5000);

            VideoSession.onEventThread(() -> snapshot.doClick());
            assertNotNull(acceptor.image, "snapshot handed over");
            assertEquals(i18n.getString("VideoBean.snapshotTitle"), acceptor.name);
            assertTrue(VideoSession.litPixels(acceptor.image) > 0);
            // The preview watermark is left out of the snapshot only.
            assertEquals(i18n.getString("VideoBean.previewingWatermark"), view.getWatermarkText());

            VideoSession.onEventThread(() -> s.bean.previewBtn.doClick());
            VideoSession.await(() -> s.bean.state == 3, 5000);
        }
        finally {
            VideoSession.revoke(acceptor);
        }
    }
}
