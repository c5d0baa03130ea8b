package com.dormelio.util.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The standard (FIPS 46) DES block cipher: 64-bit blocks and a 64-bit key
 * of which 56 bits are used. The block work is done by the Java runtime's
 * DES cipher in ECB mode without padding.
 */
public class DES
    implements BlkCipher
{
    /** runtime name of the algorithm */
    private String algorithm;
    /** key length in bytes */
    private int keyBytes;
    /** the runtime cipher, set up by init */
    private Cipher cipher;

    /**
     * Construct a new instance of the DES cipher.
     */
    public DES()
    {
        this("DES", 8);
    }

    /**
     * Construct a cipher of the DES family.
     *
     * @param algorithm runtime algorithm name
     * @param keyBytes key length in bytes
     */
    DES(String algorithm, int keyBytes)
    {
        this.algorithm = algorithm;
        this.keyBytes = keyBytes;
    }

    public String getName()
    {
        return algorithm;
    }

    public int getKeyLength()
    {
        return keyBytes * 8;
    }

    public int getKeyByteLength()
    {
        return keyBytes;
    }

    public int getBlockLength()
    {
        return 64;
    }

    public int getBlockByteLength()
    {
        return 8;
    }

    public void init(byte[] key, boolean encrypt)
    {
        try
        {
            cipher = Cipher.getInstance(algorithm + "/ECB/NoPadding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                        new SecretKeySpec(key, 0, keyBytes, algorithm));
        }
        catch (GeneralSecurityException gsx)
        {
            throw new IllegalArgumentException(algorithm + " unavailable: " + gsx);
        }
    }

    public void processBlock(byte[] in, int inOff, byte[] out, int outOff)
    {
        // update returns a new array, so in and out may be the same buffer
        byte[] result = cipher.update(in, inOff, 8);
        System.arraycopy(result, 0, out, outOff, 8);
    }

    public void processBlock(byte[] data, int off)
    {
        processBlock(data, off, data, off);
    }
}
