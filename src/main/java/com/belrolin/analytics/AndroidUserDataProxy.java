/*
 * Receives collected device data: UserData.SendUserData calls the four setters in a fixed order,
 * then sendCompleted once per delivery.
 */
package com.belrolin.analytics;

public interface AndroidUserDataProxy {
    public void setDeviceInfo(String brandName, String manufacturer, String apiVersion, boolean isRooted, boolean isEmulator);
    public void setCpuInfo(String cpuName, String cpuNameSource, String cpuVendor, int maxCpuFrequency, int minCpuFrequency);
    public void setMemoryInfo(long mainStorageFreeSize, long mainStorageTotalSize, long extendedStorageFreeSize, long extendedStorageTotalSize, long freeRamOnStartup);
    public void setMiscellaneous(String carrier, String timeZoneId, boolean isHeadphonesPlugged);
    public void sendCompleted();
}
