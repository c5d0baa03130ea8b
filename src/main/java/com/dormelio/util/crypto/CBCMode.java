/*
 * Runs a block cipher in cipher-block-chaining mode over buffers whose length is a whole number of
 * blocks. Before enciphering, encryption XORs each plaintext block with the previous ciphertext
 * block, or with the IV for the first block. Decryption deciphers each block and then XORs it with
 * the previous ciphertext block. Each call re-initialises the shared cipher with the stored key,
 * so encrypt and decrypt calls can alternate on one instance. The main method round-trips a
 * 48-byte message through several ciphers, first across separate buffers and then in place.
 */
package com.dormelio.util.crypto;

import java.security.SecureRandom;

public class CBCMode
{
    private BlkCipher cipher;
    private byte[] key;
    /**
     * One generator is shared by all instances; it supplies IVs and the test keys in main.
     */
    private static SecureRandom rnd = new SecureRandom();
    /**
     * Cached block length in bytes; every length check and block step uses it.
     */
    int blkBytes;

    // temp buffers for decrypting
    private byte[] temp1;
    private byte[] temp2;

    public CBCMode(BlkCipher cipher,byte[] key)
    {
        this.cipher = cipher;
        this.key = key;
        blkBytes = cipher.getBlockByteLength();
    }

    public byte[] createIV()
    {
        byte[] iv = new byte[cipher.getBlockByteLength()];

        rnd.nextBytes(iv);
        return iv;
    }

    public void encrypt(byte[] iv, int ivOff,
                        byte[] plainTxt, int plainOff,
                        byte[] cipherTxt, int cipherOff, int len)
    {
        // The cipher is re-keyed here because a previous decrypt may have left it set up for
        // deciphering.
        cipher.init(key,true);

        // The check runs after init, so a rejected length still leaves the cipher in encrypt
        // setup.
        if (len % blkBytes != 0)
        {
            throw new IllegalArgumentException(
                "length is not a multiple of the cipher block size.");
        }

        while (len > 0)
        {
            for(int i = 0; i < blkBytes; i++)
            {
                cipherTxt[cipherOff+i] =
                    (byte)(plainTxt[plainOff + i] ^ iv[ivOff + i]);
            }

            // The block is enciphered in place in the output buffer, overwriting the XORed bytes.
            cipher.processBlock(cipherTxt,cipherOff);
            // The block just written becomes the chaining value for the next block, so the
            // caller's IV array is read only for the first block.
            iv = cipherTxt;
            ivOff = cipherOff;
            len -= blkBytes;
            plainOff += blkBytes;
            cipherOff += blkBytes;
        }
    }

    public void decrypt(byte[] iv, int ivOff,
                        byte[] cipherTxt, int cipherOff,
                        byte[] plainTxt, int plainOff, int len)
    {
        cipher.init(key, false);

        if (len % blkBytes != 0)
        {
            throw new IllegalArgumentException(
                "length is not a multiple of the cipher block size.");
        }

        // Scratch buffers are allocated on the first decrypt and reused after that; their size is
        // fixed because blkBytes never changes.
        if (temp1 == null)
        {
            temp1 = new byte[blkBytes];
            temp2 = new byte[blkBytes];
        }

        // The IV is copied first, so the caller's array is never modified, even if it overlaps the
        // output.
        System.arraycopy(iv,ivOff,temp1,0,blkBytes);
        byte[] blk = temp2;
        iv = temp1;

        while (len > 0)
        {
            // save the ciphertext block first so in-place decryption works
            System.arraycopy(cipherTxt,cipherOff,blk,0,blkBytes);
            // The cipher output goes straight to plainTxt. This is still correct when both buffers
            // are the same array, because the ciphertext block was saved into blk just before.
            cipher.processBlock(cipherTxt,cipherOff,plainTxt,plainOff);

            for (int i = 0; i < blkBytes; i++)
            {
                plainTxt[plainOff+i] ^= iv[i];
            }

            // the saved ciphertext block becomes the next IV
            byte[] tmp = iv;
            // The buffers are swapped instead of copied: the saved ciphertext becomes the next
            // chaining value, and the old one is reused as scratch.
            iv = blk;
            blk = tmp;
            cipherOff += blkBytes;
            len -= blkBytes;
            plainOff += blkBytes;
        }
    }


    public static void main(String[] args)
    {
        // 48 bytes is three 16-byte AES blocks, which passes the length check.
        byte[] plain =
            {
                0x01, 0x23, 0x45, 0x67, (byte)0x89, (byte)0xAB,
                (byte)0xCD, (byte)0xEF, 0x0F, 0x1E, 0x2D, 0x3C,
                0x4B, 0x5A, 0x69, 0x78, (byte)0x87, (byte)0x96,
                (byte)0xA5, (byte)0xB4, (byte)0xC3, (byte)0xD2,
                (byte)0xE1, (byte)0xF0, 0x12, (byte)0xEF, (byte)0xFE,
                0x10, 0x23, (byte)0xCD, (byte)0xDC, 0x32, 0x45,
                (byte)0xAB, (byte)0xBA, 0x54, 0x67, (byte)0x89,
                (byte)0x98, 0x76, 0x0F, (byte)0xE1, 0x2D, (byte)0xC3,
                0x4B, (byte)0xA5, 0x69, (byte)0x87
            };
        byte[] cipher = new byte[plain.length];
        byte[] decode = new byte[plain.length];

        BlkCipher[] ciphers = new BlkCipher[]
            {
                new DES(),
                new ThreeDES(),
                new AES(AES.AES_128),
                new AES(AES.AES_192),
                new AES(AES.AES_256)
            };

        String hexOrig = Hex.toString(plain);
        for (int i = 0; i < ciphers.length; i++)
        {
            byte[] key = new byte[ciphers[i].getKeyByteLength()];
            rnd.nextBytes(key);

            CBCMode cbc = new CBCMode(ciphers[i],key);
            byte[] iv = cbc.createIV();

            cbc.encrypt(iv,0,plain,0,cipher,0,plain.length);
            cbc.decrypt(iv,0,cipher,0,decode,0,cipher.length);
            String hexIV = Hex.toString(iv);
            String hexCipher = Hex.toString(cipher);
            String hexDecode = Hex.toString(decode);

            System.out.println(ciphers[i].getName());
            if (!hexOrig.equals(hexDecode))
            {
                System.out.print("  FAILED");
            }
            else
            {
                System.out.print("  PASSED");
            }
            System.out.println("  " + hexOrig + " -> \n    [" +
                               hexIV + "]" + hexCipher + "\n" +
                               " -> " + hexDecode);

            // The plaintext is copied into one buffer that serves as both input and output for
            // both calls, to exercise in-place chaining.
            System.arraycopy(plain,0,cipher,0,plain.length);
            cbc.encrypt(iv,0,cipher,0,cipher,0,cipher.length);
            cbc.decrypt(iv,0,cipher,0,cipher,0,cipher.length);
            hexCipher = Hex.toString(cipher);
            if (!hexOrig.equals(hexCipher))
            {
                System.out.println("  FAILED in place");
            }
            else
            {
                System.out.println("  PASSED in place");
            }
        }
    }
}
