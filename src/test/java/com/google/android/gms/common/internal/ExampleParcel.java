/*
 * Test parcelable that writes only its text and accepts versions up to 2. During creation it
 * copies into static fields the version and class loader that DowngradeableSafeParcel exposes, so
 * tests can check what a read installed.
 */
package com.google.android.gms.common.internal;

import android.os.Parcel;
import android.os.Parcelable;

/** A caller's parcel: accepts versions up to 2, and notes the version its reader was given. */
public class ExampleParcel extends DowngradeableSafeParcel {
    /**
     * hasSafeNullField returns true for this class because of this value.
     */
    public static final String NULL = "SAFE_PARCELABLE_NULL_STRING";
    /**
     * Static and overwritten by every read, so tests check it right after the call they care
     * about.
     */
    public static Integer seenVersion;
    public static ClassLoader seenLoader;
    public final String text;

    public ExampleParcel(String text) {
        this.text = text;
    }

    @Override
    public boolean isSupportedVersion(int supportedVersion) {
        // For example, 2 passes and 3 is refused.
        return supportedVersion <= 2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
    }

    public static final Parcelable.Creator<ExampleParcel> CREATOR = new Parcelable.Creator<>() {
        @Override
        public ExampleParcel createFromParcel(Parcel source) {
            // Captured here because the slots are set only while a read is in progress.
            seenVersion = getVersion();
            seenLoader = getClassLoader();
            return new ExampleParcel(source.readString());
        }

        @Override
        public ExampleParcel[] newArray(int size) {
            return new ExampleParcel[size];
        }
    };
}
