package com.dormelio.vclass.client;

import com.dormelio.util.WorkerThread;

import java.io.IOException;
import java.net.URL;

//----------------------------------------------------------------------------------
/**
 * Simple worker thread class to notify the specified URL.
 *
 */
class VClassStatusNotifier
    extends WorkerThread
{
    //----------------------------------------------------------------------------------
    public VClassStatusNotifier(VClass vclass, URL stat) {
        this.vclass = vclass;
        this.url = stat;
    } // end: VClassStatusNotifier(VClass, URL)

    //----------------------------------------------------------------------------------
    public void run() {
        try {
            // Fetching the URL is the notification. The content is discarded and an IOException is
            // ignored, so a failed notice never reaches the caller.
            url.openStream().close();
        } catch(IOException ex) {}
    } // end: run()

    URL url;
    private final VClass vclass;

} // end: VClassStatusNotifier
