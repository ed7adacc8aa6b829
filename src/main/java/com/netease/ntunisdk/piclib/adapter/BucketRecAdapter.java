/*
 * Shows the folder list as a RecyclerView, one row per MediaBucketEntity in the list it was given.
 * Each row shows the bucket name, the size of its media list as the count, and its first media
 * item as a square, center-cropped cover loaded through Glide. Taps are passed to the listener as
 * the row's current adapter position, so the caller looks the bucket up in the same list it passed
 * in.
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
import com.netease.ntunisdk.piclib.utils.ResUtil;

import java.util.List;

/**
 * The list of buckets: cover, name and count of each.
 */
public class BucketRecAdapter extends RecyclerView.Adapter<BucketRecAdapter.Holder> {
    public interface OnBucketClickListener {
        void onBucketClick(int position);
    }

    /**
     * Glide requests are tied to this fragment's lifecycle, so they stop when the fragment stops.
     */
    private final Fragment fragment;
    /**
     * The caller's list is kept by reference, so the caller must notify this adapter after
     * changing it.
     */
    private final List<MediaBucketEntity> buckets;
    /**
     * Pixel size passed to Glide's override, so covers are decoded at this size and not at full
     * resolution.
     */
    private final int coverSize;
    private final OnBucketClickListener listener;

    public BucketRecAdapter(Fragment fragment, List<MediaBucketEntity> buckets, int coverSize, OnBucketClickListener listener) {
        this.fragment = fragment;
        this.buckets = buckets;
        this.coverSize = coverSize;
        this.listener = listener;
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView name;
        final TextView count;

        Holder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(ResUtil.getIdId(itemView.getContext(), "iv_us_pic_lib_bucket_cover"));
            name = itemView.findViewById(ResUtil.getIdId(itemView.getContext(), "tv_us_pic_lib_bucket_name"));
            count = itemView.findViewById(ResUtil.getIdId(itemView.getContext(), "tv_us_pic_lib_bucket_count"));
        }
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(ResUtil.getLayoutId(parent.getContext(), "item_us_pic_lib_bucket"), parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        MediaBucketEntity bucket = buckets.get(position);
        holder.name.setText(bucket.bucketName);
        holder.count.setText(String.valueOf(bucket.mediaList.size()));
        // An empty bucket skips the cover load and shows a count of 0.
        if (!bucket.mediaList.isEmpty()) {
            Glide.with(fragment).load(bucket.mediaList.get(0).uri).override(coverSize).centerCrop().into(holder.cover);
        }
        // The position is read when the tap happens, not when the row is bound, so it stays right
        // after rows move. It is RecyclerView.NO_POSITION (-1) if the row was removed in the
        // meantime.
        holder.itemView.setOnClickListener(v -> listener.onBucketClick(holder.getBindingAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return buckets.size();
    }
}
