/*
 * Stand-in for the analytics client library: a small replacement written from the calls
 * TelroTraPlugin makes. Each disable call removes one field from the events logged afterwards.
 */
package com.telrotra.api;

import java.util.HashSet;
import java.util.Set;

public class TrackingOptions {
    static final String ADID = "adid";
    static final String APP_SET_ID = "app_set_id";
    static final String CARRIER = "carrier";
    static final String CITY = "city";
    static final String COUNTRY = "country";
    static final String DEVICE_BRAND = "device_brand";
    static final String DEVICE_MANUFACTURER = "device_manufacturer";
    static final String DEVICE_MODEL = "device_model";
    static final String DMA = "dma";
    static final String IP_ADDRESS = "ip_address";
    static final String LANGUAGE = "language";
    static final String LAT_LNG = "lat_lng";
    static final String OS_NAME = "os_name";
    static final String OS_VERSION = "os_version";
    static final String API_LEVEL = "api_level";
    static final String PLATFORM = "platform";
    static final String REGION = "region";
    static final String VERSION_NAME = "version_name";

    private final Set<String> disabled = new HashSet<>();

    boolean isDisabled(String field) {
        return disabled.contains(field);
    }

    public void disableAdid() {
        disabled.add(ADID);
    }

    public void disableAppSetId() {
        disabled.add(APP_SET_ID);
    }

    public void disableCarrier() {
        disabled.add(CARRIER);
    }

    public void disableCity() {
        disabled.add(CITY);
    }

    public void disableCountry() {
        disabled.add(COUNTRY);
    }

    public void disableDeviceBrand() {
        disabled.add(DEVICE_BRAND);
    }

    public void disableDeviceManufacturer() {
        disabled.add(DEVICE_MANUFACTURER);
    }

    public void disableDeviceModel() {
        disabled.add(DEVICE_MODEL);
    }

    public void disableDma() {
        disabled.add(DMA);
    }

    public void disableIpAddress() {
        disabled.add(IP_ADDRESS);
    }

    public void disableLanguage() {
        disabled.add(LANGUAGE);
    }

    public void disableLatLng() {
        disabled.add(LAT_LNG);
    }

    public void disableOsName() {
        disabled.add(OS_NAME);
    }

    public void disableOsVersion() {
        disabled.add(OS_VERSION);
    }

    public void disableApiLevel() {
        disabled.add(API_LEVEL);
    }

    public void disablePlatform() {
        disabled.add(PLATFORM);
    }

    public void disableRegion() {
        disabled.add(REGION);
    }

    public void disableVersionName() {
        disabled.add(VERSION_NAME);
    }
}
