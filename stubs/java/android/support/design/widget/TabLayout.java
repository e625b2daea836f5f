// Small replacement of the Design Library TabLayout for this app: a tab for each page title of a ViewPager, the selected one standing out.
package android.support.design.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabLayout extends LinearLayout {
	private ViewPager viewPager;
	private int selectedTabPosition = -1;

	public TabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setupWithViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
		viewPager.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				populate();
			}
		});
		populate();
	}

	public int getSelectedTabPosition() {
		return selectedTabPosition;
	}

	private void populate() {
		removeAllViews();
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		for (int position = 0; position < viewPager.getAdapter().getCount(); position++) {
			final int tabPosition = position;
			TextView tab = new TextView(getContext());
			tab.setText(viewPager.getAdapter().getPageTitle(position));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(padding, padding, padding, padding);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(tabPosition);
				}
			});
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		selectTab(viewPager.getCurrentItem());
	}

	private void selectTab(int position) {
		selectedTabPosition = position < getChildCount() ? position : -1;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == position);
			// Unselected tabs are dimmed to 60% opacity, whereas the Design Library TabLayout
			// marks the selected tab with an indicator line under it.
			getChildAt(i).setAlpha(i == position ? 1f : 0.6f);
		}
	}
}
