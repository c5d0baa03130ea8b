package com.dormelio.util.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.dormelio.compatibility.Utils;

class DESTest
{
    /** The standard DES example: key 133457799BBCDFF1 takes 0123456789ABCDEF to 85E813540F0AB405 and back. */
    @Test
    void enciphersAndDeciphersStandardVector()
    {
        byte[] key = Utils.bytesFromHex("133457799BBCDFF1");
        byte[] block = Utils.bytesFromHex("000123456789ABCDEF");
        DES des = new DES();

        des.init(key, true);
        des.processBlock(block, 1);
        assertEquals("0085E813540F0AB405", Hex.toString(block));

        des.init(key, false);
        des.processBlock(block, 1, block, 1);
        assertEquals("000123456789ABCDEF", Hex.toString(block));
    }
}
