/*
 * Measures main and removable storage in bytes with StatFs. initialize first sets main storage as
 * the sum of the system and data partitions, then finds a mounted removable volume and measures
 * it. If measuring main storage throws, its sizes stay -1. If there is no removable volume, or it
 * cannot be measured, the extended sizes become 0.
 */
package com.belrolin.analytics;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

import java.io.File;
import java.util.List;

public class StorageDataProvider
{
    private static final String TAG = "AndroidUserData";

    private final Activity currentActivity;

    /**
     * Each size is -1 until initialize sets it; the main sizes stay -1 if initStorageSize fails.
     */
    private long storageTotalSize = -1;
    private long storageFreeSize = -1;
    private long extendedStorageTotalSize = -1;
    private long extendedStorageFreeSize = -1;

    StorageDataProvider(Activity act)
    {
        currentActivity = act;
    }

    public long getExtendedStorageFreeSize()
    {
        return extendedStorageFreeSize;
    }

    public long getExtendedStorageTotalSize()
    {
        return extendedStorageTotalSize;
    }

    public long getStorageFreeSize()
    {
        return storageFreeSize;
    }

    public long getStorageTotalSize()
    {
        return storageTotalSize;
    }

    public void initialize()
    {
        initStorageSize();
        initExternalStorageSize();
    }

    /**
     * Bytes equal available blocks times block size; for example, 1000 blocks of 4096 bytes give
     * 4,096,000.
     */
    private long getDirFreeCapacity(StatFs statFs)
    {
        return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
    }

    private long getDirTotalCapacity(StatFs statFs)
    {
        return statFs.getBlockCountLong() * statFs.getBlockSizeLong();
    }

    /**
     * On API 30 and later, returns the first removable volume that is in the MEDIA_MOUNTED state
     * and whose directory exists. Below that, it scans the entries of /storage for one that
     * Environment reports as removable. Returns an empty string when none is found.
     */
    private String getExternalStoragePath()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            StorageManager storageManager = currentActivity.getSystemService(StorageManager.class);
            if (storageManager != null)
            {
                List<StorageVolume> volumes = storageManager.getStorageVolumes();
                for (StorageVolume volume : volumes)
                {
                    if (volume.isRemovable())
                    {
                        String state = volume.getState();
                        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);

                        if (mounted)
                        {
                            File externalStoragePath = volume.getDirectory();

                            if (externalStoragePath.exists())
                            {
                                return externalStoragePath.getAbsolutePath();
                            }
                        }
                    }
                }
            }
        }
        else
        {
            File storageDir = new File("/storage");
            // listFiles gives null when the folder can't be read.
            File[] storageEntries = storageDir.exists() ? storageDir.listFiles() : null;
            if (storageEntries != null)
            {
                for (File file : storageEntries)
                {
                    try
                    {
                        // Environment.isExternalStorageRemovable throws IllegalArgumentException
                        // for a path that is not a storage device; such entries are skipped by the
                        // catch below.
                        if (file.exists() && Environment.isExternalStorageRemovable(file))
                        {
                            return file.getAbsolutePath();
                        }
                    }
                    catch (IllegalArgumentException ignored) { }
                }
            }
        }

        return "";
    }

    /**
     * Starts at 0, not -1, so a device with no removable storage, or one whose StatFs call fails,
     * reports 0 for both sizes.
     */
    private void initExternalStorageSize()
    {
        long totalSize = 0;
        long freeSize = 0;

        String path = getExternalStoragePath();

        if (!path.isEmpty())
        {
            File file = new File(path);
            if (file.exists())
            {
                try
                {
                    StatFs statFs = new StatFs(file.getPath());
                    totalSize = getDirTotalCapacity(statFs);
                    freeSize = getDirFreeCapacity(statFs);
                }
                catch (Exception e)
                {
                    Log.i(TAG, "Failed to get total size of extended storage");
                    e.printStackTrace();
                }
            }
        }

        extendedStorageTotalSize = totalSize;
        extendedStorageFreeSize = freeSize;
    }

    /**
     * Adds the root (system) partition to the data partition; for example, 3 GB plus 50 GB gives
     * 53 GB total. Both fields are assigned only after all four reads succeed, so a failure leaves
     * both at -1.
     */
    private void initStorageSize()
    {
        try
        {
            StatFs systemSize = new StatFs(Environment.getRootDirectory().getAbsolutePath());
            StatFs dataSize = new StatFs(Environment.getDataDirectory().getAbsolutePath());

            long systemTotalSize = getDirTotalCapacity(systemSize);
            long systemLeftSize = getDirFreeCapacity(systemSize);
            long dataTotalSize = getDirTotalCapacity(dataSize);
            long dataLeftSize = getDirFreeCapacity(dataSize);
            storageTotalSize = systemTotalSize + dataTotalSize;
            storageFreeSize = systemLeftSize + dataLeftSize;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
