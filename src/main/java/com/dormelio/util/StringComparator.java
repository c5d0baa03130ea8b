package com.dormelio.util;

import java.util.Comparator;

/**
 * Orders objects by their string forms, for sorted maps keyed by names.
 * Null sorts first.
 */
public class StringComparator implements Comparator
{
    /** Whether case differences count. */
    private boolean caseSensitive;
    /** 1 for ascending order, -1 for descending. */
    private int direction;

    /**
     * Creates a case-sensitive, ascending comparator.
     */
    public StringComparator()
    {
        this(true, 1);
    }

    /**
     * Creates an ascending comparator.
     *
     * @param caseSensitive <code>false</code> to ignore case differences.
     */
    public StringComparator(boolean caseSensitive)
    {
        this(caseSensitive, 1);
    }

    /**
     * Creates a comparator.
     *
     * @param caseSensitive <code>false</code> to ignore case differences.
     * @param direction 1 (or any positive value) for ascending order,
     *                  a negative value for descending order.
     */
    public StringComparator(boolean caseSensitive, int direction)
    {
        this.caseSensitive = caseSensitive;
        this.direction = (direction < 0) ? -1 : 1;
    }

    public int compare(Object obj1, Object obj2)
    {
        if (obj1 == obj2)
            return 0;

        if (obj1 == null)
            return -direction;

        if (obj2 == null)
            return direction;

        String s1 = obj1.toString();
        String s2 = obj2.toString();
        int result = caseSensitive ? s1.compareTo(s2)
                                   : s1.compareToIgnoreCase(s2);
        return direction * result;
    }

    /**
     * Compares two strings.
     */
    public int compare(String s1, String s2)
    {
        return compare((Object)s1, (Object)s2);
    }
}
