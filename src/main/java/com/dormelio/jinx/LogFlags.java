/*
 * Holds shared DebugFlag objects keyed under "log." for logging categories, each fetched once at
 * class load from Debug.getDebugFlag.
 */
package com.dormelio.jinx;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

public class LogFlags
{
  public static final DebugFlag ACCESS = Debug.getDebugFlag("log.access");
  /**
   * The grant, deny and verbose keys nest under "log.access", the key of ACCESS.
   */
  public static final DebugFlag ACCESS_GRANT = Debug.getDebugFlag("log.access.grant");
  public static final DebugFlag ACCESS_DENY = Debug.getDebugFlag("log.access.deny");
  public static final DebugFlag ACCESS_VERBOSE = Debug.getDebugFlag("log.access.verbose");
  /**
   * Key names differ from some constant names: COMMANDS uses "log.command", LOAD_UNLOAD uses
   * "log.load" and START_STOP uses "log.launch".
   */
  public static final DebugFlag COMMANDS = Debug.getDebugFlag("log.command");
  public static final DebugFlag LOAD_UNLOAD = Debug.getDebugFlag("log.load");
  public static final DebugFlag MEMORY = Debug.getDebugFlag("log.memory");
  public static final DebugFlag RECORDINGS = Debug.getDebugFlag("log.recordings");
  public static final DebugFlag START_STOP = Debug.getDebugFlag("log.launch");
  public static final DebugFlag STATS = Debug.getDebugFlag("log.statistics");
}
