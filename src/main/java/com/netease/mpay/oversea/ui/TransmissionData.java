/*
 * Holds the parcelable data classes that an SDK screen receives; BaseData parcels just the
 * caller's ResultReceiver, so the receiver can travel in the intent.
 */
package com.netease.mpay.oversea.ui;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

/**
 * What a caller hands an SDK screen through the intent's "data" bundle.
 */
public class TransmissionData {

    /**
     * Carries the caller's receiver, through which the screen reports back.
     */
    public static class BaseData implements Parcelable {
        public static final String KEY_ERROR = "error";

        public final ResultReceiver receiver;

        public BaseData(ResultReceiver receiver) {
            this.receiver = receiver;
        }

        protected BaseData(Parcel in) {
            // Must read in the same order that writeToParcel writes; subclasses that add fields
            // have to read this one first.
            receiver = in.readParcelable(ResultReceiver.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(receiver, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Parcelable needs this static CREATOR to rebuild BaseData from an intent extra.
         */
        public static final Creator<BaseData> CREATOR = new Creator<BaseData>() {
            @Override
            public BaseData createFromParcel(Parcel in) {
                return new BaseData(in);
            }

            @Override
            public BaseData[] newArray(int size) {
                return new BaseData[size];
            }
        };

        void send(int resultCode, Bundle result) {
            // ResultReceiver.send runs onReceiveResult on the caller's handler, or directly when
            // the receiver has none.
            receiver.send(resultCode, result);
        }
    }
}
