package com.dormelio.compatibility.attendeeService;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An ordered set of keyed values: values leave in the order their keys were first added, and
 * adding a key that is already present replaces its value in place.
 */
class ListMap
{
    private LinkedHashMap map = new LinkedHashMap();

    public void add(Integer key, Object value)
    {
        map.put(key, value);
    }

    public boolean isEmpty()
    {
        return (map.isEmpty());
    }

    public boolean contains(Object key)
    {
        return (map.containsKey(key));
    }

    public Object remove(Object key)
    {
        return (map.remove(key));
    }

    /**
     * Removes the oldest entry.
     *
     * @return the entry, or null when the set is empty.
     */
    public ListElement removeFirst()
    {
        Iterator iter = map.entrySet().iterator();

        if (!iter.hasNext())
        {
            return (null);
        }

        Map.Entry entry = (Map.Entry)iter.next();
        iter.remove();

        return (new ListElement(entry.getKey(), entry.getValue()));
    }

    /**
     * One entry taken out of a ListMap.
     */
    public static class ListElement
    {
        private Object key;
        private Object value;

        ListElement(Object key, Object value)
        {
            this.key = key;
            this.value = value;
        }

        public Object getKey()
        {
            return (key);
        }

        public Object getValue()
        {
            return (value);
        }
    }
}
