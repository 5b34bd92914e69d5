package com.w2.libraries.chrome.events;

import de.greenrobot.event.EventBus;

/**
 * The chrome library's own bus, separate from the robots' buses.
 */
public class WWEventBus {
    private static final EventBus sInstance = new EventBus();

    public static EventBus getInstance() {
        return sInstance;
    }
}
