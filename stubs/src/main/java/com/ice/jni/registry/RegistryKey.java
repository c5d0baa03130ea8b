// Stand-in for the ICE JNI Registry library (Windows registry access through a Windows DLL,
// not available on this machine). Every read fails, since there is no registry to read.
package com.ice.jni.registry;

public class RegistryKey
{
    private final String name;

    RegistryKey(String name)
    {
        this.name = name;
    }

    public RegistryKey openSubKey(String subKey)
    {
        return openSubKey(subKey, 0);
    }

    public RegistryKey openSubKey(String subKey, int access)
    {
        throw noRegistry(name + "\\" + subKey);
    }

    public int getNumberSubkeys()
    {
        throw noRegistry(name);
    }

    public Object getValue(String valueName)
    {
        throw noRegistry(name + "\\" + valueName);
    }

    public String getStringValue(String valueName)
    {
        throw noRegistry(name + "\\" + valueName);
    }

    private static UnsupportedOperationException noRegistry(String path)
    {
        return new UnsupportedOperationException("No Windows registry: " + path);
    }
}
