/*
 * Supplies the two tabs of a view pager, each a BookingSsnFragment built from a layout resource,
 * with its title read from the string resource at the same index.
 */
package it.callalio.mycup.client.re.ausl.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import it.callalio.mycup.client.re.ausl.R;
import it.callalio.mycup.client.re.ausl.fragment.BookingSsnFragment;

public class BookingSsnPagerAdapter extends FragmentPagerAdapter {
	private Context context;

	private int[] pagesResId = new int[]{
			R.layout.booking_ssn_tab_nre,
			R.layout.booking_ssn_tab_sole
	};

	/**
	 * Kept in step with pagesResId: getCount uses the length of pagesResId, so every page needs a
	 * title at the same position.
	 */
	private int[] titlesResId = new int[]{
			R.string.label_booking_ssn_prescription_nre_title,
			R.string.label_booking_ssn_prescription_sole_title
	};

	public BookingSsnPagerAdapter(FragmentManager fm, final Context context) {
		super(fm);
		this.context = context;
	}

	@Override
	public Fragment getItem(int position) {
		return BookingSsnFragment.newInstance(pagesResId[position]);
	}

	@Override
	public int getCount() {
		return pagesResId.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return context.getText(titlesResId[position]);
	}
}
