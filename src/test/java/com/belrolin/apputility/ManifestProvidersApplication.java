/*
 * A test Application whose onCreate first clears leftover process-wide state, then starts the
 * manifest's content providers, and only then runs the normal Application start. Code that
 * initializes inside providers therefore sees what a fresh process would give it.
 */
package com.belrolin.apputility;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;
import org.robolectric.Robolectric;

/**
 * Test Application (named in robolectric.properties).
 *
 * <p>1. Creates every ContentProvider declared in the manifest (as parsed by Robolectric from the
 * resource APK) before Application.onCreate, in initOrder, as Android's ActivityThread does at
 * process start. Robolectric itself never does this.
 *
 * <p>2. Robolectric builds a new Application for each test but keeps static fields of the
 * (uninstrumented) androidx classes, so androidx.startup and ProcessLifecycleOwner would stay bound
 * to the first test's Application. Their process-wide state is reset here first, and so is
 * AppStateListener's instance, which a new process would not have.
 */
public class ManifestProvidersApplication extends Application {
    @Override
    public void onCreate() {
        // The reset comes first, so the providers created next start from cleared state.
        resetAndroidxProcessState();
        installManifestProviders();
        super.onCreate();
    }

    private void installManifestProviders() {
        PackageInfo info;
        try {
            // GET_META_DATA is requested so that providers which read their meta-data entries
            // receive them.
            info = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // Failing to find the app's own package stops test setup loudly instead of running
            // without providers.
            throw new IllegalStateException(e);
        }
        if (info.providers == null) {
            return;
        }
        // Sorted on a copy, so the array in the package info is left as it was.
        ProviderInfo[] providers = info.providers.clone();
        // Descending initOrder: a provider with initOrder 10 is created before one with 0. Equal
        // values keep manifest order because the object sort is stable.
        Arrays.sort(providers, Comparator.comparingInt((ProviderInfo p) -> p.initOrder).reversed());
        for (ProviderInfo provider : providers) {
            Class<? extends ContentProvider> type;
            try {
                // asSubclass throws if a listed class is not a ContentProvider.
                type = Class.forName(provider.name).asSubclass(ContentProvider.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("provider class missing: " + provider.name, e);
            }
            // Passing the ProviderInfo gives the provider its authority and meta-data, as on a
            // device.
            Robolectric.buildContentProvider(type).create(provider);
        }
    }

    private static void resetAndroidxProcessState() {
        try {
            // Clearing the singleton makes AppInitializer build a new one for this Application.
            // LifecycleDispatcher's flag is cleared as well, so it registers again.
            setField(AppInitializer.class, null, "sInstance", null);
            ((AtomicBoolean) getField(Class.forName("androidx.lifecycle.LifecycleDispatcher"),
                    null, "initialized")).set(false);
            // The process owner object itself stays, since get returns it. Its counters and sent
            // flags go back to a not-yet-started state, and a new registry drops the old observers
            // and lifecycle state.
            Object owner = ProcessLifecycleOwner.get();
            setField(ProcessLifecycleOwner.class, owner, "startedCounter", 0);
            setField(ProcessLifecycleOwner.class, owner, "resumedCounter", 0);
            setField(ProcessLifecycleOwner.class, owner, "pauseSent", true);
            setField(ProcessLifecycleOwner.class, owner, "stopSent", true);
            setField(ProcessLifecycleOwner.class, owner, "registry",
                    new LifecycleRegistry((ProcessLifecycleOwner) owner));
            // AppStateListener's singleton is cleared so it is created again for this Application.
            setField(AppStateListener.class, null, "instance", null);
        } catch (ReflectiveOperationException e) {
            // A renamed or retyped field fails the run here instead of leaving stale state behind.
            throw new IllegalStateException("androidx internals changed", e);
        }
    }

    /**
     * Reads a declared field even if it is private; a null target reads a static field.
     */
    private static Object getField(Class<?> type, Object target, String name)
            throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void setField(Class<?> type, Object target, String name, Object value)
            throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
