package com.jalvovio.android.mediation.implementation.util;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * One container over the activity's content that holds the ad view and places it at the bottom,
 * at the top or at a pixel position. Bottom until told otherwise. It must be used on the main
 * thread.
 */
public class MLADSViewPositionHelper
{
    private final FrameLayout               container;
    private final FrameLayout.LayoutParams  adViewLayoutParams;

    /**
     * For a banner: the full width of the activity.
     */
    public MLADSViewPositionHelper(Activity activity, int heightPx)
    {
        this(activity, ViewGroup.LayoutParams.MATCH_PARENT, heightPx);
    }

    /**
     * For an MREC: a fixed size.
     */
    public MLADSViewPositionHelper(Activity activity, int widthPx, int heightPx)
    {
        adViewLayoutParams = new FrameLayout.LayoutParams(widthPx, heightPx);

        container = new FrameLayout(activity);
        container.setVisibility(View.GONE);
        activity.addContentView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        putOnBottom();
    }

    /**
     * Moves the view into the container, out of any earlier parent, and shows it.
     */
    public void showAdView(View adView)
    {
        ViewParent parent = adView.getParent();

        if (parent != container)
        {
            if (parent instanceof ViewGroup)
            {
                ((ViewGroup) parent).removeView(adView);
            }

            container.removeAllViews();
            container.addView(adView, adViewLayoutParams);
        }

        adView.setVisibility(View.VISIBLE);
        container.setVisibility(View.VISIBLE);
    }

    public void hideAdView()
    {
        container.setVisibility(View.GONE);
    }

    public void putOnTop()
    {
        place(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    public void putOnBottom()
    {
        place(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Puts the top-left corner of the ad view at these pixels.
     */
    public void setPosition(int x, int y)
    {
        place(Gravity.TOP | Gravity.LEFT, x, y);
    }

    private void place(int gravity, int leftMargin, int topMargin)
    {
        adViewLayoutParams.gravity = gravity;
        adViewLayoutParams.leftMargin = leftMargin;
        adViewLayoutParams.topMargin = topMargin;
        container.requestLayout();
    }
}
