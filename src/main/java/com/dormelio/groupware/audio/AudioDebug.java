package com.dormelio.groupware.audio;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * Debug flags for the various audio components and subsystems of the audio component of a
 * collaborative environment.
 */
public class AudioDebug {
    /** Turns on debug of major event handling. */
    public static final DebugFlag GENERAL = Debug.getDebugFlag("audio");

    /** Turn on reporting of server backlog. */
    public static final DebugFlag BACKLOG = Debug.getDebugFlag("audio.backlog");

    /** Turn on to echo captured audio to the Speaker. */
    public static final DebugFlag ECHO = Debug.getDebugFlag("audio.echo");

    /** Turn on reporting of inbound audio gain control messages. */
    public static final DebugFlag GAIN = Debug.getDebugFlag("audio.gain");

    /**
     * Turn on preparation of histogram data for analysis.
     * 
     * @see #LOAD_TEST
     */
    public static final DebugFlag HISTOGRAM = Debug.getDebugFlag("audio.histogram");

    /**
     * Turn on simulated failure to respond to FLOOR_GRANT. This is intended for use in load
     * testing.
     */
    public static final DebugFlag IGNORE_FLOOR_GRANT =
            Debug.getDebugFlag("audio.ignoreFloorGrant");

    /**
     * Turn on simulated failure to respond to FLOOR_REVOKE. This is intended for use in load
     * testing.
     */
    public static final DebugFlag IGNORE_FLOOR_REVOKE =
            Debug.getDebugFlag("audio.ignoreFloorRevoke");

    /** Turn off gain control information being applied to playback. */
    public static final DebugFlag NO_GAIN_CTRL_SIMULATION =
            Debug.getDebugFlag("audio.noGainCtrlSimulation");

    /** Turn off volume control information being applied to playback. */
    public static final DebugFlag NO_VOL_CTRL_SIMULATION =
            Debug.getDebugFlag("audio.noVolCtrlSimulation");

    /** Turn on reporting of telephony volume. */
    public static final DebugFlag TELEPHONY_VOLUME = Debug.getDebugFlag("audio.telVol");

    /** Turn on reporting of inbound audio volume control messages. */
    public static final DebugFlag VOL_ADJ = Debug.getDebugFlag("audio.volAdj");

    /** Turn on reporting of audio status messages, both out-bound and in-bound. */
    public static final DebugFlag STATUS = Debug.getDebugFlag("audio.status");

    /** Turn on ignoring of audio status requests. */
    public static final DebugFlag IGNORE_STATUS_REQ = Debug.getDebugFlag("audio.ignoreStatusReq");

    /**
     * Turn on load testing diagnostic/development mode.
     */
    public static final DebugFlag LOAD_TEST = Debug.getDebugFlag("audio.loadTest");

    /**
     * Turn on delay when making mike release request.
     */
    public static final DebugFlag DELAY_MIKE_RELEASE =
            Debug.getDebugFlag("audio.delayMikeRelease");

    /**
     * Turn on delay when making mike request.
     */
    public static final DebugFlag DELAY_MIKE_REQUEST = Debug.getDebugFlag("audio.delayMikeRequest");

    /**
     * Turn on delay when making floor release request.
     */
    public static final DebugFlag DELAY_FLOOR_RELEASE =
            Debug.getDebugFlag("audio.delayFloorRelease");

    /**
     * Turn on delay when making floor request.
     */
    public static final DebugFlag DELAY_FLOOR_REQUEST =
            Debug.getDebugFlag("audio.delayFloorRequest");

    /**
     * Turn on simulated suppression of mike release requests.
     */
    public static final DebugFlag SUPPRESS_MIKE_RELEASE =
            Debug.getDebugFlag("audio.suppressMikeRelease");

    /**
     * Turn on simulated suppression of mike requests.
     */
    public static final DebugFlag SUPPRESS_MIKE_REQUEST =
            Debug.getDebugFlag("audio.suppressMikeRequest");

    /**
     * Turn on simulated suppression of floor release requests.
     */
    public static final DebugFlag SUPPRESS_FLOOR_RELEASE =
            Debug.getDebugFlag("audio.suppressFloorRelease");

    /**
     * Turn on simulated suppression of floor requests.
     */
    public static final DebugFlag SUPPRESS_FLOOR_REQUEST =
            Debug.getDebugFlag("audio.suppressFloorRequest");

    /**
     * Turn on simulated suppression of speaker output (an easily accomplished simulation of deaf
     * clients for load testing).
     */
    public static final DebugFlag SUPPRESS_SPKR_OUTPUT =
            Debug.getDebugFlag("audio.suppressSpkrOutput");

    /**
     * Turn on simulated failure to respond to MIKE_GRANT.
     */
    public static final DebugFlag IGNORE_MIKE_GRANT = Debug.getDebugFlag("audio.ignoreMikeGrant");

    /**
     * Turn on simulated failure to respond to MIKE_REVOKE.
     */
    public static final DebugFlag IGNORE_MIKE_REVOKE = Debug.getDebugFlag("audio.ignoreMikeRevoke");

    /**
     * Turn on simulated denial of mike requests.
     */
    public static final DebugFlag DENY_MIKE_REQUEST = Debug.getDebugFlag("audio.denyMikeRequest");

    /**
     * Turn on simulated denial of floor requests.
     */
    public static final DebugFlag DENY_FLOOR_REQUEST = Debug.getDebugFlag("audio.denyFloorRequest");

    /**
     * Turn on simulated stalling of mike requests for load testing.
     */
    public static final DebugFlag STALL_MIKE_REQUEST =
            Debug.getDebugFlag("audio.stallMikeRequest");

    /**
     * Turn on simulated stalling of mike releases for load testing.
     */
    public static final DebugFlag STALL_MIKE_RELEASE =
            Debug.getDebugFlag("audio.stallMikeRelease");

    /**
     * Turn on simulated stalling of floor requests for load testing.
     */
    public static final DebugFlag STALL_FLOOR_REQUEST =
            Debug.getDebugFlag("audio.stallFloorRequest");

    /**
     * Turn on simulated stalling of floor releases for load testing.
     */
    public static final DebugFlag STALL_FLOOR_RELEASE =
            Debug.getDebugFlag("audio.stallFloorRelease");

    /**
     * Turn on saving of outgoing audio.
     */
    public static final DebugFlag SAVE_OUTGOING = Debug.getDebugFlag("audio.saveOutgoing");

    /**
     * Turn on silence suppression debugging.
     */
    public static final DebugFlag SILENCE_SUPPRESSION = Debug.getDebugFlag("audio.silenceSuppression");

    /** Turns on debug of audio-streaming state transitions. */
    public static final DebugFlag STATE = Debug.getDebugFlag("audio.state");

    /** Turns on debug of audio-streaming statistics. */
    public static final DebugFlag STATS = Debug.getDebugFlag("audio.stats");

    /**
     * Turns on audio floor-requesting state transitions.
     */
    public static final DebugFlag FLOOR = Debug.getDebugFlag("audio.floor");

    /**
     * Turns on logging sample rate information.
     */
    public static final DebugFlag LOG_SAMPLE_RATE = Debug.getDebugFlag("audio.logSampleRate");

    /**
     * Turns on the debug native audio flag.
     */
    public static final DebugFlag NATIVE = Debug.getDebugFlag("audio.native");

    /**
     * Private constructor for utility class.
     */
    private AudioDebug() {
    }
}
