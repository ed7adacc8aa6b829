/*
 * Shows the device's local images or videos in a four-column grid, split into buckets, and lets
 * the user select up to a maximum count, preview, send, cancel, or pick from another app instead.
 * All state shared with sibling fragments lives in the activity-scoped ViewModelPicLib: the
 * selection in selectedHolder, the preview list, and navigation requests posted to newFragment.
 * onCreateView binds the views, then init wires observers and listeners and loads media if none is
 * cached. initShowLocalMedia fills the grid with the first bucket, and initBucket builds the
 * bucket drop-down once. The showBucket LiveData drives three animators that always resume from
 * their last values.
 */
package com.netease.ntunisdk.piclib.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.ntunisdk.piclib.Constant;
import com.netease.ntunisdk.piclib.adapter.BucketRecAdapter;
import com.netease.ntunisdk.piclib.adapter.SelNumBaseAdapter;
import com.netease.ntunisdk.piclib.adapter.ShowLocalRecAdapter;
import com.netease.ntunisdk.piclib.dataholder.MediaBucketEntity;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.dataholder.SelectedHolder;
import com.netease.ntunisdk.piclib.dataholder.ViewModelPicLib;
import com.netease.ntunisdk.piclib.loader.MediaLoader;
import com.netease.ntunisdk.piclib.observer.AdapterRefreshObserver;
import com.netease.ntunisdk.piclib.utils.OtherUtils;
import com.netease.ntunisdk.piclib.utils.ResUtil;
import com.netease.ntunisdk.piclib.view.ChooseDialog;

public class ShowMediaFragment extends PicLibBaseFragment {
    private static final String TAG = "ShowMediaFragment";
    private final String theLayout = "fragment_us_show_media";
    /**
     * Request code for the other-app picker, derived from the tag's hash; masking with 0xFFFF
     * keeps it within 0..65535, the range activity request codes are limited to.
     */
    public static final int TO_OTHER = Math.abs(TAG.hashCode()) & 0x0000FFFF;

    public static ShowMediaFragment newInstance() {
        return new ShowMediaFragment();
    }

    private RecyclerView rvLocal;
    private RecyclerView rvBucket;
    private LinearLayout llChooseBucket;
    private TextView tvChosenBucket;
    private TextView tvPreview;
    private View vOriImage;
    private LinearLayout llOriImage;
    private Button btSend;
    private View vCover;
    private ImageView ivBucketShowFlag;
    private TextView tvCancel;
    private TextView tvOther;

    private ViewModelPicLib viewModelPicLib;

    private ShowLocalRecAdapter adapterLocal;

    /**
     * Pixel height of the bucket list, a whole number of 90dp rows; it is also the translationY
     * the list reaches when shown.
     */
    private int rvBucketHeight;
    /**
     * Last values written by the animators' update listeners, so a reversed or interrupted
     * animation starts where the previous one stopped instead of jumping.
     */
    private float currentTranslationY;
    private float currentAlpha;
    private float currentRotation;
    private ObjectAnimator bucketAnimator;
    private ObjectAnimator coverAnimator;
    private ObjectAnimator bucketShowFlagAnimator;

    /**
     * currentBucketPosition is the bucket picked in the list, while lastBucketPosition is the
     * bucket the grid currently shows; the grid reloads only when they differ once the panel has
     * closed.
     */
    private int currentBucketPosition;
    private int lastBucketPosition;
    /**
     * Grid index of an unselected item opened in preview, or -1; it is used to refresh that cell
     * when this fragment becomes visible again.
     */
    private int clickPosition = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Layout and view ids are resolved by name at runtime through ResUtil, so each name must
        // match a resource in the package.
        View view = inflater.inflate(ResUtil.getLayoutId(getContext(),theLayout), container, false);
        rvLocal = view.findViewById(ResUtil.getIdId(getContext(),"rv_us_pic_lib_local_media"));
        rvBucket = view.findViewById(ResUtil.getIdId(getContext(),"rv_us_pic_lib_bucket"));
        llChooseBucket = view.findViewById(ResUtil.getIdId(getContext(),"ll_us_pic_lib_choose_bucket"));
        tvChosenBucket = view.findViewById(ResUtil.getIdId(getContext(),"tv_us_pic_lib_bucket_name_show"));
        tvPreview = view.findViewById(ResUtil.getIdId(getContext(),"tv_us_pic_lib_preview"));
        vOriImage = view.findViewById(ResUtil.getIdId(getContext(),"v_us_pic_lib_show_ori_image"));
        llOriImage = view.findViewById(ResUtil.getIdId(getContext(),"ll_us_pic_lib_switch_show_ori_image"));
        btSend = view.findViewById(ResUtil.getIdId(getContext(),"bt_us_pic_lib_show_send"));
        vCover = view.findViewById(ResUtil.getIdId(getContext(),"v_us_pic_lib_show_cover"));
        ivBucketShowFlag = view.findViewById(ResUtil.getIdId(getContext(),"iv_us_pic_lib_bucket_show_flag"));
        tvCancel = view.findViewById(ResUtil.getIdId(getContext(),"tv_us_pic_lib_show_cancel"));
        tvOther = view.findViewById(ResUtil.getIdId(getContext(),"tv_us_pic_lib_show_other"));
        // Scoped to the activity rather than the fragment, so the preview, camera and host code
        // read and write the same selection and options.
        viewModelPicLib = new ViewModelProvider(getActivity(), Constant.VMPFactory).get(ViewModelPicLib.class);
        init();
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On returning from preview, the clicked cell is refreshed and handed back to
        // selectedHolder, because its selection may have changed there; the bounds check skips
        // this if the grid now holds fewer items.
        if (!hidden && clickPosition >= 0 && clickPosition < adapterLocal.getItemCount()) {
            adapterLocal.notifyItemChanged(clickPosition);
            viewModelPicLib.selectedHolder.addAdapter(adapterLocal.getData().get(clickPosition), adapterLocal, clickPosition, adapterLocal.getCurrentDataTag(), SelectedHolder.SelectedEntityState.UPDATE,false);
        }
    }

    private void init() {

        // The original-image toggle is hidden when originals are always output or when only video
        // is requested.
        if (viewModelPicLib.mediaRequestOptions.outputOriImage || viewModelPicLib.mediaRequestOptions.type == Constant.MediaType.VIDEO) {
            llOriImage.setVisibility(View.GONE);
        } else {
            viewModelPicLib.isOriImage.observe(getViewLifecycleOwner(), selected -> {
                vOriImage.setSelected(selected);
            });
            llOriImage.setOnClickListener(v -> {
                Boolean isOriImage = viewModelPicLib.isOriImage.getValue();
                // Flips the flag; a null value is treated as unset and becomes false.
                viewModelPicLib.isOriImage.setValue(isOriImage != null && !isOriImage);
            });
        }


        // 设置rvLocal属性
        rvLocal.setLayoutManager(new GridLayoutManager(getContext(),4));
        // With supportCamera, adapter position 0 is the camera cell, so media items start at
        // position 1.
        adapterLocal = new ShowLocalRecAdapter(ShowMediaFragment.this,
                viewModelPicLib.screenWidthPixels,
                viewModelPicLib.mediaRequestOptions.supportCamera,
                viewModelPicLib.mediaRequestOptions.maxNum,viewModelPicLib.selectedHolder);
        adapterLocal.setOnItemTouchListener(new SelNumBaseAdapter.OnItemTouchListener<MediaInfoEntity,ShowLocalRecAdapter>() {
            @Override
            public void onItemClick(MediaInfoEntity entity, int position) {
                Log.d(TAG, "onItemClick sel index: " + entity.selectedIndex);
                // The camera cell opens the capture screen by posting its class name for the host
                // to switch fragments.
                if (viewModelPicLib.mediaRequestOptions.supportCamera && position == 0) {
                        viewModelPicLib.newFragment.setValue("com.netease.ntunisdk.piclib.fragment.TakeMediaFragment");
                } else {
                    // 拼成新的预览数据
                    viewModelPicLib.previewMediaData.list.clear();
                    viewModelPicLib.previewMediaData.list.addAll(viewModelPicLib.selectedHolder.selectedList);
                    if (entity.selectedIndex <= 0) {
                        clickPosition = position;
                        viewModelPicLib.previewMediaData.list.add(entity);
                    } else {
                        clickPosition = -1;
                    }
                    viewModelPicLib.previewMediaData.position = viewModelPicLib.previewMediaData.list.indexOf(entity);
                    Log.d(TAG, "onItemClick position: " + viewModelPicLib.previewMediaData.position);
                    viewModelPicLib.newFragment.setValue("com.netease.ntunisdk.piclib.fragment.PreviewMediaFragment");
                }
            }

            @Override
            public void onItemSelected(MediaInfoEntity entity, ShowLocalRecAdapter adapter, int position) {
                // A selectedIndex of 0 means the item is not selected, so the tap selects it; any
                // other value deselects it.
                if (entity.selectedIndex == 0) {
                    viewModelPicLib.selectedHolder.addEntity(entity, adapter, position,adapter.getCurrentDataTag(), SelectedHolder.SelectedEntityState.UPDATE);
                } else {
                    viewModelPicLib.selectedHolder.removeEntity(entity);
                }
            }
        });

        rvLocal.setAdapter(adapterLocal);
        addObserver(new AdapterRefreshObserver(adapterLocal));
        viewModelPicLib.showBucket.observe(getViewLifecycleOwner(), show -> {
            if(show) {
                showBucket();
            } else {
                hideBucket();
            }
        });
        OtherUtils.cancelItemAnimator(rvLocal);

        // Media is loaded once per ViewModel; a recreated view reuses the cached buckets. A null
        // result from the loader leaves the grid empty and the bucket list unbuilt.
        if (viewModelPicLib.localMediaDataList.size() == 0) {
            Log.d(TAG, "load local");
            MediaLoader mediaLoader = new MediaLoader(getContext());
            mediaLoader.loadMedia(viewModelPicLib.mediaRequestOptions.type, ResUtil.getString(getContext(),"picedit_recent_projects"), viewModelPicLib.mediaRequestOptions.supportGif,
                    localMediaDataList -> {
                        if (localMediaDataList == null) {
                            return;
                        }
                        viewModelPicLib.localMediaDataList = localMediaDataList;
                        initShowLocalMedia();
                    });
        } else {
            initShowLocalMedia();
        }

        int ripple = ResUtil.getDrawableId(getContext(),"ripple_us_picedit_default");
        int btSendDisabledBg = ResUtil.getDrawableId(getContext(),"shape_us_picedit_not_over");
        int btSendEnableBg = ResUtil.getDrawableId(getContext(),"shape_us_picedit_over");
        // Each selection change restyles the bottom bar: with nothing selected the preview text is
        // dimmed and send shows the disabled style; otherwise send shows its label with the count,
        // for example three items give the label followed by "(3)".
        viewModelPicLib.selectedHolder.observe(getViewLifecycleOwner(),selectedList -> {
            if (selectedList.size() == 0) {
                tvPreview.setTextColor(ResUtil.getColorId(getContext(),"pic_lib_minor_color"));
                String text = ResUtil.getString(getContext(),"picedit_send");
                btSend.setText(text);
                int colorSend = ResUtil.getColorId(getContext(),"pic_lib_white_alpha");
                btSend.setTextColor(colorSend);
                btSend.setBackgroundResource(btSendDisabledBg);
                tvPreview.setBackground(null);
            } else {
                int color = ResUtil.getColorId(getContext(),"pic_lib_main_color");
                tvPreview.setTextColor(color);
                // only 21 and more can use new Ripple(ripple drawable)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    tvPreview.setBackgroundResource(ripple);
                }

                String text = ResUtil.getString(getContext(),"picedit_send");
                btSend.setText(text + "(" + selectedList.size() + ")");

                int white = ResUtil.getColorId(getContext(),"pic_lib_white");
                btSend.setTextColor(white);
                btSend.setBackgroundResource(btSendEnableBg);
            }
        });

        // A newly added media entity is prepended to every bucket, with each bucket's offset
        // incremented, and inserted into the grid right after the camera cell. If the selection is
        // already at maxNum it is only inserted; otherwise selectedHolder adds it as selected with
        // state ADD.
        viewModelPicLib.notifyShowingDataUpdate.observe(getViewLifecycleOwner(), mediaInfoEntity -> {
            for (MediaBucketEntity mediaBucketEntity: viewModelPicLib.localMediaDataList) {
                mediaBucketEntity.mediaList.add(0,mediaInfoEntity);
                mediaBucketEntity.offset++;
            }
            // Example: with supportCamera the new item goes to grid index 1, otherwise to index 0.
            int cameraPos = (viewModelPicLib.mediaRequestOptions.supportCamera?1:0);
            adapterLocal.getData().add(cameraPos,mediaInfoEntity);
            if (viewModelPicLib.selectedHolder.selectedList.size() >= viewModelPicLib.mediaRequestOptions.maxNum) {
                adapterLocal.notifyItemInserted(cameraPos);
            } else {
                viewModelPicLib.selectedHolder.addEntity(mediaInfoEntity, adapterLocal, cameraPos,adapterLocal.getCurrentDataTag(), SelectedHolder.SelectedEntityState.ADD);
            }
        });

        // 设置其他属性
        tvPreview.setOnClickListener(v -> {
            // Preview with an empty selection does nothing; otherwise it shows only the selected
            // items starting from the first.
            if (viewModelPicLib.selectedHolder.selectedList.size() <= 0) {
                return;
            }
            // 预览当前已选中的图片,跳转至预览界面
            viewModelPicLib.previewMediaData.list.clear();
            viewModelPicLib.previewMediaData.list.addAll(viewModelPicLib.selectedHolder.selectedList);
            viewModelPicLib.previewMediaData.position = 0;
            viewModelPicLib.newFragment.setValue("com.netease.ntunisdk.piclib.fragment.PreviewMediaFragment");
        });
        tvCancel.setOnClickListener(v -> {
            // Cancel and send both go through sendSelected; false signals cancel, true signals
            // send, and whatever observes it finishes the flow.
            viewModelPicLib.sendSelected.setValue(false);
        });
        btSend.setOnClickListener(v -> {
            if (viewModelPicLib.selectedHolder.selectedList.size() <= 0)
                return;
            // The label switches to the sending text before the signal is posted; the selection
            // observer resets it on the next selection change.
            btSend.setText(ResUtil.getString(getContext(),"picedit_sending"));
            viewModelPicLib.sendSelected.setValue(true);
        });
        // The other-app picker is offered only from API 19 up and hidden below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            tvOther.setOnClickListener(v -> {
                // A null type means both images and video are allowed, so a dialog asks which one
                // to pick; dismissing it without a choice does nothing.
                if (viewModelPicLib.mediaRequestOptions.type == null) {// select from image and video
                    ChooseDialog chooseDialog = new ChooseDialog(getContext(), false, type -> {
                        if (type == ChooseDialog.ChooseClickListener.ClickType.IMAGE) {
                            toOther(Constant.MediaType.SINGLE_FRAME_IMAGE);
                        } else if (type == ChooseDialog.ChooseClickListener.ClickType.VIDEO) {
                            toOther(Constant.MediaType.VIDEO);
                        }
                    });
                    chooseDialog.show();
                } else {
                    toOther(viewModelPicLib.mediaRequestOptions.type);
                }
            });
        } else {
            tvOther.setVisibility(View.GONE);
        }
    }

    private void toOther(Constant.MediaType type) {
        Intent intent =  new Intent(Intent.ACTION_GET_CONTENT);
        if (type == Constant.MediaType.VIDEO) {
            intent.setType("video/*");
        } else {
            //任意图片  image/*
            intent.setType("image/*");
        }
        // Started from the activity, not the fragment, so the result arrives in the activity's
        // onActivityResult with TO_OTHER as its request code.
        getActivity().startActivityForResult(intent, TO_OTHER);
    }


    public void initShowLocalMedia() {
        Log.d(TAG, "initShowLocalMedia");
        // Requires at least one bucket; the grid starts on the first bucket, and the bucket list
        // is built only if that bucket has items.
        adapterLocal.resetData(viewModelPicLib.localMediaDataList.get(0));
        if (viewModelPicLib.localMediaDataList.get(0).mediaList.size() > 0) {
            initBucket();
        }

    }

    public void initBucket() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rvBucket.getLayoutParams();
        // A non-zero layout height means the list was already set up, so the setup runs only once
        // per view.
        if (layoutParams.height != 0) {
            return;
        }
        int bucketSize = viewModelPicLib.localMediaDataList.size();
        // Height is two-thirds of the screen, floored to whole 90dp rows, capped at the bucket
        // count. Example: screen 1920px, density 3: 1280 / 270 = 4.74 → 4 rows; with 5 buckets → 4
        // rows = 1080px; with 2 buckets → 540px.
        rvBucketHeight = viewModelPicLib.screenHeightPixels / 3 * 2;
        rvBucketHeight = (int)((float) rvBucketHeight / (90 * viewModelPicLib.density));
        rvBucketHeight = Math.min(rvBucketHeight, bucketSize);
        // bucket item height: 90dp
        rvBucketHeight *= 90 * viewModelPicLib.density;
        layoutParams.height = rvBucketHeight;
        // A negative top margin equal to the height parks the list out of view above its anchor;
        // showing it means translating it down by rvBucketHeight. Below API 21 the margin is
        // offset by 50dp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutParams.setMargins(0, -rvBucketHeight, 0, 0);
        } else {
            layoutParams.setMargins(0, (int)(-rvBucketHeight + 50 * viewModelPicLib.density), 0, 0);
        }
        rvBucket.setLayoutParams(layoutParams);
        OtherUtils.cancelItemAnimator(rvBucket);

        rvBucket.setLayoutManager(new LinearLayoutManager(getContext()));
        // Each animator is created with a placeholder target; showBucket and hideBucket set real
        // start and end values before each run.
        bucketAnimator = ObjectAnimator.ofFloat(rvBucket, "translationY", 0f);
        bucketAnimator.setDuration(300);
        bucketAnimator.addUpdateListener(animation -> currentTranslationY = (float)animation.getAnimatedValue());
        bucketAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // A translation of 0 at start means the panel was fully hidden, so this run is a
                // show and the list must become visible first. At end, 0 means it finished hidden,
                // so it is removed and any pending bucket switch is applied to the grid. Cancelled
                // runs also reach onAnimationEnd, but mid-way the value is non-zero, so nothing
                // happens.
                if (currentTranslationY == 0f) {
                    rvBucket.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (currentTranslationY == 0f) {
                    rvBucket.setVisibility(View.GONE);
                    if (lastBucketPosition != currentBucketPosition) {
                        adapterLocal.resetData(viewModelPicLib.localMediaDataList.get(currentBucketPosition));
                        rvLocal.scrollToPosition(0);
                        lastBucketPosition = currentBucketPosition;
                    }
                }
            }
        });
        coverAnimator = ObjectAnimator.ofFloat(vCover, "alpha", 0f);
        coverAnimator.setDuration(300);
        coverAnimator.addUpdateListener(animation -> currentAlpha = (float)animation.getAnimatedValue());
        coverAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Same start/end rule as the bucket list, applied to the dimming cover's alpha.
                if (currentAlpha == 0f) {
                    vCover.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (currentAlpha == 0f) {
                    vCover.setVisibility(View.GONE);
                }
            }
        });
        // The arrow rotates to -180° while the panel is open and back to 0 when closed.
        bucketShowFlagAnimator = ObjectAnimator.ofFloat(ivBucketShowFlag, "rotation", 0f);
        bucketShowFlagAnimator.setDuration(300);
        bucketShowFlagAnimator.addUpdateListener(animation -> currentRotation = (float)animation.getAnimatedValue());
        // Tapping the cover closes the panel unless it is already known to be closed.
        vCover.setOnClickListener(v -> {
            Boolean show = viewModelPicLib.showBucket.getValue();
            if (show != null && !show) {
                return;
            }
            viewModelPicLib.showBucket.setValue(false);
        });
        // The header toggles the panel, treating an unset value as closed.
        llChooseBucket.setOnClickListener(v -> {
            Boolean show = viewModelPicLib.showBucket.getValue();
            if (show == null) {
                show = false;
            }
            viewModelPicLib.showBucket.setValue(!show);
        });
        // Picking a bucket only records it and updates the title; the grid reload waits for the
        // hide animation to finish, avoiding a content swap under the open panel.
        BucketRecAdapter adapter = new BucketRecAdapter(ShowMediaFragment.this,
                viewModelPicLib.localMediaDataList,
                viewModelPicLib.screenWidthPixels / 4,
                (pos) -> {
                    currentBucketPosition = pos;
                    tvChosenBucket.setText(viewModelPicLib.localMediaDataList.get(currentBucketPosition).bucketName);
                    if (rvBucket.getVisibility() == View.VISIBLE) {
                        viewModelPicLib.showBucket.setValue(false);
                    }
                });
        rvBucket.setAdapter(adapter);
    }

    public void showBucket() {
        // The three animators always start together, so checking one is enough; cancelling first
        // lets the new run begin from the values last stored by the update listeners.
        if (bucketAnimator.isRunning()) {
            bucketAnimator.cancel();
            coverAnimator.cancel();
            bucketShowFlagAnimator.cancel();
        }
        // Show targets: list moved down by its full height, cover opaque, arrow flipped.
        bucketAnimator.setFloatValues(currentTranslationY,rvBucketHeight);
        coverAnimator.setFloatValues(currentAlpha,1f);
        bucketShowFlagAnimator.setFloatValues(currentRotation,-180f);
        bucketAnimator.start();
        coverAnimator.start();
        bucketShowFlagAnimator.start();
    }

    public void hideBucket() {
        if (bucketAnimator.isRunning()) {
            bucketAnimator.cancel();
            coverAnimator.cancel();
            bucketShowFlagAnimator.cancel();
        }
        // Hide targets: list back above its anchor, cover transparent, arrow upright.
        bucketAnimator.setFloatValues(currentTranslationY,0f);
        coverAnimator.setFloatValues(currentAlpha,0f);
        bucketShowFlagAnimator.setFloatValues(currentRotation,0f);
        bucketAnimator.start();
        coverAnimator.start();
        bucketShowFlagAnimator.start();
    }

    @Override
    public void onDestroy() {
        // Animators are null when initBucket never ran, for example when media had not loaded or
        // the first bucket was empty.
        if (bucketAnimator != null && bucketAnimator.isRunning()) {
            bucketAnimator.cancel();
        }
        if (coverAnimator != null && coverAnimator.isRunning()) {
            coverAnimator.cancel();
        }
        if (bucketShowFlagAnimator != null && bucketShowFlagAnimator.isRunning()) {
            bucketShowFlagAnimator.cancel();
        }
        super.onDestroy();
    }
}
