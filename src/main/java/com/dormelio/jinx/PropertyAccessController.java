package com.dormelio.jinx;

import java.beans.PropertyChangeEvent;

/**
 * Decides whether a client may change a shared property.
 */
public interface PropertyAccessController
{
    /**
     * @param by   the address of the client making the change
     * @param chg  the change
     * @return true if the change is allowed.
     */
    public boolean propertyChangeAllowed(short by, PropertyChangeEvent chg);
}
