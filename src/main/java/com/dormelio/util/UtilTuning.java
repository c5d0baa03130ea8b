package com.dormelio.util;

/**
 * This class contains values the can be set to fine tune behavior of
 * the code in the {@code com.dormelio.util} package.
 */
public class UtilTuning
{
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    //
    //                             Public constants
    //
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    /** Object pool mode = off */
    public final static int         OBJECT_POOL_MODE_OFF = 0;
    /** Object pool mode = single-pool */
    public final static int         OBJECT_POOL_MODE_SINGLE = 1;
    /** Object pool mode = per-class pool */
    public final static int         OBJECT_POOL_MODE_PER_CLASS = 2;


    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    //
    //                               Private data
    //
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    /**
     * Default sizes for object pools under each supported configuration.
     * Indexed by pool_mode = {off, single, per_class}, and by role.
     */
    private final static int[][]    defaultSizes =
    {
          {0,      0,     0,     0},           // Off
          {131000, 65536, 131000, 524288},      // Single
          {8192,   2048,  8192,  32768}     // Per-class
    };


    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    //
    //                             Public attributes
    //
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    /**
     * Object pool allocation mode (off, single, or per-class).
     */
    public static TuningParam       ObjectPoolMode;

    /**
     * Size of each object pool in single-pool mode, or of each per-class pool
     */
    public static TuningParam       ObjectPoolSize;

    /**
     * Interval at which object pools will be scavenged to regain unused
     * memory.
     */
    public static TuningParam       ObjectPoolScavengeInterval;

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    //
    //                            Static initializer
    //
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    static    // initializer
    {
        // The order must match OBJECT_POOL_MODE_OFF, SINGLE and PER_CLASS and the rows of
        // defaultSizes. getIntDefault uses the mode's int value as the row index, so reordering
        // one list without the others picks the wrong row.
        String[]        modes = { "off", "single", "perClass" };
        ObjectPoolMode = new TuningParam.EnumTuningParam(
                "util.ObjectPoolMode", "perClass", modes);
        // The 32768 given here is superseded by the overridden getIntDefault. For example, single
        // mode with currentRole 3 defaults to 524288, and per-class mode with role 1 defaults to
        // 2048.
        ObjectPoolSize = new TuningParam.IntTuningParam(
                "util.ObjectPoolSize", 32768, 2, 268435455)
        {
            protected int getIntDefault()
            {
                // The default is recomputed on every call, so it follows the current mode.
                // currentRole must lie in 0 to 3, the four columns of each row, or the lookup
                // throws ArrayIndexOutOfBoundsException.
                return defaultSizes[ObjectPoolMode.getIntValue()][currentRole];
            }
        };
        // The default is 60000, and accepted values run from 15000 to 3600000.
        ObjectPoolScavengeInterval = new TuningParam.IntTuningParam(
                "util.ObjectPoolScavengeInterval", 60000, 15000, 3600000);
    }


    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    //
    //                             Constructors
    //
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    /**
     * Never instantiated
     */
    private UtilTuning()
    {
    }
}
