package com.dormelio.util;

import java.util.Iterator;

/**
 * Generic chain head that guards its head reference with a private lock.
 *
 * While a scavenge is in progress the head reference holds
 * SCAVENGE_MARKER; inserts and removes keep retrying until the
 * scavenge has ended. Inserts and removes re-check the head under
 * the lock and retry if it changed in the meantime.
 */

public class GenericChainHead extends ChainHead
{
   private Object lock = new Object();
   private volatile Chained ref = null;
   private ChainedIterator scavengeIterator = new ChainedIterator();
   
   public GenericChainHead(int size) {
      super();
   }
   
   /**
    * Not re-entrant: the head is parked as SCAVENGE_MARKER until endScavenge, and a second begin
    * throws.
    */
   public Iterator beginScavenge() {
      synchronized(lock) {
         if(ref == SCAVENGE_MARKER) {
            throw new RuntimeException("beginScavenge while scavenging.");
         }
         scavengeIterator.reset(ref);
         ref = SCAVENGE_MARKER;
      }
      return scavengeIterator;
   }

   public void endScavenge() {
      synchronized(lock) {
         if(ref != SCAVENGE_MARKER) {
            throw new RuntimeException("endScavenge when not scavenging!");
         }
         // The head is taken back from the iterator, so changes made while scavenging are kept.
         ref = scavengeIterator.getHead();
      }
   }

   /**
    * Pushes onto the front. The head is read without the lock, then re-checked under it, and the
    * loop retries if it changed.
    */
   public void insert(Chained c) {
      while(true) {
         Chained was = ref;
         if(was == SCAVENGE_MARKER) {
            // While scavenging, briefly acquires this object's monitor and then re-reads the head.
            synchronized(this) { }
         } else {
            synchronized(lock) {
               if(ref == was) {
                  c.poNext = ref;
                  ref = c;
                  break;
               }
            }
         }
      }
   }

   /**
    * Pops from the front; returns null only when the chain is empty and no scavenge is running.
    */
   public Chained remove() {
      while(true) {
         Chained was = ref;
         if(was == SCAVENGE_MARKER) {
            synchronized(this) { }
         } else if(was == null) {
            return null;
         } else {
            synchronized(lock) {
               if(was == ref) {
                  ref = ref.poNext;
                  return was;
               }
            }
         }
      }
   }
}
