/*
 * Holds one snapshot of the collected device data and pushes it to a proxy; any field that is
 * never filled keeps its default of an empty string, false or -1.
 */
package com.belrolin.analytics;

public class UserData
{
    public String brandName = "";
    public String manufacturerName = "";
    public String apiVersion = "";
    public Boolean isRooted = false;
    public Boolean isEmulator = false;

    public String cpuName = "";
    public String cpuNameSource = "";
    public String cpuVendor = "";
    public int maxCpuFrequency = -1;
    public int minCpuFrequency = -1;

    public long mainStorageFreeSize = -1;
    public long mainStorageTotalSize = -1;
    public long extendedStorageFreeSize = -1;
    public long extendedStorageTotalSize = -1;

    public long freeRamOnStartup = -1;

    public String  connectionCarrierName = "";
    public Boolean isHeadphonesPlugged = false;

    public String timeZoneId = "";

    /**
     * Calls the proxy's setters in a fixed order and always finishes with sendCompleted, so a
     * receiver can treat that call as the end of one delivery; the Boolean fields are unboxed when
     * passed.
     */
    public void SendUserData(AndroidUserDataProxy dataTransfer)
    {
        dataTransfer.setDeviceInfo(brandName, manufacturerName, apiVersion, isRooted, isEmulator);

        dataTransfer.setCpuInfo(cpuName, cpuNameSource, cpuVendor, maxCpuFrequency, minCpuFrequency);

        dataTransfer.setMemoryInfo(mainStorageFreeSize, mainStorageTotalSize, extendedStorageFreeSize, extendedStorageTotalSize,
            freeRamOnStartup);

        dataTransfer.setMiscellaneous(connectionCarrierName, timeZoneId, isHeadphonesPlugged);
        dataTransfer.sendCompleted();
    }
}
