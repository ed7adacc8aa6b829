/*
 * Runs the image editor for the entity the shared view model names in targetEditEntity. It loads
 * that image with Glide into a MatrixImageView and lets the user switch between graffiti, mosaic
 * and no-paint modes, pick colours, add or edit text through a dialog, and undo strokes. The view
 * reports drawing, text hand-over and undo availability back through a DrawingCallback, and the
 * fragment shows or hides its controls to match. Tapping complete locks the screen and runs
 * SaveEditedBitmapTask in the background, which writes the edited bitmap as a new JPEG media
 * entry. On success the fragment asks through newFragment to be closed and passes the new entity
 * on through notifyShowingDataUpdate.
 */
package com.netease.ntunisdk.piclib.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.netease.ntunisdk.piclib.Constant;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.dataholder.ViewModelPicLib;
import com.netease.ntunisdk.piclib.thread.Task;
import com.netease.ntunisdk.piclib.thread.TaskExecutor;
import com.netease.ntunisdk.piclib.unit.PicUnit;
import com.netease.ntunisdk.piclib.unit.TextUnit;
import com.netease.ntunisdk.piclib.utils.OtherUtils;
import com.netease.ntunisdk.piclib.utils.ResUtil;
import com.netease.ntunisdk.piclib.view.MatrixImageView;
import com.netease.ntunisdk.piclib.view.TextEditDialog;

import java.io.File;
import java.io.OutputStream;

public class EditMediaFragment extends Fragment {

    private static final String TAG = "EditMediaFragment";
    private MatrixImageView mView;
    TextView tvCancel;
    ImageView ivGraffiti, ivMosaic, ivEditText, ivCrop;
    RelativeLayout rlCorRev;
    ImageView ivRevoke;
    HorizontalScrollView hsDrawColors;
    LinearLayout llFunc;
    RadioGroup rgDrawTools;
    LinearLayout llEditControl;
    Button btEditComplete;
    View vEditSaving;
    ProgressBar pbEditSaving;
    private static final long CD_EDIT_TEXT = 1000L; // 文字编辑按钮防抖间隔

    private PicUnit picUnit;
    private TextUnit editingText;
    private ViewModelPicLib viewModelPicLib;
    private TextEditDialog textDialog;
    private Uri targetUri;

    /**
     * Layout name looked up at runtime through ResUtil, as are every view id, colour, string and
     * style below.
     */
    private final String theLayout = "fragment_us_edit_media";

    /**
     * Mode values compared with mView.getState() and passed to setState, so the view and this
     * fragment share this numbering.
     */
    private final int NOTHING = 0;
    private final int DRAW = 1;
    private final int MOSAICS = 2;

    // 上次点击文字编辑按钮的时间
    private long preEditTextTime = 0L;


    public static EditMediaFragment newInstance() {
        return new EditMediaFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The resource id comes from the name, so a renamed layout fails here at runtime, not at
        // build time.
        int id = ResUtil.getLayoutId(getContext(), theLayout);
        View root = inflater.inflate(id, container, false);
        init(root);
        return root;
    }

    public void init(View root) {
        // 初始化ViewModel
        viewModelPicLib = new ViewModelProvider(getActivity(), Constant.VMPFactory).get(ViewModelPicLib.class);
        // Without an entity to edit, init returns before finding views or setting listeners, so
        // the layout shows but nothing responds.
        if (viewModelPicLib.targetEditEntity == null) return;

        // 初始化View
        mView = root.findViewById(ResUtil.getIdId(getContext(), "miv_us_pic_lib_edit_image_recreate"));
        tvCancel = root.findViewById(ResUtil.getIdId(getContext(), "tv_us_pic_lib_edit_cancel"));
        ivGraffiti = root.findViewById(ResUtil.getIdId(getContext(), "iv_us_pic_lib_edit_command_graffiti"));
        ivMosaic = root.findViewById(ResUtil.getIdId(getContext(), "iv_us_pic_lib_edit_command_mosaic"));
        ivEditText = root.findViewById(ResUtil.getIdId(getContext(), "iv_us_pic_lib_edit_command_edit_text"));
        ivCrop = root.findViewById(ResUtil.getIdId(getContext(), "iv_us_pic_lib_edit_command_crop"));
        rlCorRev = root.findViewById(ResUtil.getIdId(getContext(), "color_and_revoke"));
        ivRevoke = root.findViewById(ResUtil.getIdId(getContext(), "iv_us_pic_lib_edit_revoke"));
        hsDrawColors = root.findViewById(ResUtil.getIdId(getContext(), "draw_colors"));
        llFunc = root.findViewById(ResUtil.getIdId(getContext(), "ll_us_pic_lib_edit_func"));
        rgDrawTools = root.findViewById(ResUtil.getIdId(getContext(), "rg_us_pic_edit_drawing_tools"));
        llEditControl = root.findViewById(ResUtil.getIdId(getContext(), "ll_us_pic_lib_edit_control"));
        btEditComplete = root.findViewById(ResUtil.getIdId(getContext(), "bt_us_pic_lib_edit_complete"));
        vEditSaving = root.findViewById(ResUtil.getIdId(getContext(), "v_pic_lib_edit_saving_cover"));
        pbEditSaving = root.findViewById(ResUtil.getIdId(getContext(), "pb_pic_lib_edit_saving_progress"));

        targetUri = viewModelPicLib.targetEditEntity.uri;
        // A fresh PicUnit per editor session carries the edit state the view works on, and it is
        // snapshotted before the view receives it.
        picUnit = new PicUnit();
        picUnit.snapshotHistory();
        mView.setPicUnit(picUnit);

        // Created on the thread running onCreateView, the main thread, so the delayed runnable
        // below touches views on that thread.
        final Handler delayHandler = new Handler();
        Glide.with(this)
                .load(targetUri)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false leaves failure handling to Glide's defaults.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // The listener fires before Glide puts the drawable into mView, so
                        // doMatrix is posted 100 ms later to run once the image is in place.
                        // Returning false then lets Glide set the drawable as usual.
                        delayHandler.postDelayed(() -> {
                            // MATRIX scaling is switched on only when picUnit already holds a
                            // matrix; otherwise the view keeps its current scale type.
                            if (picUnit.getImageMatrix() != null) {
                                mView.setScaleType(ImageView.ScaleType.MATRIX);
                            }
                            mView.doMatrix(targetUri);
                        }, 100);
                        return false;
                    }
                })
                .into(mView);

        // Tapping graffiti in DRAW returns to NOTHING; from any other mode, mosaic included, it
        // enters DRAW. The mosaic icon is always cleared because the two modes are exclusive.
        ivGraffiti.setOnClickListener(view -> {
            int state = mView.getState();
            if (state == DRAW) {
                mView.setState(NOTHING);
                mView.enablePaint(false);
                ivGraffiti.setSelected(false);
            } else {
                mView.setState(DRAW);
                mView.enablePaint(true);
                ivGraffiti.setSelected(true);
            }
            ivMosaic.setSelected(false);
            setTools(mView.getState());
        });

        // Mirror of the graffiti toggle: MOSAICS goes to NOTHING, any other mode goes to MOSAICS,
        // and the graffiti icon is always cleared.
        ivMosaic.setOnClickListener(view -> {
            int state = mView.getState();
            if (state == MOSAICS) {
                mView.setState(NOTHING);
                ivMosaic.setSelected(false);
                mView.enablePaint(false);
            } else {
                mView.setState(MOSAICS);
                ivMosaic.setSelected(true);
                mView.enablePaint(true);
            }
            ivGraffiti.setSelected(false);
            setTools(mView.getState());
        });


        rgDrawTools.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            // Radio ids are resolved once, when the listener is created; a checked id matching
            // none of them leaves the colour unchanged.
            final int white = ResUtil.getIdId(getContext(), "rb_us_pic_edit_snapshot_white");
            final int yellow = ResUtil.getIdId(getContext(), "rb_us_pic_edit_snapshot_yellow");
            final int green = ResUtil.getIdId(getContext(), "rb_us_pic_edit_snapshot_green");
            final int blue = ResUtil.getIdId(getContext(), "rb_us_pic_edit_snapshot_blue");
            final int red = ResUtil.getIdId(getContext(), "rb_us_pic_edit_snapshot_red");
            final int purple = ResUtil.getIdId(getContext(), "rb_us_pic_edit_snapshot_purple");
            final int black = ResUtil.getIdId(getContext(), "rb_us_pic_edit_snapshot_black");

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (checkedId == white) {
                    mView.setColor(ResUtil.getColorId(getContext(),"pic_lib_white"));
                } else if (checkedId == yellow) {
                    mView.setColor(ResUtil.getColorId(getContext(),"color_yellow"));
                } else if (checkedId == green) {
                    mView.setColor(ResUtil.getColorId(getContext(),"color_green"));
                } else if (checkedId == blue) {
                    mView.setColor(ResUtil.getColorId(getContext(),"color_blue"));
                } else if (checkedId == red) {
                    mView.setColor(ResUtil.getColorId(getContext(),"color_red"));
                } else if (checkedId == purple) {
                    mView.setColor(ResUtil.getColorId(getContext(),"color_purple"));
                } else if (checkedId == black) {
                    mView.setColor(ResUtil.getColorId(getContext(),"color_black"));
                }
            }
        });

        // 文字編輯按鈕防抖
        ivEditText.setOnClickListener(view -> {
            // Taps at 5000 ms and 5600 ms are 600 ms apart, below CD_EDIT_TEXT, so the second is
            // dropped; a tap at 6100 ms is 1100 ms after the last accepted one and goes through.
            // Only accepted taps move preEditTextTime.
            long curTime = System.currentTimeMillis();
            if ((curTime - preEditTextTime) < CD_EDIT_TEXT) {
                Log.e(TAG, "do not click text so frequently");
                return;
            }
            preEditTextTime = curTime;
            // 调起文本编辑框
            textDialog = new TextEditDialog(getContext(), ResUtil.getStyleId(getContext(), "UieThemeTextDialog"));

            textDialog.setOnShowListener(dialog -> {
                // These controls stay hidden while the dialog is up and come back in the dismiss
                // listener.
                llEditControl.setVisibility(View.GONE);
                tvCancel.setVisibility(View.GONE);
                ivRevoke.setVisibility(View.GONE);
            });
            textDialog.show();
            // editingText is non-null only when the view handed over existing text through
            // setEditText. The dialog is then prefilled, and dismissing it updates that text instead
            // of adding new text.
            if (editingText != null) {
                textDialog.initTextEdit(editingText.getText(), editingText.getColor());
            }
            textDialog.setOnDismissListener(dialog -> {
                llEditControl.setVisibility(View.VISIBLE);
                tvCancel.setVisibility(View.VISIBLE);
                if (mView.getState() == DRAW || mView.getState() == MOSAICS) {
                    // The undo button returns only in a painting mode, matching what setTools
                    // shows.
                    ivRevoke.setVisibility(View.VISIBLE);
                }
                if (editingText == null) {
                    editingText = new TextUnit();
                    editingText.setText(textDialog.getText());
                    editingText.setColor(textDialog.getColor());
                    mView.addText(editingText);
                } else {
                    editingText.setText(textDialog.getText());
                    editingText.setColor(textDialog.getColor());
                    mView.updateText(editingText);
                }
                Log.i("Emoji", "containsEmoji: " + OtherUtils.containsEmoji(editingText.getText()));
                // Cleared so that the next tap adds new text unless the view hands over another
                // unit through setEditText first.
                editingText = null;
                mView.postInvalidate();

            });
        });

        // Cancel closes the editor without saving, as back does.
        tvCancel.setOnClickListener(view -> viewModelPicLib.newFragment.setValue("FinishCurrentFragment"));

        btEditComplete.setOnClickListener(view -> {
            // The cover view and canBack=false block further taps and back navigation while the
            // save runs. onDone restores the cover, the progress bar, canBack and the label.
            btEditComplete.setText("保存中...");

            pbEditSaving.setVisibility(View.VISIBLE);
            viewModelPicLib.canBack.setValue(false);
            vEditSaving.setVisibility(View.VISIBLE);

            // The save runs on the executor at LESS_PRIORITY; the callbacks of
            // SaveEditedBitmapTask handle the result.
            TaskExecutor.execute(TaskExecutor.ExecType.LESS_PRIORITY, new SaveEditedBitmapTask());
        });

        mView.setDrawCallback(new MatrixImageView.DrawingCallback() {
            /**
             * 上次回调时是否正在绘制
             */
            public boolean lastDrawing = false;

            @Override
            public void callback(boolean isDrawing) {
                // Visibility is toggled only when the drawing state actually changes, not on every
                // repeated callback.
                if (lastDrawing == isDrawing) return;
                lastDrawing = isDrawing;
                int visibility = isDrawing ? View.GONE : View.VISIBLE;
                tvCancel.setVisibility(visibility);
                llFunc.setVisibility(visibility);
            }

            @Override
            public void EditTextCallBack() {
                // Going through performClick sends text edits started in the view through the same
                // debounce and dialog path as a button tap.
                ivEditText.performClick();
            }

            @Override
            public void setEditText(TextUnit textUnit) {
                editingText = textUnit;
            }

            @Override
            public void setUndoEnable(boolean enable) {
                // Alpha only dims the button; it stays clickable, and undo is still called when
                // there is nothing to undo.
                ivRevoke.setAlpha(enable ? 1f : 0.6f);
            }
        });

        // DRAW undoes a stroke; any other mode, NOTHING included, calls mosaicUndo.
        ivRevoke.setOnClickListener(view -> {
            if (mView.getState() == DRAW) {
                mView.undo();
            } else {
                mView.mosaicUndo();
            }
        });
    }

    /**
     * 根据编辑模式调整工具栏的显示
     * @param state DRAW, MOSAICS or NOTHING
     */
    private void setTools(int state) {
        if (state == DRAW) {
            rlCorRev.setVisibility(View.VISIBLE);
            hsDrawColors.setVisibility(View.VISIBLE);
            ivRevoke.setVisibility(View.VISIBLE);
            // Undo looks enabled only when the view has drawing history; the mosaic branch checks
            // the mosaic history instead.
            boolean enable = !mView.isHistoryEmpty();
            ivRevoke.setAlpha(enable ? 1f : 0.6f);
        } else if (state == MOSAICS) {
            rlCorRev.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the colour row's space, so the toolbar layout does
            // not jump between modes.
            hsDrawColors.setVisibility(View.INVISIBLE);
            ivRevoke.setVisibility(View.VISIBLE);
            boolean enable = !mView.isMosaicHistory();
            ivRevoke.setAlpha(enable ? 1f : 0.6f);
        } else {
            // Only the container is hidden here; ivRevoke and hsDrawColors keep whatever
            // visibility they had.
            rlCorRev.setVisibility(View.GONE);
        }
    }

    /**
     * Background save of the edited image; doInBackground runs off the main thread, and the other
     * callbacks update views and LiveData.
     */
    class SaveEditedBitmapTask extends Task<MediaInfoEntity> implements Comparable<SaveEditedBitmapTask> {

        long priority;

        @Override
        public MediaInfoEntity doInBackground() throws Throwable {
            Bitmap bitmap = mView.getEditPic();
            // When the view yields no bitmap, the save paths are cleared and a blank entity is
            // returned instead of null, so onSuccess decides by its uri.
            if (bitmap == null) {
                picUnit.setSaveImagePath(null);
                picUnit.setSaveImageUri(null);
                return new MediaInfoEntity();
            }
            boolean ret = false;


            // 创建MediaStore记录空文件
            Uri savedImageUri = OtherUtils.createMediaUri(getContext(), viewModelPicLib.targetEditEntity.name, viewModelPicLib.targetEditEntity.mediaType, true, "jpg");

            if (savedImageUri != null) {
                // Try-with-resources closes the stream before the finally block runs. If opening
                // or compressing throws, ret is still false, so the entry is deleted and the
                // exception propagates out of doInBackground.
                try (OutputStream fos = getContext().getContentResolver().openOutputStream(savedImageUri)) {
                    // Encoded as JPEG at quality 100, the type the entry was created with.
                    ret = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                } finally {
                    // A failed write leaves no empty entry in the gallery.
                    if (!ret) {
                        getContext().getContentResolver().delete(savedImageUri, null, null);
                    }
                }
            }

            // Runs whether the write succeeded or not.
            OtherUtils.cancelPending(getContext(), savedImageUri);

            // Recycled once encoded; the bitmap must not be used after this line.
            bitmap.recycle();

            // May return null, in which case no media scan is requested.
            MediaInfoEntity entity = OtherUtils.createEntityFromUri(getContext(), savedImageUri);

            if (entity != null) {
                // 刷新相册
                getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(entity.absolutePath))));
            }

            // A failed write returns null even if an entity was built, so onSuccess shows the
            // failure toast.
            return ret ? entity : null;
        }

        @Override
        protected void onDone() {
            // Restores the cover, the progress bar, back navigation and the button label; LiveData
            // setValue here and in onSuccess needs the main thread.
            super.onDone();
            viewModelPicLib.canBack.setValue(true);

            pbEditSaving.setVisibility(View.GONE);

            vEditSaving.setVisibility(View.GONE);

            btEditComplete.setText(ResUtil.getString(getContext(), "picedit_done"));
        }

        @Override
        public void onSuccess(MediaInfoEntity result) {
            // A result with a uri closes the editor and hands the new entity to the preview; a
            // null result or one with no uri only shows the failure toast.
            if (result != null && result.uri != null) {
                viewModelPicLib.selectedHolder.selectedList.contains(viewModelPicLib.targetEditEntity);
                // 关闭当前页面
                viewModelPicLib.newFragment.setValue("FinishCurrentFragment");
                // 通知预览页更新UI
                viewModelPicLib.notifyShowingDataUpdate.setValue(result);

            } else {
                Toast.makeText(getContext(), ResUtil.getString(getContext(), "picedit_save_failed"), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(Throwable t) {
            // Same toast as a failed save, so the user sees one message for both paths.
            Toast.makeText(getContext(), ResUtil.getString(getContext(), "picedit_save_failed"), Toast.LENGTH_SHORT).show();
        }

        @Override
        public int compareTo(SaveEditedBitmapTask o) {
            // Sorts higher priority first: with this at 5 and o at 2 it returns -1, so this task
            // comes before o.
            return o.priority < priority ? -1 : (o.priority == priority ? 0 : 1);
        }

        @Override
        public void onCancel() {

        }
    }
}
