/*
 * Decides whether the app runs on an emulator. isEmulator is true when the static Build fields
 * match known emulator values or when the GPU renderer name contains a known software renderer.
 * Both checks are stateless static lookups against fixed lists, so the answer depends only on
 * Build and the name passed in.
 */
package com.belrolin.analytics.utilities;

import android.content.Context;
import android.os.Build;

/**
 * Tells an emulator from a real device by the Build fields and by the GPU renderer name.
 */
public class EmulatorDetector
{
    /**
     * Matched as substrings of Build.HARDWARE, so any value that contains ranchu counts.
     */
    private static final String[] EMULATOR_HARDWARE = { "goldfish", "ranchu", "vbox86" };

    /**
     * Matched against Build.PRODUCT exactly or as a prefix followed by an underscore. sdk_gphone64
     * matches because it starts with sdk_, while sdkfoo matches nothing.
     */
    private static final String[] EMULATOR_PRODUCTS = { "sdk", "google_sdk", "sdk_gphone", "sdk_x86",
            "sdk_google", "vbox86p", "emulator", "simulator" };

    /**
     * Kept in lower case because the renderer name is lowered before the substring test.
     */
    private static final String[] EMULATOR_RENDERERS = { "swiftshader", "android emulator",
            "opengl es translator", "llvmpipe", "softpipe" };

    public static boolean isEmulator(Context context, String gpuName)
    {
        return hasEmulatorBuild() || isEmulatorRenderer(gpuName);
    }

    private static boolean hasEmulatorBuild()
    {
        if (Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.FINGERPRINT.contains("emulator"))
        {
            return true;
        }

        if (Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for"))
        {
            return true;
        }

        // A generic brand alone is not enough; the device name must start with generic as well.
        if (Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")))
        {
            return true;
        }

        for (String hardware : EMULATOR_HARDWARE)
        {
            if (Build.HARDWARE.contains(hardware))
            {
                return true;
            }
        }

        for (String product : EMULATOR_PRODUCTS)
        {
            if (Build.PRODUCT.equals(product) || Build.PRODUCT.startsWith(product + "_"))
            {
                return true;
            }
        }

        return false;
    }

    private static boolean isEmulatorRenderer(String gpuName)
    {
        if (gpuName == null)
        {
            return false;
        }

        // Lowering the name lets a renderer such as Android Emulator OpenGL ES Translator match
        // the entry android emulator.
        String renderer = gpuName.toLowerCase();

        for (String emulatorRenderer : EMULATOR_RENDERERS)
        {
            if (renderer.contains(emulatorRenderer))
            {
                return true;
            }
        }

        return false;
    }
}
