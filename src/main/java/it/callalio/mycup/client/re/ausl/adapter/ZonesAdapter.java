/*
 * Shows zones in a RecyclerView, one row per zone with its description, the date of its first
 * availability or a no-availability label, and a fixed zone icon. Clicks travel from each row's
 * view holder to the adapter, which looks up the zone at the clicked position and hands it to the
 * one registered listener. The zone list can be replaced through swapZones, and a null list is
 * treated as empty.
 */
package it.callalio.mycup.client.re.ausl.adapter;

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

public class ZonesAdapter extends RecyclerView.Adapter<ZonesAdapter.ZoneViewHolder> {

    /**
     * Holds the three row views found by the platform's icon1, text1 and text2 ids, and listens
     * for clicks on the whole row.
     */
    public static class ZoneViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView imageView;
        private TextView textView;
        private TextView subtextView;

        /**
         * Passed unchanged to the adapter as the parent of each click.
         */
        private RecyclerView recyclerView;
        private ZonesAdapter adapter;

        public ZoneViewHolder(View itemView, RecyclerView recyclerView, ZonesAdapter adapter) {
            super(itemView);
            imageView = (ImageView)itemView.findViewById(android.R.id.icon1);
            textView = (TextView)itemView.findViewById(android.R.id.text1);
            subtextView = (TextView)itemView.findViewById(android.R.id.text2);
            this.recyclerView = recyclerView;
            this.adapter = adapter;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's current position in the adapter's data, which can
            // differ from the position it was bound at if the data changed since.
            adapter.onItemClick(recyclerView, v, getAdapterPosition());
        }
    }

    public interface OnRecyclerViewItemClickListener {

        /**
         * Called when an item is clicked.
         *
         * @param parent the RecyclerView where the click happened.
         * @param view the view within the RecyclerView that was clicked (this will be a view provided by the
         * adapter).
         * @param position the position of the view in the adapter.
         * @param zone the Zone bound to the item clicked.
         */
        void onItemClick(RecyclerView parent, View view, int position, StructuresList.Zone zone);
    }

    private RecyclerView recyclerView;

    /**
     * Only one listener is kept; setting another replaces it, and while it is null clicks are
     * ignored.
     */
    private OnRecyclerViewItemClickListener listener = null;

    private List<StructuresList.Zone> zones;

    public ZonesAdapter(RecyclerView recyclerView, List<StructuresList.Zone> zones) {
        this.recyclerView = recyclerView;
        this.zones = zones;
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ZoneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_list_item_image_2, parent, false);
        // Every holder gets the RecyclerView given to the constructor, not the parent argument, as
        // its click parent.
        return new ZoneViewHolder(view, recyclerView, this);
    }

    @Override
    public void onBindViewHolder(ZoneViewHolder holder, int position) {
        // A null list, like a null entry below, returns without binding the row.
        if(zones == null) return;

        StructuresList.Zone zone = zones.get(position);

        if(zone == null) return;

        holder.textView.setText(zone.getDescription());

        Date firstAvailability = zone.getFirstAvailability();
        // Shows the formatted first availability, or the no-availability label when the zone has
        // none.
        holder.subtextView.setText(firstAvailability != null ?
                CommonUtil.formatDateTimeLonger(holder.subtextView.getContext(), firstAvailability) :
                holder.subtextView.getContext().getString(R.string.label_zones_no_availabilities));

        holder.imageView.setImageResource(R.drawable.ic_list_zone);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, matching the early return in onBindViewHolder.
        return zones == null ? 0 : zones.size();
    }

    /**
     * Returns the previous list, or null when the same list object is passed again, in which case
     * nothing is notified. A non-null new list triggers a full refresh; a null one reports the old
     * rows as removed, e.g. 5 old zones give notifyItemRangeRemoved(0, 5), and 0 when there was no
     * old list.
     */
    public List<StructuresList.Zone> swapZones(List<StructuresList.Zone> newZones) {
        if(newZones == zones) return null;
        List<StructuresList.Zone> oldList = zones;
        zones = newZones;
        if(newZones != null) {
            notifyDataSetChanged();
        } else {
            notifyItemRangeRemoved(0, oldList == null ? 0 : oldList.size());
        }
        return oldList;
    }

    /**
     * Called by the view holder; resolves the zone at the position and forwards it with the parent
     * and the row view.
     */
    public void onItemClick(RecyclerView parent, View view, int position) {
        if (listener != null) {
            listener.onItemClick(parent, view, position, getValueAt(position));
        }
    }

    private StructuresList.Zone getValueAt(int position) {
        // Returns null when no list is set, so a listener can receive a null zone.
        return zones == null ? null : zones.get(position);
    }
}
