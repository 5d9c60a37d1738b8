/*
 * Fixes the behaviour of ParcelHelper and DowngradeableSafeParcel. Writes are accepted or refused
 * by the given version, or by the context when no version is given, and a refused write adds no
 * key. Reads return null without a context. When a context is given, the creator sees that
 * context's loader and the requested version, and both static slots are null again after the read,
 * even after one that throws. NullMarkerParcel shows that a NULL field holding null, not the
 * marker string, stops a class from counting as safe.
 */
package com.google.android.gms.common.internal;

import static com.google.android.gms.common.internal.DowngradeableSafeParcelExample.roundTrip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import com.google.android.gms.common.internal.DowngradeableSafeParcel.ParcelHelper;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DowngradeableSafeParcelTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void writeDecidesByVersionOrByTheContextsCopyOfTheClass() {
        Bundle bundle = new Bundle();
        assertTrue(ParcelHelper.putDowngradeableParcel(bundle, "accepted", new ExampleParcel("a"), null, 2));
        assertFalse(ParcelHelper.putDowngradeableParcel(bundle, "refused", new ExampleParcel("r"), null, 3));
        assertFalse(ParcelHelper.putDowngradeableParcel(bundle, "neither", new ExampleParcel("n"), null, null));
        // Refused writes leave the bundle untouched, so only the accepted key is present.
        assertEquals(Set.of("accepted"), bundle.keySet());

        ExampleParcel marked = new ExampleParcel("m");
        // Set to true first to show that the context path overwrites the flag.
        marked.setDowngraded(true);
        NullMarkerParcel nullMarker = new NullMarkerParcel();
        assertTrue(ParcelHelper.putDowngradeableParcel(bundle, "marked", marked, context, null));
        // Both writes succeed, but only the class whose NULL field is null ends up flagged as
        // downgraded.
        assertTrue(ParcelHelper.putDowngradeableParcel(bundle, "null marker", nullMarker, context, null));
        assertFalse(marked.getDowngraded());
        assertTrue(nullMarker.getDowngraded());

        // This loader's parent is null, so it sees only bootstrap classes and cannot resolve the
        // test classes.
        Context blind = new ContextWrapper(context) {
            @Override
            public ClassLoader getClassLoader() {
                return new ClassLoader(null) {};
            }
        };
        // When the class can't be found, the write fails, leaves the flag alone and stores no key.
        assertFalse(ParcelHelper.putDowngradeableParcel(bundle, "blind", marked, blind, null));
        assertFalse(marked.getDowngraded());
        assertFalse(bundle.containsKey("blind"));
    }

    @Test
    public void readFromBundleInstallsLoaderAndVersionForTheReaderOnly() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("p", new ExampleParcel("text"));
        // Flattening ensures the parcel is recreated during the read itself.
        Bundle read = roundTrip(bundle, Bundle.CREATOR);
        // The key exists, but with no context the read yields null.
        assertNull(ParcelHelper.getParcelableFromBundle(read, "p", null, 4));

        ExampleParcel parcel = ParcelHelper.getParcelableFromBundle(read, "p", context, 4);
        assertEquals("text", parcel.text);
        // The seen values were captured inside createFromParcel; the two null checks below show
        // the slots are cleared once the read returns.
        assertEquals(Integer.valueOf(4), ExampleParcel.seenVersion);
        assertSame(context.getClassLoader(), ExampleParcel.seenLoader);
        assertNull(DowngradeableSafeParcel.getVersion());
        assertNull(DowngradeableSafeParcel.getClassLoader());
    }

    @Test
    public void readFromIntentCopiesExtrasAndInstallsTheVersion() {
        Intent intent = roundTrip(new Intent().putExtra("p", new ExampleParcel("text")).putExtra("note", "n"), Intent.CREATOR);
        // Both reads need a context, and an Intent without extras yields null even with one.
        assertNull(ParcelHelper.getIntentExtras(intent, null, 5));
        assertNull(ParcelHelper.getParcelableFromIntent(intent, "p", null, 5));
        assertNull(ParcelHelper.getIntentExtras(new Intent(), context, 5));

        // The returned bundle holds every extra, including the plain string.
        assertEquals(Set.of("p", "note"), ParcelHelper.getIntentExtras(intent, context, 5).keySet());
        ExampleParcel parcel = ParcelHelper.getParcelableFromIntent(intent, "p", context, 6);
        assertEquals("text", parcel.text);
        assertEquals(Integer.valueOf(6), ExampleParcel.seenVersion);
    }

    @Test
    public void slotsAreClearedWhenAReadThrows() {
        // A null intent throws, and the version slot must still be null afterwards.
        assertThrows(NullPointerException.class, () -> ParcelHelper.getIntentExtras(null, context, 8));
        assertNull(DowngradeableSafeParcel.getVersion());
    }

    @Test
    public void markerDecidesWhichClassesCountAsSafeParcelables() {
        assertTrue(DowngradeableSafeParcel.hasSafeNullField(ExampleParcel.class));
        assertFalse(DowngradeableSafeParcel.hasSafeNullField(NullMarkerParcel.class));
        assertFalse(DowngradeableSafeParcel.hasSafeNullField(String.class));

        // With no loader installed, an unknown class name counts as safe; once a loader is
        // installed, the same name counts as not safe.
        assertTrue(DowngradeableSafeParcel.isSafeParcelableClass("no.such.Class"));
        // Installs the loader directly; the finally block resets both slots so later tests start
        // with them empty.
        DowngradeableSafeParcel.setClassLoaderAndVersion(context.getClassLoader(), null);
        try {
            assertTrue(DowngradeableSafeParcel.isSafeParcelableClass(ExampleParcel.class.getName()));
            assertFalse(DowngradeableSafeParcel.isSafeParcelableClass(NullMarkerParcel.class.getName()));
            assertFalse(DowngradeableSafeParcel.isSafeParcelableClass("no.such.Class"));
        } finally {
            DowngradeableSafeParcel.setClassLoaderAndVersion(null, null);
        }
    }
}

/** A parcel whose NULL field holds null rather than the marker. */
class NullMarkerParcel extends ExampleParcel {
    /**
     * A null value here makes hasSafeNullField return false for this subclass.
     */
    public static final String NULL = null;

    NullMarkerParcel() {
        super("null marker");
    }
}
