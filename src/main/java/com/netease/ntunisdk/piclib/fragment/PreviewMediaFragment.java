/*
 * Drives the media preview screen: a ViewPager2 pages through previewMediaData.list, a horizontal
 * RecyclerView strip lists the currently selected entities, and buttons handle select,
 * original-image toggle, edit, back and send. All state lives in an activity-scoped
 * ViewModelPicLib, and control leaves this fragment by writing its LiveData fields sendSelected,
 * newFragment and isOriImage. Page changes refresh the selection badge and the strip highlight,
 * and taps in the strip move the pager. The badge toggles entities in selectedHolder, whose
 * observer repaints the send button and shows or hides the strip. Media playback is stopped on
 * pause and released when the view is destroyed.
 */
package com.netease.ntunisdk.piclib.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.netease.ntunisdk.piclib.Constant;
import com.netease.ntunisdk.piclib.adapter.PrevListAdapter;
import com.netease.ntunisdk.piclib.adapter.PrevPagerAdapter;
import com.netease.ntunisdk.piclib.adapter.SelNumBaseAdapter;
import com.netease.ntunisdk.piclib.adapter.ShowLocalRecAdapter;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.dataholder.SelectedHolder;
import com.netease.ntunisdk.piclib.dataholder.ViewModelPicLib;
import com.netease.ntunisdk.piclib.observer.AdapterRefreshObserver;
import com.netease.ntunisdk.piclib.utils.OtherUtils;
import com.netease.ntunisdk.piclib.utils.ResUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PreviewMediaFragment extends PicLibBaseFragment {

    /**
     * The layout is resolved by name through ResUtil at runtime, not through a generated resource
     * constant.
     */
    private final String theLayout = "fragment_us_preview_media";

    /**
     * Read once from previewMediaData.position. It is the first pager page and the index of the
     * first highlighted strip entry.
     */
    private int initPosition;
    private TextView tvSelectedIndex;

    private PrevListAdapter prevListAdapter;
    /**
     * Kept in step with the visible page by onPageSelected. The edit and select handlers read it
     * to find the current entity.
     */
    private int currentPagerPosition;

    private ViewModelPicLib viewModelPicLib;

    private PrevPagerAdapter prevPagerAdapter;

    /**
     * Takes no arguments, because all starting data comes from the shared ViewModel.
     */
    public static PreviewMediaFragment newInstance() {
        return new PreviewMediaFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(ResUtil.getLayoutId(getContext(), theLayout), container, false);
        init(rootView);
        return rootView;
    }

    private void init(View rootView) {

        LinearLayout llBack = rootView.findViewById(ResUtil.getIdId(getContext(), "ll_us_pic_lib_preview_back"));
        Button btSend = rootView.findViewById(ResUtil.getIdId(getContext(), "bt_us_pic_lib_preview_send"));
        TextView tvEdit = rootView.findViewById(ResUtil.getIdId(getContext(), "tv_us_pic_lib_edit"));

        ViewPager2 vpPager = rootView.findViewById(ResUtil.getIdId(getContext(), "vp_us_pic_lib_preview_pager"));
        RecyclerView rv = rootView.findViewById(ResUtil.getIdId(getContext(), "rv_us_pic_lib_preview_list"));

        /*显示当前页的选中了第几张*/
        tvSelectedIndex = rootView.findViewById(ResUtil.getIdId(getContext(), "tv_us_pic_lib_preview_pager_selected_index"));
        FrameLayout flSelected = rootView.findViewById(ResUtil.getIdId(getContext(), "fl_us_pic_lib_preview_pager_selected"));

        /*加载原图View*/
        View vOriImage = rootView.findViewById(ResUtil.getIdId(getContext(), "v_us_pic_lib_preview_ori_image"));
        View llOriImage = rootView.findViewById(ResUtil.getIdId(getContext(), "ll_us_pic_lib_preview_switch_ori_image"));

        RelativeLayout rlFunc = rootView.findViewById(ResUtil.getIdId(getContext(), "rl_us_pic_lib_preview_func"));
        RelativeLayout rvTop = rootView.findViewById(ResUtil.getIdId(getContext(), "rv_us_pic_lib_preview_top"));
        RelativeLayout rvBg = rootView.findViewById(ResUtil.getIdId(getContext(), "rv_us_pic_lib_preview_bg"));
        View vFuncTop = rootView.findViewById(ResUtil.getIdId(getContext(), "v_us_pic_lib_preview_func_top"));
        FrameLayout flRvBg = rootView.findViewById(ResUtil.getIdId(getContext(), "fl_us_pic_lib_preview_rv_bg"));

        // The activity scope gives this fragment the same selection and preview data as the other
        // fragments of the host activity.
        viewModelPicLib = new ViewModelProvider(getActivity(), Constant.VMPFactory).get(ViewModelPicLib.class);

        /*加载原图部分逻辑*/
        viewModelPicLib.isOriImage.observe(getViewLifecycleOwner(), vOriImage::setSelected);
        // The toggle is hidden when output is already original or the request is video. Otherwise
        // each tap flips isOriImage.
        if (viewModelPicLib.mediaRequestOptions.outputOriImage || viewModelPicLib.mediaRequestOptions.type == Constant.MediaType.VIDEO) {
            llOriImage.setVisibility(View.GONE);
        } else {
            llOriImage.setOnClickListener(v -> {
                Boolean currentIsOrigin = viewModelPicLib.isOriImage.getValue();
                // A null value gives false, so only a stored false turns into true.
                viewModelPicLib.isOriImage.setValue(currentIsOrigin != null && !currentIsOrigin);
            });
        }

        initPosition = viewModelPicLib.previewMediaData.position;

        /*已有选中项时显示底部列表*/
        if (viewModelPicLib.selectedHolder.selectedList.size() > 0) {
            flRvBg.setVisibility(View.VISIBLE);
            vFuncTop.setVisibility(View.INVISIBLE);
        }

        /*返回*/
        llBack.setOnClickListener(v -> viewModelPicLib.sendSelected.setValue(false));

        /*发送选择的数据*/
        btSend.setOnClickListener(v -> {
            int selectedCount = viewModelPicLib.selectedHolder.selectedList.size();
            // With nothing selected the tap does nothing, so sendSelected is never set to true
            // with an empty selection.
            if (selectedCount <= 0) return;
            btSend.setText(ResUtil.getString(getContext(), "picedit_sending"));
            viewModelPicLib.sendSelected.setValue(true);
        });

        int btSendDisabledBg = ResUtil.getDrawableId(getContext(), "shape_us_picedit_not_over");
        int btSendEnableBg = ResUtil.getDrawableId(getContext(), "shape_us_picedit_over");
        // Runs on every selection change. For example, with 3 selected the button is enabled and
        // reads the send text followed by "(3)", and the strip replaces vFuncTop. With 0 selected
        // it is dimmed and the strip is hidden again.
        viewModelPicLib.selectedHolder.observe(getViewLifecycleOwner(), selectedList -> {
            if (selectedList.size() > 0) {
                btSend.setTextColor(ResUtil.getColorId(getContext(), "pic_lib_white"));
                btSend.setBackgroundResource(btSendEnableBg);
                btSend.setText(ResUtil.getString(getContext(), "picedit_send") + "(" + viewModelPicLib.selectedHolder.selectedList.size() + ")");
                if (flRvBg.getVisibility() != View.VISIBLE) {
                    flRvBg.setVisibility(View.VISIBLE);
                    vFuncTop.setVisibility(View.INVISIBLE);
                }
            } else {
                btSend.setTextColor(ResUtil.getColorId(getContext(), "pic_lib_white_alpha"));
                btSend.setBackgroundResource(btSendDisabledBg);
                btSend.setText(ResUtil.getString(getContext(), "picedit_send"));
                if (flRvBg.getVisibility() == View.VISIBLE) {
                    flRvBg.setVisibility(View.INVISIBLE);
                    vFuncTop.setVisibility(View.VISIBLE);
                }
            }
        });

        /*设置预览数据*/
        prevPagerAdapter = new PrevPagerAdapter(this, viewModelPicLib.previewMediaData.list);
        vpPager.setAdapter(prevPagerAdapter);
        tvEdit.setOnClickListener(v -> {
            // The edit target is the entity on the visible page. Setting newFragment with the
            // class name passes navigation to whoever observes it.
            viewModelPicLib.targetEditEntity = prevPagerAdapter.getData().get(currentPagerPosition);
            viewModelPicLib.newFragment.setValue("com.netease.ntunisdk.piclib.fragment.EditMediaFragment");
        });
        vpPager.setCurrentItem(initPosition);
        currentPagerPosition = initPosition;

        {
            // The badge for the first page is filled in here, because the page callback is
            // registered only after setCurrentItem.
            MediaInfoEntity mediaInfoEntity = prevPagerAdapter.getData().get(initPosition);
            // A positive selectedIndex marks the entity as selected and is shown as the badge
            // number. Zero or below leaves the badge empty.
            int selectedIndex = mediaInfoEntity.selectedIndex;
            updateSelectedState(selectedIndex > 0, String.valueOf(selectedIndex));
        }

        vpPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                MediaInfoEntity mediaInfoEntity = prevPagerAdapter.getData().get(position);
                int selectIndex = mediaInfoEntity.selectedIndex;
                updateSelectedState(selectIndex > 0, String.valueOf(selectIndex));

                currentPagerPosition = position;
                // Moves the strip highlight to the entity on the new page, then scrolls the strip
                // by the pager position.
                prevListAdapter.updateItem(prevPagerAdapter.getData().get(position));
                rv.smoothScrollToPosition(position);
            }
        });

        /*点击预览部分*/
        prevPagerAdapter.setOnItemClickListener(() -> {
            // A tap on a page toggles the top bar, function bar, strip and background colour
            // together. It returns true when the controls become visible and false when they are
            // hidden.
            if (rlFunc.getVisibility() == View.VISIBLE) {
                rlFunc.setVisibility(View.GONE);
                rvTop.setVisibility(View.GONE);
                rv.setVisibility(View.GONE);
                rvBg.setBackgroundColor(ResUtil.getColorId(getContext(), "pic_lib_black"));
                return false;
            } else {
                rlFunc.setVisibility(View.VISIBLE);
                rvTop.setVisibility(View.VISIBLE);
                rv.setVisibility(View.VISIBLE);
                rvBg.setBackgroundColor(ResUtil.getColorId(getContext(), "pic_lib_white"));
                return true;
            }
        });

        rv.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        // Item animations are turned off through OtherUtils.
        OtherUtils.cancelItemAnimator(rv);

        /*加载当前选中的图片*/
        List<MediaInfoEntity> currentViewList = new ArrayList<>(viewModelPicLib.selectedHolder.selectedList.size());

        {
            // The strip gets its own list of the selected entities. Their previewListSelected
            // flags are cleared on the shared objects themselves, so the reset also applies
            // outside this list.
            for (MediaInfoEntity it : viewModelPicLib.selectedHolder.selectedList) {
                it.previewListSelected = false;
                currentViewList.add(it);
            }

            /*处理第一次进入，初始界面*/
            if (currentViewList.size() > 0 && initPosition < currentViewList.size()) {
                currentViewList.get(initPosition).previewListSelected = true;
            }
        }

        prevListAdapter = new PrevListAdapter(this, currentViewList, viewModelPicLib.selectedHolder);

        {
            for (int i = 0; i < currentViewList.size(); i++) {
                MediaInfoEntity mediaInfoEntity = currentViewList.get(i);
                // Registers each strip entity with selectedHolder, together with its strip index
                // and this adapter's data tag, in UPDATE state, so holder changes can reach this
                // adapter.
                viewModelPicLib.selectedHolder.addAdapter(mediaInfoEntity, prevListAdapter, i, prevListAdapter.getCurrentDataTag(), SelectedHolder.SelectedEntityState.UPDATE, false);
            }
        }

        prevListAdapter.setOnItemTouchListener(new SelNumBaseAdapter.OnItemTouchListener() {
            @Override
            public void onItemClick(MediaInfoEntity mediaInfoEntity, int position) {
                // indexOf returns -1 when the tapped entity is not in the preview list. That case
                // is ignored, and so is a tap on the page already showing.
                int index = prevPagerAdapter.getData().indexOf(mediaInfoEntity);
                if (currentPagerPosition != index && index >= 0) {
                    prevPagerAdapter.notifyItemChanged(index);
                    vpPager.setCurrentItem(index);
                }

            }

            @Override
            public void onItemSelected(MediaInfoEntity mediaInfoEntity, ShowLocalRecAdapter showLocalAdapter, int position) {

            }
        });

        // After an item is added, the strip scrolls to its last entry.
        prevListAdapter.setOnAddedListener(() -> rv.smoothScrollToPosition(prevListAdapter.getItemCount() - 1));

        rv.setAdapter(prevListAdapter);

        /*滚动到当前的图片*/
        rv.smoothScrollToPosition(initPosition);

        // Registers, through the base fragment, an observer that refreshes the strip adapter.
        addObserver(new AdapterRefreshObserver(prevListAdapter));

        /*处理选择图片*/
        flSelected.setOnClickListener(v -> {
            MediaInfoEntity entity = prevPagerAdapter.getData().get(currentPagerPosition);
            // Toggles selection for the visible page. A new entity is added with position -1 in
            // ADD state.
            if (entity.selectedIndex > 0) {
                viewModelPicLib.selectedHolder.removeEntity(entity);
            } else {
                viewModelPicLib.selectedHolder.addEntity(entity, prevListAdapter, -1, prevListAdapter.getCurrentDataTag(), SelectedHolder.SelectedEntityState.ADD);
            }
            // The badge is read back from the entity after the holder call, so it shows the
            // selectedIndex the holder has just set.
            updateSelectedState(entity.selectedIndex > 0, String.valueOf(entity.selectedIndex));
        });
    }

    /**
     * When selected is false the badge text is cleared, whatever index was passed.
     */
    public void updateSelectedState(boolean selected, String index) {
        tvSelectedIndex.setSelected(selected);
        tvSelectedIndex.setText(selected ? index : "");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stops whenever the fragment pauses, for example when the edit screen opens or
        // the app goes to the background.
        prevPagerAdapter.stopMediaPlayer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the pager's player once the view is gone. Since onPause always runs first,
        // playback has already been stopped by then.
        prevPagerAdapter.destroyMediaPlayer();
    }
}
