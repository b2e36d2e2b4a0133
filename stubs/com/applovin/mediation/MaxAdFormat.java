package com.applovin.mediation;

/**
 * Stand-in for the MAX ad SDK's ad format (the ad service is not here): the two fullscreen
 * formats that this project destroys. toString names the format.
 */
public enum MaxAdFormat {
    /**
     * The SDK has more formats, such as BANNER.
     */
    INTERSTITIAL("interstitial"),
    REWARDED("rewarded");

    private final String label;

    MaxAdFormat(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
