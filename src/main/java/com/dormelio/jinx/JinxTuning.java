package com.dormelio.jinx;

import com.dormelio.util.TuningParam;

/**
 * This class is intended to centralize tuning parameter definitions on a
 * per-package basis.
 */
public class JinxTuning
{
  //
  // Transceiver options:
  //
  public static TuningParam TransceiverStack;


  //
  // Async I/O options:
  //
  public static TuningParam UseAsyncIO = new TuningParam.BoolTuningParam("jinx.UseAsyncIO", false);
  public static TuningParam AsyncIdleQueueLength;
  public static TuningParam AsyncIdlePoolSize;


  //
  // I/O Scheduler options:
  //
  public static TuningParam IOSchedulerDispatchPoolSize;


  //
  // Static initialization section:
  //
  static
  {
    // Every parameter except UseAsyncIO is built in this block. Extra defaults are set right after
    // construction, before the class finishes initializing.
    TransceiverStack = new TuningParam.IntTuningParam("jinx.TransceiverStack", 0, 0, 1024 * 1024);

    IOSchedulerDispatchPoolSize =
      new TuningParam.IntTuningParam("jinx.IOSchedulerDispatchPoolSize", 32, 2, 1024);
    AsyncIdleQueueLength =
      new TuningParam.IntTuningParam("jinx.AsyncIdleQueueLength", 256, 64, 1024 * 1024);
    // Keys 1 and 3 get their own defaults, 64 and 4096 here.
    AsyncIdleQueueLength.setDefault(1, 64);
    AsyncIdleQueueLength.setDefault(3, 4096);
    AsyncIdlePoolSize = new TuningParam.IntTuningParam("jinx.AsyncIdlePoolSize", 16, 1, 1024);
    AsyncIdlePoolSize.setDefault(1, 1);
    AsyncIdlePoolSize.setDefault(3, 64);
  }

  /**
   * Private constructor prevents instantiation.
   */
  private JinxTuning()
  {
  }
}
