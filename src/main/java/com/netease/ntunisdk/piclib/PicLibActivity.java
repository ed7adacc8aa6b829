/*
 * The activity's state lives in ViewModelPicLib so that it survives recreation. onCreate fills the
 * options and the selection holder from the intent only the first time, then refreshes the screen
 * metrics and observes two LiveData values. newFragment drives openFragment, which stacks screens
 * on the back stack, and sendSelected drives finishWith, which builds the result and finishes. A
 * pick from the system picker leaves the same way.
 */
package com.netease.ntunisdk.piclib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.dataholder.MediaRequestOptions;
import com.netease.ntunisdk.piclib.dataholder.SelectedHolder;
import com.netease.ntunisdk.piclib.dataholder.ViewModelPicLib;
import com.netease.ntunisdk.piclib.fragment.ShowMediaFragment;

import java.util.ArrayList;

/**
 * The media picker's screen. It hosts the picker's fragments, opening the one that newFragment
 * names over the current one ("FinishCurrentFragment" closes the top one), and returns the
 * selection when sendSelected turns true (RESULT_OK, EXTRA_SELECTED uris in selection order,
 * EXTRA_ORIGINAL_IMAGE). False goes back one screen while a screen stands over the grid, and on
 * the grid returns nothing (RESULT_CANCELED). Back is ignored while canBack is false.
 */
public class PicLibActivity extends FragmentActivity {
    /** "image" or "video"; absent for both. */
    public static final String EXTRA_MEDIA_TYPE = "media_type";
    public static final String EXTRA_MAX_NUM = "max_num";
    public static final String EXTRA_SUPPORT_CAMERA = "support_camera";
    public static final String EXTRA_SUPPORT_GIF = "support_gif";
    public static final String EXTRA_OUTPUT_ORI_IMAGE = "output_ori_image";
    public static final String EXTRA_SELECTED = "selected";
    public static final String EXTRA_ORIGINAL_IMAGE = "original_image";

    private static final String FINISH_CURRENT = "FinishCurrentFragment";

    private ViewModelPicLib viewModel;
    /**
     * Generated at runtime, so fragments are placed and found by this id rather than by a layout
     * resource.
     */
    private int containerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        containerId = View.generateViewId();
        container.setId(containerId);
        setContentView(container);

        viewModel = new ViewModelProvider(this, Constant.VMPFactory).get(ViewModelPicLib.class);
        // A non-null holder means the view model outlived an earlier instance, for example after
        // rotation, so the intent is not read again.
        if (viewModel.selectedHolder == null) {
            Intent intent = getIntent();
            MediaRequestOptions options = viewModel.mediaRequestOptions;
            String type = intent.getStringExtra(EXTRA_MEDIA_TYPE);
            // Any other value, or no extra, leaves type null, the both-kinds case on
            // EXTRA_MEDIA_TYPE.
            options.type = "image".equals(type) ? Constant.MediaType.SINGLE_FRAME_IMAGE
                    : "video".equals(type) ? Constant.MediaType.VIDEO : null;
            options.maxNum = intent.getIntExtra(EXTRA_MAX_NUM, options.maxNum);
            options.supportCamera = intent.getBooleanExtra(EXTRA_SUPPORT_CAMERA, false);
            options.supportGif = intent.getBooleanExtra(EXTRA_SUPPORT_GIF, false);
            options.outputOriImage = intent.getBooleanExtra(EXTRA_OUTPUT_ORI_IMAGE, false);
            // Built after maxNum is read, so the holder's limit comes from the intent.
            viewModel.selectedHolder = new SelectedHolder(options.maxNum);
            viewModel.isOriImage.setValue(options.outputOriImage);
        }
        // Refreshed on every creation, because the screen size changes with rotation even when the
        // options are kept.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        viewModel.screenWidthPixels = metrics.widthPixels;
        viewModel.screenHeightPixels = metrics.heightPixels;
        viewModel.density = metrics.density;

        // Bound to this activity, so the observers are active only while it is started and are
        // removed on destroy.
        viewModel.newFragment.observe(this, this::openFragment);
        viewModel.sendSelected.observe(this, send -> {
            // False with a screen over the grid pops one screen; with one fragment on the back
            // stack, for example, the count is 1 and the user returns to the grid.
            if (send != null && !send && getSupportFragmentManager().getBackStackEntryCount() > 0) {
                openFragment(FINISH_CURRENT);
            } else {
                // True sends the selection; null, or false on the grid, sends no list, which
                // finishWith turns into RESULT_CANCELED.
                finishWith(send != null && send ? viewModel.selectedHolder.selectedList : null);
            }
        });
        // On recreation the fragment manager restores the grid and the back stack itself, so
        // adding the grid again would duplicate it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(containerId, ShowMediaFragment.newInstance()).commitNow();
        }
    }

    private void openFragment(String name) {
        FragmentManager fm = getSupportFragmentManager();
        if (FINISH_CURRENT.equals(name)) {
            fm.popBackStack();
            return;
        }
        // name must be a full Fragment class name with a public no-argument constructor, as
        // FragmentFactory.instantiate needs.
        Fragment fragment = fm.getFragmentFactory().instantiate(getClassLoader(), name);
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment current = fm.findFragmentById(containerId);
        if (current != null) {
            // Hiding rather than replacing keeps the lower screen's view and state for when the
            // new screen is popped.
            transaction.hide(current);
        }
        // Recorded on the back stack under its class name, so the back key or
        // FinishCurrentFragment undoes the hide and the add together.
        transaction.add(containerId, fragment).addToBackStack(name).commit();
    }

    private void finishWith(Iterable<MediaInfoEntity> selected) {
        if (selected == null) {
            setResult(RESULT_CANCELED);
        } else {
            ArrayList<Uri> uris = new ArrayList<>();
            // An empty selection still returns RESULT_OK, with an empty list.
            for (MediaInfoEntity entity : selected) {
                uris.add(entity.uri);
            }
            Boolean original = viewModel.isOriImage.getValue();
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(EXTRA_SELECTED, uris)
                    .putExtra(EXTRA_ORIGINAL_IMAGE, original != null && original));
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        Boolean canBack = viewModel.canBack.getValue();
        // Only an explicit false blocks back; an unset value lets it through.
        if (canBack != null && !canBack) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // a picture or video picked in the system's picker is the result
        if (requestCode == ShowMediaFragment.TO_OTHER && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // Wrapped as a one-item list so that it leaves through finishWith like a grid
            // selection; other results fall through and the activity stays open.
            MediaInfoEntity picked = new MediaInfoEntity();
            picked.uri = data.getData();
            ArrayList<MediaInfoEntity> result = new ArrayList<>();
            result.add(picked);
            finishWith(result);
        }
    }
}
