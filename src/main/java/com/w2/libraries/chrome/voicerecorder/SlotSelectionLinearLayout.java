/*
 * Shows a horizontal row of slots inflated from a layout, giving every LabeledImageView found in
 * it, at any depth, the same click listener. A click reads the slot number from the view's string
 * tag, moves one shared highlight image over the clicked slot inside contentView, slightly larger
 * than the slot, and reports the slot to the delegate. setEnabled stores a flag that the listener
 * checks and dims the non-selected images, using selectedImageView, which each click updates.
 */
package com.w2.libraries.chrome.voicerecorder;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.views.LabeledImageView;

/**
 * This view shows the available slots.<br/>
 *     Selecting a slot will highlight the slot and call {@link SlotSelectionDelegate#onSlotSelected(SlotSelectionLinearLayout, int, LabeledImageView)}
 *
 */
public class SlotSelectionLinearLayout extends LinearLayout implements DialogFragmentRecordSound.ViewLoadedFromXml {

    public interface SlotSelectionDelegate {
        void onSlotSelected(SlotSelectionLinearLayout linearLayout, int slotNumber, LabeledImageView imageView);
    }
    private FrameLayout contentView;
    private ImageView roundImageView;
    private ViewGroup parentView;
    /**
     * Background image of the last clicked slot, kept at full alpha by setImageViewAlpha.
     */
    private ImageView selectedImageView;
    /**
     * Set by setEnabled below, which does not call super, so this flag alone decides whether slot
     * clicks are handled.
     */
    private boolean isEnabled = true;

    private SlotSelectionDelegate delegate;

    public SlotSelectionLinearLayout(Context context) {
        super(context);
        initialize();
    }

    public SlotSelectionLinearLayout(Context context, SlotSelectionDelegate listener) {
        super(context);
        delegate = listener;

        initialize();

    }

    //region Private methods
    private FrameLayout.LayoutParams getExpectedLayoutParams(){
        FrameLayout.LayoutParams reqLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                 ViewGroup.LayoutParams.MATCH_PARENT);

        int sideGap = this.getResources().getDimensionPixelSize(R.dimen.slot_view_side_gap);
        // Converts 5 dp to pixels, for example 10 px on a display with density 2.0.
        int vertGap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        reqLayoutParams.setMargins(sideGap, vertGap, sideGap, vertGap);

        return reqLayoutParams;
    }

    private OnClickListener onSlotClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isEnabled) {
                return;
            }
            // The tag must be the decimal text of an integer, such as "3" giving 3; any other tag
            // throws NumberFormatException.
            int slotNumber = Integer.parseInt((String) v.getTag());

            FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(v.getWidth(), v.getHeight());

            int yOffset = (int)getResources().getDimension(R.dimen.slot_border_offset_y);
            int xOffset = (int)getResources().getDimension(R.dimen.slot_border_offset_x);

            // Offsets are summed from the slot up to contentView and shifted up and left so the
            // highlight surrounds the slot; for example a slot at left 120 with xOffset 6 gives
            // leftMargin 114.
            frameLayoutParams.topMargin = getRelativeTop(v, contentView) - yOffset;
            frameLayoutParams.leftMargin = getRelativeLeft(v, contentView) - xOffset;

            int sizeExtension = (int) getResources().getDimension(R.dimen.slot_border_extension);
            // Grows both sides by the extension, for example a 100 px slot with extension 12 gives
            // a 112 px highlight.
            frameLayoutParams.width += sizeExtension;
            frameLayoutParams.height += sizeExtension;

            // The single highlight instance can have only one parent, so it is detached from its
            // previous slot before being added again.
            if(roundImageView.getParent() != null) {
                contentView.removeView(roundImageView);
            }

            if(v instanceof LabeledImageView) {

                ImageView imageView = ((LabeledImageView) v).getBackgroundImageView();

                // Copying the scale type keeps the highlight drawable shaped like the slot's
                // background image.
                roundImageView.setScaleType(imageView.getScaleType());
                selectedImageView = imageView;
            }
            contentView.addView(roundImageView, frameLayoutParams);

            // The listener is only attached to LabeledImageView instances, so this cast holds for
            // every click that reaches here.
            if(delegate != null)
                delegate.onSlotSelected(SlotSelectionLinearLayout.this, slotNumber, (LabeledImageView) v);
        }
    };

    private void initialize() {
        inflate(getContext(), R.layout.vr_slot_selection_view, this);

        roundImageView = new ImageView(getContext());
        roundImageView.setImageDrawable(getResources().getDrawable(R.drawable.vr_slot_selection_image));
        contentView = (FrameLayout) findViewById(R.id.contentview);
        // Listeners are attached once here, so only slots present in the inflated layout become
        // clickable.
        setupOnClickForImageViewsInView(this, onSlotClickListener);

        setOrientation(LinearLayout.HORIZONTAL);
    }

    /**
     * Depth-first search in which a LabeledImageView receives the listener and its own children
     * are not searched further.
     */
    private void setupOnClickForImageViewsInView(ViewGroup rootView, OnClickListener listener) {
        for (int i = 0; i < rootView.getChildCount(); i++) {
            View curView = rootView.getChildAt(i);

            if (curView instanceof LabeledImageView) {
                curView.setOnClickListener(listener);
            } else if (curView instanceof ViewGroup) {
                setupOnClickForImageViewsInView((ViewGroup) curView, listener);
            }
        }
    }

    /**
     * Looks only at direct children of rootView and, unlike setupOnClickForImageViewsInView, does
     * not recurse.
     */
    private void setImageViewAlpha(ViewGroup rootView, float newAlpha) {
        for (int i = 0; i < rootView.getChildCount(); i++) {
            View curView = rootView.getChildAt(i);

            if (curView instanceof ImageView
                && !curView.equals(selectedImageView)) {

                ImageView imageView = (ImageView) curView;
                imageView.setAlpha(newAlpha);
            }
        }
    }

    /**
     * Adds getLeft at each level until the parent is finalAncestor, for example 20 inside a row at
     * 100 gives 120; finalAncestor must be an ancestor of myView.
     */
    private int getRelativeLeft(View myView, View finalAncestor) {
        if ( myView.getParent() == finalAncestor) {
            return myView.getLeft();
        } else {
            return myView.getLeft() + getRelativeLeft((View) myView.getParent(), finalAncestor);
        }
    }

    /**
     * Same walk as getRelativeLeft, summing top positions.
     */
    private int getRelativeTop(View myView, View finalAncestor) {
        if ( myView.getParent() == finalAncestor) {
            return myView.getTop();
        } else {
            return myView.getTop() + getRelativeTop((View) myView.getParent(), finalAncestor);
        }
    }
    //endregion

    //region View overrides
    @Override
    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
        // Disabled slots are drawn at 60 percent opacity.
        setImageViewAlpha(this, isEnabled ? 1.0f : 0.6f);
    }
    //endregion

    //region ViewLoadedFromXml

    @Override
    public void addToParentView(ViewGroup parent) {
        parentView = parent;
        parentView.addView(this, getExpectedLayoutParams());
    }

    @Override
    public void removeFromParentView() {
        // Must follow addToParentView, since parentView is only set there.
        parentView.removeView(this);
        parentView.removeView(roundImageView);
        parentView = null;
    }
    //endregion
}
