/*
 * Judges whether the device is still from accelerometer readings. The constructor registers for
 * the default accelerometer, and onSensorChanged stores the change in scaled magnitude between
 * successive readings, keeping the latest 20. isStill averages the changes from the last 1200 ms
 * against 1.5. Call unregister to stop the updates.
 */
package com.ixrerex.netswipe.sdk.util;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.ixrerex.netswipe.sdk.log.Logger;

import java.util.Stack;

public class MovementDetector implements SensorEventListener {
    
    private SensorManager sensorManager = null;
    private Stack samples = null;
    private float lastMagnitude = 0;
    private Sensor accelerometer = null;

    public MovementDetector(SensorManager sm) {
        sensorManager = sm;
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        samples = new Stack();
    }
    
    public void onAccuracyChanged(Sensor sensor, int i) { }

    public void onSensorChanged(SensorEvent event) {
        if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            float magnitude = (float) Math.sqrt((x * x) + (y * y) + (z * z));
            // Scaled by 10, so the 1.5 threshold is a 0.15 m/s² change. The first sample has no
            // earlier one to compare with, so it records no change.
            magnitude = magnitude * 10.0f;
            samples.add(new MovementSample(System.currentTimeMillis(), lastMagnitude == 0 ? 0 : Math.abs(lastMagnitude - magnitude)));
            // The Stack serves as a list here: index 0 is the oldest sample, so the buffer keeps
            // the newest 20.
            if (samples.size() > 20) {
                samples.remove(0);
            }
            lastMagnitude = magnitude;
        }
    }
    
    /**
     * Unregisters only if registration happened; the manager reference is dropped afterwards.
     */
    public void unregister() {
        if (accelerometer != null) {
            sensorManager.unregisterListener(this);
        }
        sensorManager = null;
    }
    
    public boolean isStill() {
        // Without an accelerometer, or with no sample newer than 1200 ms, the device counts as
        // still.
        if (accelerometer == null) {
            return true;
        }
        MovementSample sample = null;
        float sum = 0;
        long currentTime = System.currentTimeMillis();
        int samplesCount = 0;
        int size = samples.size();
        for (int i = 0; i < size; i++) {
            sample = (MovementSample) samples.get(i);
            if (sample == null) {
                continue;
            }
            // Older samples are skipped, so a buffer left over from an earlier stretch of readings
            // does not decide the result.
            if ((currentTime - sample.timestamp) >= 1200L) {
                continue;
            }
            samplesCount++;
            sum += sample.magnitude;
        }
        if (samplesCount == 0) {
            return true;
        }
        // E.g. recent changes of 1.0, 2.0 and 1.2 average 1.4, which is below 1.5, so the device
        // counts as still.
        float average = sum / samplesCount;
        Logger.debug("DeviceMovementManager", "average: " + average);
        if (average < 1.5) {
            return true;
        }
        return false;
    }
}
