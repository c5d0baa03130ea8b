package com.dormelio.groupware.audio;

/**
 * Definitions for the audio sub-system.
 */
public class AudioConstants {

    /**
     * Length of an audio packet in milliseconds.
     */
    public static final int AUDIO_PACKET_MILLIS = 240;

    /**
     * Default maximum number of VOIP talkers when in a collaborative environment.
     */
    public static final int DEFAULT_MAX_VOIP_TALKERS = 1;

    /**
     * Default limit on the maximum number of VOIP talkers allowed when in a collaborative
     * environment.
     */
    public static final int DEFAULT_MAX_VOIP_TALKERS_LIMIT = 6;

    /**
     * Specifies the codec sampling rate.
     */
    public static final int CODEC_SAMP_RATE = 8000;

    /**
     * Maximum number of telephone talkers allowed in a collaborative environment.
     */
    public static final int MAX_TEL_TALKERS_LIMIT = 2;

    /**
     * Maximum number of VOIP talkers allowed in a collaborative environment.
     */
    public static final int MAX_VOIP_TALKERS_LIMIT = 32;
}
