/*
 * Checks the Geo helpers against fixed numbers: the island bounds, distance over the sphere,
 * projection of a point onto a polyline, and the ahead rule used for trip alerts. Every point is
 * built with at on one straight road due north, so each expected offset can be read directly in
 * meters.
 */
package com.dorvinex.app;

import static org.junit.Assert.*;

import org.junit.Test;

public class GeoTest {
    /** A road due north, 0.1° of latitude, so along and across are plain meters: 111195 m a degree. */
    static final double[][] ROAD = {{-21.1, 55.45}, {-21.0, 55.45}};
    /**
     * Degrees of longitude per meter at the road's middle latitude. A degree of longitude shrinks
     * by the cosine of the latitude, so about 0.9333 × 111195 ≈ 103780 m make one degree here.
     */
    static final double EAST = 1 / (Math.cos(Math.toRadians(-21.05)) * 111195);

    /**
     * For example, at(4000, 200) lies 4000 m up the road from its south end and 200 m east of it;
     * a negative across goes west.
     */
    static double[] at(double along, double across) { return new double[]{-21.1 + along / 111195, 55.45 + across * EAST}; }

    @Test public void insideTakesTheIslandOnly() {
        assertTrue(Geo.inside(-21.0, 55.5));
        assertFalse(Geo.inside(Double.NaN, 55.5));
        assertFalse(Geo.inside(-20.16, 57.5));
        assertFalse(Geo.inside(-22.0, 55.5));
    }

    @Test public void distanceIsAlongTheSphere() {
        assertEquals(111195, Geo.distance(new double[]{-21.0, 55.5}, new double[]{-20.0, 55.5}), 1);
        assertEquals(0, Geo.distance(ROAD[0], ROAD[0]), 0);
    }

    @Test public void projectGivesOffsetPositionAndLength() {
        double[] projection = Geo.project(at(4000, 200), ROAD);
        // The result holds offset from the road, position along it and road length, all in meters;
        // the road spans 0.1° of latitude, hence 11119.5 m.
        assertEquals(200, projection[0], 1); assertEquals(4000, projection[1], 1); assertEquals(11119.5, projection[2], 1);
        assertArrayEquals(new double[]{Double.POSITIVE_INFINITY, 0, 0}, Geo.project(at(0, 0), new double[][]{ROAD[0]}), 0);
    }

    @Test public void aheadHoldsWithinItsBoundsOnly() {
        double[] user = at(3000, 0);
        // With range 1000 from a user at 3000 m, these pairs pin the bounds: 30 m behind passes
        // and 40 m fails, 990 m ahead passes and 1010 m fails, a user 290 m off the road passes
        // and 310 m fails, a report 110 m off passes and 130 m fails.
        assertTrue(Geo.ahead(user, at(2970, 0), ROAD, 1000)); assertFalse(Geo.ahead(user, at(2960, 0), ROAD, 1000));
        assertTrue(Geo.ahead(user, at(3990, 0), ROAD, 1000)); assertFalse(Geo.ahead(user, at(4010, 0), ROAD, 1000));
        assertTrue(Geo.ahead(at(3000, 290), at(3500, 0), ROAD, 1000)); assertFalse(Geo.ahead(at(3000, 310), at(3500, 0), ROAD, 1000));
        assertTrue(Geo.ahead(user, at(3500, -110), ROAD, 1000)); assertFalse(Geo.ahead(user, at(3500, -130), ROAD, 1000));
    }
}
