// Stand-in for Sun's Jimi image toolkit (com.sun.jimi.core.options), which is not served by
// any package registry: the JPEG quality handed to JimiWriter.
package com.sun.jimi.core.options;

public class JPGOptions
{
    private int quality = 75;

    /**
     * Sets the JPEG quality, from 0 (smallest) to 100 (best).
     *
     * @throws OptionException if the value is outside 0..100
     */
    public void setQuality(int quality) throws OptionException
    {
        if (quality < 0 || quality > 100)
            throw new OptionException("JPEG quality must be 0..100: " + quality);
        this.quality = quality;
    }

    public int getQuality()
    {
        return quality;
    }
}
