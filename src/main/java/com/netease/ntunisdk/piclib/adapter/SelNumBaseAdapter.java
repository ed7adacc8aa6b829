/*
 * Base for lists whose rows show selection numbers. Subclasses name the data they show through
 * getCurrentDataTag. The default notifyAdapter redraws a single row only when the change carries
 * the same tag and a position from 0 to getItemCount()-1; any other change is ignored.
 */
package com.netease.ntunisdk.piclib.adapter;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.dataholder.SelectedHolder;

/**
 * A list that shows selection numbers. SelectedHolder tells it, through notifyAdapter, when one
 * of its entries was added, renumbered or removed.
 */
public abstract class SelNumBaseAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public interface OnItemTouchListener<E extends MediaInfoEntity, A extends ShowLocalRecAdapter> {
        void onItemClick(E entity, int position);

        /**
         * The selection number was tapped.
         */
        void onItemSelected(E entity, A adapter, int position);
    }

    /**
     * A raw type, so the entity and adapter types are not checked. When it is null, taps are
     * dropped.
     */
    protected OnItemTouchListener listener;

    public void setOnItemTouchListener(OnItemTouchListener listener) {
        this.listener = listener;
    }

    /**
     * Names the data the list shows now; positions SelectedHolder keeps are valid for it only.
     */
    public abstract String getCurrentDataTag();

    public void notifyAdapter(SelectedHolder.SelectedHolderEntityInfo info) {
        // For example, with 10 items positions 0 to 9 are redrawn, while -1 or 10 from a stale
        // record do nothing.
        if (getCurrentDataTag().equals(info.dataTag) && info.adapterPosition >= 0 && info.adapterPosition < getItemCount()) {
            notifyItemChanged(info.adapterPosition);
        }
    }
}
