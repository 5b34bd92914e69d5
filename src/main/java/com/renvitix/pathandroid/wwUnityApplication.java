/*
 * Application subclass whose creation hook initializes WWSignal with the application object.
 */
package com.renvitix.pathandroid;

import com.w2.libraries.chrome.signal.WWApplication;
import com.w2.libraries.chrome.signal.WWSignal;

public class wwUnityApplication extends WWApplication {

    @Override
    public void willCreateApplication() {
        WWSignal.initialize(this);
    }
}
