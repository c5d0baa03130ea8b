/*
 * Holds one shared DebugFlag per diagnostic area of the jinx package, each fetched once at class
 * load from Debug.getDebugFlag under a "jinx."-prefixed key. Code tests a flag's show() before
 * building a Debug.message, as the property store does with PROPERTIES around listener changes, so
 * the message text is built only when show() returns true. The key strings do not always match the
 * constant names, so search by key when tracing where a setting applies.
 */
package com.dormelio.jinx;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

public class DebugFlags
{
  /**
   * The key here is "jinx.activeResponders", not a spelling of the constant name.
   */
  public static final DebugFlag ACTIVE_RESP = Debug.getDebugFlag("jinx.activeResponders");
  public static final DebugFlag ASYNC_WRITES = Debug.getDebugFlag("jinx.async.writes");
  public static final DebugFlag BANDWIDTH = Debug.getDebugFlag("jinx.bandwidth");
  /**
   * The two byte-list flags share the "jinx.bytelist." prefix; this one uses "instance" and the
   * next uses "verify", although its constant says CHECK.
   */
  public static final DebugFlag BYTELIST_INST = Debug.getDebugFlag("jinx.bytelist.instance");
  public static final DebugFlag BYTELIST_CHECK = Debug.getDebugFlag("jinx.bytelist.verify");
  public static final DebugFlag CALLER = Debug.getDebugFlag("jinx.caller");
  public static final DebugFlag CHANNELS = Debug.getDebugFlag("jinx.channels");
  public static final DebugFlag CIPHER = Debug.getDebugFlag("jinx.cipher");
  public static final DebugFlag CLIENTS = Debug.getDebugFlag("jinx.clients");
  public static final DebugFlag CONNECTION = Debug.getDebugFlag("jinx.connection");
  /**
   * This constant sits out of alphabetical order, and its key "jinx.bandwidthOff" is separate from
   * the plain "jinx.bandwidth" key above.
   */
  public static final DebugFlag BANDWIDTH_OFF = Debug.getDebugFlag("jinx.bandwidthOff");
  public static final DebugFlag DISCONNECTION = Debug.getDebugFlag("jinx.disconnection");
  public static final DebugFlag FRAMES = Debug.getDebugFlag("jinx.frames");
  public static final DebugFlag HANGUP = Debug.getDebugFlag("jinx.hangup");
  public static final DebugFlag HELLO = Debug.getDebugFlag("jinx.hello");
  public static final DebugFlag LOCKS = Debug.getDebugFlag("jinx.locks");
  public static final DebugFlag MESSAGES = Debug.getDebugFlag("jinx.messages");
  public static final DebugFlag NO_ATOMIC_LONG = Debug.getDebugFlag("jinx.noAtomicLong");
  public static final DebugFlag PACKETS = Debug.getDebugFlag("jinx.packets");
  public static final DebugFlag PLAYBACK = Debug.getDebugFlag("jinx.playback");
  public static final DebugFlag PROPERTIES = Debug.getDebugFlag("jinx.properties");
  public static final DebugFlag PROTOCOL = Debug.getDebugFlag("jinx.protocol");
  public static final DebugFlag SCHEDULER = Debug.getDebugFlag("jinx.scheduler");
  /**
   * The key nests a further level, as "jinx.service.load", like the byte-list and "jinx.tx.noPing"
   * keys.
   */
  public static final DebugFlag SERVICE_LOAD = Debug.getDebugFlag("jinx.service.load");
  public static final DebugFlag SHUTDOWN = Debug.getDebugFlag("jinx.shutdown");
  public static final DebugFlag SWITCHBOARD = Debug.getDebugFlag("jinx.switchboard");
  public static final DebugFlag SSL = Debug.getDebugFlag("jinx.ssl");
  public static final DebugFlag THREADS = Debug.getDebugFlag("jinx.threads");
  public static final DebugFlag TX_NO_PING = Debug.getDebugFlag("jinx.tx.noPing");
  public static final DebugFlag VCR_FILE = Debug.getDebugFlag("jinx.vcrFile");
  public static final DebugFlag VCR_INDEX = Debug.getDebugFlag("jinx.vcrIndex");
  public static final DebugFlag VCR_PARSER = Debug.getDebugFlag("jinx.vcrParser");
  public static final DebugFlag VCR_TRACE = Debug.getDebugFlag("jinx.vcrTrace");
}
