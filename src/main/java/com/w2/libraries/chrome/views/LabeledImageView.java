/*
 * Stacks a full-size background image and a white, centred text label in a FrameLayout. The label
 * is drawn over the image because it is added second, and its text comes from the view's tag.
 */
package com.w2.libraries.chrome.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.w2.libraries.chrome.R;

/**
 * An image with its tag written over it as a label.
 */
public class LabeledImageView extends FrameLayout {
    private final ImageView backgroundImageView;

    public LabeledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundImageView = new ImageView(context);
        backgroundImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        backgroundImageView.setImageResource(R.drawable.vr_slot_background);
        addView(backgroundImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        TextView label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        // The tag is read while the constructor runs, so a tag from the layout XML, applied by the
        // super constructor, is shown. A later setTag does not change the label.
        label.setText(getTag() == null ? "" : getTag().toString());
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Exposes the background image so callers can swap or tint it, and the label cannot be reached
     * from outside.
     */
    public ImageView getBackgroundImageView() {
        return backgroundImageView;
    }
}
