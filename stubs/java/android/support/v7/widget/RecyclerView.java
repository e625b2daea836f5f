// Small replacement of the Support Library RecyclerView for this app: a vertical list holding a view for every item of its adapter, with its item decorations.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {
	private final List<ViewHolder> holders = new ArrayList<>();
	private final List<ItemDecoration> itemDecorations = new ArrayList<>();
	private final State state = new State();
	private final AdapterDataObserver observer = new AdapterDataObserver() {
		@Override
		public void onChanged() {
			populate();
		}

		// A removal rebinds the whole list with no removal animation, unlike the Support Library,
		// whose default item animator animates it.
		@Override
		public void onItemRangeRemoved(int positionStart, int itemCount) {
			populate();
		}
	};
	private final int touchSlop;
	private Adapter adapter;
	private int contentHeight;
	private float lastY;

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(Adapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterAdapterDataObserver(observer);
		}
		removeAllViews();
		holders.clear();
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerAdapterDataObserver(observer);
		}
		populate();
	}

	public Adapter getAdapter() {
		return adapter;
	}

	/**
	 * The argument is ignored; the Support Library RecyclerView lays out nothing until a
	 * LayoutManager is set, while this one lays out without any.
	 */
	public void setLayoutManager(LayoutManager layout) {
		// the items always lie in a vertical list
	}

	public void setHasFixedSize(boolean hasFixedSize) {
		// every item has its view: nothing to spare
	}

	public void addItemDecoration(ItemDecoration decor) {
		itemDecorations.add(decor);
		requestLayout();
		invalidate();
	}

	@SuppressWarnings("unchecked")
	private void populate() {
		int count = adapter == null ? 0 : adapter.getItemCount();
		while (holders.size() > count) {
			removeView(holders.remove(holders.size() - 1).itemView);
		}
		for (int position = 0; position < count; position++) {
			if (position == holders.size()) {
				// viewType is always 0, since this Adapter has no getItemViewType; every position
				// keeps its own holder and is rebound on each change, whereas the Support Library
				// recycles holders for the items on screen.
				ViewHolder holder = adapter.onCreateViewHolder(this, 0);
				holders.add(holder);
				addView(holder.itemView);
			}
			holders.get(position).position = position;
			adapter.onBindViewHolder(holders.get(position), position);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Rect offsets = new Rect();
		contentHeight = getPaddingTop() + getPaddingBottom();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams params = (LayoutParams) child.getLayoutParams();
			if (child.getVisibility() == GONE) {
				continue;
			}
			params.insets.setEmpty();
			for (ItemDecoration decoration : itemDecorations) {
				offsets.setEmpty();
				decoration.getItemOffsets(offsets, child, this, state);
				params.insets.set(params.insets.left + offsets.left, params.insets.top + offsets.top, params.insets.right + offsets.right, params.insets.bottom + offsets.bottom);
			}
			measureChildWithMargins(child, widthMeasureSpec, params.insets.left + params.insets.right, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0);
			contentHeight += params.topMargin + params.insets.top + child.getMeasuredHeight() + params.bottomMargin + params.insets.bottom;
		}
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(contentHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int top = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams params = (LayoutParams) child.getLayoutParams();
			if (child.getVisibility() == GONE) {
				continue;
			}
			int left = getPaddingLeft() + params.leftMargin + params.insets.left;
			top += params.topMargin + params.insets.top;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			top += child.getMeasuredHeight() + params.bottomMargin + params.insets.bottom;
		}
		scrollWithin(getScrollY());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (ItemDecoration decoration : itemDecorations) {
			// Decorations draw only below the items; there is no onDrawOver pass as in the Support
			// Library.
			decoration.onDraw(canvas, this, state);
		}
	}

	private void scrollWithin(int y) {
		scrollTo(0, Math.max(0, Math.min(y, contentHeight - getHeight())));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			lastY = event.getY();
		}
		return event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getY() - lastY) > touchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			// Scrolling follows the finger only while it moves, clamped to the content; there is
			// no fling after release as in the Support Library.
			scrollWithin(getScrollY() + (int) (lastY - event.getY()));
		}
		lastY = event.getY();
		return true;
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	public static class LayoutParams extends MarginLayoutParams {
		/** The room the item decorations ask around the item */
		final Rect insets = new Rect();

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}

	public abstract static class Adapter<VH extends ViewHolder> {
		private final List<AdapterDataObserver> observers = new ArrayList<>();

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public void registerAdapterDataObserver(AdapterDataObserver observer) {
			observers.add(observer);
		}

		public void unregisterAdapterDataObserver(AdapterDataObserver observer) {
			observers.remove(observer);
		}

		public final void notifyDataSetChanged() {
			for (AdapterDataObserver observer : observers) {
				observer.onChanged();
			}
		}

		public final void notifyItemRangeRemoved(int positionStart, int itemCount) {
			for (AdapterDataObserver observer : observers) {
				observer.onItemRangeRemoved(positionStart, itemCount);
			}
		}
	}

	public abstract static class ViewHolder {
		public final View itemView;
		private int position = -1;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}

		public final int getAdapterPosition() {
			return position;
		}
	}

	public abstract static class AdapterDataObserver {
		public void onChanged() {
		}

		public void onItemRangeInserted(int positionStart, int itemCount) {
		}

		public void onItemRangeRemoved(int positionStart, int itemCount) {
		}
	}

	public abstract static class ItemDecoration {
		public void onDraw(Canvas c, RecyclerView parent, State state) {
		}

		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
		}
	}

	public abstract static class LayoutManager {
	}

	public static class State {
	}
}
