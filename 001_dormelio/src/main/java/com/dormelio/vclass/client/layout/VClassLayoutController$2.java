package com.dormelio.vclass.client.layout;

import com.dormelio.gui.ModalDialog;
import com.dormelio.util.Debug;

class VClassLayoutController$2
    extends Thread
    {
    private final VClassLayoutController$1  listener;

    VClassLayoutController$2(VClassLayoutController$1 listener)
        {
        this.listener = listener;
        }

    public void run()
        {
        // Four dialogs, numbered 1 to 4, are shown one after another. Each call returns, or times
        // out after 15, before the next dialog appears.
        for (int i=1; i<5; i++)
            {
            ModalDialog.showMessageDialogTimeout(15,
                VClassLayoutController.testDialogParent, "Test message: "+i);

            Debug.message(this, "run",
                "Return from message dialog "+i);
            }
        }
    }
