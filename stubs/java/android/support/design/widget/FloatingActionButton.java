// Small replacement of the Design Library FloatingActionButton for this app: a raised rounded button in the accent colour that shows its word, lighter while pressed.
package android.support.design.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Unlike the library's image button, this one is a Button.
 */
public class FloatingActionButton extends Button {

	public FloatingActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
		int accent = a.getColor(0, Color.GRAY);
		a.recycle();
		GradientDrawable pill = new GradientDrawable();
		pill.setCornerRadius(28 * density);
		pill.setColor(new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {}},
				new int[]{Color.rgb((Color.red(accent) + 255) / 2, (Color.green(accent) + 255) / 2, (Color.blue(accent) + 255) / 2), accent}));
		setBackground(pill);
		setElevation(6 * density);
	}
}
