/*
 * Reads the listDivider drawable from the context's theme once. getItemOffsets reserves the
 * drawable's intrinsic height or width next to every item, and onDraw paints the drawable into
 * that gap for each child on screen. Both methods branch on the same orientation value, so the gap
 * and the painted area stay the same size.
 */
package it.callalio.mycup.client.re.ausl.decorator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

// The platform's list divider after each item, below it (VERTICAL) or on its right (HORIZONTAL)
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;
    private int orientation;

    public DividerItemDecoration(Context context, int orientation) {
        // The TypedArray is recycled right after reading, as the platform requires; only the
        // drawable is kept.
        TypedArray attributes = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = attributes.getDrawable(0);
        attributes.recycle();
        // Only LinearLayoutManager.VERTICAL selects the vertical layout; any other value is
        // treated as horizontal.
        this.orientation = orientation;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // getChildCount counts only the attached children, so dividers are painted only for items
        // on screen.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (orientation == LinearLayoutManager.VERTICAL) {
                // The divider spans the parent's padded width and starts at the child's bottom: a
                // child ending at 120 with a 2-pixel divider gets 120 to 122.
                divider.setBounds(parent.getPaddingLeft(), child.getBottom(),
                        parent.getWidth() - parent.getPaddingRight(), child.getBottom() + divider.getIntrinsicHeight());
            } else {
                divider.setBounds(child.getRight(), parent.getPaddingTop(),
                        child.getRight() + divider.getIntrinsicWidth(), parent.getHeight() - parent.getPaddingBottom());
            }
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            // The offset equals the drawn size, so the divider fills the gap instead of covering
            // the next item.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }
}
