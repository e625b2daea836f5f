/*
 * Shows appointments from a database cursor in a RecyclerView, one row per cursor row, with the
 * date on the upper line, a status icon and the joined service names on the lower line. The cursor
 * is supplied through swapCursor, and getItemCount and onBindViewHolder read it by position. Each
 * row's view holder forwards clicks to onItemClick, which moves the shared cursor to the clicked
 * row and hands that cursor to the registered listener.
 */
package it.callalio.mycup.client.re.ausl.adapter;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.callalio.mycup.client.re.ausl.R;
import it.callalio.mycup.client.re.ausl.dao.AppointmentDao;
import it.callalio.mycup.client.re.ausl.model.Appointment;
import it.callalio.mycup.client.re.ausl.util.CommonUtil;

import java.util.Date;

public class AppointmentsAdapter extends RecyclerView.Adapter<AppointmentsAdapter.AppointmentViewHolder> {

	private RecyclerView recyclerView;
	private OnRecyclerViewItemClickListener listener = null;

	/**
	 * Null until swapCursor supplies one; while it is null the list shows no rows.
	 */
	private Cursor cursor;

	public AppointmentsAdapter(RecyclerView recyclerView) {
		this.recyclerView = recyclerView;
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
	public AppointmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.appointment_adapter, parent, false);
		return new AppointmentViewHolder(view, recyclerView, this);
	}


	@Override
	public void onBindViewHolder(AppointmentViewHolder holder, int position) {
		// moveToPosition returns false when the position is outside the cursor, and the row is
		// then left as it was.
		if (cursor != null && cursor.moveToPosition(position)) {
			// get current appointment data
			Date date = new Date(cursor.getLong(cursor.getColumnIndexOrThrow(AppointmentDao.APPOINTMENT_COLUMN_DATE)));
			int status = cursor.getInt(cursor.getColumnIndexOrThrow(AppointmentDao.APPOINTMENT_COLUMN_STATUS));
			String[] healthServices = AppointmentDao.getInstance().splitMultipleField(cursor.getString(cursor.getColumnIndexOrThrow(AppointmentDao.APPOINTMENT_COLUMN_HEALTH_SERVICES_NAME)));

			holder.textView.setText(CommonUtil.formatDateTime(date, false));
			// Only the three known status values pick an icon; any other value sets none, so the
			// view keeps whatever image it already has.
			switch (status) {
				case Appointment.APPOINTMENT_COMING:
					holder.imageView.setImageResource(R.drawable.ic_list_appointment_coming);
					break;
				case Appointment.APPOINTMENT_EXPIRED:
					holder.imageView.setImageResource(R.drawable.ic_list_appointment_expired);
					break;
				case Appointment.APPOINTMENT_CANCELED:
					holder.imageView.setImageResource(R.drawable.ic_list_appointment_canceled);
					break;
			}

			// The names split from the single stored field are joined again with a comma and a
			// space, so three services A, B and C show as "A, B, C".
			String healthServicesList = TextUtils.join(", ", healthServices);
			holder.subtextView.setText(healthServicesList);
		}
	}

	@Override
	public int getItemCount() {
		return cursor == null ? 0 : cursor.getCount();
	}

	/**
	 * Replaces the cursor and returns the previous one without closing it, so the caller decides
	 * when to close it; passing the same cursor again returns null and notifies nothing. A new
	 * non-null cursor refreshes the whole list, while null reports the count read before the swap
	 * as removed, so 4 old rows remove positions 0 to 3.
	 */
	public Cursor swapCursor(Cursor cursor) {
		Cursor oldCursor;
		if (cursor == this.cursor) {
			// nothing changed
			oldCursor = null;
		} else {
			int oldItemCount = getItemCount();
			oldCursor = this.cursor;
			this.cursor = cursor;
			if (cursor != null) {
				notifyDataSetChanged();
			} else {
				notifyItemRangeRemoved(0, oldItemCount);
			}
		}

		return oldCursor;
	}


	/**
	 * Called by a view holder on click; it does nothing until a listener has been set.
	 */
	public void onItemClick(RecyclerView parent, View clickedView, int position) {
		if (listener != null) {
			Cursor cursor = getValueAt(position);
			listener.onItemClick(parent, clickedView, position, cursor);
		}
	}

	/**
	 * Returns the selected item
	 *
	 * @param position The position of the item
	 */
	private Cursor getValueAt(int position) {
		if (cursor == null) {
			return null;
		} else {
			// The adapter's own cursor is moved and returned, so the listener sees the clicked row
			// only until something else moves the same cursor.
			cursor.moveToPosition(position);
			return cursor;
		}
	}

	/**
	 * Looks up the three row views once and sends each click back to the adapter with the holder's
	 * current adapter position.
	 */
	public static class AppointmentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private TextView textView;
		private TextView subtextView;
		private ImageView imageView;

		private RecyclerView recyclerView;
		private AppointmentsAdapter adapter;

		public AppointmentViewHolder(View itemView, RecyclerView recyclerView, AppointmentsAdapter adapter) {
			super(itemView);
			imageView = (ImageView) itemView.findViewById(R.id.imageViewAppointmentAdapter);
			textView = (TextView) itemView.findViewById(R.id.textViewAppointmentAdapterUpper);
			subtextView = (TextView) itemView.findViewById(R.id.textViewAppointmentAdapterLower);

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
		 * @param parent             The RecyclerView in which the listener is set
		 * @param view               The view clicked within the RecyclerView
		 * @param position           The position of the view in the list
		 * @param cursor             The cursor at the clicked appointment
		 */
		void onItemClick(RecyclerView parent, View view, int position, Cursor cursor);
	}
}
