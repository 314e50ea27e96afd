package com.bribetra.iface;

import com.bribetra.commons.geom.RectangleF;

/**
 * Represents a visual object trajectory element
 */
public class TrajectoryElement {
    
    /**
     * Milliseconds, taken from the timeMs array filled by IFACE_GetObjectTrajectory.
     */
    private long time;
    private RectangleF boundingBox;
    
    /**
     * Creates a trajectory element
     * 
     * @param boundingBox Bounding box
     * @param time Timestamp
     */
    TrajectoryElement(RectangleF boundingBox, long time) {
        this.boundingBox = boundingBox;
        this.time = time;
    }

    /**
     * Gets the time associated with the trajectory element
     * 
     * @return Time
     */
    public long getTime() {
        return time;
    }

    /**
     * Gets the bounding box associated with the trajectory element
     * 
     * @return Bounding box
     */
    public RectangleF getBoundingBox() {
        return boundingBox;
    }
    
}
