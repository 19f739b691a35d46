/*
 * A TextView that always reports itself focused, so its marquee keeps scrolling when another view
 * holds focus or the window loses focus.
 */
package com.norsatra.gambia.radio;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Implementation of TextView that forces the field to be focused at all times. This way it
 * constantly displays the scrolling text.
 */
public class ScrollingTextView extends TextView {
    public ScrollingTextView(final Context context) {
        super(context);
    }

    public ScrollingTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
        // Only focus gains reach TextView; losses are dropped, so the base class never sees the
        // view lose focus.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean focused) {
        // Window focus losses are dropped the same way, so the base class only sees gains.
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
