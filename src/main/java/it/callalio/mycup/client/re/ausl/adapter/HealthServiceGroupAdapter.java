package it.callalio.mycup.client.re.ausl.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.callalio.mycup.client.re.ausl.R;
import it.callalio.mycup.client.re.ausl.dto.HealthServicesGroups.HealthServiceGroup;

import java.util.Locale;

/**
 * Lists the services of a single group. Positions index group.getServices() directly.
 */
public class HealthServiceGroupAdapter extends RecyclerView.Adapter<HealthServiceGroupAdapter.HealthServiceGroupViewHolder> {
	private RecyclerView recyclerView;
	private HealthServiceGroup group;
	private OnRecyclerViewItemClickListener listener = null;

	public HealthServiceGroupAdapter(RecyclerView recyclerView, HealthServiceGroup group) {
		this.recyclerView = recyclerView;
		this.group = group;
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
	public HealthServiceGroupAdapter.HealthServiceGroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_list_item_image_1, parent, false);
		return new HealthServiceGroupViewHolder(view, recyclerView, this);
	}


	@Override
	public void onBindViewHolder(HealthServiceGroupViewHolder holder, int position) {
		if (group != null) {
			HealthServiceGroup.HealthService service = getValueAt(position);

			if (service != null) {
				holder.imageView.setImageResource(R.drawable.ic_list_examination);
				// Upper-casing with a fixed Italian locale keeps the text independent of the
				// device locale.
				holder.textView.setText(service.getDescription().toUpperCase(Locale.ITALIAN));
			}
		}
	}

	@Override
	public int getItemCount() {
		// A non-null group must return a non-null services list.
		return group == null ? 0 : group.getServices().size();
	}

	/**
	 * Returns the previous group, or null if the same group is passed again. A null new group
	 * reports removal of the old rows, counted before the field is replaced.
	 */
	public HealthServiceGroup swapHealthServiceGroup(HealthServiceGroup newGroup) {
		HealthServiceGroup oldGroup;
		if (newGroup == this.group) {
			// nothing changed
			oldGroup = null;
		} else {
			int oldItemCount = getItemCount();
			oldGroup = this.group;
			this.group = newGroup;
			if (newGroup != null) {
				notifyDataSetChanged();
			} else {
				notifyItemRangeRemoved(0, oldItemCount);
			}
		}

		return oldGroup;
	}

	public void onItemClick(RecyclerView parent, View clickedView, int position) {
		if (listener != null) {
			HealthServiceGroup.HealthService healthService = getValueAt(position);
			// The group is passed along so the listener knows which group owns the clicked
			// service.
			listener.onItemClick(parent, clickedView, position, group, healthService);
		}
	}

	/**
	 * Returns the selected item
	 *
	 * @param position The position of the item
	 */
	private HealthServiceGroup.HealthService getValueAt(int position) {
		return group == null ? null : group.getServices().get(position);
	}

	public static class HealthServiceGroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private TextView textView;
		private ImageView imageView;

		private RecyclerView recyclerView;
		private HealthServiceGroupAdapter adapter;

		public HealthServiceGroupViewHolder(View itemView, RecyclerView recyclerView, HealthServiceGroupAdapter adapter) {
			super(itemView);
			imageView = (ImageView) itemView.findViewById(android.R.id.icon1);
			textView = (TextView) itemView.findViewById(android.R.id.text1);

			this.recyclerView = recyclerView;
			this.adapter = adapter;

			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position is read at click time, so it follows later list changes.
			adapter.onItemClick(recyclerView, view, getAdapterPosition());
		}
	}

	public interface OnRecyclerViewItemClickListener {
		/**
		 * Called when an item in the list is clicked.
		 *
		 * @param parent             The RecyclerView in which the listener is set
		 * @param view               The view clicked within the RecyclerView
		 * @param position           The position of the view in the list
		 * @param healthServiceGroup The group containing the clicked service
		 * @param healthService      The clicked health service
		 */
		void onItemClick(RecyclerView parent, View view, int position, HealthServiceGroup healthServiceGroup, HealthServiceGroup.HealthService healthService);
	}
}
