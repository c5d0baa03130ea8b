/*
 * Keeps a registry of implementations, keyed by the API class they implement: one global map and
 * one map per context object, each mapping an API class to a list of instances sorted by
 * descending tier. Callers register with provideAPI, look up with findBest (the head of the list)
 * or findAll (a snapshot array), and unregister with revokeAPI. The context overloads first
 * resolve the context's map through getMap, so createContext must run before them. Each map is
 * guarded by its own monitor and the contexts table by its own, with Debug.lockEnter and lockLeave
 * around every synchronized block.
 */
package com.dormelio.imps;

import com.dormelio.util.Debug;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Implementation of the Imps service provider registry.
 */
public class Imps
{
   // -----------------------------------------------------------------------------------------------------------------------------------
   // Static Imps Variables

   private static final ImpsAPI[] EMPTY = new ImpsAPI[0];
   /**
    * Maps each context object to its own API map; guarded by synchronizing on this map itself.
    */
   private static HashMap contexts = new HashMap();
   /**
    * Global API map used by the overloads without a context: API class to a LinkedList of
    * instances, highest tier first.
    */
   private static HashMap APIs     = new HashMap();

   // -----------------------------------------------------------------------------------------------------------------------------------
   // Imps APIs

   static Class impsClass;
   /**
    * Filled lazily by loadClass on first use, as impsClass is; used by checkClass to test API
    * classes.
    */
   static Class impsApiClass;

   public static ImpsAPI findBest(Class api)
   {
      return(findBest(APIs, api));
   }

   // -----------------------------------------------------------------------------------------------------------------------------------

   public static ImpsAPI findBest(Class api, Object context)
   {
      // getMap throws IllegalArgumentException for a context not made with createContext.
      return(findBest(getMap(context), api));
   }

   // -----------------------------------------------------------------------------------------------------------------------------------

   private static ImpsAPI findBest(HashMap map, Class api)
   {
      ImpsAPI inst = null;

      if (map == null)
         return(inst);
      // Rejects an API class not assignable to ImpsAPI with a RuntimeException before any lock is
      // taken.
      checkClass(api);
      Debug.lockEnter((impsClass == null) ? (impsClass = loadClass("com.dormelio.imps.Imps")) : impsClass, "findBest", "map", map);
      synchronized (map)
      {
         LinkedList list = (LinkedList)map.get(api);

         // Lists are never stored empty, since revokeAPI removes the key along with its last
         // instance, so getFirst yields the highest-tier instance; a missing key gives null.
         if (list != null)
            inst = (ImpsAPI)list.getFirst();
      }
      Debug.lockLeave((impsClass == null) ? (impsClass = loadClass("com.dormelio.imps.Imps")) : impsClass, "findBest", "map", map);

      return(inst);
   }

   // -----------------------------------------------------------------------------------------------------------------------------------
   // Imps APIs - All

   public static ImpsAPI[] findAll(Class api)
   {
      return(findAll(APIs, api));
   }

   // -----------------------------------------------------------------------------------------------------------------------------------

   public static ImpsAPI[] findAll(Class api, Object context)
   {
      return(findAll(getMap(context), api));
   }

   // -----------------------------------------------------------------------------------------------------------------------------------

   private static ImpsAPI[] findAll(HashMap map, Class api)
   {
      ImpsAPI[] instances = EMPTY;

      if (map == null)
         return(instances);
      checkClass(api);
      Debug.lockEnter((impsClass == null) ? (impsClass = loadClass("com.dormelio.imps.Imps")) : impsClass, "findAll", "map", map);
      synchronized (map)
      {
         LinkedList list = (LinkedList)map.get(api);

         // toArray with the zero-length EMPTY allocates a new array of the list's size, so the
         // caller gets a snapshot that later provide or revoke calls do not change; with no list
         // the shared EMPTY is returned.
         if (list != null)
            instances = (ImpsAPI[])list.toArray(EMPTY);
      }
      Debug.lockLeave((impsClass == null) ? (impsClass = loadClass("com.dormelio.imps.Imps")) : impsClass, "findAll", "map", map);

      return(instances);
   }

   // -----------------------------------------------------------------------------------------------------------------------------------
   // Imps APIs - Provide

   public static void provideAPI(Class api, ImpsAPI impl)
   {
      provideAPI(APIs, api, impl);
   }

   // -----------------------------------------------------------------------------------------------------------------------------------

   public static void provideAPI(Class api, ImpsAPI impl, Object context)
   {
      HashMap map = getMap(context);

      if (map == null)
         throw new IllegalArgumentException(new StringBuffer().append("Invalid IMPS context object '").append(context).append("'").toString());
      provideAPI(map, api, impl);
   }

   // -----------------------------------------------------------------------------------------------------------------------------------

   private static void provideAPI(final HashMap map, final Class api, final ImpsAPI impl)
   {
      checkClass(api);
      // A null impl fails this test as well, since isInstance(null) is false, so nulls never enter
      // a list.
      if (!(api.isInstance(impl)))
         throw new RuntimeException(new StringBuffer().append("Imps API instance ").append(impl).append(" is not an instance of ").append(api).toString());
      Debug.lockEnter((impsClass == null) ? (impsClass = loadClass("com.dormelio.imps.Imps")) : impsClass, "provideAPI", "map", map);
      synchronized (map)
      {
         LinkedList list = (LinkedList)map.get(api);

         if (list != null)
         {
            final byte tier = impl.getTier();
            boolean done = false;

            // Inserts impl before the first entry of strictly lower tier, keeping descending order
            // with equal tiers in arrival order. With tiers [5,3,3], a new 4 stops at the first 3,
            // and previous() steps back so add places it between 5 and 3, giving [5,4,3,3]; a new
            // 3 finds no lower tier and is appended, giving [5,3,3,3].
            for (ListIterator i = list.listIterator();i.hasNext();)
            {
               final ImpsAPI test = (ImpsAPI)i.next();

               if (tier > test.getTier())
               {
                  i.previous();
                  i.add(impl);
                  done = true;

                  break;
               }
            }
            // Reached when no entry has a lower tier, including when every tier is equal.
            if (!(done))
               list.addLast(impl);
         }
         else
         {
            list = new LinkedList();
            list.add(impl);
            map.put(api, list);
         }
      }
      Debug.lockLeave((impsClass == null) ? (impsClass = loadClass("com.dormelio.imps.Imps")) : impsClass, "provideAPI", "map", map);
   }

   // -----------------------------------------------------------------------------------------------------------------------------------
   // Imps APIs - Revoke

   public static void revokeAPI(Class api, ImpsAPI impl)
   {
      revokeAPI(APIs, api, impl);
   }

   // -----------------------------------------------------------------------------------------------------------------------------------

   public static void revokeAPI(Class api, ImpsAPI impl, Object context)
   {
      revokeAPI(getMap(context), api, impl);
   }

   // -----------------------------------------------------------------------------------------------------------------------------------

   private static void revokeAPI(HashMap map, Class api, ImpsAPI impl)
   {
      if (map == null)
         return;
      checkClass(api);
      Debug.lockEnter((impsClass == null) ? (impsClass = loadClass("com.dormelio.imps.Imps")) : impsClass, "revokeAPI", "map", map);
      synchronized (map)
      {
         LinkedList list = (LinkedList)map.get(api);

         if (list != null)
         {
            // LinkedList.remove drops only the first entry equal to impl, so an instance provided
            // twice needs two revokes; an absent instance changes nothing.
            list.remove(impl);
            // Dropping the emptied list keeps the rule that stored lists are non-empty, which
            // findBest relies on.
            if (list.isEmpty())
               map.remove(api);
         }
      }
      Debug.lockLeave((impsClass == null) ? (impsClass = loadClass("com.dormelio.imps.Imps")) : impsClass, "revokeAPI", "map", map);
   }

   // -----------------------------------------------------------------------------------------------------------------------------------
   // Imps Contexts

   public static void createContext(final Object context)
   {
      Debug.lockEnter((impsClass == null) ? (impsClass = loadClass("com.dormelio.imps.Imps")) : impsClass, "createContext", "contexts", contexts);
      synchronized (contexts)
      {
         // put replaces any existing map for an equal context, so calling this again discards that
         // context's registrations.
         contexts.put(context, new HashMap());
      }
      Debug.lockLeave((impsClass == null) ? (impsClass = loadClass("com.dormelio.imps.Imps")) : impsClass, "createContext", "contexts", contexts);
   }

   // -----------------------------------------------------------------------------------------------------------------------------------

   public static void disposeContext(final Object context)
   {
      Debug.lockEnter((impsClass == null) ? (impsClass = loadClass("com.dormelio.imps.Imps")) : impsClass, "disposeContext", "contexts", contexts);
      synchronized (contexts)
      {
         // Later calls with this context get IllegalArgumentException from getMap.
         contexts.remove(context);
      }
      Debug.lockLeave((impsClass == null) ? (impsClass = loadClass("com.dormelio.imps.Imps")) : impsClass, "disposeContext", "contexts", contexts);
   }

   // -----------------------------------------------------------------------------------------------------------------------------------

   private static void checkClass(Class cls)
   {
      // isAssignableFrom also accepts ImpsAPI itself and any subinterface or implementing class.
      if (!(((impsApiClass == null) ? (impsApiClass = loadClass("com.dormelio.imps.ImpsAPI")) : impsApiClass).isAssignableFrom(cls)))
         throw new RuntimeException(new StringBuffer().append("IMPS - Invalid API ").append(cls).append(" is not assignable to ImpsAPI").toString());
   }

   // -----------------------------------------------------------------------------------------------------------------------------------

   private static HashMap getMap(Object context)
   {
      HashMap map = null;

      Debug.lockEnter((impsClass == null) ? (impsClass = loadClass("com.dormelio.imps.Imps")) : impsClass, "getMap", "context", context);
      synchronized (contexts)
      {
         map = (HashMap)contexts.get(context);
      }
      Debug.lockLeave((impsClass == null) ? (impsClass = loadClass("com.dormelio.imps.Imps")) : impsClass, "getMap", "context", context);
      if (map == null)
         throw new IllegalArgumentException("Unknown IMPS context.");

      return(map);
   }

   // -----------------------------------------------------------------------------------------------------------------------------------

   static Class loadClass(String className)
   {
      try
      {
         return(Class.forName(className));
      }
      catch (ClassNotFoundException e)
      {
         // A missing class is rethrown as an Error, so callers need no checked exception handling.
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
