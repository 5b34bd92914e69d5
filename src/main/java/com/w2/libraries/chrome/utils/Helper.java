/*
 * Helpers for the chrome UI. One fetches the connected robots without letting an APIException
 * escape. The other draws a robot's icon, optionally tinted with its personality colour from
 * PERSONALITY_COLORS.
 */
package com.w2.libraries.chrome.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.widget.ImageView;

import com.w2.api.engine.errorhandling.APIException;
import com.w2.api.engine.robots.Robot;
import com.w2.api.engine.robots.RobotManagerFactory;
import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.libraries.chrome.R;
import com.w2.logging.LoggingHelper;

import java.util.Collections;
import java.util.List;

public class Helper {

    /**
     * Personality colours by index; an index outside the table shows the first.
     */
    public static final int[] PERSONALITY_COLORS = {
            Color.rgb(255, 255, 255), Color.rgb(229, 57, 53), Color.rgb(30, 136, 229),
            Color.rgb(67, 160, 71), Color.rgb(251, 140, 0), Color.rgb(142, 36, 170),
            Color.rgb(253, 216, 53), Color.rgb(0, 172, 193)};

    /**
     * A failed manager lookup is logged and becomes an immutable empty list, so callers test
     * isEmpty instead of catching.
     */
    public static List<Robot> getAllConnectedRobotsOrEmptyList(Context context) {
        try {
            return RobotManagerFactory.getRobotManager(context).getConnectedRobots();
        } catch (APIException e) {
            LoggingHelper.logException(e);
            return Collections.emptyList();
        }
    }

    /**
     * Shows the image of the robot type, in the personality colour when tinted is true.
     */
    public static void setPersonalityColorToRobotImage(String colorIndex, RobotTypeInternal robotType,
                                                      ImageView imageView, boolean tinted) {
        // DOT and DOT_DFU share the dot icon, and every other value falls to the dash icon. A null
        // robotType throws NullPointerException at the switch.
        switch (robotType) {
            case DOT:
            case DOT_DFU:
                imageView.setImageResource(R.drawable.dot_icon);
                break;
            default:
                imageView.setImageResource(R.drawable.dash_icon);
        }
        if (tinted) {
            // colorIndex must be a decimal integer string, or NumberFormatException is thrown. It
            // is parsed only when tinted is true, so an untinted call never parses it.
            int index = Integer.parseInt(colorIndex);
            // Out-of-range indices fall back to entry 0. With eight colours, "3" picks entry 3,
            // while "8" or "-1" picks entry 0.
            int color = PERSONALITY_COLORS[index >= 0 && index < PERSONALITY_COLORS.length ? index : 0];
            // SRC_IN keeps the icon's alpha shape and fills it with the flat personality colour.
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
}
