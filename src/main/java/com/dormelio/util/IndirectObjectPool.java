package com.dormelio.util;

/**
 * A class for creating pools of associated PooledObjects where levels of
 * indirection must be maintained between individual pooled objects and
 * references to them in the code
 *
 */
public class IndirectObjectPool
{
   /**
    * Create a new instance of IndirectObjectPool for the specified type of
    * IndirectPooledObject with the scavenge interval
    * automatically set from tuning settings.
    *
    * @param objectClass IndirectPooledObject class for which the pool will pool objects
    * @throws IllegalArgumentException if objectClass does not implement IndirectPooledObject
    */
   public IndirectObjectPool(Class objectClass)
   {
      this(objectClass, UtilTuning.ObjectPoolScavengeInterval.getIntValue());
   }

   /**
    * Create a new instance of IndirectObjectPool for the specified type of
    * IndirectPooledObject.
    *
    * @param objectClass IndirectPooledObject class for which the pool will pool objects
    * @param timeout Interval at which pool is checked for timed-out items
    * @throws IllegalArgumentException if objectClass does not implement IndirectPooledObject
    * or cannot be instantiated
    */
   public IndirectObjectPool(Class objectClass, long timeout)
   {
      // The marker interface is looked up once and cached in a static field. Classes that do not
      // implement it are rejected here, so the cast in alloc() cannot fail on type.
      if (!(indirectPooledObjectClass != null ? indirectPooledObjectClass : (indirectPooledObjectClass = classForName("com.dormelio.util.IndirectPooledObject"))).isAssignableFrom(objectClass)) {
         throw new IllegalArgumentException("Class " + objectClass.getName() + " does not implement IndirectPooledObject.");
      }
      // The underlying pool holds proxies, not the objects themselves. A proxy handed out again
      // may still carry its target, and alloc() then reuses that target instead of building a new
      // one.
      pool = ObjectPool.getInstance((indirectPoolProxyClass != null ? indirectPoolProxyClass : (indirectPoolProxyClass = classForName("com.dormelio.util.IndirectPoolProxy"))), timeout);
      type = objectClass;
      try {
         // This trial instance is thrown away. Its only purpose is to make a class with no usable
         // no-argument constructor fail at pool creation, not at the first alloc().
         objectClass.newInstance();
      }
      catch (Throwable ex) {
         throw new IllegalArgumentException("Unable to instantiate class " + objectClass.getName());
      }
   }

   /**
    * Allocate an instance of the IndirectPooledObject for which this
    * pool is defined.
    *
    * @return Allocated IndirectPooledObject, initialized via poInit(), or
    * <b>null</b> if a new instance could not be created.
    */
   public IndirectPooledObject alloc()
   {
      IndirectPoolProxy p = (IndirectPoolProxy)pool.alloc();
      IndirectPooledObject o = p.getTarget();
      // A proxy with no target gets a new object, and the two are linked both ways before first
      // use.
      if (o == null) {
         try {      // create a new one
            o = (IndirectPooledObject)type.newInstance();
         }
         catch (Throwable ex) {
            Debug.exception(this, "alloc", ex, true,
                            " while allocating " + type.getName());
            return null;
         }
         o.poSetProxy(p);
         p.setTarget(o);
      }
      // poInit() runs on every allocation, whether the object is new or reused.
      o.poInit();
      return o;
   }

   private ObjectPool pool = null;
   private Class type = null;

   static Class indirectPooledObjectClass;
   static Class indirectPoolProxyClass;

   // Resolves a class by name, reporting a missing class as NoClassDefFoundError.

   static Class classForName(String name) {
      try {
         return Class.forName(name);
      }
      catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
