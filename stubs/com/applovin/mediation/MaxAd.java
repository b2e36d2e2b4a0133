package com.applovin.mediation;

/**
 * Stand-in for the MAX ad SDK's loaded-ad description: its ad unit id and format.
 */
public class MaxAd {
    private final String adUnitId;
    private final MaxAdFormat format;

    /**
     * Here a class; in the SDK, an interface.
     */
    public MaxAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public MaxAdFormat getFormat() {
        return format;
    }
}
