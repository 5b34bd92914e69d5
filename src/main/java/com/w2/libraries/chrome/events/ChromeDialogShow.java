package com.w2.libraries.chrome.events;

import com.w2.api.engine.constants.RobotType;

/**
 * Asks the robot toggle to show this text, with the robot type's icon, during durationMillis.
 */
public class ChromeDialogShow {
    private final String text;
    private final RobotType robotType;
    private final long durationMillis;

    public ChromeDialogShow(String text, RobotType robotType, long durationMillis) {
        this.text = text;
        this.robotType = robotType;
        this.durationMillis = durationMillis;
    }

    public String getText() {
        return text;
    }

    public RobotType getRobotType() {
        return robotType;
    }

    public long getDurationMillis() {
        return durationMillis;
    }
}
