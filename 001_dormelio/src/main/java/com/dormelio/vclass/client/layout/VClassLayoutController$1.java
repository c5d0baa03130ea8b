package com.dormelio.vclass.client.layout;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class VClassLayoutController$1
    implements PropertyChangeListener
    {
    public void propertyChange(PropertyChangeEvent ev)
        {
        // The new value must be a Boolean. True starts the dialogs on their own thread, so this
        // listener returns at once.
        if (((Boolean) ev.getNewValue()).booleanValue())
            {
            Thread t = new VClassLayoutController$2(this);

            t.start();
            }
        }
    }
