package com.dormelio.util.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class CBCModeTest
{
    /** CBCMode.main encrypts and decrypts with DES, 3DES and the three AES sizes, apart and in place. */
    @Test
    void mainRoundTripsEveryCipher() throws Exception
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try
        {
            CBCMode.main(new String[0]);
        }
        finally
        {
            System.setOut(old);
        }

        String out = buf.toString("UTF-8");
        assertFalse(out.contains("FAILED"), out);
        assertEquals(5, out.split("  PASSED  ", -1).length - 1, out);
        assertEquals(5, out.split("PASSED in place", -1).length - 1, out);
    }

    /** Chaining: equal plaintext blocks give different ciphertext blocks, and a wrong IV spoils only the first block. */
    @Test
    void chainsBlocksOnTheIV()
    {
        byte[] key = new byte[16];
        CBCMode cbc = new CBCMode(new AES(AES.AES_128), key);
        byte[] plain = new byte[32];
        byte[] iv = new byte[16];
        byte[] ct = new byte[32];
        cbc.encrypt(iv, 0, plain, 0, ct, 0, 32);
        assertFalse(Hex.toString(ct).substring(0, 32).equals(Hex.toString(ct).substring(32)));

        byte[] wrongIV = new byte[16];
        wrongIV[0] = 1;
        byte[] pt = new byte[32];
        cbc.decrypt(wrongIV, 0, ct, 0, pt, 0, 32);
        assertEquals(1, pt[0]);
        assertEquals(Hex.toString(new byte[16]), Hex.toString(java.util.Arrays.copyOfRange(pt, 16, 32)));
    }
}
