package com.dormelio.util.crypto;

/**
 * Triple DES (encrypt-decrypt-encrypt with three 64-bit keys, 24 key bytes),
 * done by the Java runtime's DESede cipher.
 */
public class ThreeDES
    extends DES
{
    /**
     * Construct a new instance of the triple DES cipher.
     */
    public ThreeDES()
    {
        super("DESede", 24);
    }
}
