// Small replacement of the Support Library CardView for this app: a frame on a raised white card.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {

	/**
	 * Ignores the library's card attributes.
	 */
	public CardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		if (getBackground() == null) {
			GradientDrawable card = new GradientDrawable();
			card.setColor(Color.WHITE);
			card.setCornerRadius(2 * density);
			setBackground(card);
		}
		setElevation(2 * density);
	}
}
