/*
 * Holds state shared by the picker's screens, which get it from a ViewModelProvider scoped to the
 * activity: loaded media, the entity to edit, the selection, request options and LiveData signals
 * passed between fragments.
 */
package com.netease.ntunisdk.piclib.dataholder;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

public class ViewModelPicLib extends ViewModel {
    public List<MediaBucketEntity> localMediaDataList = new ArrayList<>();
    /**
     * Read by the editor when its view is built; if null, the editor wires up nothing.
     */
    public MediaInfoEntity targetEditEntity;
    /**
     * Not created here; it stays null until something assigns it.
     */
    public SelectedHolder selectedHolder;

    public MutableLiveData<Boolean> isOriImage = new MutableLiveData<>();
    /**
     * Carries string commands; the editor posts "FinishCurrentFragment" to close itself.
     */
    public MutableLiveData<String> newFragment = new MutableLiveData<>();

    public MediaRequestOptions mediaRequestOptions = new MediaRequestOptions();

    public MutableLiveData<MediaInfoEntity> notifyShowingDataUpdate = new MutableLiveData<>();
    public MutableLiveData<Boolean> showBucket = new MutableLiveData<>();
    public MutableLiveData<Boolean> sendSelected = new MutableLiveData<>();
    public PreviewData previewMediaData = new PreviewData();

    /**
     * Set to false by the editor while a save runs and back to true when the save ends.
     */
    public MutableLiveData<Boolean> canBack = new MutableLiveData<>();

    public int screenWidthPixels;
    public int screenHeightPixels;
    public float density;

}
