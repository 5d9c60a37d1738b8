/*
 * Drives ParcelHelper through its write paths, its Bundle and Intent read paths and the marker
 * check, printing each outcome. Values are put into a Bundle or Intent and flattened through
 * roundTrip, so the stored ExampleParcel has to be rebuilt by its CREATOR at read time. The
 * context and version passed to each read then show up in ExampleParcel.seenVersion, which is
 * printed right after the read.
 */
package com.google.android.gms.common.internal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import com.google.android.gms.common.internal.DowngradeableSafeParcel.ParcelHelper;
import java.util.TreeSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Plays the library's caller once through every job and prints each result; asserts nothing. */
@RunWith(RobolectricTestRunner.class)
public class DowngradeableSafeParcelExample {

    /** Writes the parcelable to a Parcel and reads it back, as a Binder call would. */
    static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            // Rewinds the data position so the creator reads from the first written byte and not
            // from the end of the data.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            // Sits in finally so the Parcel is handed back even when the creator throws.
            parcel.recycle();
        }
    }

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        Bundle bundle = new Bundle();
        ExampleParcel byContext = new ExampleParcel("by context");
        // Version 2 passes ExampleParcel.isSupportedVersion (at most 2), so this prints true;
        // version 3 on the next line prints false and stores nothing.
        System.out.println("put, version 2: " + ParcelHelper.putDowngradeableParcel(bundle, "v2", new ExampleParcel("version 2"), null, 2));
        System.out.println("put, version 3: " + ParcelHelper.putDowngradeableParcel(bundle, "v3", new ExampleParcel("version 3"), null, 3));
        // With no version the context decides; the test expects true here, and a false downgraded
        // flag because ExampleParcel carries the marker.
        System.out.println("put, context: " + ParcelHelper.putDowngradeableParcel(bundle, "ctx", byContext, context, null)
                + ", downgraded " + byContext.getDowngraded());
        // With neither a context nor a version the write is refused and prints false.
        System.out.println("put, neither: " + ParcelHelper.putDowngradeableParcel(bundle, "none", new ExampleParcel("none"), null, null));

        // Flattening forces the stored parcel to be rebuilt on read, so its creator runs while the
        // read's context and version are in place.
        Bundle read = roundTrip(bundle, Bundle.CREATOR);
        // The read asks for version 7, so the next line prints 7 as the version the reader saw.
        ExampleParcel fromBundle = ParcelHelper.getParcelableFromBundle(read, "v2", context, 7);
        System.out.println("from bundle: " + fromBundle.text + ", reader saw version " + ExampleParcel.seenVersion);

        Intent intent = new Intent().putExtra("parcel", new ExampleParcel("in intent")).putExtra("note", "hello");
        intent = roundTrip(intent, Intent.CREATOR);
        // TreeSet sorts the keys so the printed set has a stable order.
        System.out.println("intent extras: " + new TreeSet<>(ParcelHelper.getIntentExtras(intent, context, 5).keySet()));
        ExampleParcel fromIntent = ParcelHelper.getParcelableFromIntent(intent, "parcel", context, 9);
        System.out.println("from intent: " + fromIntent.text + ", reader saw version " + ExampleParcel.seenVersion);

        // Prints true because ExampleParcel.NULL holds the marker string; String has no such
        // field, so the next line prints false.
        System.out.println("marker, ExampleParcel: " + DowngradeableSafeParcel.hasSafeNullField(ExampleParcel.class));
        System.out.println("marker, String: " + DowngradeableSafeParcel.hasSafeNullField(String.class));
    }
}
