package com.dormelio.groupware;

import com.dormelio.jinx.Client;

/**
 * The module that owns the session: it supplies the client that all other
 * modules use.
 */
public interface SessionModule
    extends Module
{
    /**
     * Returns the client of the session.
     */
    Client getSessionClient();
}
