package com.hg.doc;

/**
 * One node of a PathEditor subpath: an end point, or a control point when curve is set. The last
 * node of a closed subpath has closesPath set.
 */
public class PathNode {
    public double x, y;
    public boolean curve, closesPath;

    public PathNode(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * curve marks a control point; end points use the two-argument constructor.
     */
    public PathNode(double x, double y, boolean curve) {
        this(x, y);
        this.curve = curve;
    }
}
