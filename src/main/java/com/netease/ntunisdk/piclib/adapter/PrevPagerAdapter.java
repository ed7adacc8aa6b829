/*
 * Pages through the preview items. Every page first shows the item's image; for a video this is a
 * frame Glide loads from the uri, shown with a play button. Pressing play releases whichever
 * VideoView is playing, switches this page to its own VideoView, starts it and records it in
 * playing, and that single field is what keeps one video playing at a time. The hosting screen
 * pauses playback with stopMediaPlayer and releases it with destroyMediaPlayer, and recycling the
 * playing page releases it too.
 */
package com.netease.ntunisdk.piclib.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.netease.ntunisdk.piclib.Constant;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.utils.ResUtil;

import java.util.List;

/**
 * The preview's pages: a picture, or a video frame that plays on its play button. One video
 * plays at a time.
 */
public class PrevPagerAdapter extends RecyclerView.Adapter<PrevPagerAdapter.Holder> {
    public interface OnItemClickListener {
        /**
         * A page was tapped; returns whether the controls are shown now.
         */
        boolean onItemClick();
    }

    private final Fragment fragment;
    private final List<MediaInfoEntity> data;
    private OnItemClickListener onItemClickListener;
    /**
     * The VideoView whose playback is active, or null. Play clicks, the stop and destroy calls,
     * and recycling all read this field.
     */
    private VideoView playing;

    public PrevPagerAdapter(Fragment fragment, List<MediaInfoEntity> data) {
        this.fragment = fragment;
        this.data = data;
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final VideoView video;
        final View play;

        Holder(View itemView) {
            super(itemView);
            image = itemView.findViewById(ResUtil.getIdId(itemView.getContext(), "iv_us_pic_lib_preview_image"));
            video = itemView.findViewById(ResUtil.getIdId(itemView.getContext(), "vv_us_pic_lib_preview_video"));
            play = itemView.findViewById(ResUtil.getIdId(itemView.getContext(), "tv_us_pic_lib_preview_play"));
        }
    }

    public List<MediaInfoEntity> getData() {
        return data;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void stopMediaPlayer() {
        // pause keeps the player and its position, so playback can resume; destroyMediaPlayer
        // releases the player instead.
        if (playing != null && playing.isPlaying()) {
            playing.pause();
        }
    }

    public void destroyMediaPlayer() {
        if (playing != null) {
            // Clearing the field after stopPlayback means the same view is not stopped twice, and
            // recycling no longer matches it.
            playing.stopPlayback();
            playing = null;
        }
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(ResUtil.getLayoutId(parent.getContext(), "item_us_pic_lib_preview_page"), parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        final MediaInfoEntity entity = data.get(position);
        boolean video = entity.mediaType == Constant.MediaType.VIDEO;
        // Every bind resets the page to image mode, because a recycled holder may still be showing
        // a VideoView from an earlier page.
        holder.image.setVisibility(View.VISIBLE);
        holder.video.setVisibility(View.GONE);
        holder.play.setVisibility(video ? View.VISIBLE : View.GONE);
        Glide.with(fragment).load(entity.uri).fitCenter().into(holder.image);
        holder.itemView.setOnClickListener(v -> {
            // A tap anywhere on the page goes to the screen's listener.
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick();
            }
        });
        holder.play.setOnClickListener(v -> {
            // The previous player is released first, so at most one playback runs at a time.
            destroyMediaPlayer();
            holder.image.setVisibility(View.GONE);
            holder.play.setVisibility(View.GONE);
            holder.video.setVisibility(View.VISIBLE);
            holder.video.setVideoURI(entity.uri);
            holder.video.start();
            // Recorded after start, so a later play or recycle can find this view and release it.
            playing = holder.video;
        });
    }

    @Override
    public void onViewRecycled(@NonNull Holder holder) {
        // Only the playing view is released; a recycled page that never played has nothing to
        // free.
        if (holder.video == playing) {
            destroyMediaPlayer();
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
