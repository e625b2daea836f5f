/*
 * Lists structures in a RecyclerView, each with its description, its first available date or a
 * no-availability message, and a structure icon. Rows with no first availability are drawn in the
 * disabled text colour, and the others in the normal primary and secondary colours. The list is
 * replaced through swapStructures, and a click goes from the row's holder to onItemClick and on to
 * the registered listener with the structure at that position.
 */
package it.callalio.mycup.client.re.ausl.adapter;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.callalio.mycup.client.re.ausl.R;
import it.callalio.mycup.client.re.ausl.dto.StructuresList;
import it.callalio.mycup.client.re.ausl.util.CommonUtil;

import java.util.Date;
import java.util.List;

public class StructuresAdapter extends RecyclerView.Adapter<StructuresAdapter.StructureViewHolder> {
	private RecyclerView recyclerView;
	private List<StructuresList.Zone.Structure> structures;
	/**
	 * Null until setOnItemClickListener is called, and clicks are ignored while it stays null.
	 */
	private OnRecyclerViewItemClickListener listener;


	public StructuresAdapter(RecyclerView recyclerView, List<StructuresList.Zone.Structure> structures) {
		this.listener = null;
		this.recyclerView = recyclerView;
		this.structures = structures;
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
	public StructuresAdapter.StructureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_list_item_image_2, parent, false);
		return new StructureViewHolder(view, recyclerView, this);
	}

	@Override
	public void onBindViewHolder(StructureViewHolder holder, int position) {
		if (structures != null) {
			StructuresList.Zone.Structure structure = structures.get(position);

			if (structure != null) {
				holder.textView.setText(structure.getDescription());

				Date firstAvailability = structure.getFirstAvailability();
				// A null first availability shows the no-availability string in place of a
				// formatted date.
				holder.subtextView.setText(firstAvailability != null ? CommonUtil.formatDateTimeLonger(holder.subtextView.getContext(), firstAvailability) : holder.subtextView.getContext().getString(R.string.label_structures_no_availability));
				holder.imageView.setImageResource(R.drawable.ic_list_structure);

				// The colours are set in both branches because holders are reused: a row that was
				// bound as disabled would keep its grey text unless the enabled colours are put
				// back, and the reverse.
				if (firstAvailability == null) {
					holder.textView.setTextColor(ContextCompat.getColor(holder.textView.getContext(), R.color.foreground_disabled_material_light));
					holder.subtextView.setTextColor(ContextCompat.getColor(holder.subtextView.getContext(), R.color.foreground_disabled_material_light));
				} else {
					holder.textView.setTextColor(ContextCompat.getColor(holder.textView.getContext(), R.color.primary_text_default_material_light));
					holder.subtextView.setTextColor(ContextCompat.getColor(holder.subtextView.getContext(), R.color.secondary_text_default_material_light));
				}
			}
		}
	}

	@Override
	public int getItemCount() {
		return structures == null ? 0 : structures.size();
	}

	/**
	 * Returns the previous list, or null when the same instance is passed again. A new non-null
	 * list refreshes all rows, while null reports the count taken before the swap as removed, so 3
	 * rows remove positions 0 to 2.
	 */
	public List<StructuresList.Zone.Structure> swapStructures(List<StructuresList.Zone.Structure> structures) {
		List<StructuresList.Zone.Structure> oldStructures;
		if (structures == this.structures) {
			// nothing changed
			oldStructures = null;
		} else {
			int oldItemCount = getItemCount();
			oldStructures = this.structures;
			this.structures = structures;
			if (structures != null) {
				notifyDataSetChanged();
			} else {
				notifyItemRangeRemoved(0, oldItemCount);
			}
		}

		return oldStructures;
	}

	/**
	 * Called by the holder on click; it does nothing until a listener is registered.
	 */
	public void onItemClick(RecyclerView parent, View clickedView, int position) {
		if (listener != null) {
			StructuresList.Zone.Structure structure = getValueAt(position);
			listener.onItemClick(parent, clickedView, position, structure);
		}
	}

	/**
	 * Returns the selected item
	 *
	 * @param position The position of the item
	 */
	private StructuresList.Zone.Structure getValueAt(int position) {
		return structures == null ? null : structures.get(position);
	}

	public static class StructureViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private TextView textView;
		private TextView subtextView;
		private ImageView imageView;

		private RecyclerView recyclerView;
		private StructuresAdapter adapter;

		/**
		 * icon1, text1 and text2 are platform ids that the inflated layout has to provide.
		 */
		public StructureViewHolder(View itemView, RecyclerView recyclerView, StructuresAdapter adapter) {
			super(itemView);
			imageView = (ImageView) itemView.findViewById(android.R.id.icon1);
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
		 * @param parent    The RecyclerView in which the listener is set
		 * @param view      The view clicked within the RecyclerView
		 * @param position  The position of the view in the list
		 * @param structure Structure data
		 */
		void onItemClick(RecyclerView parent, View view, int position, StructuresList.Zone.Structure structure);
	}
}
