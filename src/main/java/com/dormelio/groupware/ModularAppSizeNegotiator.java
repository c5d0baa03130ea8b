package com.dormelio.groupware;

import java.awt.Dimension;

/**
 * Lets a module adjust a size the layout is about to give it.
 */
public interface ModularAppSizeNegotiator
{
    /**
     * Returns the size the module accepts in place of the proposed one.
     *
     * @param proposed the proposed size
     * @return the accepted size
     */
    Dimension negotiateResize(Dimension proposed);
}
