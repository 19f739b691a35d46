/*
 * Paints a drawable over the edge strips of a FrameLayout that system windows cover.
 * fitSystemWindows stores the insets and schedules a redraw; draw lets the children paint first
 * and then lays the drawable over four rectangles, full-width top and bottom bands and left and
 * right bands between them. The drawable comes from the ScrimInsetsFrameLayout styleable and is
 * bound to the view as its callback only while attached.
 */
package com.norsatra.gambia.radio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Helper class that draws a scrim drawable over the areas covered by system bars in
 * a FrameLayout.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    /**
     * Index 0 of the styleable; when null, nothing is painted and drawing stays skipped.
     */
    private Drawable scrimDrawable;
    /**
     * Null until the first fitSystemWindows call, so no scrim is painted before insets are known.
     */
    private Rect insets;
    /**
     * Reused for all four rectangles so draw allocates nothing.
     */
    private Rect bounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }
        scrimDrawable = a.getDrawable(0);
        a.recycle();
        // Drawing starts skipped; fitSystemWindows turns it on once a drawable exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int saved = canvas.save();
            // Moving by the scroll offset keeps the scrim pinned to the visible area while content
            // scrolls.
            canvas.translate(getScrollX(), getScrollY());
            // Example: at 1080x1920 with insets top 63, bottom 126 and no sides, the bands are
            // (0,0,1080,63) and (0,1794,1080,1920), and both side bands have zero width.
            bounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);
            bounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);
            // Side bands span only between the top and bottom bands, so the corners are painted
            // once.
            bounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);
            bounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);
            canvas.restoreToCount(saved);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // super is not called, so the insets are not applied as padding, and returning true
        // consumes them.
        this.insets = new Rect(insets);

        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The callback lets an animated drawable ask this view to redraw; it is cleared on
            // detach so the drawable stops referring to the view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {

    }

}
