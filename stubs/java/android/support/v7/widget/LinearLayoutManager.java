// Small replacement of the Support Library LinearLayoutManager for this app: RecyclerView lays its items out in a vertical list.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	/**
	 * Orientation has no effect here.
	 */
	public LinearLayoutManager(Context context) {
	}
}
