/*
 * Holds one reading's arrival time in epoch milliseconds and its scaled magnitude change.
 */
package com.ixrerex.netswipe.sdk.util;

class MovementSample {
    
    public long timestamp = 0;
    public float magnitude = 0;
    
    public MovementSample(long timestamp, float magnitude) {
        this.timestamp = timestamp;
        this.magnitude = magnitude;
    }
}
