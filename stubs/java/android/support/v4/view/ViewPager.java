// Small replacement of the Support Library ViewPager for this app: the fragments of its adapter, one page shown at a time, changed by a swipe.
package android.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends FrameLayout {
	private final List<Fragment> pages = new ArrayList<>();
	private final List<OnPageChangeListener> listeners = new ArrayList<>();
	private final int touchSlop;
	private FragmentPagerAdapter adapter;
	private int currentItem;
	private float downX;

	/**
	 * Has only onPageSelected; the Support Library interface also declares onPageScrolled and
	 * onPageScrollStateChanged.
	 */
	public interface OnPageChangeListener {
		void onPageSelected(int position);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(FragmentPagerAdapter adapter) {
		this.adapter = adapter;
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				populate();
			}
		});
		populate();
	}

	public FragmentPagerAdapter getAdapter() {
		return adapter;
	}

	public void addOnPageChangeListener(OnPageChangeListener listener) {
		listeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int item) {
		item = Math.max(0, Math.min(item, adapter.getCount() - 1));
		if (item != currentItem) {
			currentItem = item;
			showCurrentPage();
			for (OnPageChangeListener listener : listeners) {
				listener.onPageSelected(item);
			}
		}
	}

	private void populate() {
		for (int position = pages.size(); position < adapter.getCount(); position++) {
			pages.add((Fragment) adapter.instantiateItem(this, position));
		}
		showCurrentPage();
	}

	/**
	 * Pages switch at once by making every other page's view GONE, whereas the Support Library
	 * ViewPager lays pages side by side and scrolls between them.
	 */
	private void showCurrentPage() {
		for (int position = 0; position < pages.size(); position++) {
			View view = pages.get(position).getView();
			if (view != null) {
				view.setVisibility(position == currentItem ? VISIBLE : GONE);
			}
		}
	}

	@Override
	public void onViewAdded(View child) {
		// the fragment manager adds the view of a page once it is created
		super.onViewAdded(child);
		showCurrentPage();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
		}
		return event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > touchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(event.getX() - downX) > touchSlop) {
			setCurrentItem(currentItem + (event.getX() < downX ? 1 : -1));
		}
		return true;
	}
}
