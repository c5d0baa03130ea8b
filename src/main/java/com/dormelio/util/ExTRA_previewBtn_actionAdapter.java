package com.dormelio.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Hands presses of the ExTRA preview button to the dialog.
 */
class ExTRA_previewBtn_actionAdapter implements ActionListener
{
    private ExTRA adaptee;

    ExTRA_previewBtn_actionAdapter(ExTRA adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.previewBtn_actionPerformed(e);
    }
}
