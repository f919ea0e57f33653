/*
 * LinearLayout counterpart of the frame scrim layout. It reads the same ScrimInsetsFrameLayout
 * styleable and records system window insets in fitSystemWindows. It then paints the drawable over
 * the top, bottom, left and right inset strips after its children.
 */
package com.valtavio.SuzeOrmanFreeApp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrimDrawable;
    private Rect insets;
    private Rect scrimBounds = new Rect();

    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr)
    {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (array == null) {
            return;
        }

        // Index 0 is the first attribute of the styleable; drawing is switched off until insets
        // arrive.
        scrimDrawable = array.getDrawable(0);
        array.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        if (insets != null && scrimDrawable != null)
        {
            int saveState = canvas.save();

            // Moves the canvas by the scroll offset so the strips track the visible edges;
            // restoreToCount resets it.
            canvas.translate(getScrollX(), getScrollY());
            // Example: at 720×1280 with top 48, bottom 96, left 0 and right 40, the strips are
            // (0,0,720,48), (0,1184,720,1280), an empty left strip, and (680,48,720,1184) on the
            // right, kept between the top and bottom bars.
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(saveState);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets)
    {
        // Consumes the insets by returning true without calling super, and enables drawing only
        // when a scrim drawable exists.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Registers this view for the drawable's invalidation requests, undone on detach so no
            // reference outlives attachment.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback)
    {
        this.insetsCallback = insetsCallback;
    }

    public static interface InsetsCallback
    {
    }
}
