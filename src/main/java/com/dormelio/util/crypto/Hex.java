package com.dormelio.util.crypto;

import com.dormelio.compatibility.Utils;

/**
 * Hexadecimal text of byte sequences, as printed by the cipher self tests.
 */
public class Hex
{
    //  Do not allow any instances...
    private Hex()
    {
    }

    /**
     * Converts bytes to hex digits, two per byte, upper case.
     *
     * @param bytes the bytes to convert; <code>null</code> gives "".
     * @return the hex string.
     */
    public static String toString(byte[] bytes)
    {
        return Utils.bytesToHex(bytes);
    }
}
