package com.dormelio.groupware;

import com.dormelio.util.Debug;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;

/**
 * A Simple status component that displays its parameters' value as a label
 *  element with a preceding label.
 *
 */
public class SimpleStatusMonitor extends JLabel implements PropertyChangeListener {
    /** The label to use in front of the value when making the string. */
    String labelText = null;

    /**
     * Create a new status monitor.
     *
     * @param label  the textual label to use with the value.
     */
    public SimpleStatusMonitor(String label) {
        labelText = label;
    }


    /**
     * Return the Component to be displayed as the status element for this
     * monitor.
     *
     * @return the Component to be displayed for this monitor. 
     */
    public Component getComponent() {
        return this;
    }


    /**
     * Change the displayed value to the string representation of the
     * specified value.
     *
     * @param v    the value to show.
     */
    public void setValue(Object v) {
        // The text is fixed here, before the update is queued, so a later call cannot change what
        // an earlier one shows. A null label or a null value is appended as "null".
        final String newLabel =
        	new StringBuffer().append(labelText).append(" ").append(v).toString();
        // Only the setText call is deferred to Debug.swingInvokeLater; the string is already
        // complete at this point.
        Debug.swingInvokeLater(new Runnable() {
        	public void run() {
        		setText(newLabel);
        	}
        });
    }


    //  Implementation of the PropertyChangeListener interface

    /**
     * Process a property change event. This can be installed as a listener
     * for a particular property in some object.
     *
     * @param e    the event to process.
     **/
	public void propertyChange(PropertyChangeEvent e) {
		// The property name is ignored. If this is registered for several properties, the label
		// shows whichever value changed last, under the same label text.
		setValue(e.getNewValue());
	}
}
