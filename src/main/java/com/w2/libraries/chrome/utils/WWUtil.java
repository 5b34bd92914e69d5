/*
 * View and network helpers. unbindDrawables walks a view tree depth-first, clearing background
 * callbacks and image drawables and emptying groups. checkInternetConnection asks the connectivity
 * service whether the active network is connected.
 */
package com.w2.libraries.chrome.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

public class WWUtil {

    /**
     * Drops the drawables and callbacks of a view tree so that its bitmaps can be freed. A null
     * view does nothing.
     */
    public static void unbindDrawables(View view) {
        if (view == null) {
            return;
        }
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        // AdapterView is skipped because its removeAllViews throws UnsupportedOperationException,
        // so its children are left as they are.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited before removeAllViews, because after removal getChildCount
            // would be zero and the loop would see none.
            for (int i = 0; i < group.getChildCount(); i++) {
                unbindDrawables(group.getChildAt(i));
            }
            group.removeAllViews();
        }
    }

    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and the absence of an active network both count as not connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
