/*
 * Draws the theme's list divider before chosen items of a RecyclerView and adds spacing at the
 * list's ends. Each item's view holder decides: a holder implementing DividerHolder answers for
 * itself, any other gets includeByDefault. getItemOffsets reserves room for the divider and
 * padding, and onDraw paints the divider in that gap, laid out by orientation.
 */
package com.norsatra.gambia.radio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;

    private int orientation;
    private int padding;

    private int edgeSpacing;
    /**
     * Set true in the constructor, so position 1, not 0, counts as the first item for edge
     * spacing.
     */
    private boolean hasHeader;
    /**
     * False unless set, so holders that do not implement DividerHolder get no divider.
     */
    private boolean includeByDefault;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // The divider is the theme's android.R.attr.listDivider drawable.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.listDivider });
        divider = a.getDrawable(0);
        a.recycle();

        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;

        hasHeader = true;
        // One dimension serves as both divider padding and edge spacing.
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgeSpacing = padding;
    }

    private boolean shouldDrawDivider(View child, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
        if (holder instanceof DividerHolder) {
            DividerHolder dividerHolder = (DividerHolder) holder;
            return dividerHolder.hasDivider();
        }
        return includeByDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        int childCount = parent.getAdapter().getItemCount();

        int leadingOffset = 0, trailingOffset = 0;
        // Example: with hasHeader and 10 items, position 1 gets leading edgeSpacing and position 9
        // trailing; in a 2-item list position 1 is both, but the else-if gives it only the leading
        // spacing.
        if (position == (hasHeader ? 1 : 0)) {
            leadingOffset = edgeSpacing;
        } else if (position == childCount - 1) {
            trailingOffset = edgeSpacing;
        }

        // Position 0 never gets a divider. Example: divider 1 px, padding 16, at position 1 the
        // leading side is 1 + 16 + 16 = 33 px.
        if (position > 0 && shouldDrawDivider(view, parent)) {
            leadingOffset += padding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + leadingOffset, 0, trailingOffset);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + leadingOffset, 0, trailingOffset, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, leadingOffset, 0, trailingOffset);
            } else {
                outRect.set(leadingOffset, 0, trailingOffset, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left, top, right, bottom, dividerSize;
        if (orientation == LinearLayoutManager.VERTICAL) {
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            dividerSize = divider.getIntrinsicHeight();
            // Starts at index 1, so the first visible child gets no divider, whatever its adapter
            // position.
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (!shouldDrawDivider(child, parent)) {
                    continue;
                }

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Follows the child's translation, rounded to the nearest pixel, so the divider
                // moves with item animations. It ends at the top of the child's margin.
                bottom = (int) (child.getTranslationY() + 0.5f) + child.getTop() - params.topMargin;
                top = bottom - dividerSize;
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        } else {
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();

            int childCount = parent.getChildCount();
            dividerSize = divider.getIntrinsicHeight();
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (!shouldDrawDivider(child, parent)) {
                    continue;
                }

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Rounds the translation as the vertical case does, so the divider follows the
                // child during item animations.
                left = (int) (child.getTranslationX() + 0.5f) + child.getLeft() - params.leftMargin;
                right = left + dividerSize;
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

    public interface DividerHolder {
        /**
         * Implemented by view holders that decide per item whether a divider precedes them.
         */
        boolean hasDivider();
    }
}
