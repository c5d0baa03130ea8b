package com.dormelio.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Hands presses of the ExTRA send button to the dialog.
 */
class ExTRA_sendBtn_actionAdapter implements ActionListener
{
    private ExTRA adaptee;

    ExTRA_sendBtn_actionAdapter(ExTRA adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.sendBtn_actionPerformed(e);
    }
}
