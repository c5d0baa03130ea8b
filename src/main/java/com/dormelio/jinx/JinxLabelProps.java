package com.dormelio.jinx;

/**
 * Role labels (such as the name shown for a moderator) taken from the
 * global properties of a session, so that a session can name its roles.
 */
public class JinxLabelProps
{
    protected JinxLabelProps()
    {
    }

    /**
     * Returns the session's label, or the last part of the property name
     * ("Label.Moderator" gives "Moderator") when the session sets none.
     */
    public static String get(ClientList clients, String prop)
    {
        return (get(clients, prop, prop.substring(prop.lastIndexOf('.') + 1)));
    }

    /**
     * Returns the session's label, or dft when the session sets none.
     */
    public static String get(ClientList clients, String prop, String dft)
    {
        if (clients == null)
            return (dft);
        Object v = clients.getProperty(prop);
        return (v instanceof String ? (String) v : dft);
    }
}
