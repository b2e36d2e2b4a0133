/*
 * Reaches private members of the Max Unity plugin through reflection: the ad manager's
 * destroyAdView and getDefaultAdEventParameters methods, the static getCurrentActivity helper and
 * the manager's static thread pool. It is used as a lazily created shared instance, and each
 * Method is looked up once, made accessible and cached for later calls. GetMaxUnityAdManager must
 * return a manager before the manager-bound lookups run, because they read the cached _adManager
 * field. It also offers SemVer checks of the AppLovin SDK version and a helper that keeps work off
 * the main thread.
 */
package com.custom.adhelper.max;

import android.app.Activity;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.unity.MaxUnityAdManager;
import com.applovin.mediation.unity.MaxUnityPlugin;
import com.applovin.mediation.unity.Utils;
import com.applovin.sdk.AppLovinSdk;
import com.vdurmont.semver4j.Semver;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.json.JSONObject;

/**
 * Contains Utils that helps to work with some Max SDK components that
 * can be accessed only via reflections, but nothing can be modified/implemented.
 */
public class MaxAdHelperUtils {

    private static final String LOG_TAG = "MaxAdHelperUtils";

    private static MaxAdHelperUtils _instance;
    private MaxUnityAdManager _adManager;
    private Method _destroyAdViewMethod;
    private Method _getCurrentActivityMethod;
    private Method _getDefaultAdEventParametersMethod;
    private ScheduledThreadPoolExecutor _threadPoolExecutor;

    public static MaxAdHelperUtils GetInstance() {
        // Creates the shared instance on the first call and returns that same object afterwards.
        if (_instance == null) {
            _instance = new MaxAdHelperUtils();
        }
        return _instance;
    }

    public MaxUnityAdManager GetMaxUnityAdManager() {
        // Only a non-null manager stays cached; a null result is fetched again on the next call.
        if (_adManager == null) {
            _adManager = MaxUnityPlugin.getAdManager();
        }
        return _adManager;
    }

    private Method GetDestroyAdViewMethod() throws NoSuchMethodException {
        if (_destroyAdViewMethod == null) {
            // Reads _adManager, so a null manager here throws NullPointerException; the parameter
            // types must match exactly or NoSuchMethodException is thrown.
            _destroyAdViewMethod = _adManager
                    .getClass()
                    .getDeclaredMethod("destroyAdView", String.class, MaxAdFormat.class);
            _destroyAdViewMethod.setAccessible(true);
        }
        return _destroyAdViewMethod;
    }

    public void DestroyAdView(MaxUnityAdManager adManager, String adUnitId, MaxAdFormat adFormat)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {

        Method method = GetDestroyAdViewMethod();
        // Any exception thrown inside destroyAdView reaches the caller wrapped in
        // InvocationTargetException.
        method.invoke(adManager, adUnitId, adFormat);
    }

    private Method GetCurrentActivityMethod() throws NoSuchMethodException {
        if (_getCurrentActivityMethod == null) {
            _getCurrentActivityMethod = Utils
                    .class
                    .getDeclaredMethod("getCurrentActivity");
            _getCurrentActivityMethod.setAccessible(true);
        }
        return _getCurrentActivityMethod;
    }

    public Activity GetCurrentActivity()
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {

        Method method = GetCurrentActivityMethod();
        //Pass null because the method is static
        Object activity = method.invoke(null);
        // Any result that is not an Activity, including null, is returned as null.
        return activity instanceof Activity ? (Activity) activity : null;
    }

    private Method GetDefaultAdEventParametersMethod() throws NoSuchMethodException {
        if (_getDefaultAdEventParametersMethod == null) {
            _getDefaultAdEventParametersMethod = _adManager
                    .getClass()
                    .getDeclaredMethod("getDefaultAdEventParameters", String.class, MaxAd.class);
            _getDefaultAdEventParametersMethod.setAccessible(true);
        }
        return _getDefaultAdEventParametersMethod;
    }

    public JSONObject GetDefaultAdEventParameters(MaxUnityAdManager adManager,
            String adUnitId, MaxAd ad)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {

        Method method = GetDefaultAdEventParametersMethod();
        // Invoked on the cached _adManager rather than the adManager parameter.
        Object result = method.invoke(_adManager, adUnitId, ad);

        return result instanceof JSONObject ? (JSONObject) result : null;
    }

    public ScheduledThreadPoolExecutor GetThreadPoolExecutor() {
        if (_threadPoolExecutor != null) {
            return _threadPoolExecutor;
        }

        try {
            Field threadPoolExecutorField = MaxUnityAdManager.class.getDeclaredField("threadPoolExecutor");
            threadPoolExecutorField.setAccessible(true);

            // Passing null as the target only works because the field is static; otherwise this
            // throws and the executor fallback is used.
            Object threadPoolExecutor = threadPoolExecutorField.get(null);

            if (threadPoolExecutor instanceof ScheduledThreadPoolExecutor) {
                _threadPoolExecutor = (ScheduledThreadPoolExecutor) threadPoolExecutor;
            }

        } catch (Exception ex) {
            // The failure is logged and not rethrown, so callers still receive an executor.
            Logger.Exception(LOG_TAG, "Error while getting Max threadPoolExecutor", ex);
        } finally {
            //Fall back to an own executor if the Max one is unavailable
            if (_threadPoolExecutor == null) {
                // A single-thread pool that stays cached, so later calls reuse it.
                _threadPoolExecutor = new ScheduledThreadPoolExecutor(1);
            }
        }
        return _threadPoolExecutor;
    }

    /**
     * Executes runnable not in main Thread. If current Thread is main thread
     * add this runnable to thread pool
     *
     * @param runnable - runnable to execute
     */
    public void ExecuteNotInMainThread(Runnable runnable) {
        // On the main thread the runnable is queued and this returns at once; on any other thread
        // it runs synchronously on the caller.
        if (IsMainThread()) {
            GetThreadPoolExecutor().execute(runnable);
        } else {
            runnable.run();
        }
    }

    public static boolean IsApplovinVersionEqual(String version) {
        // The default strict parsing throws SemverException if either version is not in
        // major.minor.patch form.
        Semver semVer = new Semver(AppLovinSdk.VERSION);
        return semVer.isEqualTo(version);
    }

    public static boolean IsApplovinVersionGreaterOrEqual(String version) {
        Semver semVer = new Semver(AppLovinSdk.VERSION);
        return semVer.isGreaterThanOrEqualTo(version);
    }

    public static boolean IsMainThread() {
        // A thread without a looper yields null here and so counts as not main.
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
