package com.unity3d.player;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the Unity engine's player, which is not rebuilt here: a plain view that shows where
 * the engine would draw, with the lifecycle calls that the host activity makes.
 */
public class UnityPlayer extends FrameLayout {
    private final TextView label;

    public UnityPlayer(Context context) {
        super(context);
        // The engine fills whatever layout it is added to.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setBackgroundColor(Color.rgb(38, 50, 56));
        label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        label.setText("Engine stand-in: stopped");
    }

    public View getView() {
        return this;
    }

    public void pause() {
        label.setText("Engine stand-in: paused");
    }

    public void resume() {
        label.setText("Engine stand-in: running");
    }

    public void quit() {
        label.setText("Engine stand-in: stopped");
    }

    public void windowFocusChanged(boolean hasFocus) {
    }
}
