// Small replacement of the Support Library FragmentPagerAdapter for this app: the pages of a ViewPager as fragments added to it through the platform FragmentManager.
package android.support.v4.app;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter {
	private final FragmentManager fragmentManager;
	private final DataSetObservable observable = new DataSetObservable();

	public FragmentPagerAdapter(FragmentManager fm) {
		fragmentManager = fm;
	}

	public abstract Fragment getItem(int position);

	public abstract int getCount();

	public CharSequence getPageTitle(int position) {
		return null;
	}

	/**
	 * Returns the fragment of the page, added to the container the first time (found by its tag afterwards, e.g. when restored).
	 */
	public Object instantiateItem(ViewGroup container, int position) {
		String tag = "android:switcher:" + container.getId() + ":" + position;
		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		if (fragment == null) {
			fragment = getItem(position);
			// Committed at once, where the library batches until finishUpdate.
			fragmentManager.fragmentManager.beginTransaction().add(container.getId(), fragment, tag).commitNowAllowingStateLoss();
		}
		return fragment;
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		observable.registerObserver(observer);
	}

	public void notifyDataSetChanged() {
		observable.notifyChanged();
	}
}
