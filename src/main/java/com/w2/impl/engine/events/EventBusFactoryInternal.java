/*
 * Hands out one EventBus per robot id, created on first request and never removed; the class lock
 * guards the map.
 */
package com.w2.impl.engine.events;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

/**
 * One internal event bus per robot id.
 */
public class EventBusFactoryInternal {
    private static final Map<Integer, EventBus> sRobotBuses = new HashMap<>();

    public static synchronized EventBus getRobotInternalEventBus(int robotId) {
        EventBus bus = sRobotBuses.get(robotId);
        if (bus == null) {
            bus = new EventBus();
            sRobotBuses.put(robotId, bus);
        }
        return bus;
    }
}
