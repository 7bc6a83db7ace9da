/*
 * Geographic helpers for trip alerts: a bounding-box check on coordinates, a great-circle distance
 * between two lat/lon pairs, and a projection of a point onto a polyline route. Points are arrays
 * with latitude at index 0 and longitude at index 1. The projection walks every segment in a flat
 * local frame centred on the point and uses the great-circle lengths to measure progress along the
 * route. The projection feeds a test of whether a report lies just ahead of the user on that
 * route.
 */
package com.dorvinex.app;

public final class Geo {
    /**
     * True only for finite coordinates inside a fixed latitude/longitude rectangle, bounds
     * included; NaN or infinite values are rejected.
     */
    public static boolean inside(double lat, double lon) {
        return Double.isFinite(lat) && Double.isFinite(lon)
                && lat >= -21.5 && lat <= -20.8 && lon >= 55.1 && lon <= 55.9;
    }

    public static double distance(double[] a, double[] b) {
        // Earth diameter in meters (haversine formula)
        double diameter = 6371000 * 2;
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Math.max(0, 1 - h) keeps rounding from passing a slightly negative value to sqrt when h
        // drifts just above 1.
        return diameter * Math.atan2(Math.sqrt(h), Math.sqrt(Math.max(0, 1 - h)));
    }

    // Returns {distance to route, position along route, total route length}, all in meters,
    // using a local flat projection around the point (111195 m per degree).
    public static double[] project(double[] point, double[][] route) {
        double metersPerLon = Math.cos(Math.toRadians(point[0])) * 111195;
        double distance = Double.POSITIVE_INFINITY;
        double traveled = 0;
        double along = 0;
        // With fewer than two route points the loop never runs and the result is {Infinity, 0, 0}.
        for (int i = 1; i < route.length; i++) {
            double ax = (route[i - 1][1] - point[1]) * metersPerLon;
            double ay = (route[i - 1][0] - point[0]) * 111195;
            double bx = (route[i][1] - point[1]) * metersPerLon;
            double by = (route[i][0] - point[0]) * 111195;
            double dx = bx - ax;
            double dy = by - ay;
            double length = dx * dx + dy * dy;
            // Clamped parameter of the closest point on segment A→B; a zero-length segment has dx
            // = dy = 0, so the division by 1 yields ratio 0.
            double ratio = Math.max(0, Math.min(1, -(ax * dx + ay * dy) / (length == 0 ? 1 : length)));
            double x = ax + dx * ratio;
            double y = ay + dy * ratio;
            double segment = distance(route[i - 1], route[i]);
            double error = Math.hypot(x, y);
            // Strict comparison keeps the earliest segment when two are equally close.
            if (error < distance) {
                distance = error;
                along = traveled + segment * ratio;
            }
            traveled += segment;
        }
        return new double[]{distance, along, traveled};
    }

    public static boolean ahead(double[] user, double[] report, double[][] route, int range) {
        double[] p = project(user, route);
        double[] r = project(report, route);
        double delta = r[1] - p[1];
        // The user must be within 300 m of the route and the report within 120 m; the report may
        // sit up to 35 m behind the user and up to range metres ahead. Example: user at 1000 m,
        // report at 1800 m, range 1000 gives delta 800, which passes.
        return p[0] <= 300 && r[0] <= 120 && delta >= -35 && delta <= range;
    }
}
