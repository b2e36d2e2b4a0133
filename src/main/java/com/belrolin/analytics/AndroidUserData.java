/*
 * Collects device hardware and environment data once, caches it in a UserData and delivers it to
 * AndroidUserDataProxy callers. The constructor samples free RAM at once. The first getAllData
 * call starts one background collection, calls that arrive during it are queued, and later calls
 * are answered from the cache. The status field and the pending list are shared between caller
 * threads and the worker thread, and the instance lock guards them. CPU and storage figures come
 * from CpuDataProvider and StorageDataProvider, and each is initialized before its getters are
 * read.
 */
package com.belrolin.analytics;

import android.app.Activity;
import android.app.ActivityManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.belrolin.analytics.utilities.EmulatorDetector;
import com.belrolin.analytics.utilities.RootChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AndroidUserData
{
    private static final String TAG = "AndroidUserData";

    private final Activity currentActivity;

    private final String gpuName;

    /**
     * Moves from None to InitializationInProgress to Initialized, and the shown code never sets it
     * back, so each instance collects at most once.
     */
    private UserDataStatus dataStatus = UserDataStatus.None;

    private final UserData userData;

    /**
     * Holds the callers that arrived while collection was running; the worker answers them in
     * arrival order and then clears the list under the lock.
     */
    private final List<AndroidUserDataProxy> userDataRequests = new ArrayList<>();

    public AndroidUserData(Activity act, String gpu)
    {
        this.currentActivity = act;

        gpuName = gpu;

        userData = new UserData();

        // Free RAM is read here, on the constructing thread, not during background collection, so
        // it reflects memory when the object was made.
        userData.freeRamOnStartup = getRamFreeSize();
    }

    /**
     * Synchronized so that the status check and the queue append cannot interleave with the
     * worker's final block, which takes the same lock.
     */
    public synchronized void getAllData(AndroidUserDataProxy dataTransfer)
    {
        if (dataTransfer == null)
        {
            Log.e(TAG, "Received AndroidUserDataProxy is null");
            return;
        }
        else
        {
            // An already collected result is sent from the cache, and no new collection starts.
            if (dataStatus == UserDataStatus.Initialized) 
            {
                userData.SendUserData(dataTransfer);
                return;
            }
            else if (dataStatus == UserDataStatus.InitializationInProgress)
            {
                Log.w(TAG, "getAllData called while data collection is still in progress");
                // This request is answered by the worker once collection finishes.
                userDataRequests.add(dataTransfer);
                return;
            }
        }

        // Set before the task is submitted, so a second call made while collection runs is queued
        // instead of starting another collection.
        dataStatus = UserDataStatus.InitializationInProgress;

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                
                // Collection runs outside the lock, so getAllData callers are not blocked while it
                // reads; userData fields are written only here before the status becomes
                // Initialized.
                userData.brandName = Build.BRAND;
                userData.manufacturerName = Build.MANUFACTURER;
                userData.apiVersion = String.valueOf(Build.VERSION.SDK_INT);
                userData.isRooted = RootChecker.isRootedDevice();
                userData.isEmulator = EmulatorDetector.isEmulator(currentActivity.getApplication(), gpuName);

                CpuDataProvider cpuDataProvider = new CpuDataProvider(currentActivity);
                // initialize must run before the getters below, or they return null names and zero
                // frequencies.
                cpuDataProvider.initialize();
                userData.cpuName = cpuDataProvider.getCpuName();
                userData.cpuNameSource = cpuDataProvider.getCpuNameSource();
                userData.cpuVendor = cpuDataProvider.getCpuVendor();
                userData.maxCpuFrequency = cpuDataProvider.getMaxCpuFrequency();
                userData.minCpuFrequency = cpuDataProvider.getMinCpuFrequency();

                StorageDataProvider storageDataProvider = new StorageDataProvider(currentActivity);
                // Must run before the size getters below, which otherwise return -1.
                storageDataProvider.initialize();
                userData.mainStorageFreeSize = storageDataProvider.getStorageFreeSize();
                userData.mainStorageTotalSize = storageDataProvider.getStorageTotalSize();
                userData.extendedStorageFreeSize = storageDataProvider.getExtendedStorageFreeSize();
                userData.extendedStorageTotalSize = storageDataProvider.getExtendedStorageTotalSize();

                // Gives an empty string when no carrier name can be found.
                userData.connectionCarrierName = getCarrierName();
                userData.isHeadphonesPlugged = isHeadphonesConnected();
                userData.timeZoneId = TimeZone.getDefault().getID();

                // The status is marked Initialized before sending, so new calls from here on read
                // the cached data directly. getAllData holds the same lock, so no call queues a
                // request between the status change and the end of the queue.
                synchronized (AndroidUserData.this)
                {
                    dataStatus = UserDataStatus.Initialized;

                    // The caller that started collection is served first, then the queued callers.
                    userData.SendUserData(dataTransfer);

                    if (!userDataRequests.isEmpty())
                    {
                        for (AndroidUserDataProxy request : userDataRequests)
                        {
                            userData.SendUserData(request);
                        }

                        userDataRequests.clear();
                    }
                }
            }
        });
        // Lets the executor's thread end once the collection is done.
        executor.shutdown();
    }

    /**
     * Returns available memory in bytes from MemoryInfo.availMem, or -1 when the activity service
     * cannot be obtained.
     */
    public long getRamFreeSize()
    {
        long result;

        ActivityManager activityManager = (ActivityManager) currentActivity.getSystemService(Activity.ACTIVITY_SERVICE);

        if (activityManager != null)
        {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(info);
            result = info.availMem;
        }
        else
        {
            System.err.println("Unable to getMemoryInfo. ActivityManager was null");
            result = -1;
        }

        return result;
    }

    /**
     * Scans the current output devices and reports true as soon as one is wired headphones, a
     * wired headset, or a Bluetooth A2DP or SCO device; with no audio service it reports false.
     */
    public boolean isHeadphonesConnected() 
    {
        AudioManager audioManager = (AudioManager) currentActivity.getSystemService(Activity.AUDIO_SERVICE);
        if (audioManager == null) 
        {
            return false;
        }

        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        
        for (AudioDeviceInfo device : devices) 
        {
            if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) 
            {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Prefers the network operator name and falls back to the SIM operator name. A null or empty
     * result, or any exception (for example, a missing telephony service), gives an empty string.
     */
    private String getCarrierName()
    {
        try 
        {
            TelephonyManager telephonyManager = (TelephonyManager) currentActivity.getSystemService(Activity.TELEPHONY_SERVICE);

            String carrierName = telephonyManager.getNetworkOperatorName();
            if (carrierName == null || carrierName.isEmpty()) 
            {
                carrierName = telephonyManager.getSimOperatorName();
            }
        
            if (carrierName != null && !carrierName.isEmpty()) 
            {
                return carrierName;
            }
        }
        catch (Exception e) 
        {
            
        }

        return "";
    }
}
