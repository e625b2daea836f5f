/*
 * Switches between the list and a separate empty view. An observer on the current adapter
 * re-checks the item count after whole-data changes, inserts and removes, and setAdapter and
 * setEmptyView each check once as well. Until both an adapter and an empty view are set, neither
 * view's visibility is touched.
 */
package it.callalio.mycup.client.re.ausl.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

// A RecyclerView showing its empty view, in place of the list, while the adapter has no items
public class EmptableRecyclerView extends RecyclerView {

    private View emptyView;

    private final AdapterDataObserver emptyObserver = new AdapterDataObserver() {

        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }
    };

    public EmptableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Unregisters from the old adapter first, so that adapter stops toggling visibility for a
        // list that is no longer shown.
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(emptyObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyObserver);
        }
        // Checks at once, because an adapter set with zero items sends no change event to the
        // observer.
        checkIfEmpty();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        checkIfEmpty();
    }

    private void checkIfEmpty() {
        if (emptyView != null && getAdapter() != null) {
            boolean empty = getAdapter().getItemCount() == 0;
            emptyView.setVisibility(empty ? VISIBLE : GONE);
            setVisibility(empty ? GONE : VISIBLE);
        }
    }
}
