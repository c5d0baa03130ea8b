package com.dormelio.groupware;

/**
 * Thrown by a module's configure when the module does not apply to this
 * session; the module is skipped without an error.
 */
public class ModuleInapplicableException
    extends ModuleException
{
    public ModuleInapplicableException(String msg)
    {
        super(msg);
    }
}
