/*
 * Plane geometry helpers for distance between two points, angle between them, and radian-to-degree
 * conversion.
 */
package com.dordalio.library.utils;

public class MathUtil {
    public static double getDistance(double x1, double y1, double x2, double y2){
        return Math.sqrt(Math.pow(Math.abs(x2-x1), 2) + Math.pow(Math.abs(y2-y1), 2));
    }
    public static double getDistance(int x1, int y1, int x2, int y2){
        return getDistance((double)x1, (double)y1, (double)x2, (double)y2);
    }
    /**
     * atan2 gives radians in (-π, π]. For example, (0,0) to (0,1) gives π/2, which radianToDegrees
     * turns into 90.
     */
    public static double getAngle(int x1, int y1, int x2, int y2){
        return Math.atan2(y2-y1, x2-x1);
    }
    public static double radianToDegrees(double radians){
        return radians*180 / Math.PI;
    }
}
