package com.w2.libraries.chrome.events;

/**
 * Posted on a robot's internal bus when its personality changed, so its images are redrawn.
 */
public class RobotPersonalityUpdated {
}
