/*
 * Shows citizens from a list in a RecyclerView with nickname, e-mail and an icon chosen by sex and
 * by default status. The sex is derived from each citizen's fiscal code through FiscalCode.getSex.
 * The list can be replaced with swapCitizens, and clicks travel from the row's holder to
 * onItemClick and then to the registered listener together with the citizen at that position.
 */
package it.callalio.mycup.client.re.ausl.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.callalio.mycup.client.re.ausl.R;
import it.callalio.mycup.client.re.ausl.model.Citizen;
import it.callalio.mycup.client.re.ausl.util.FiscalCode;

import java.util.List;

public class CitizensAdapter extends RecyclerView.Adapter<CitizensAdapter.CitizenViewHolder> {
	private RecyclerView recyclerView;
	private List<Citizen> citizens;
	private OnRecyclerViewItemClickListener listener = null;

	public CitizensAdapter(RecyclerView recyclerView, List<Citizen> citizens) {
		this.recyclerView = recyclerView;
		this.citizens = citizens;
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
	public CitizensAdapter.CitizenViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.citizen_adapter, parent, false);
		return new CitizenViewHolder(view, recyclerView, this);
	}

	@Override
	public void onBindViewHolder(CitizenViewHolder holder, int position) {
		if (citizens != null) {
			Citizen citizen = citizens.get(position);

			if (citizen != null) {
				holder.textView.setText(citizen.getNickname());
				holder.subtextView.setText(citizen.getEmail());
				// Any result other than FEMALE selects the male icons.
				FiscalCode.Sex sex = FiscalCode.getSex(citizen.getCf());
				if (sex == FiscalCode.Sex.FEMALE) {
					// The default citizen gets the icon variant marked default, so a female
					// default citizen shows ic_list_citizen_f_default.
					holder.imageView.setImageResource(citizen.isDefault() ? R.drawable.ic_list_citizen_f_default : R.drawable.ic_list_citizen_f);
				} else {
					holder.imageView.setImageResource(citizen.isDefault() ? R.drawable.ic_list_citizen_m_default : R.drawable.ic_list_citizen_m);
				}
			}
		}
	}

	@Override
	public int getItemCount() {
		return citizens == null ? 0 : citizens.size();
	}

	/**
	 * Returns the former list, or null if the same instance is passed again, since only identity
	 * is compared. A new non-null list triggers a full refresh, while null reports the count taken
	 * before the swap as removed, so 2 rows remove positions 0 and 1.
	 */
	public List<Citizen> swapCitizens(List<Citizen> citizens) {
		List<Citizen> oldCitizens;
		if (citizens == this.citizens) {
			// nothing changed
			oldCitizens = null;
		} else {
			int oldItemCount = getItemCount();
			oldCitizens = this.citizens;
			this.citizens = citizens;
			if (citizens != null) {
				notifyDataSetChanged();
			} else {
				notifyItemRangeRemoved(0, oldItemCount);
			}
		}

		return oldCitizens;
	}

	/**
	 * Called by a holder on click; without a listener the click is dropped.
	 */
	public void onItemClick(RecyclerView parent, View clickedView, int position) {
		if (listener != null) {
			Citizen citizen = getValueAt(position);
			listener.onItemClick(parent, clickedView, position, citizen);
		}
	}

	/**
	 * Returns the selected item
	 *
	 * @param position The position of the item
	 */
	private Citizen getValueAt(int position) {
		return citizens == null ? null : citizens.get(position);
	}

	public static class CitizenViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private TextView textView;
		private TextView subtextView;
		private ImageView imageView;

		private RecyclerView recyclerView;
		private CitizensAdapter adapter;

		/**
		 * The three views are looked up once here, so binding does not have to search the layout
		 * again.
		 */
		public CitizenViewHolder(View itemView, RecyclerView recyclerView, CitizensAdapter adapter) {
			super(itemView);
			imageView = (ImageView) itemView.findViewById(R.id.imageViewCitizenAdapter);
			textView = (TextView) itemView.findViewById(R.id.textViewCitizenAdapterUpper);
			subtextView = (TextView) itemView.findViewById(R.id.textViewCitizenAdapterLower);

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
		 * @param parent   The RecyclerView in which the listener is set
		 * @param view     The view clicked within the RecyclerView
		 * @param position The position of the view in the list
		 * @param citizen  Citizen data
		 */
		void onItemClick(RecyclerView parent, View view, int position, Citizen citizen);
	}
}
