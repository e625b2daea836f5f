// Small replacement of the Support Library FragmentManager for this app: hands on to the platform FragmentManager of the activity.
package android.support.v4.app;

public class FragmentManager {
	final android.app.FragmentManager fragmentManager;

	FragmentManager(android.app.FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}

	public Fragment findFragmentByTag(String tag) {
		// A platform fragment not of this Fragment class throws ClassCastException.
		return (Fragment) fragmentManager.findFragmentByTag(tag);
	}
}
