// Small replacement of the Support Library Loader for this app: the platform Loader.
package android.support.v4.content;

import android.content.Context;

public class Loader<D> extends android.content.Loader<D> {

	public Loader(Context context) {
		super(context);
	}
}
