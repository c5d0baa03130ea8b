package com.dormelio.util.crypto;

import java.math.BigInteger;

/**
 * Implementation of the NIST AES block cipher algorithm.
 * <p>
 * The AES cipher has several variations which differ based on key length. The
 * following table provides the definitional parameters for AES:
 * <pre>
 *                           Key Length (words)   Block Size   Rounds
 *                                Nk                  Nb          Nr
 *                         ------------------  -------------  ----------
 *             AES-128     4                   4              10
 *             AES-192     6                   4              12
 *             AES-256     8                   4              14
 * </pre>
 * This implementation of the AES algorithm supports all three versions of the
 * algorithm, which can be selected when this instance is constructed.
 */
public class AES
    implements BlkCipher
{
    public static final int AES_128 = 128;
    public static final int AES_192 = 192;
    public static final int AES_256 = 256;


    //------------------------
    // data & constant values
    //------------------------
    private static final int[] MASK =
    {0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80};
    private static final byte b02 = (byte)2;
    private static final byte b03 = (byte)3;
    private static final byte b09 = (byte)9;
    private static final byte b0b = (byte)11;
    private static final byte b0d = (byte)13;
    private static final byte b0e = (byte)14;
    /**
     * These tables are built in declaration order, and each generator reads the tables above it. L
     * needs E, inv needs E and L, S needs inv, invS needs S, and powX needs E and L through FFMul.
     * Moving a declaration above a table it reads would make its generator see a null array during
     * class initialization.
     */
    private static final byte[] E = generateE();
    private static final int[] L = generateL();
    private static final byte[] inv = generateInv();
    private static final byte[] S = generateS();
    private static final byte[] invS = generateInvS();
    private static final byte[] powX = generatePowX();
    private static final int[] X2;
    private static final int[] X3;
    private static final int[] X9;
    private static final int[] XB;
    private static final int[] XD;
    private static final int[] XE;
    static
    {
        X2 = generateX(b02);
        X3 = generateX(b03);
        X9 = generateX(b09);
        XB = generateX(b0b);
        XD = generateX(b0d);
        XE = generateX(b0e);
    }


    //--------------
    // data members
    //--------------
    // AES parameters
    private int nB = 4;         // the block size - always 4 in AES
    private int nK;             // key length of selected AES variant
    private int nR;             // number of rounds based on selected variant
    private int keyLen;         // number of bits in the key

    // cipher state
    private byte[] w;           // the setup key
    /**
     * Every block passes through this one buffer, so an instance can process only one block at a
     * time.
     */
    private byte[] state = new byte[nB * 4];    // the cipher state
    private int init;           // initial round for cipher mode
    private int delta;          // round index delta
    private int limit;          // terminating round index
    private boolean encode;     // indicates encoding flow


    //---------------
    // constructors
    //---------------
    /**
     * Construct a new instance of the AES cipher.
     *
     * @param keyLen the key length of the instance of the AES algorithm to
     *               use - must be one of {@link #AES_128}, {@link #AES_192} or
     *               {@link #AES_256}.
     *
     * @throws IllegalArgumentException if an unsupported AES key length is
     *         specified.
     */
    public AES(int keyLen)
    {
        // nK is the key length in 32-bit words, and nR grows by 2 for each extra 64 bits of key.
        switch (keyLen)
        {
            case AES_128:
                this.keyLen = keyLen;
                nK = 4;
                nR = 10;
                break;

            case AES_192:
                this.keyLen = keyLen;
                nK = 6;
                nR = 12;
                break;

            case AES_256:
                this.keyLen = keyLen;
                nK = 8;
                nR = 14;
                break;

            default:
                throw new IllegalArgumentException("Unsupported AES mode.");
        }
    }


    //-----------
    // accessors
    //-----------
    /**
     * Gets the name of the algorithm.
     *
     * @return the algorithm name, specific to the key length of AES being used.
     */
    public String getName()
    {
        return new StringBuffer().append("AES-").append(keyLen).toString();
    }

    /**
     * Gets the key length of the AES algorithm instance.
     *
     * @return number of bits in the key for the AES cipher.
     */
    public int getKeyLength()
    {
        // Derived from nK, so it agrees with the constructor's bit length: 4 * 32 = 128.
        return (nK * 32);
    }

    /**
     * Gets the byte length of the key in this AES algorithm instance.
     *
     * @return length of key in bytes
     */
    public int getKeyByteLength()
    {
        return (nK * 4);
    }

    /**
     * Gets the encryption block length of the AES algorithm - always 128 bits.
     *
     * @return bit length of the encryption block.
     */
    public int getBlockLength()
    {
        return (nB * 32);
    }

    /**
     * Gets the byte length of the encryption block.  Always 16 bytes.
     *
     * @return the byte length of the encryption block.
     */
    public int getBlockByteLength()
    {
        return nB * 4;
    }


    //----------------
    // public methods
    //----------------
    /**
     * Sets up the AES cipher for encryption or decryption.  This method
     * must be called prior to encrypting or decrypting a block of data. The
     * cipher can be switched between encryption and decryption by calling this
     * method between block processing calls or else it can be used
     * unconditionally for one operation mode only.
     *
     * @param key the symmetric key the AES cipher will use.  The length of
     *            this key array must be at least the length specified when the
     *            AES instance was constructed.  If the array provided is longer
     *            it will be assumed that the leading contents are the key.
     * @param encipher <code>true</code> if the cipher is to be set up for
     *                 encryption and <code>false</code> if it is to be set up
     *                 for decrypting.
     */
    public void init(byte[] key, boolean encipher)
    {
        // This must run before processBlock, since w is null until then. The key is re-expanded on
        // every call, so switching direction costs a full expansion.
        encode = encipher;

        // set flow parms based on cipher mode
        if (encipher)
        {
            init = 0;
            delta = 1;
            limit = nR;
        }
        else
        {
            init = nR;
            delta = -1;
            limit = 0;
        }

        // expand the key
        w = keyExpansion(key, nK, nB, nR);
    }

    /**
     * Encrypts or decrypts the first block of bytes from the input buffer,
     * placing the result in the output buffer.  The <code>init</code> method
     * must have been called prior to using this method.
     *
     * @param in the input buffer passed in which the first block of bytes is
     *           to be processed.  This buffer must be at least as large as the
     *           first block to be found at the start offset.
     * @param inOff the offset within the buffer at which the first block
     *              of bytes to be processed starts.
     * @param out the output buffer to which results will be written.  This
     *            buffer must be at least as large as the block length.
     * @param outOff the offset within the output buffer at which will be the
     *               first block of bytes written as a result of processing.
     */
    public void processBlock(byte[] in, int inOff, byte[] out, int outOff)
    {
        // copy in input to internal state storage
        copyIn(in, inOff, state);

        // process block contents
        if (encode)
        {
            // Round key 0 is added before round 1; rounds 1 to nR - 1 are full rounds.
            addRoundKey(w, 0);
            for (int r = 1; r < nR; r++)
            {
                subBytes();
                shiftRows();
                mixColumns();
                addRoundKey(w, r);
            }
            // The last round has no mixColumns. shiftRows and subBytes commute because subBytes
            // acts on each byte alone, so their order here does not change the result.
            shiftRows();
            subBytes();
            addRoundKey(w, nR);
        }
        else
        {
            // Round keys run from nR down to 0, undoing each encryption step in reverse.
            // invMixColumns follows addRoundKey because it undoes the mixColumns that preceded
            // that key on the way in.
            addRoundKey(w, nR);
            for (int r = nR - 1; r > 0; r--)
            {
                invShiftRows();
                invSubBytes();
                addRoundKey(w, r);
                invMixColumns();
            }
            invShiftRows();
            invSubBytes();
            addRoundKey(w, 0);
        }

        // copy state into output buffer
        copyOut(state, out, outOff);
    }

    /**
     * Encrypts or decrypts the first block of bytes from the data buffer,
     * placing the result back into the buffer.
     *
     * @param data the byte array containing the input to be processed.  It must
     *             be at least as large as the first processing block.
     * @param off the offset of the data to be processed.
     */
    public void processBlock(byte[] data, int off)
    {
        // In-place use works because the whole block is copied into state before any output byte
        // is written.
        processBlock(data, off, data, off);
    }


    //-----------------------------------------
    // AES encryption/decryption steps/methods
    //-----------------------------------------
    private void subBytes()
    {
        state[0] = S[state[0] & 0xff];
        state[1] = S[state[1] & 0xff];
        state[2] = S[state[2] & 0xff];
        state[3] = S[state[3] & 0xff];
        state[4] = S[state[4] & 0xff];
        state[5] = S[state[5] & 0xff];
        state[6] = S[state[6] & 0xff];
        state[7] = S[state[7] & 0xff];
        state[8] = S[state[8] & 0xff];
        state[9] = S[state[9] & 0xff];
        state[10] = S[state[10] & 0xff];
        state[11] = S[state[11] & 0xff];
        state[12] = S[state[12] & 0xff];
        state[13] = S[state[13] & 0xff];
        state[14] = S[state[14] & 0xff];
        state[15] = S[state[15] & 0xff];
    }

    private void shiftRows()
    {
        byte t;

        // need to shift rows 1,2,3
        // get 4 first to use it as scratch space
        t = state[4];
        state[4] = state[5];
        state[5] = state[6];
        state[6] = state[7];
        state[7] = t;

        // get 8 to use as scratch
        t = state[8];
        state[8] = state[10];
        state[10] = t;

        // 9 to scratch
        t = state[9];
        state[9] = state[11];
        state[11] = t;

        // 15 to scratch
        t = state[15];
        state[15] = state[14];
        state[14] = state[13];
        state[13] = state[12];
        state[12] = t;
    }

    private void mixColumns()
    {
        int sc0;
        int sc1;
        int sc2;
        int sc3;
        int sp0;
        int sp1;
        int sp2;
        int sp3;

        for (int c = 0; c < 4; c++)
        {
            sc0 = state[c] & 0xff;
            sc1 = state[c + 4] & 0xff;
            sc2 = state[c + 8] & 0xff;
            sc3 = state[c + 12] & 0xff;

            // Each output byte is a row of the matrix {2,3,1,1}, rotated one place per row, times
            // the column; the bare sc terms are multiplications by 1. All four inputs are read
            // before any is written, so the column is updated in place.
            sp0 = X2[sc0] ^
                X3[sc1] ^
                sc2 ^
                sc3;

            sp1 = sc0 ^
                X2[sc1] ^
                X3[sc2] ^
                sc3;

            sp2 = sc0 ^
                sc1 ^
                X2[sc2] ^
                X3[sc3];

            sp3 = X3[sc0] ^
                sc1 ^
                sc2 ^
                X2[sc3];

            state[c] = (byte)sp0;
            state[c + 4] = (byte)sp1;
            state[c + 8] = (byte)sp2;
            state[c + 12] = (byte)sp3;
        }
    }

    /**
     * The key array must hold at least nK * 4 bytes or the first copy throws, and any bytes past
     * that are ignored. The schedule holds nR + 1 round keys of nB words each, e.g. 4 * 11 * 4 =
     * 176 bytes for AES-128 and 240 for AES-256.
     */
    private byte[] keyExpansion(byte[] key, int nK, int nB, int nR)
    {
        byte[] w = new byte[nB * (nR + 1) * 4];
        byte[] temp = new byte[4];

        int idx;
        int synIdx;
        int limit = nB * (nR + 1);
        byte t;

        // put key into first nK words of w
        System.arraycopy(key, 0, w, 0, nK * 4);

        // do the remainder
        for (int i = nK; i < limit; i++)
        {
            // get word i-1 from w
            idx = (i - 1) * 4;
            temp[0] = w[idx++];
            temp[1] = w[idx++];
            temp[2] = w[idx++];
            temp[3] = w[idx++];

            // if index modulo is zero
            if (i % nK == 0)
            {
                // rotate
                t = temp[0];
                temp[0] = temp[1];
                temp[1] = temp[2];
                temp[2] = temp[3];
                temp[3] = t;

                // sub bytes
                temp[0] = S[temp[0] & 0xff];
                temp[1] = S[temp[1] & 0xff];
                temp[2] = S[temp[2] & 0xff];
                temp[3] = S[temp[3] & 0xff];
                // powX[i / nK - 1] is the round constant. The largest index reached is 9 for
                // AES-128 (i = 40), 7 for AES-192 (i = 48) and 6 for AES-256 (i = 56), all within
                // the 15-entry table.
                temp[0] ^= powX[i / nK - 1];
            }
            else if (nK > 6 && i % nK == 4)
            {
                // This extra substitution happens only when nK is 8 (AES-256), on the middle word
                // of each 8-word group.
                temp[0] = S[temp[0] & 0xff];
                temp[1] = S[temp[1] & 0xff];
                temp[2] = S[temp[2] & 0xff];
                temp[3] = S[temp[3] & 0xff];
            }

            // put new value into w
            idx = i * 4;
            // Each new word is the word nK positions earlier XORed with the transformed previous
            // word.
            synIdx = (i - nK) * 4;
            w[idx++] = (byte)(w[synIdx++] ^ temp[0]);
            w[idx++] = (byte)(w[synIdx++] ^ temp[1]);
            w[idx++] = (byte)(w[synIdx++] ^ temp[2]);
            w[idx++] = (byte)(w[synIdx++] ^ temp[3]);
        }

        return w;
    }

    private void invSubBytes()
    {
        state[0] = invS[state[0] & 0xff];
        state[1] = invS[state[1] & 0xff];
        state[2] = invS[state[2] & 0xff];
        state[3] = invS[state[3] & 0xff];
        state[4] = invS[state[4] & 0xff];
        state[5] = invS[state[5] & 0xff];
        state[6] = invS[state[6] & 0xff];
        state[7] = invS[state[7] & 0xff];
        state[8] = invS[state[8] & 0xff];
        state[9] = invS[state[9] & 0xff];
        state[10] = invS[state[10] & 0xff];
        state[11] = invS[state[11] & 0xff];
        state[12] = invS[state[12] & 0xff];
        state[13] = invS[state[13] & 0xff];
        state[14] = invS[state[14] & 0xff];
        state[15] = invS[state[15] & 0xff];
    }

    private void invShiftRows()
    {
        byte t;

        // rotate rows 1,2,3 with 7 as scratch space
        t = state[7];
        state[7] = state[6];
        state[6] = state[5];
        state[5] = state[4];
        state[4] = t;

        // get 8 to use as scratch
        t = state[8];
        state[8] = state[10];
        state[10] = t;

        // 9 to scratch
        t = state[9];
        state[9] = state[11];
        state[11] = t;

        // 12 to scratch
        t = state[12];
        state[12] = state[13];
        state[13] = state[14];
        state[14] = state[15];
        state[15] = t;
    }

    private void invMixColumns()
    {
        int sc0;
        int sc1;
        int sc2;
        int sc3;
        int sp0;
        int sp1;
        int sp2;
        int sp3;

        for (int c = 0; c < 4; c++)
        {
            sc0 = state[c] & 0xff;
            sc1 = state[c + 4] & 0xff;
            sc2 = state[c + 8] & 0xff;
            sc3 = state[c + 12] & 0xff;

            // Rows of the inverse matrix {14,11,13,9}, rotated one place per row.
            sp0 = XE[sc0] ^
                XB[sc1] ^
                XD[sc2] ^
                X9[sc3];

            sp1 = X9[sc0] ^
                XE[sc1] ^
                XB[sc2] ^
                XD[sc3];

            sp2 = XD[sc0] ^
                X9[sc1] ^
                XE[sc2] ^
                XB[sc3];

            sp3 = XB[sc0] ^
                XD[sc1] ^
                X9[sc2] ^
                XE[sc3];

            state[c] = (byte)sp0;
            state[c + 4] = (byte)sp1;
            state[c + 8] = (byte)sp2;
            state[c + 12] = (byte)sp3;
        }
    }

    /**
     * The input block is column-major, so byte k of the block goes to row k % 4, column k / 4 of
     * the row-major state. For example, the second input byte goes to state[4], which is row 1 of
     * column 0. copyOut and addRoundKey walk the same order.
     */
    private void copyIn(byte[] in, int inOff, byte[] state)
    {
        state[0] = in[inOff++];
        state[4] = in[inOff++];
        state[8] = in[inOff++];
        state[12] = in[inOff++];
        state[1] = in[inOff++];
        state[5] = in[inOff++];
        state[9] = in[inOff++];
        state[13] = in[inOff++];
        state[2] = in[inOff++];
        state[6] = in[inOff++];
        state[10] = in[inOff++];
        state[14] = in[inOff++];
        state[3] = in[inOff++];
        state[7] = in[inOff++];
        state[11] = in[inOff++];
        state[15] = in[inOff++];
    }

    private void copyOut(byte[] state, byte[] out, int outOff)
    {
        out[outOff++] = state[0];
        out[outOff++] = state[4];
        out[outOff++] = state[8];
        out[outOff++] = state[12];
        out[outOff++] = state[1];
        out[outOff++] = state[5];
        out[outOff++] = state[9];
        out[outOff++] = state[13];
        out[outOff++] = state[2];
        out[outOff++] = state[6];
        out[outOff++] = state[10];
        out[outOff++] = state[14];
        out[outOff++] = state[3];
        out[outOff++] = state[7];
        out[outOff++] = state[11];
        out[outOff++] = state[15];
    }

    /**
     * Round key rnd is the 16 bytes of w starting at rnd * 16, laid out as four 4-byte columns
     * like the input block. For example, round 10 of AES-128 starts at byte 160 of the 176-byte
     * schedule.
     */
    private void addRoundKey(byte[] w, int rnd)
    {
        int idx = rnd * nB * 4;

        state[0] ^= w[idx++];
        state[4] ^= w[idx++];
        state[8] ^= w[idx++];
        state[12] ^= w[idx++];
        state[1] ^= w[idx++];
        state[5] ^= w[idx++];
        state[9] ^= w[idx++];
        state[13] ^= w[idx++];
        state[2] ^= w[idx++];
        state[6] ^= w[idx++];
        state[10] ^= w[idx++];
        state[14] ^= w[idx++];
        state[3] ^= w[idx++];
        state[7] ^= w[idx++];
        state[11] ^= w[idx++];
        state[15] ^= w[idx++];
    }


    //--------------------------
    // preliminary calculations
    //--------------------------
    private static byte FFMul(byte l, byte r)
    {
        int t = 0;

        if (l != 0 && r != 0)
        {
            // Multiplies through logarithms: the product is E[L[l] + L[r]]. Each log is at most
            // 254, so the sum is at most 508, and one subtraction of 255 brings it back into
            // range. Zero has no logarithm, hence the early return of 0.
            t = L[l & 0xff] + L[r & 0xff];

            if (t > 255)
                t -= 255;

            return E[t];
        }

        return (byte)0;
    }

    private static byte gfMult(byte l, byte r)
    {
        byte b = r;
        byte m = (byte)0;
        byte x = (byte)0;

        // Shift-and-add multiply in GF(2^8). The 0xff mask makes the shift unsigned, so the loop
        // ends once all bits of l are used. When b would overflow past bit 7 it is reduced with
        // 0x1b, the AES polynomial x^8 + x^4 + x^3 + x + 1.
        for (byte a = l;a != 0; a = (byte)((a & 0xff) >> 1))
        {
            if ((a & 0x01) != 0)
                x ^= b;

            m = (byte)(b & 0x80);
            b <<= 1;
            if (m != 0)
                b ^= 0x1b;
        }

        return x;
    }

    private static byte[] generateE()
    {
        byte[] E = new byte[256];
        byte x = (byte)1;
        int idx = 0;

        // Powers of 3 run through all 255 nonzero field elements before repeating, so E[255] wraps
        // back to 1 and E never holds 0.
        E[idx++] = x;
        for (int i = 0; i < 255; i++)
        {
            x = gfMult(x, b03);
            E[idx++] = x;
        }

        return E;
    }

    private static int[] generateL()
    {
        int[] L = new int[256];

        // Walking downward lets i = 0 overwrite i = 255 for the value 1, so every log lies in
        // 0..254. L[0] is never set and stays 0, which is why FFMul tests for zero first.
        for (int i = 255; i >= 0; i--)
        {
            L[E[i] & 0xff] = i;
        }

        return L;
    }

    private static byte[] generateInv()
    {
        byte[] inv = new byte[256];

        for (int i = 1; i < 256; i++)
        {
            // The inverse of i is 3^(255 - log i). For i = 1 the exponent is 255 and E[255] is 1.
            // inv[0] stays 0, and generateS skips inversion for 0 anyway.
            inv[i] = E[255 - L[i]];
        }

        return inv;
    }

    private static byte[] generateS()
    {
        byte c = 0x63;
        byte[] S = new byte[256];
        byte b;
        byte res;
        int tmp;

        // generate subsitution bytes
        for (int i = 0; i < 256; i++)
        {
            b = (byte)i;
            res = (byte)0;

            // get multiplicative inverse
            if (b != 0)
            {
                b = inv[b & 0xff];
            }

            // calculate
            for (int n = 0; n < 8; n++)
            {
                tmp = 0;
                // This is the AES affine transform. Bit n of the result XORs bits n, n+4, n+5, n+6
                // and n+7 (mod 8) of the inverse, then 0x63 is added. For input 0 the result is
                // 0x63.
                tmp = nthBit(b,n) ^
                    nthBit(b,(n + 4) % 8) ^
                    nthBit(b,(n + 5) % 8) ^
                    nthBit(b,(n + 6) % 8) ^
                    nthBit(b,(n + 7) % 8);

                res |= tmp << n;
            }
            res ^= c;

            S[i] = res;
        }

        return S;
    }

    private static int nthBit(byte b, int n)
    {
        // The byte is sign-extended before masking, but the mask keeps only bit n, so the result
        // is always 0 or 1.
        return (b & MASK[n]) >> n;
    }

    private static byte[] generateInvS()
    {
        byte[] invS = new byte[256];

        for (int i = 0; i < 256; i++)
        {
            // S is a permutation of 0..255, so each entry of invS is written exactly once.
            invS[S[i] & 0xff] = (byte)i;
        }

        return invS;
    }

    private static byte[] generatePowX()
    {
        byte[] powX = new byte[15];
        byte x = (byte)2;
        byte px = x;

        // powX[k] is x^k in the field, doubling at each step: 1, 2, 4 up to 0x80, then 0x1b and
        // 0x36 once reduction applies.
        powX[0] = (byte)1;
        powX[1] = x;
        for (int i = 2; i < 15; i++)
        {
            px = FFMul(px, x);
            powX[i] = px;
        }

        return powX;
    }

    private static int[] generateX(byte mult)
    {
        int[] x = new int[256];

        for (int i = 0; i < 256; i++)
        {
            // Masking keeps every entry in 0..255, so XORs of these ints in mixColumns stay within
            // a byte and the final cast loses nothing.
            x[i] = FFMul(mult, (byte)i) & 0xff;
        }

        return x;
    }

    public static void main(String args[])
    {
        BigInteger k256 = new BigInteger(
            "000102030405060708090a0b0c0d0e0f" +
            "101112131415161718191a1b1c1d1e1f",
            16);
        BigInteger k192 = new BigInteger(
            "000102030405060708090a0b0c0d0e0f" +
            "1011121314151617",
            16);
        BigInteger k128 = new BigInteger("000102030405060708090a0b0c0d0e0f", 16);
        BigInteger block = new BigInteger("00112233445566778899aabbccddeeff", 16);

        // Each key size encrypts and then decrypts the same block; pt should match in.
        byte[] in = getBytes(block, 16);
        byte[] ct = new byte[16];
        byte[] pt = new byte[16];

        AES aes = new AES(AES_128);
        byte[] key = getBytes(k128, 16);
        aes.init(key, true);
        aes.processBlock(in, 0, ct, 0);
        aes.init(key, false);
        aes.processBlock(ct, 0, pt, 0);

        System.out.println("AES-128:");
        System.out.println(Hex.toString(in));
        System.out.println(Hex.toString(ct));
        System.out.println(Hex.toString(pt));

        aes = new AES(AES_192);
        key = getBytes(k192, 24);
        aes.init(key, true);
        aes.processBlock(in, 0, ct, 0);
        aes.init(key, false);
        aes.processBlock(ct, 0, pt, 0);

        System.out.println("AES-192:");
        System.out.println(Hex.toString(in));
        System.out.println(Hex.toString(ct));
        System.out.println(Hex.toString(pt));

        aes = new AES(AES_256);
        key = getBytes(k256, 32);
        aes.init(key, true);
        aes.processBlock(in, 0, ct, 0);
        aes.init(key, false);
        aes.processBlock(ct, 0, pt, 0);

        System.out.println("AES-256:");
        System.out.println(Hex.toString(in));
        System.out.println(Hex.toString(ct));
        System.out.println(Hex.toString(pt));
    }

    private static byte[] getBytes(BigInteger bi, int nBytes)
    {
        byte[] raw = bi.toByteArray();

        // if it matches
        if (raw.length == nBytes)
            return raw;

        // if not possibly need to expand or truncate
        byte[] cooked = new byte[nBytes];
        // toByteArray returns the shortest two's-complement form, so its length can differ from
        // nBytes. The key 000102...0f has a zero top byte and yields 15 bytes, so coff is 1 and
        // one zero is prepended. A 17-byte result with a leading sign byte is cut from the front
        // (roff = 1).
        int coff = Math.max(nBytes - raw.length, 0);
        int roff = Math.max(raw.length - nBytes, 0);
        int len = Math.min(nBytes, raw.length);

        System.arraycopy(raw, roff, cooked, coff, len);

        // if MSB in raw is negative and there was expansion, pad with neg 1
        if (raw[0] < 0 && len < nBytes)
        {
            // Negative values are sign-extended with 0xff so the padded bytes keep the same value.
            for (int i = 0; i < coff; i++)
            {
                cooked[i] = (byte)-1;
            }
        }

        return cooked;
    }
}
