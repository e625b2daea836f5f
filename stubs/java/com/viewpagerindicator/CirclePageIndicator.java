// Small replacement of ViewPagerIndicator's CirclePageIndicator for this app: a dot for each page of a ViewPager, the current one filled.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class CirclePageIndicator extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private ViewPager viewPager;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		radius = 4 * getResources().getDisplayMetrics().density;
		paint.setColor(Color.GRAY);
	}

	/**
	 * Unlike the library, which throws IllegalStateException, this accepts a pager without an
	 * adapter.
	 */
	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				invalidate();
			}
		});
		invalidate();
	}

	/**
	 * Ignored here; the library's snap holds the filled dot until a page is selected.
	 */
	public void setSnap(boolean snap) {
		// the pages change without scrolling: the current dot always snaps
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize((int) (4 * radius) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = viewPager == null ? 0 : viewPager.getAdapter().getCount();
		float spacing = 3 * radius;
		float x = (getWidth() - (count - 1) * spacing) / 2;
		float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int position = 0; position < count; position++) {
			paint.setStyle(position == viewPager.getCurrentItem() ? Paint.Style.FILL : Paint.Style.STROKE);
			canvas.drawCircle(x + position * spacing, y, radius, paint);
		}
	}
}
