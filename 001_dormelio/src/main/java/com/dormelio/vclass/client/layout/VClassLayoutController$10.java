package com.dormelio.vclass.client.layout;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class VClassLayoutController$10
    extends ComponentAdapter
    {
    private final VClassLayoutController   controller;

    VClassLayoutController$10(VClassLayoutController controller)
        {
        this.controller = controller;
        }

    public void componentResized(ComponentEvent e)
        {
        // When the window is resized, the layout is invalidated and
        // redone if the view is locked and nothing is presented.

        if (controller.isViewLocked() &&
                (controller.presentedMod == null))
            {
            controller.invalidate();
            controller.layout();
            }
        }
    }
