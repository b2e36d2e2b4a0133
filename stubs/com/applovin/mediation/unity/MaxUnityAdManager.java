package com.applovin.mediation.unity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Stand-in for the MAX Unity plugin's ad manager (the ad service is not here). The game loads ads
 * through it; it keeps them in private maps keyed by ad unit id, and an ad view for each loaded
 * ad. No network: a load makes the ad ready at once.
 */
public class MaxUnityAdManager {
    private static final ScheduledThreadPoolExecutor threadPoolExecutor = new ScheduledThreadPoolExecutor(3);

    private final Map<String, MaxInterstitialAd> interstitials = new HashMap<>();
    private final Map<String, MaxRewardedAd> rewardedAds = new HashMap<>();
    private final Set<String> adViews = new HashSet<>();

    /**
     * Loads here complete at once and send no load event back to Unity, unlike the plugin, which
     * loads over the network and reports through callbacks.
     */
    public void loadInterstitial(String adUnitId) {
        MaxInterstitialAd ad = interstitials.get(adUnitId);
        if (ad == null) {
            ad = new MaxInterstitialAd();
            interstitials.put(adUnitId, ad);
        }
        ad.loadAd();
        adViews.add(adViewKey(adUnitId, MaxAdFormat.INTERSTITIAL));
    }

    public void loadRewardedAd(String adUnitId) {
        MaxRewardedAd ad = MaxRewardedAd.getInstance(adUnitId);
        rewardedAds.put(adUnitId, ad);
        ad.loadAd();
        adViews.add(adViewKey(adUnitId, MaxAdFormat.REWARDED));
    }

    public boolean hasAdView(String adUnitId, MaxAdFormat adFormat) {
        return adViews.contains(adViewKey(adUnitId, adFormat));
    }

    private void destroyAdView(String adUnitId, MaxAdFormat adFormat) {
        adViews.remove(adViewKey(adUnitId, adFormat));
    }

    private JSONObject getDefaultAdEventParameters(String name, MaxAd ad) {
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("name", name);
            parameters.put("adUnitId", ad.getAdUnitId());
            parameters.put("adFormat", ad.getFormat().toString());
        } catch (JSONException ignored) {
        }
        return parameters;
    }

    private static String adViewKey(String adUnitId, MaxAdFormat adFormat) {
        return adFormat + ":" + adUnitId;
    }
}
