// Stand-in for the ICE JNI Registry library (Windows registry access through a Windows DLL,
// not available on this machine). It reports no registry connection, so callers skip it.
package com.ice.jni.registry;

public class Registry
{
    public static final RegistryKey HKEY_LOCAL_MACHINE = new RegistryKey("HKEY_LOCAL_MACHINE");

    /**
     * @return false: there is no Windows registry here.
     */
    public static boolean isConnected()
    {
        return false;
    }

    public static RegistryKey getTopLevelKey(String name)
    {
        if ("HKEY_LOCAL_MACHINE".equals(name))
            return HKEY_LOCAL_MACHINE;
        return new RegistryKey(name);
    }
}
