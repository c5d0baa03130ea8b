package com.dormelio.groupware.video;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/** This class defines debugging flags used by the <code>Video</code> package.
 * All the flags defined by this class are named <code>"video.xxx"</code>
 * in the flag database, except GENERAL, which is <code>"video"</code>.
 * <p>
 * <b><u>Class Type:</u></b> Debugging flags for Video.
 * @see Debug
 * @see DebugFlag
 */
public abstract class VideoDebug
{
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    //
    //                             Public constants
    //
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    public final static DebugFlag       GENERAL
            = Debug.getDebugFlag("video");
    public final static DebugFlag       ADJUST_DELTA_FILTER
            = Debug.getDebugFlag("video.adjustDeltaFilter");
    public final static DebugFlag       DELAY_FLOOR_RELEASE
            = Debug.getDebugFlag("video.delayFloorRelease");
    public final static DebugFlag       DELAY_FLOOR_REQUEST
            = Debug.getDebugFlag("video.delayFloorRequest");
    public final static DebugFlag       DENY_FLOOR_REQUEST
            = Debug.getDebugFlag("video.denyFloorRequest");
    public final static DebugFlag       IGNORE_FLOOR_GRANT
            = Debug.getDebugFlag("video.ignoreFloorGrant");
    public final static DebugFlag       IGNORE_FLOOR_REVOKE
            = Debug.getDebugFlag("video.ignoreFloorRevoke");
    public final static DebugFlag       IGNORE_STATUS_MSGS
            = Debug.getDebugFlag("video.ignoreStatusMsgs");
    public final static DebugFlag       LOG_STATS
            = Debug.getDebugFlag("video.logStats");
    public final static DebugFlag       NATIVE
            = Debug.getDebugFlag("video.native");
    public final static DebugFlag       NO_AVERAGE_FILTER
            = Debug.getDebugFlag("video.noAverageFilter");
    public final static DebugFlag       NO_DELTA_FILTER
            = Debug.getDebugFlag("video.noDeltaFilter");
    public final static DebugFlag       QUALITY
            = Debug.getDebugFlag("video.quality");
    public final static DebugFlag       STALL_FLOOR_RELEASE
            = Debug.getDebugFlag("video.stallFloorRelease");
    public final static DebugFlag       STALL_FLOOR_REQUEST
            = Debug.getDebugFlag("video.stallFloorRequest");
    public final static DebugFlag       STATE
            = Debug.getDebugFlag("video.state");
    public final static DebugFlag       SUPPRESS_FLOOR_RELEASE
            = Debug.getDebugFlag("video.suppressFloorRelease");
    public final static DebugFlag       SUPPRESS_FLOOR_REQUEST
            = Debug.getDebugFlag("video.suppressFloorRequest");
    public final static DebugFlag       TEST_PATTERN
            = Debug.getDebugFlag("video.testPattern");
}
