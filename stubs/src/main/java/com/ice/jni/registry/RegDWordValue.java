// Stand-in for the ICE JNI Registry library (Windows only, not available on this machine):
// a 32 bit registry value.
package com.ice.jni.registry;

public class RegDWordValue
{
    private final int data;

    RegDWordValue(int data)
    {
        this.data = data;
    }

    public int getData()
    {
        return data;
    }
}
