package com.dormelio.gui.imageLoading;

import com.dormelio.compatibility.CDialog;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Frame;

/**
 * The modal dialog in which the user takes an image from the screen: it
 * hosts an {@link ImageCapturePanel}.  The panel hides the dialog when the
 * image has been captured and encoded, or when the user cancels.
 */
public class ImageInputDialog extends CDialog
{
    private I18n i18n = new I18n(this);
    private ImageCapturePanel capturePanel;

    /**
     * @param owner the owning frame, or null
     * @param maxWidth the largest width of an image to hand back
     * @param maxHeight the largest height of an image to hand back
     */
    public ImageInputDialog(Frame owner, int maxWidth, int maxHeight)
    {
        super(owner, true);
        setTitle(i18n.getString("ImageInputDialog.title"));
        capturePanel = new ImageCapturePanel(this, maxWidth, maxHeight);
        capturePanel.setCancelListener(this);
        getContentPane().add(capturePanel, BorderLayout.CENTER);
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Shows the dialog and waits until it is closed.
     *
     * @return the encoded image (PNG or JPEG, as chosen), or null if nothing
     *         was captured
     */
    public byte[] showDialog()
    {
        setVisible(true);
        byte[] bytes = capturePanel.getImageBytes();
        return (capturePanel.isCancelled() || bytes.length == 0) ? null : bytes;
    }

    /**
     * Closes the dialog without an image; called by the panel's Cancel
     * button.
     */
    public void cancelDialog()
    {
        setVisible(false);
    }

    /**
     * Opens the dialog and prints what was captured.
     *
     * @param args not used
     */
    public static void main(String[] args)
    {
        if (!ImageCapturePanel.canInstantiate())
        {
            System.err.println("Screen capture is not supported here.");
            System.exit(1);
        }
        ImageInputDialog dlg = new ImageInputDialog(null, 1024, 768);
        byte[] bytes = dlg.showDialog();
        System.out.println(bytes == null ? "No image captured."
            : "Captured " + bytes.length + " bytes (" + dlg.capturePanel.getCaptureSuffix() + ").");
        System.exit(0);
    }
}
