/*
 * Runs a camera capture from a fragment with no visible content. onCreate creates the target media
 * store entry and launches the capture app once; when the fragment is recreated, it only restores
 * the target uri from its saved state. finish then either publishes the captured entry by clearing
 * its pending state and building an entity, or deletes the unused entry. It then closes itself
 * through the shared view model and posts any new entity to notifyShowingDataUpdate.
 */
package com.netease.ntunisdk.piclib.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.lifecycle.ViewModelProvider;

import com.netease.ntunisdk.piclib.Constant;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.dataholder.ViewModelPicLib;
import com.netease.ntunisdk.piclib.utils.OtherUtils;

/**
 * Takes a picture (or a video, when only videos are asked for) with the device's camera app into
 * a new media store entry; the new item then joins the grid, selected.
 */
public class TakeMediaFragment extends PicLibBaseFragment {
    private static final int REQUEST_CAPTURE = 0x7A4E;
    private static final String KEY_TARGET = "take_media_target";

    private ViewModelPicLib viewModelPicLib;
    private Uri targetUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model is scoped to the activity, so this fragment and the grid share one
        // instance.
        viewModelPicLib = new ViewModelProvider(requireActivity(), Constant.VMPFactory).get(ViewModelPicLib.class);
        if (savedInstanceState != null) {
            // After recreation the capture is already running, and launching it again would create
            // a second entry.
            targetUri = savedInstanceState.getParcelable(KEY_TARGET);
            return;
        }
        boolean video = viewModelPicLib.mediaRequestOptions.type == Constant.MediaType.VIDEO;
        Constant.MediaType type = video ? Constant.MediaType.VIDEO : Constant.MediaType.SINGLE_FRAME_IMAGE;
        // A video is taken only when the request is video-only; a mixed (null) request or an image
        // request takes a picture.
        targetUri = OtherUtils.createMediaUri(requireContext(), video ? "VID" : "IMG", type, true, video ? "mp4" : "jpg");
        Intent intent = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, targetUri);
        // Lets the camera app write to the target uri.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // If no entry could be created or no camera app can handle the intent, the fragment
        // finishes at once and deletes the entry if one exists.
        if (targetUri == null || intent.resolveActivity(requireContext().getPackageManager()) == null) {
            finish(false);
            return;
        }
        startActivityForResult(intent, REQUEST_CAPTURE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An empty view, since there is nothing to show while the camera app is open.
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept across recreation so the result can still be matched to its entry.
        outState.putParcelable(KEY_TARGET, targetUri);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAPTURE) {
            // Any result other than RESULT_OK, including a cancel, counts as not taken.
            finish(resultCode == Activity.RESULT_OK);
        }
    }

    private void finish(boolean taken) {
        MediaInfoEntity entity = null;
        if (taken) {
            // cancelPending runs before the entity is built from the uri.
            OtherUtils.cancelPending(requireContext(), targetUri);
            entity = OtherUtils.createEntityFromUri(requireContext(), targetUri);
        } else if (targetUri != null) {
            // Deletes the entry made in onCreate, so no empty item is left behind.
            requireContext().getContentResolver().delete(targetUri, null, null);
        }
        // The close request is posted first, then the new entity if one was read.
        viewModelPicLib.newFragment.setValue("FinishCurrentFragment");
        if (entity != null) {
            // entity is null when nothing was taken or when no entity could be built from the uri.
            viewModelPicLib.notifyShowingDataUpdate.setValue(entity);
        }
    }
}
