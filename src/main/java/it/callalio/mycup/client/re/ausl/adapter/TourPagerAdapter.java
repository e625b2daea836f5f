/*
 * Supplies a view pager with a fixed run of nine tour pages, each a TourFragment built from one
 * layout resource; the page position indexes the layout array, so the array alone sets both how
 * many pages there are and their order.
 */
package it.callalio.mycup.client.re.ausl.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import it.callalio.mycup.client.re.ausl.R;
import it.callalio.mycup.client.re.ausl.fragment.TourFragment;

public class TourPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Order here is page order; adding a layout here adds a page.
     */
    private int[] pagesResId = new int[] {
            R.layout.tour_page00,
            R.layout.tour_page01,
            R.layout.tour_page02,
            R.layout.tour_page03,
            R.layout.tour_page04,
            R.layout.tour_page05,
            R.layout.tour_page06,
            R.layout.tour_page07,
            R.layout.tour_page08
    };

    public TourPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return TourFragment.newInstance(pagesResId[position]);
    }

    @Override
    public int getCount() {
        return pagesResId.length;
    }
}
