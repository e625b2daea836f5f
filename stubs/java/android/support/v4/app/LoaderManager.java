// Small replacement of the Support Library LoaderManager for this app: hands on to the platform LoaderManager of the activity.
package android.support.v4.app;

import android.os.Bundle;
import android.support.v4.content.Loader;

public class LoaderManager {
	private final android.app.LoaderManager loaderManager;

	public interface LoaderCallbacks<D> {
		Loader<D> onCreateLoader(int id, Bundle args);

		void onLoadFinished(Loader<D> loader, D data);

		void onLoaderReset(Loader<D> loader);
	}

	LoaderManager(android.app.LoaderManager loaderManager) {
		this.loaderManager = loaderManager;
	}

	/**
	 * Delegates to the platform LoaderManager, unlike the Support Library, which runs loaders
	 * itself; the casts need onCreateLoader to return this package's Loader.
	 */
	public <D> Loader<D> restartLoader(int id, Bundle args, final LoaderCallbacks<D> callback) {
		return (Loader<D>) loaderManager.restartLoader(id, args, new android.app.LoaderManager.LoaderCallbacks<D>() {
			@Override
			public android.content.Loader<D> onCreateLoader(int id, Bundle args) {
				return callback.onCreateLoader(id, args);
			}

			@Override
			public void onLoadFinished(android.content.Loader<D> loader, D data) {
				callback.onLoadFinished((Loader<D>) loader, data);
			}

			@Override
			public void onLoaderReset(android.content.Loader<D> loader) {
				callback.onLoaderReset((Loader<D>) loader);
			}
		});
	}
}
