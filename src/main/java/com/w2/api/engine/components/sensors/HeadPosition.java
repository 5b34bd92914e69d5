/*
 * Holds a robot head angle reading in radians, filled in from sensor JSON that reports the angle
 * in degrees.
 */
package com.w2.api.engine.components.sensors;

import com.w2.api.engine.components.RobotSensor;

import org.json.JSONException;
import org.json.JSONObject;

public class HeadPosition implements RobotSensor {

    /**
     * the head angle in radians
     */
    private double radians;

    public HeadPosition() {
        // default constructor
        this(0.0);
    }

    public HeadPosition(double angleRadians) {
        this.radians = angleRadians;
    }

    @Deprecated
    public double getAngle() {
        // returns the angle in radians
        return radians;
    }

    public double getRadians() {
        return radians;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if (json != null) {
            if (json.has("degree")) {
                // A null object or one without "degree" leaves the previous angle unchanged; for
                // example, 90 degrees is stored as about 1.5708 radians.
                radians = Math.toRadians(json.getDouble("degree"));
            }
        }
    }
}
