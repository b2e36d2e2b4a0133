package com.custom.adhelper.max;

import android.util.Log;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.mediation.unity.MaxUnityAdManager;
import com.custom.adhelper.max.destroyer.AdDestroyer;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Contains public API for managing the Max ads.
 */
public class MaxAdHelper {

    private static final String LOG_TAG = "CustomAdHelper";

    private final MaxAdHelperUtils _utils;
    private final MaxUnityAdManager _adManager;
    /**
     * Filled lazily by CacheAdMap with the manager's own map, so removals here also change the
     * manager's state.
     */
    AtomicReference<Map<String, MaxInterstitialAd>> _interstitialsMapRef = new AtomicReference<>(null);
    AtomicReference<Map<String, MaxRewardedAd>> _rewardsMapRef = new AtomicReference<>(null);

    private AdDestroyer _adDestroyer;

    /**
     * Ad Helper constructor.
     */
    public MaxAdHelper() {
        Logger.Info(LOG_TAG, "AdHelper initialization started");

        _utils = MaxAdHelperUtils.GetInstance();
        _adManager = _utils.GetMaxUnityAdManager();

        // With no manager, _adDestroyer stays null and later destroy calls fail inside the catch
        // as critical errors.
        if (_adManager != null) {
            Logger.Info(LOG_TAG, "AdManager is set");
            _adDestroyer = new AdDestroyer(_utils);
        } else Logger.Error(LOG_TAG, "AdManager is null!");
    }

    /**
     * Sets whether or not logs are enabled.
     * @param enabled - enables logs if true.
     */
    public void SetLoggerEnabled(boolean enabled) {
        Logger.SetLogsEnabled(enabled);
    }

    /**
     * Tries to destroy interstitial ad by provided adUnitId.
     * Result data is stored in IMaxAdDestroyResultData interface.
     *
     * @param adUnitId - AdUnityId
     * @param data - destroy result data.
     *
     * @see com.custom.adhelper.max.destroyer.IMaxAdDestroyResultData
     */
    public void TryDestroyInterstitialAd(String adUnitId,
            com.custom.adhelper.max.destroyer.IMaxAdDestroyResultData data) {
        // Any reflection or null failure is reported through data as a critical error instead of
        // being thrown to the caller.
        try {
            MaxInterstitialAd interstitialAd = GetValidInterstitialAd(adUnitId, data);
            // Validation has already written the error message into data, so nothing more is set
            // here.
            if (interstitialAd == null) return;

            _adDestroyer.TryDestroyInterstitialAd(adUnitId, data);
            // Drop the entry only after the destroyer returns, so a failed destroy leaves the map
            // unchanged.
            RemoveAdFromMap(adUnitId, _interstitialsMapRef);

            data.SetIsSuccess(true);

        } catch (Exception ex) {
            data.SetIsCriticalError(true);
            data.SetErrorMessage(Log.getStackTraceString(ex));
        }
    }

    /**
     * Tries to destroy rewarded ad by provided adUnitId.
     * Result data is stored in IMaxAdDestroyResultData interface.
     *
     * @param adUnitId - AdUnityId
     * @param data - destroy result data.
     *
     * @see com.custom.adhelper.max.destroyer.IMaxAdDestroyResultData
     */
    public void TryDestroyRewardedAd(String adUnitId,
            com.custom.adhelper.max.destroyer.IMaxAdDestroyResultData data) {
        try {
            MaxRewardedAd rewardedAd = GetValidRewardedAd(adUnitId, data);
            if (rewardedAd == null) return;

            _adDestroyer.TryDestroyRewardedAd(adUnitId, data);
            RemoveAdFromMap(adUnitId, _rewardsMapRef);

            data.SetIsSuccess(true);

        } catch (Exception ex) {
            data.SetIsCriticalError(true);
            data.SetErrorMessage(Log.getStackTraceString(ex));
        }
    }

    /**
     * Validates if passed adUnitId is valid.
     *
     * @param adUnitId - AdUnityId
     * @param data - result data. It's used for error check.
     *
     * @return - valid interstitial ad, if validation succeeded, null otherwise.
     */
    private MaxInterstitialAd GetValidInterstitialAd(String adUnitId, IAdResultData data)
            throws NoSuchFieldException, IllegalAccessException {
        // The id is recorded first so every failure result still carries it, including null.
        data.SetAdUnitId(adUnitId);
        MaxAdFormat adFormat = MaxAdFormat.INTERSTITIAL;

        if (adUnitId == null) {
            data.SetErrorMessage(Constants.Errors.AD_UNIT_ID_NULL);
            return null;
        }

        CacheAdMap(_interstitialsMapRef, Constants.AdManager.INTERSTITIALS_FIELD_NAME);
        MaxInterstitialAd interstitialAd = GetFullscreenAd(_interstitialsMapRef, adUnitId);

        if (interstitialAd == null) {
            data.SetErrorMessage(Constants.Errors.GetAdNotFoundErrorMessage(adFormat, adUnitId));
            return null;
        }

        // An ad present in the map but not ready is reported as not loaded and is not destroyed.
        if (!interstitialAd.isReady()) {
            data.SetErrorMessage(Constants.Errors.GetAdNotLoadedErrorMessage(adFormat, adUnitId));
            return null;
        }
        return interstitialAd;
    }

    /**
     * Validates if passed adUnitId is valid.
     *
     * @param adUnitId - AdUnityId
     * @param data - result data. It's used for error check.
     *
     * @return - valid rewarded ad, if validation succeeded, null otherwise.
     */
    private MaxRewardedAd GetValidRewardedAd(String adUnitId, IAdResultData data)
            throws NoSuchFieldException, IllegalAccessException {
        // The id is recorded first so every failure result still carries it, including null.
        data.SetAdUnitId(adUnitId);
        MaxAdFormat adFormat = MaxAdFormat.REWARDED;

        if (adUnitId == null) {
            data.SetErrorMessage(Constants.Errors.AD_UNIT_ID_NULL);
            return null;
        }

        // Caching must run before lookup; GetFullscreenAd dereferences the map without a null
        // check.
        CacheAdMap(_rewardsMapRef, Constants.AdManager.REWARDED_ADS_FIELD_NAME);
        MaxRewardedAd rewardedAd = GetFullscreenAd(_rewardsMapRef, adUnitId);

        if (rewardedAd == null) {
            data.SetErrorMessage(Constants.Errors.GetAdNotFoundErrorMessage(adFormat, adUnitId));
            return null;
        }

        // An ad present in the map but not ready is reported as not loaded and is not destroyed.
        if (!rewardedAd.isReady()) {
            data.SetErrorMessage(Constants.Errors.GetAdNotLoadedErrorMessage(adFormat, adUnitId));
            return null;
        }
        return rewardedAd;
    }

    /**
     * Removes ad from provided map.
     *
     * @param adUnitId - ad key.
     * @param adMapRef - reference to the ad map.
     * @param <TAd> - Max ad type.
     */
    private <TAd> void RemoveAdFromMap(String adUnitId, AtomicReference<Map<String, TAd>> adMapRef) {
        Map<String, TAd> cachedObject = adMapRef.get();
        if (cachedObject != null) {
            cachedObject.remove(adUnitId);
        }
    }

    private <TAd> TAd GetFullscreenAd(AtomicReference<Map<String, TAd>> adMapRef, String adUnitId)
            throws NullPointerException {

        // Throws NullPointerException if CacheAdMap has not stored a map yet.
        return adMapRef.get().get(adUnitId);
    }

    /**
     * Caches the ad map field with the given name from AdManager.
     */
    @SuppressWarnings({"unchecked"})
    private <TAd> void CacheAdMap(AtomicReference<Map<String, TAd>> mapRef, String fieldName)
            throws NoSuchFieldException, IllegalAccessException {

        // Reflection runs only once per map; later calls reuse the stored reference.
        if (mapRef.get() != null) return;

        Field field = _adManager.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);

        Map<String, TAd> map = (Map<String, TAd>) field.get(_adManager);
        // A null field value is treated as a failure and thrown, so the reference is never set to
        // null here.
        if (map == null) {
            String error = "Cannot cast object from '" + fieldName + "' field.";
            Logger.Error(LOG_TAG, error);

            throw new ClassCastException(error);
        }
        mapRef.set(map);
    }
}
