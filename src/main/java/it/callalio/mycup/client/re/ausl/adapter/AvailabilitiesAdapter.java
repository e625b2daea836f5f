/*
 * Lists availability slots from a list in a RecyclerView, using a two-line platform-style layout.
 * A flag set at construction decides which part of each slot's date leads. In dates mode the upper
 * line shows the date and the lower line a label plus the time; otherwise the upper line shows the
 * time and the lower line a label plus the date. The list can be replaced through
 * swapAvailabilities, and row clicks pass from the holder to onItemClick and then to the
 * registered listener with the slot at that position.
 */
package it.callalio.mycup.client.re.ausl.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.callalio.mycup.client.re.ausl.R;
import it.callalio.mycup.client.re.ausl.model.Availability;
import it.callalio.mycup.client.re.ausl.util.CommonUtil;

import java.util.List;

public class AvailabilitiesAdapter extends RecyclerView.Adapter<AvailabilitiesAdapter.AvailabilityViewHolder> {

	private RecyclerView recyclerView;
	private List<Availability> availabilities;
	/**
	 * True puts the date on the upper line; the constructor always overwrites this default.
	 */
	private boolean showDatesMode = true;
	private OnRecyclerViewItemClickListener listener = null;

	public AvailabilitiesAdapter(RecyclerView recyclerView, List<Availability> availabilities, boolean showDatesMode) {
		this.recyclerView = recyclerView;
		this.availabilities = availabilities;
		this.showDatesMode = showDatesMode;
	}

	/**
	 * Register a callback to be invoked when this list item is clicked.
	 *
	 * @param listener The callback that will run
	 *
	 */
	public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
		this.listener = listener;
	}


	@Override
	public AvailabilityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_list_item_2, parent, false);
		return new AvailabilityViewHolder(view, recyclerView, this);
	}


	@Override
	public void onBindViewHolder(AvailabilityViewHolder holder, int position) {
		if (availabilities != null) {
			Availability availability = availabilities.get(position);

			// A null element in the list leaves its row unchanged.
			if (availability != null) {
				holder.textView.setText(showDatesMode ? CommonUtil.formatDateWithDayAfterTime(availability.getDate(), false) : CommonUtil.formatTime(availability.getDate()));
				// The label text from resources is concatenated directly before the formatted
				// value, so any separating space must be part of the string resource.
				holder.subtextView.setText(showDatesMode ? holder.subtextView.getContext().getText(R.string.label_availabilities_from_time) + CommonUtil.formatTime(availability.getDate()) : holder.subtextView.getContext().getText(R.string.label_availabilities_on_date) + CommonUtil.formatDateWithDayBeforeTime(availability.getDate(), false));

			}
		}
	}

	@Override
	public int getItemCount() {
		return availabilities == null ? 0 : availabilities.size();
	}

	/**
	 * Returns the previous list, or null when the same instance is passed again. Only identity is
	 * compared, so changing the current list in place and passing it back notifies nothing. A new
	 * non-null list refreshes every row, while null reports the old row count as removed, so 6
	 * rows remove positions 0 to 5.
	 */
	public List<Availability> swapAvailabilities(List<Availability> availabilities) {
		List<Availability> oldAvailabilities;
		if (availabilities == this.availabilities) {
			// nothing changed
			oldAvailabilities = null;
		} else {
			int oldItemCount = getItemCount();
			oldAvailabilities = this.availabilities;
			this.availabilities = availabilities;
			if (availabilities != null) {
				notifyDataSetChanged();
			} else {
				notifyItemRangeRemoved(0, oldItemCount);
			}
		}

		return oldAvailabilities;
	}

	/**
	 * Invoked by the holder on click; nothing happens while no listener is set.
	 */
	public void onItemClick(RecyclerView parent, View clickedView, int position) {
		if (listener != null) {
			Availability availability = getValueAt(position);
			listener.onItemClick(parent, clickedView, position, availability);
		}
	}

	/**
	 * Returns the selected item
	 *
	 * @param position The position of the item
	 */
	private Availability getValueAt(int position) {
		return availabilities == null ? null : availabilities.get(position);
	}

	public static class AvailabilityViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private TextView textView;
		private TextView subtextView;

		private RecyclerView recyclerView;
		private AvailabilitiesAdapter adapter;

		/**
		 * text1 and text2 are platform ids that the inflated layout has to contain.
		 */
		public AvailabilityViewHolder(View itemView, RecyclerView recyclerView, AvailabilitiesAdapter adapter) {
			super(itemView);
			textView = (TextView) itemView.findViewById(android.R.id.text1);
			subtextView = (TextView) itemView.findViewById(android.R.id.text2);

			this.recyclerView = recyclerView;
			this.adapter = adapter;

			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			adapter.onItemClick(recyclerView, view, getAdapterPosition());
		}
	}

	public interface OnRecyclerViewItemClickListener {
		/**
		 * Called when an item in the list is clicked.
		 *
		 * @param parent       The RecyclerView in which the listener is set
		 * @param view         The view clicked within the RecyclerView
		 * @param position     The position of the view in the list
		 * @param availability Availability data
		 */
		void onItemClick(RecyclerView parent, View view, int position, Availability availability);
	}
}
