/*
 * Destroys MAX interstitial and rewarded ads for an ad unit, using MaxAdHelperUtils and the Unity
 * ad manager obtained when the object is built. For a rewarded ad it also gets the MaxRewardedAd
 * instance and destroys it if it is ready, choosing the getInstance overload by SDK version.
 */
package com.custom.adhelper.max.destroyer;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.mediation.unity.MaxUnityAdManager;
import com.custom.adhelper.max.MaxAdHelperUtils;

import java.lang.reflect.InvocationTargetException;

public class AdDestroyer
{
    private final MaxAdHelperUtils _utils;
    private final MaxUnityAdManager _adManager;

    public AdDestroyer(MaxAdHelperUtils utilsObj)
    {
        _utils = utilsObj;
        _adManager = _utils.GetMaxUnityAdManager();
    }

    public void TryDestroyInterstitialAd(String adUnitId, IMaxAdDestroyResultData resultObj)
        throws InvocationTargetException, NoSuchMethodException, IllegalAccessException
    {
        _utils.DestroyAdView(_adManager, adUnitId, MaxAdFormat.INTERSTITIAL);
    }

    public void TryDestroyRewardedAd(String adUnitId, IMaxAdDestroyResultData resultObj)
        throws InvocationTargetException, NoSuchMethodException, IllegalAccessException
    {
        _utils.DestroyAdView(_adManager, adUnitId, MaxAdFormat.REWARDED);

        MaxRewardedAd rewardedAd;
        // From SDK 13.3.0 getInstance takes only the ad unit id. Older versions also need an
        // activity; if there is none, resultObj gets a critical error and the method returns with
        // the rewarded instance untouched.
        if (MaxAdHelperUtils.IsApplovinVersionGreaterOrEqual("13.3.0"))
        {
            rewardedAd = MaxRewardedAd.getInstance(adUnitId);
        }
        else
        {
            Activity activity = _utils.GetCurrentActivity();
            if (activity == null)
            {
                resultObj.SetIsCriticalError(true);
                resultObj.SetErrorMessage("Cannot get current activity");
                return;
            }

            rewardedAd  = MaxRewardedAd.getInstance(adUnitId, activity);
        }

        if (rewardedAd == null)
        {
            return;
        }

        // The rewarded instance is destroyed only when isReady reports true; otherwise only the
        // DestroyAdView call above has been made.
        if (rewardedAd.isReady())
        {
            rewardedAd.destroy();
        }
    }
}
