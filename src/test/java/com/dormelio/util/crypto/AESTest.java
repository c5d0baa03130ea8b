package com.dormelio.util.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class AESTest
{
    /** AES.main prints, per key size, the FIPS-197 appendix C plaintext, ciphertext and decryption. */
    @Test
    void mainPrintsFips197Vectors() throws Exception
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try
        {
            AES.main(new String[0]);
        }
        finally
        {
            System.setOut(old);
        }

        String pt = "00112233445566778899aabbccddeeff";
        String expected = "aes-128:\n" + pt + "\n69c4e0d86a7b0430d8cdb78070b4c55a\n" + pt + "\n"
            + "aes-192:\n" + pt + "\ndda97ca4864cdfe06eaf70a0ec0d7191\n" + pt + "\n"
            + "aes-256:\n" + pt + "\n8ea2b7ca516745bfeafc49904b496089\n" + pt + "\n";
        assertEquals(expected, buf.toString("UTF-8").replace("\r\n", "\n").toLowerCase());
    }
}
