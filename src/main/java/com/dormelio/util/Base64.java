package com.dormelio.util;

/**
 * Simple class implementing BASE64 encoding.
 */
public class Base64
{
    private final static char BASE64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    //  Do not allow any instances...
    private Base64()
    {
    }

    /**
     * Decode a Base64 encoded String into a byte array.
     * @param  encoded Base64 encoded String.
     * @return Decoded data.
     */
    public static byte[] decode(String encoded)
        throws EncodingException
    {
        // A null argument throws NullPointerException here, before any checking.
        int nChars  = encoded.length();

        //  Compute length of decoded result...
        int nBase64 = 0;

        for (int i = 0; i < nChars; i++)
        {
            char c = encoded.charAt(i);
            switch (c)
            {
                case ' ' :
                case '\r':
                case '\n':
                case '\t':
                    // Whitespace...
                    break;

                default:
                    nBase64++;
            }
        }

        // Only non-whitespace characters count, including the '=' padding. For example, "QUI=" is
        // 4 characters, which gives 3 bytes less 1 for the padding, so 2 bytes.
        if ((nBase64 % 4) != 0)
            //  Did not have a multiple of 4 characters...
            throw new EncodingException("Invalid length of BASE64 encoded value: " + nChars);

        // Eight counted characters give 6 bytes before padding is subtracted.
        int  nBytes   = (nBase64 / 4) * 3;
        int  nWritten = 0;
        int  block    = 0;
        int  blockLen = 0;
        byte raw[];

        // Padding at end of string...
        String trimmed = encoded.trim();
        if (trimmed.endsWith("=="))
            nBytes -= 2;
        else if (trimmed.endsWith("="))
            nBytes--;

        //  Allocate space for decoded result...
        raw = new byte[nBytes];

        //  Decode the data -- the "=" sign terminates input.
        for (int i = 0; i < nChars; i++)
        {
            char c     = encoded.charAt(i);
            int  value = 0;

            switch (c)
            {
                case ' ' :
                case '\r':
                case '\n':
                case '\t':
                    //  Whitespace -- go ahead and skip it...
                    break;

                default:
                    if (((c >= 'A') && (c <= 'Z')))
                        value = (c - 'A');
                    else if ((c >= 'a') && (c <= 'z'))
                        value = (c - 'a') + 26;
                    else if ((c >= '0') && (c <= '9'))
                        value = (c - '0') + 52;
                    else if (c == '+')
                        value = 62;
                    else if (c == '/')
                        value = 63;
                    else if ((c == '=') && (nWritten == nBytes))
                        return raw;
                    else
                        throw new EncodingException("Invalid character '" + c + "' in BASE64 encoded value.");

                    // Each 6-bit value fills the 24-bit block from the top, shifted by 18, 12, 6
                    // and then 0. blockLen is incremented only after the shift is computed.
                    block |= (value << (6 * (3-blockLen++)));
                    // A byte becomes complete at the 2nd, 3rd and 4th character of a group,
                    // because the 1st alone gives only 6 bits. For example, "TWFu" builds
                    // 0x4D616E, which gives the bytes 0x4D, 0x61 and 0x6E.
                    switch (blockLen)
                    {
                        case 2: { raw[nWritten++] = (byte) ((block >> 16) & 0xFF); break; }
                        case 3: { raw[nWritten++] = (byte) ((block >> 8)  & 0xFF); break; }
                        case 4:
                        {
                            // Clearing both block and blockLen starts the next 4-character group
                            // from zero.
                            blockLen = 0;
                            raw[nWritten++] = (byte) (block & 0xFF);
                            block = 0;
                            break;
                        }
                    }
                    break;
            }
        }
        // Reached when the input has no '=' padding.
        return raw;
    }

    /**
     * @return Endodes the byte array as Base64
     */
    public static String encode(byte[] raw)
    {
        // An empty array yields an empty string.
        StringBuffer encoded = new StringBuffer();
        encode(raw, encoded);
        return encoded.toString();
    }

    /**
     * @return Endodes the byte array as Base64
     *
     * @param raw Byte array to encode.
     * @param len Maximum length of a single "line" before inserting a newline character. If
     *            less than or equal to 0, no newlines will be inserted.
     */
    public static String encode(byte[] raw, int len)
    {
        StringBuffer encoded = new StringBuffer();
        encode(raw, len, encoded);
        return encoded.toString();
    }

    /**
     * Encode the byte array into the String buffer
     *
     * @param raw     Byte array to encode.
     * @param encoded StringBuffer to put encoded data.
     */
    public static void encode(byte[] raw, StringBuffer encoded)
    {
        encode(raw, -1, encoded);
    }

    /**
     * Encode the byte array into the String buffer
     * @param raw     Byte array to encode.
     * @param len     Maximum length of a single "line" before inserting a newline character. If
     *                less than or equal to 0, no newlines will be inserted.
     * @param encoded StringBuffer to put encoded data.
     */
    public static void encode(byte[] raw, int len, StringBuffer encoded)
    {
        for (int i=0, length = 0; i < raw.length; i+=3)
        {
            int left   = Math.min(raw.length - i, 3);
            int block  = 0;
            byte value = 0;

            for (int c=0; c < left; c++)
            {
                value = 0;
                value |= raw[i + c];
                // The 0xFF mask stops a negative byte from sign-extending into the upper bits of
                // block.
                block |= ((value & 0xFF) << ((2 - c) * 8));
            }

            // A 1-byte tail gives 2 characters plus "=="; a 2-byte tail gives 3 characters plus
            // "=".
            switch (left)
            {
                case 1:
                {
                    encoded.append(BASE64[(block >> 18) & 0x3F]);
                    encoded.append(BASE64[(block >> 12) & 0x3F]);
                    encoded.append("==");
                    break;
                }

                case 2:
                {
                    encoded.append(BASE64[(block >> 18) & 0x3F]);
                    encoded.append(BASE64[(block >> 12) & 0x3F]);
                    encoded.append(BASE64[(block >> 6) & 0x3F]);
                    encoded.append("=");
                    break;
                }

                default:
                {
                    encoded.append(BASE64[(block >> 18) & 0x3F]);
                    encoded.append(BASE64[(block >> 12) & 0x3F]);
                    encoded.append(BASE64[(block >> 6) & 0x3F]);
                    encoded.append(BASE64[block & 0x3F]);
                    break;
                }
            }

            // length grows in steps of 4, so lines break at the first multiple of 4 that is at
            // least len. For example, len 10 gives 12-character lines. A newline is also appended
            // when the output ends exactly on a break.
            if (((length += 4) >= len) && (len > 0))
            {
                encoded.append('\n');
                length = 0;
            }
        }
    }
}
