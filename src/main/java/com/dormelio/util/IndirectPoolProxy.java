package com.dormelio.util;

/**
 * Pooled stand-in of an {@link IndirectPooledObject}. Disposing the proxy
 * cleans up its target and returns both, still linked, to the pool.
 */
public class IndirectPoolProxy extends PooledObject
{
    private IndirectPooledObject target = null;

    public IndirectPooledObject getTarget()
    {
        return target;
    }

    public void setTarget(IndirectPooledObject target)
    {
        this.target = target;
    }

    public void poCleanup()
    {
        if (target != null)
        {
            target.poCleanup();
        }
    }
}
