// Small replacement of the Support Library FragmentActivity for this app: the platform Activity with its fragments, loaders and retained object under the support names.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
	private FragmentManager fragmentManager;
	private LoaderManager loaderManager;

	public FragmentManager getSupportFragmentManager() {
		if (fragmentManager == null) {
			fragmentManager = new FragmentManager(getFragmentManager());
		}
		return fragmentManager;
	}

	public LoaderManager getSupportLoaderManager() {
		if (loaderManager == null) {
			loaderManager = new LoaderManager(getLoaderManager());
		}
		return loaderManager;
	}

	/**
	 * Returns the object to keep across a configuration change: see {@link #getLastCustomNonConfigurationInstance()}.
	 */
	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	public Object getLastCustomNonConfigurationInstance() {
		return getLastNonConfigurationInstance();
	}

	@Override
	public final Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}
}
