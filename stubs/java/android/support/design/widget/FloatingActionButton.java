// Small replacement of the Design Library FloatingActionButton for this app: a raised round button in the accent colour.
package android.support.design.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {

	public FloatingActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
		GradientDrawable circle = new GradientDrawable();
		circle.setShape(GradientDrawable.OVAL);
		circle.setColor(a.getColor(0, Color.GRAY));
		a.recycle();
		setBackground(circle);
		setElevation(6 * getResources().getDisplayMetrics().density);
	}
}
