// Small replacement of the Support Library FragmentStatePagerAdapter for this app: the pages are kept as fragments like FragmentPagerAdapter does.
package android.support.v4.app;

public abstract class FragmentStatePagerAdapter extends FragmentPagerAdapter {

	public FragmentStatePagerAdapter(FragmentManager fm) {
		super(fm);
	}
}
