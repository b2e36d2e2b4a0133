/*
 * Holds string constants shared by the ad helper: ad format names, names of the ad manager's
 * private map fields that are read by reflection, and error message templates with formatters that
 * fill them.
 */
package com.custom.adhelper.max;

import com.applovin.mediation.MaxAdFormat;

public class Constants {
    public static class AdFormats {
        public static final String INTERSTITIAL = "interstitial";
        public static final String REWARDED = "rewarded";
    }

    public static class AdManager {
        /**
         * These values must match the ad manager's declared field names exactly, or
         * getDeclaredField throws NoSuchFieldException.
         */
        public static final String INTERSTITIALS_FIELD_NAME = "interstitials";
        public static final String REWARDED_ADS_FIELD_NAME = "rewardedAds";
    }

    public static class Errors {
        public static final String AD_NOT_FOUND_FORMAT = "Cannot find %s ad with provided ad unit id: %s";
        public static final String AD_NOT_LOADED = "%s ad not loaded. Ad unit id: %s";
        public static final String AD_UNIT_ID_NULL = "AdUnityId is null";

        public static String GetAdNotLoadedErrorMessage(MaxAdFormat format, String adUnitId) {
            // Fills the format's toString and the ad unit id into the template; a null format
            // throws NullPointerException.
            return String.format(Constants.Errors.AD_NOT_LOADED, format.toString(), adUnitId);
        }

        public static String GetAdNotFoundErrorMessage(MaxAdFormat format, String adUnitId) {
            return String.format(Constants.Errors.AD_NOT_FOUND_FORMAT, format.toString(), adUnitId);
        }
    }
}
