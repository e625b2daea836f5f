// Small replacement of the Support Library Toolbar for this app: the platform Toolbar.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

	/**
	 * Only this constructor, unlike the library's three.
	 */
	public Toolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
