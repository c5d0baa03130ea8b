package com.dormelio.compatibility;

import java.awt.Point;

/**
 * Geometry helpers.
 */
public class Geometry
{
    /** Don't allow instances of this class to be created. */
    private Geometry()
    {
    }

    /**
     * The distance between two points.
     */
    public static double getDistance(Point p1, Point p2)
    {
        return p1.distance(p2);
    }
}
