package com.dormelio.util.crypto;

/**
 * A symmetric block cipher. A cipher is set up for one direction with
 * {@link #init(byte[], boolean)} and then processes one block per call.
 */
public interface BlkCipher
{
    /**
     * Gets the name of the algorithm.
     *
     * @return the algorithm name, such as "DES" or "AES-128".
     */
    public String getName();

    /**
     * Gets the key length in bits.
     *
     * @return number of bits in the key.
     */
    public int getKeyLength();

    /**
     * Gets the key length in bytes.
     *
     * @return number of bytes in the key.
     */
    public int getKeyByteLength();

    /**
     * Gets the block length in bits.
     *
     * @return number of bits in one block.
     */
    public int getBlockLength();

    /**
     * Gets the block length in bytes.
     *
     * @return number of bytes in one block.
     */
    public int getBlockByteLength();

    /**
     * Sets up the cipher. This must be called before any block is processed.
     *
     * @param key the key; its leading {@link #getKeyByteLength()} bytes are used.
     * @param encrypt <code>true</code> to encrypt, <code>false</code> to decrypt.
     */
    public void init(byte[] key, boolean encrypt);

    /**
     * Processes the block at <code>inOff</code> of <code>in</code> into
     * <code>out</code> at <code>outOff</code>.
     */
    public void processBlock(byte[] in, int inOff, byte[] out, int outOff);

    /**
     * Processes the block at <code>off</code> of <code>data</code> in place.
     */
    public void processBlock(byte[] data, int off);
}
