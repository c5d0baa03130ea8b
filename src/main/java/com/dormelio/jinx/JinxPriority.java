package com.dormelio.jinx;

/**
 * Defines the set of possible Jinx protocol message priorities.
 */
public class JinxPriority
{
  /**
   * The highest priority, intended to be used sparingly.
   */
  public static final byte IMMEDIATE = 0;

  /**
   * A lower number means a higher priority. Each value is also an index into PRIORITIES, so the
   * two must stay in step.
   */
  public static final byte HIGH = 1;
  public static final byte NORMAL = 2;

  /**
   * Second "lowest" priority.
   */
  public static final byte LOW = 3;

  /**
   * The lowest priority possible.
   */
  public static final byte BACKGROUND = 4;

  /**
   * The number of priorities defined.
   */
  public static final int N_LEVELS = 5;

  /**
   * String representations for each priority.
   */
  public static final String[] PRIORITIES = {
    "Immediate", "High", "Normal", "low", "Background"
  };

  /**
   * Obtain the <code>String</code> that represents the given priority.
   *
   * @param pri The priority (as one of the <code>byte</code> constants defined
   * by this class.
   *
   * @return The priority in <code>String</code> format.
   */
  public static final String getPriorityName(byte pri)
  {
    try {
      // Out-of-range values, negatives included, fall through to the catch. For example, 7 gives
      // "INVALID:7".
      return PRIORITIES[pri];
    }
    catch (ArrayIndexOutOfBoundsException oobx) {
      return "INVALID:" + pri;
    }
  }

}
