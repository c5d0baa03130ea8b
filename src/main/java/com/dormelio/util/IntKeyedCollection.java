package com.dormelio.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

/**
 * Class which provides a &quot;natural&quot; java.util.Collection interface to
 * objects that can supply an integer value that can serve as their key.
 * <p/>
 * <em>NOTE:</em> Elements are kept sorted by key.  No cast exceptions are
 * caught, even if they might occur.
 *
 */

public final class IntKeyedCollection implements Cloneable, java.util.Collection {
   /**
    * Interface which must be implemented by objects which this class manages.
    */

   public interface Element {
      /**
       * Return the value by which this Element is to be sorted and retrieved
       * from the collection.  NOTE!  Subsequent changes to the value returned
       * by this method would result in unreliable behavior of Collection
       * methods.
       *
       * @return the value by which this Element is to be sorted and retrieved
       * from the collection.
       */

      public int getKey();

   }

   /**
    * Create an empty KeyedCollection.
    */

   public IntKeyedCollection() {
      super();
   }

   /**
    * Create an empty KeyedCollection with an explicit initial capacity
    *
    * @param initCapacity length of the internal array of data
    */

   public IntKeyedCollection(int initCapacity) {
      reserve(initCapacity);
   }

   /**
    * Return a duplicate of this collection with room for at least one more
    * item.
    *
    * @return a duplicate of this collection with extra room available for
    * adding new items.
    */

   public Object clone() {
      IntKeyedCollection doppleganger = null;
      try {
         // A shallow clone shares the data array. Giving the copy its own array keeps adds and
         // removes on one collection from corrupting the other. The elements themselves are still
         // shared.
         doppleganger = (IntKeyedCollection) super.clone();

         if (data != null) {
            // The copy gets room for at least one more element. For example, 16 elements in a full
            // array of 16 give the clone a capacity of 17.
            int newLen = data.length;
            if (newLen < nUsed + 1) {
               newLen = nUsed + 1;
            }
            // reserve() does nothing when the requested size is no larger than the current array.
            // Clearing the field first forces a fresh array rather than keeping the shared one.
            doppleganger.data = null;
            doppleganger.reserve(newLen);
            System.arraycopy(data, 0, doppleganger.data, 0, nUsed);
         }
      }
      catch (CloneNotSupportedException ex) {
         // We inherit this from object, so we can't change the API...
      }
      return doppleganger;
   }

   public int size() {
      return nUsed;
   }

   public boolean isEmpty() {
      return nUsed == 0;
   }

   /**
    * Return the maximum number of elements that can currently be managed by
    * this collection without expanding the internal data array.
    *
    * @return the maximum number of elements that can currently be managed by
    * this collection without expanding the data array.
    */

   public int capacity() {
      return data == null ? 0 : data.length;
   }

   /**
    * Return the indicated element.  The element must be in the range
    * 0 <= ix < size().  NOTE!  Use of this method implies an assumption that
    * the internal arrangement of items in this collection is stable and that
    * there is no risk that the element (or any of its peers) may be moved
    * to fill holes.
    *
    * @param ix Index of the element to retrieve
    * @return the indicated element.
    */

   public Object elementAt(int ix) {
      // Only the array bounds are checked, not nUsed. An index from size() up to capacity() - 1
      // returns null rather than throwing.
      return data[ix];
   }

   /**
    * Return an instance of Iterator for this collection.
    *
    * @return a reference to an Iterator for traversing this collection.
    */

   public java.util.Iterator iterator() {
      // The iterator reads the live fields. Adding or removing during iteration shifts elements,
      // so items may be skipped or repeated, and no ConcurrentModificationException is raised.
      return new java.util.Iterator() {
         public boolean hasNext() {
            return pos < nUsed;
         }

         public Object next() {
            if (pos >= nUsed) {
               throw new RuntimeException("Element " + pos + " / " + nUsed);
            }
            return data[pos++];
         }

         public void remove() {
            throw new UnsupportedOperationException();
         }

         /**
          * Position of next item to return.
          */

         private int pos = 0;
      };
   }

   /**
    * Reserve memory for the indicated number of elements.  If the argument
    * is bigger than the current capacity, the capacity is set to be exactly
    * equal to the argument; otherwise nothing changes.
    *
    * @param capacity number of items to reserve space for.
    */

   public void reserve(final int capacity) {
      // Capacity never shrinks. A negative capacity on an empty collection throws
      // NegativeArraySizeException.
      if (data == null || capacity > data.length) {
         Element[] tmp = new Element[capacity];
         if (data != null) {
            System.arraycopy(data, 0, tmp, 0, nUsed);
         }
         data = tmp;
      }
   }

   /**
    * Retrieve the element with the indicated key.
    *
    * @param key the value of the key for which the associated Object is to be
    *            retrieved.
    * @return the indicated Object or null if there is no matching Object
    */

   public Object get(int key) {
      int pos = locate(key);
      // locate() returns the insertion point when the key is absent, so the key must be compared
      // again here.
      if (pos >= nUsed) {
         return null;
      }
      Element e = data[pos];
      if (e.getKey() == key) {
         return e;
      } else {
         return null;
      }
   }

   public boolean contains(Object obj) {
      // Membership is by key alone: any stored element with the same key counts. A non-Element
      // argument throws ClassCastException.
      int key = ((Element) obj).getKey();
      int pos = locate(key);
      if (pos >= nUsed) {
         return false;
      }
      return data[pos].getKey() == key;
   }

   public boolean containsAll(java.util.Collection col) {
      if (col == null) {
         // A null collection is treated as empty.
         return true;
      }
      java.util.Iterator it = col.iterator();
      while (it.hasNext()) {
         if (!contains(it.next())) {
            return false;
         }
      }
      return true;
   }

   public boolean add(Object obj) {
      Element e = (Element) obj;
      // A zero-length array, for example from new IntKeyedCollection(0), would otherwise make the
      // doubling below allocate nothing.
      if (data == null || data.length == 0) {
         reserve(DFT_CAPACITY);
      }
      int pos = locate(e.getKey());

      // Keys are unique. An element with an existing key replaces the stored one, and false is
      // returned only when it is the very same object.
      if (pos < nUsed && data[pos].getKey() == e.getKey()) {
         if (data[pos] == e) { // exact match
            return false;
         }                     // no insertion needed
         data[pos] = e;
         return true;
      } else {
         if (nUsed >= data.length) {
            // The capacity doubles, for example from 16 to 32. The array length is at least 1
            // here, so nUsed is never 0 at this point.
            reserve(nUsed * 2);
         }
         if (pos < nUsed) {
            // The tail moves right by one slot to open position pos and keep the keys sorted.
            System.arraycopy(data, pos, data, pos + 1, nUsed - pos);
         }
         data[pos] = e;
         ++nUsed;
         return true;
      }
   }

   public boolean addAll(java.util.Collection col) {
      if (col == null) {
         return false;
      }
      boolean changed = false;
      java.util.Iterator it = col.iterator();
      while (it.hasNext()) {
         Object cur = it.next();
         // Null entries are skipped here, whereas add(null) would throw.
         if (cur != null && add(cur)) {
            changed = true;
         }
      }
      return changed;
   }

   /**
    * Remove the element with the indicated key and return true if an element
    * was removed.
    *
    * @param key of the element to be removed
    * @return true if an element was removed.
    */

   public boolean remove(int key) {
      int pos = locate(key);
      if (pos >= nUsed) {
         return false;
      }
      if (data[pos].getKey() != key) {
         return false;
      }
      removeAt(pos);
      return true;
   }

   /**
    * Remove the element whose key matches the argument's key and return true
    * if an element was removed.
    *
    * @param obj Element to be removed
    * @return true if an element was removed.
    */

   public boolean remove(Object obj) {
      if (obj == null) {
         return false;
      }
      // Removal is by key, even if the stored element is a different object.
      return remove(((Element) obj).getKey());
   }

   public void clear() {
      // References are cleared so the elements can be collected. The capacity is kept.
      for (int ix = 0; ix < nUsed; ++ix) {
         data[ix] = null;
      }
      nUsed = 0;
   }

   public boolean removeAll(java.util.Collection col) {
      if (col == null) {
         return false;
      }
      boolean changed = false;
      java.util.Iterator it = col.iterator();
      while (it.hasNext()) {
         Object cur = it.next();
         if (cur != null && remove(cur)) {
            changed = true;
         }
      }
      return changed;
   }

   public boolean retainAll(java.util.Collection col) {
      if (col == null) {
         // A null collection is treated as empty, so every element is removed.
         boolean wasEmpty = (nUsed == 0);
         clear();
         return !wasEmpty;
      }
      boolean changed = false;
      // The loop walks backwards because removeAt() shifts later elements left; going forward
      // would skip the element after each removal. Membership uses col.contains(), not key
      // comparison.
      for (int ix = nUsed - 1; ix >= 0; --ix) {
         if (!col.contains(data[ix])) {
            removeAt(ix);
            changed = true;
         }
      }
      return changed;
   }

   public Object[] toArray() {
      // The result's runtime type is Element[], so storing a non-Element into it throws
      // ArrayStoreException.
      Object[] result = new Element[nUsed];
      System.arraycopy(data, 0, result, 0, nUsed);
      return result;
   }

   public Object[] toArray(Object[] output) {
      Object[] result;
      if (output.length >= nUsed) {
         result = output;
         if (result.length > nUsed) {
            // Following the Collection contract, a null marks the end when the caller's array is
            // larger.
            result[nUsed] = null;
         }
      } else {
         result = (Object[]) Array.newInstance(output.getClass().getComponentType(), nUsed);
      }
      System.arraycopy(data, 0, result, 0, nUsed);
      return result;
   }

   public String toString() {
      StringBuffer result = new StringBuffer(1024);
      for (int ix = 0; ix < nUsed; ++ix) {
         if (result.length() > 0) {
            result.append(',');
         }
         result.append(data[ix].getKey() + "=" + data[ix].toString());
      }
      return "[" + result.toString() + "]";
   }

   /**
    * Remove the indicated Object from the collection.  This only updates
    * the collection, it does not reference any object.
    *
    * @param pos Index of the element to remove.
    */

   protected void removeAt(int pos) {
      // Example: with nUsed at 5, removing pos 1 sets nUsed to 4, moves slots 2..4 down to 1..3,
      // and clears slot 4.
      --nUsed;
      data[pos] = null;
      if (pos < nUsed) {
         System.arraycopy(data, pos + 1, data, pos, nUsed - pos);
         data[nUsed] = null;
      }
   }

   /**
    * Binary search over the sorted elements.
    *
    * @param key target key for which to search
    * @return position of the key, or position for inserting the key
    */

   private int locate(int key) {
      int hi = nUsed - 1;
      int lo = 0;

      while (hi >= lo) {
         // This form of the midpoint cannot overflow, unlike (lo + hi) / 2.
         int mid = lo + (hi - lo) / 2;
         int cur = ((Element) data[mid]).getKey();
         if (cur == key) {
            return mid;
         } else if (cur < key) {
            lo = mid + 1;
         } else {
            hi = mid - 1;
         }
      }
      // lo is the insertion point, from 0 to nUsed. For example, locate(8) on keys 3, 7, 9 returns
      // 2.
      return lo;
   }

   /**
    * Default object capacity.
    */

   private static final int DFT_CAPACITY = 16;

   /**
    * Number of elements in use in data.
    */

   private int nUsed = 0;

   /**
    * Elements are stored in this array, sorted by key.
    */

   private Element[] data = null;

}
