package com.dormelio.jinx;

import com.dormelio.util.ObjectPool;

/**
 * A specialized data pool for pooling byte buffer blocks with <code>ByteList</code>. Two separate
 * ByteList pools are maintained; one for ProtocolMessage headers and another for message bodies.
 */
public class BytePool
{
  /**
   * Indexed by block type: HEADER (0) gives 16-byte blocks and BODY (1) gives 400-byte blocks.
   */
  private static final int[] BLOCK_SIZE = {
    16,
    400
  };

  /** Block type that identifies header building blocks. */
  public static final byte HEADER = 0;
  /** Block type that identifies body building blocks. */
  public static final byte BODY = 1;
  private ObjectPool pool = null;

  /**
   * Create a public ByteList pool that maintains a particular class of ByteBlock.
   *
   * @param type the class of ByteBlocks to maintain
   */
  public BytePool(byte type)
  {
    // Only HEADER and BODY are accepted; any other byte throws, so pool is never left null.
    switch (type)
    {
      case HEADER:
        // The Class object is looked up once and cached in a static field; later instances reuse
        // it.
        pool = ObjectPool.getInstance(hdrBlockClass == null
          ? hdrBlockClass = classForName("com.dormelio.jinx.BytePool$HdrBlock")
          : hdrBlockClass);
        break;
      case BODY:
        pool = ObjectPool.getInstance(bodyBlockClass == null
          ? bodyBlockClass = classForName("com.dormelio.jinx.BytePool$BodyBlock")
          : bodyBlockClass);
        break;
      default:
        throw new IllegalArgumentException("Invalid BytePool block type " + type);
    }
  }

  /**
   * Gets a ByteList from the pool.
   *
   * @return a new ByteList
   */
  public ByteList getList()
  {
    // Each call takes one block from the shared pool and wraps it in a new ByteList.
    return ByteList.getInstance(pool.get());
  }

  /**
   * Gets a ByteList from the pool, associating it with a particular ThreadGroup.
   *
   * @param tGrp the thread group to associate with the ByteList
   *
   * @return a new ByteList
   */
  public ByteList getList(ThreadGroup tGrp)
  {
    // Same as getList(), except the block is taken from the pool for the given thread group.
    return ByteList.getInstance(pool.get(tGrp));
  }
  static Class hdrBlockClass;
  static Class bodyBlockClass;

  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException cnfe)
    {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

  /**
   * A header building block.
   *
   * @see ByteList
   */
  public static class HdrBlock
    extends ByteBlock
  {
    /** Creates a new instance of HdrBlock */
    public HdrBlock()
    {
      // HEADER is 0, so every header block is 16 bytes long.
      super(BLOCK_SIZE[HEADER]);
    }
  }

  /**
   * A message body building block.
   *
   * @see ByteList
   */
  public static class BodyBlock
    extends ByteBlock
  {
    /** Creates a new instance of BodyBlock */
    public BodyBlock()
    {
      // BODY is 1, so every body block is 400 bytes long.
      super(BLOCK_SIZE[BODY]);
    }
  }
}
