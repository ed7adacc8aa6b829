/*
 * Fills the picker grid from one bucket at a time. resetData replaces the list with a new one, led
 * by an empty placeholder entity that renders as the camera cell when the camera is on, and stores
 * the bucket name as the data tag. Each time a selected media cell is bound, it reports its
 * position to SelectedHolder, which later calls back through notifyAdapter. The tag keeps those
 * positions from being applied to a different bucket.
 */
package com.netease.ntunisdk.piclib.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.netease.ntunisdk.piclib.dataholder.MediaBucketEntity;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.dataholder.SelectedHolder;
import com.netease.ntunisdk.piclib.utils.ResUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The picker's grid: a camera cell first when the camera is on, then the bucket's media with
 * their selection numbers.
 */
public class ShowLocalRecAdapter extends SelNumBaseAdapter<ShowLocalRecAdapter.Holder> {
    private static final int TYPE_CAMERA = 0;
    private static final int TYPE_MEDIA = 1;

    private final Fragment fragment;
    private final int cellSize;
    private final boolean supportCamera;
    /**
     * Receives the position of every selected cell each time that cell is bound.
     */
    private final SelectedHolder selectedHolder;
    private List<MediaInfoEntity> data = new ArrayList<>();
    /**
     * resetData sets this to the bucket name, and the positions reported to SelectedHolder carry
     * it as their tag.
     */
    private String dataTag = "";

    public ShowLocalRecAdapter(Fragment fragment, int screenWidth, boolean supportCamera, int maxNum, SelectedHolder selectedHolder) {
        this.fragment = fragment;
        // Four columns: for example, a 1080 px screen gives 270 px cells, and integer division
        // drops any remainder.
        this.cellSize = screenWidth / 4;
        this.supportCamera = supportCamera;
        this.selectedHolder = selectedHolder;
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final TextView number;

        Holder(View itemView) {
            super(itemView);
            thumb = itemView.findViewById(ResUtil.getIdId(itemView.getContext(), "iv_us_pic_lib_item_thumb"));
            number = itemView.findViewById(ResUtil.getIdId(itemView.getContext(), "tv_us_pic_lib_item_sel_num"));
        }
    }

    public List<MediaInfoEntity> getData() {
        return data;
    }

    public void resetData(MediaBucketEntity bucket) {
        dataTag = bucket.bucketName;
        // A new list, so adding the camera placeholder does not change the bucket's own mediaList.
        data = new ArrayList<>();
        if (supportCamera) {
            // A placeholder with no uri. getItemViewType treats position 0 as the camera, so every
            // media position is shifted by one.
            data.add(new MediaInfoEntity());
        }
        data.addAll(bucket.mediaList);
        notifyDataSetChanged();
    }

    @Override
    public String getCurrentDataTag() {
        return dataTag;
    }

    @Override
    public void notifyAdapter(SelectedHolder.SelectedHolderEntityInfo info) {
        if (info.state == SelectedHolder.SelectedEntityState.ADD && dataTag.equals(info.dataTag)) {
            // an entry put into the grid: announce the insert once, then it is renumbered as usual
            info.state = SelectedHolder.SelectedEntityState.UPDATE;
            notifyItemInserted(info.adapterPosition);
            // Every row is redrawn, because the insert shifts the positions and numbers of all the
            // rows after it.
            notifyItemRangeChanged(0, getItemCount());
            return;
        }
        // Any other state, or an ADD for another bucket, falls back to the single-row redraw.
        super.notifyAdapter(info);
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 can be the camera, and only when supportCamera is on.
        return supportCamera && position == 0 ? TYPE_CAMERA : TYPE_MEDIA;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        String layout = viewType == TYPE_CAMERA ? "item_us_pic_lib_camera" : "item_us_pic_lib_local_media";
        View view = LayoutInflater.from(parent.getContext()).inflate(ResUtil.getLayoutId(parent.getContext(), layout), parent, false);
        // Overrides the layout's own size, so every cell is a square of cellSize.
        view.getLayoutParams().width = cellSize;
        view.getLayoutParams().height = cellSize;
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        final MediaInfoEntity entity = data.get(position);
        // Set before the camera check, so the camera cell is clickable too; the listener tells
        // that cell apart by its entity or its position.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(entity, holder.getBindingAdapterPosition());
            }
        });
        if (getItemViewType(position) == TYPE_CAMERA) {
            return;
        }
        Glide.with(fragment).load(entity.uri).centerCrop().into(holder.thumb);
        // selectedIndex counts from 1, so 0 means the item is not selected.
        boolean selected = entity.selectedIndex > 0;
        if (selected) {
            // Keeps SelectedHolder's record of this entity's position current, so later
            // renumbering reaches this row.
            selectedHolder.updateSelectedIndex(this, entity, position, dataTag);
        }
        // Sets the number view's selected state, which its background or text can react to.
        holder.number.setSelected(selected);
        holder.number.setText(selected ? String.valueOf(entity.selectedIndex) : "");
        holder.number.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemSelected(entity, this, holder.getBindingAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
