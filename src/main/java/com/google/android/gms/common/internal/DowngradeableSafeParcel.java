/*
 * Reads and writes parcelable values using a process-wide class loader and version. Each read
 * helper installs the context's loader and the caller's version just before a Bundle or Intent
 * unpacks its contents, then resets both to null, even when the unpack throws. While they are
 * installed, isSafeParcelableClass checks a class by name against that loader. The nested
 * ParcelHelper holds the shared lock across a whole read, so concurrent reads cannot overwrite
 * each other's loader and version.
 */
package com.google.android.gms.common.internal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import unnamed.De;

public abstract class DowngradeableSafeParcel extends De implements ReflectedParcelable {

    /**
     * Guards classLoader and version. ParcelHelper also holds it around a full read; the nested
     * setter can lock it again because Java monitors are reentrant.
     */
    public static final Object lock = new Object();
    public static ClassLoader classLoader = null;
    public static Integer version = null;
    /**
     * Per-instance flag, set by shouldDowngrade when the context's loader sees this class without
     * the safe-parcelable marker.
     */
    public boolean downgraded = false;

    public static ClassLoader getClassLoader() {
        synchronized (lock) {
            return classLoader;
        }
    }

    public static Integer getVersion() {
        synchronized (lock) {
            return version;
        }
    }

    public static Object getLock() {
        return lock;
    }

    public static Bundle getIntentExtras(Intent intent, Context context, Integer version) {
        Bundle bundle = null;
        if (context != null) {
            try {
                setClassLoaderAndVersion(context.getClassLoader(), version);
                // A fresh Bundle is filled only when extras exist; otherwise the result stays
                // null.
                if (intent.getExtras() != null) {
                    bundle = new Bundle();
                    bundle.putAll(intent.getExtras());
                }
            } catch (Throwable th) {
                // Reset before rethrowing so a failed unpack does not leave the loader installed
                // for later class checks.
                setClassLoaderAndVersion(null, null);
                throw th;
            }
        }
        // Also reached when context is null; nothing is read then, and null is returned.
        setClassLoaderAndVersion(null, null);
        return bundle;
    }

    public static <T extends Parcelable> T getParcelableFromIntent(
            Intent intent, String name, Context context, Integer version) {
        Parcelable parcelable = null;
        if (context != null) {
            try {
                setClassLoaderAndVersion(context.getClassLoader(), version);
                parcelable = intent.getParcelableExtra(name);
            } catch (Throwable th) {
                setClassLoaderAndVersion(null, null);
                throw th;
            }
        }
        setClassLoaderAndVersion(null, null);
        return (T) parcelable;
    }

    public static <T extends Parcelable> T getParcelableFromBundle(
            Bundle bundle, String name, Context context, Integer version) {
        Parcelable parcelable = null;
        if (context != null) {
            try {
                setClassLoaderAndVersion(context.getClassLoader(), version);
                parcelable = bundle.getParcelable(name);
            } catch (Throwable th) {
                setClassLoaderAndVersion(null, null);
                throw th;
            }
        }
        setClassLoaderAndVersion(null, null);
        return (T) parcelable;
    }

    public static void setClassLoaderAndVersion(ClassLoader classLoader, Integer version) {
        synchronized (lock) {
            DowngradeableSafeParcel.classLoader = classLoader;
            DowngradeableSafeParcel.version = version;
        }
    }

    /**
     * With an explicit version, the answer comes from isSupportedVersion alone. Otherwise this
     * class's canonical name is loaded through the context's loader. If the loaded class lacks the
     * marker, downgraded becomes true, and the result is true either way. A load failure or any
     * other exception gives false.
     */
    private final boolean shouldDowngrade(Context context, Integer version) {
        if (version != null) {
            return isSupportedVersion(version);
        }
        try {
            setDowngraded(!hasSafeNullField(context.getClassLoader().loadClass(getClass().getCanonicalName())));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean putDowngradeableParcel(Bundle bundle, String name, DowngradeableSafeParcel value, Context context, Integer version) {
        // At least one of context and version must be non-null; with both null, nothing is written
        // and false is returned.
        if (!(context == null && version == null)) {
            if (value.shouldDowngrade(context, version)) {
                bundle.putParcelable(name, value);
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    // A class counts as a safe parcelable when its static NULL field holds the marker string.
    public static boolean hasSafeNullField(Class<?> cls) {
        try {
            // Calling equals on the literal makes a null field value give false rather than throw.
            return "SAFE_PARCELABLE_NULL_STRING".equals(cls.getField("NULL").get(null));
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return false;
        }
    }

    public static boolean isSafeParcelableClass(String className) {
        ClassLoader loader = getClassLoader();
        // With no loader installed, as outside a read helper, every class name is accepted.
        if (loader == null) {
            return true;
        }
        try {
            return hasSafeNullField(loader.loadClass(className));
        } catch (Exception e) {
            return false;
        }
    }

    public boolean getDowngraded() {
        return downgraded;
    }

    /**
     * Subclasses decide from a caller-supplied version whether the value may be written.
     */
    public abstract boolean isSupportedVersion(int supportedVersion);

    public void setDowngraded(boolean value) {
        this.downgraded = value;
    }

    public static final class ParcelHelper {

        public static Bundle getIntentExtras(
                Intent intent, Context context, Integer version) {
            synchronized (DowngradeableSafeParcel.getLock()) {
                return DowngradeableSafeParcel.getIntentExtras(intent, context, version);
            }
        }

        public static <T extends Parcelable> T getParcelableFromIntent(Intent intent, String name, Context context, Integer version) {
            synchronized (DowngradeableSafeParcel.getLock()) {
                return DowngradeableSafeParcel.getParcelableFromIntent(intent, name, context, version);
            }
        }

        public static <T extends Parcelable> T getParcelableFromBundle(Bundle bundle, String name, Context context, Integer version) {
            synchronized (DowngradeableSafeParcel.getLock()) {
                return DowngradeableSafeParcel.getParcelableFromBundle(bundle, name, context, version);
            }
        }

        /**
         * Unlike the three read wrappers, this write does not take the shared lock.
         */
        public static boolean putDowngradeableParcel(Bundle bundle, String name, DowngradeableSafeParcel value, Context context, Integer version) {
            return DowngradeableSafeParcel.putDowngradeableParcel(bundle, name, value, context, version);
        }
    }
}
