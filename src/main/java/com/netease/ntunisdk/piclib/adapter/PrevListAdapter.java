/*
 * Drives the preview screen's thumbnail strip of selected media. notifyAdapter keeps the strip in
 * step with the selection: removed entities are dropped, unknown ones are appended and announced,
 * and known ones are redrawn. updateItem moves the highlight frame to the entity the pager shows
 * by setting previewListSelected on every item. Thumbnail taps go to the item-touch listener
 * inherited from SelNumBaseAdapter.
 */
package com.netease.ntunisdk.piclib.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.dataholder.SelectedHolder;
import com.netease.ntunisdk.piclib.utils.ResUtil;

import java.util.List;

/**
 * The preview's strip of selected items; it follows the selection and marks the item the pager
 * shows.
 */
public class PrevListAdapter extends SelNumBaseAdapter<PrevListAdapter.Holder> {
    public interface OnAddedListener {
        void onAdded();
    }

    /**
     * getCurrentDataTag returns this fixed tag, because the strip always shows the selection and
     * never a bucket.
     */
    private static final String DATA_TAG = "preview_selected";

    private final Fragment fragment;
    /**
     * Kept by reference, and getData returns the same list, so changes made by the caller show
     * after a notify.
     */
    private final List<MediaInfoEntity> data;
    private OnAddedListener onAddedListener;

    public PrevListAdapter(Fragment fragment, List<MediaInfoEntity> data, SelectedHolder selectedHolder) {
        this.fragment = fragment;
        this.data = data;
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final View frame;

        Holder(View itemView) {
            super(itemView);
            thumb = itemView.findViewById(ResUtil.getIdId(itemView.getContext(), "iv_us_pic_lib_preview_list_thumb"));
            frame = itemView.findViewById(ResUtil.getIdId(itemView.getContext(), "v_us_pic_lib_preview_list_frame"));
        }
    }

    public List<MediaInfoEntity> getData() {
        return data;
    }

    public void setOnAddedListener(OnAddedListener onAddedListener) {
        this.onAddedListener = onAddedListener;
    }

    /**
     * Marks the item the pager shows.
     */
    public void updateItem(MediaInfoEntity shown) {
        // The comparison is by identity, so at most one entry is marked. If shown is not in the
        // list, none is marked. The full refresh then redraws both the old frame and the new one.
        for (MediaInfoEntity entity : data) {
            entity.previewListSelected = entity == shown;
        }
        notifyDataSetChanged();
    }

    @Override
    public String getCurrentDataTag() {
        return DATA_TAG;
    }

    @Override
    public void notifyAdapter(SelectedHolder.SelectedHolderEntityInfo info) {
        // MediaInfoEntity does not override equals, so this finds the same instance.
        int index = data.indexOf(info.entity);
        if (info.state == SelectedHolder.SelectedEntityState.REMOVE) {
            // A removal for an entity that is not in the strip is ignored.
            if (index >= 0) {
                data.remove(index);
                notifyItemRemoved(index);
            }
        } else if (index < 0) {
            // An entity not yet in the strip, in any state other than REMOVE, is appended at the
            // end. The info is rewritten to UPDATE with its new position, so later handlers treat
            // it as already placed. For example, with 3 items the new one lands at position 3.
            data.add(info.entity);
            info.state = SelectedHolder.SelectedEntityState.UPDATE;
            info.adapterPosition = data.size() - 1;
            notifyItemInserted(data.size() - 1);
            // Called only after the insert has been announced, so the listener already sees the
            // new size.
            if (onAddedListener != null) {
                onAddedListener.onAdded();
            }
        } else {
            // The entity is already present, so only its row is redrawn.
            notifyItemChanged(index);
        }
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(ResUtil.getLayoutId(parent.getContext(), "item_us_pic_lib_preview_list"), parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        final MediaInfoEntity entity = data.get(position);
        Glide.with(fragment).load(entity.uri).centerCrop().into(holder.thumb);
        // INVISIBLE rather than GONE keeps the frame's space, so thumbnails do not shift when the
        // highlight moves.
        holder.frame.setVisibility(entity.previewListSelected ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                // Passes the entity captured at bind time together with the row's current
                // position.
                listener.onItemClick(entity, holder.getBindingAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
