/*
 * Configures an ItemTouchHelper for the break-in list so rows can only be swiped, and passes each
 * finished swipe to BreakInAlertAdapter.onItemDismiss.
 */
package com.zalremex.applock.adapter.swipeHelper;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.zalremex.applock.adapter.BreakInAlertAdapter;

/** Rows can be swiped left or right, not moved; a swipe hands the row to the adapter to delete. */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final BreakInAlertAdapter adapter;

    public SimpleItemTouchHelperCallback(BreakInAlertAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // No drag directions; START and END follow the layout direction, so swipes behave the same
        // in right-to-left locales.
        return makeMovementFlags(0, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Never reached while the drag flags are 0, but the override must still return a value.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The position may be NO_POSITION (-1); onItemDismiss ignores positions outside the list.
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }
}
