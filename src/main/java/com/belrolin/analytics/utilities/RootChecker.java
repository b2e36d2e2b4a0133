/*
 * Reports a device as rooted when Build.TAGS contains test-keys or when any path in a fixed list
 * of su locations exists. The check stops at the first hit, so the build tags are tested before
 * any file.
 */
package com.belrolin.analytics.utilities;

import android.os.Build;

import java.io.File;

/**
 * Looks for the usual signs of a rooted device: a build signed with test keys, or an su binary.
 */
public class RootChecker
{
    private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su",
            "/data/local/xbin/su", "/su/bin/su" };

    public static boolean isRootedDevice()
    {
        String tags = Build.TAGS;
        // TAGS may be null, so it is checked for null before the substring test.
        if (tags != null && tags.contains("test-keys"))
        {
            return true;
        }

        for (String path : SU_PATHS)
        {
            if (new File(path).exists())
            {
                return true;
            }
        }

        return false;
    }
}
