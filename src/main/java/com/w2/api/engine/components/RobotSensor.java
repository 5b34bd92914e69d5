package com.w2.api.engine.components;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A sensor reading that a robot reports as JSON.
 */
public interface RobotSensor {
    void parseJson(JSONObject json) throws JSONException;
}
