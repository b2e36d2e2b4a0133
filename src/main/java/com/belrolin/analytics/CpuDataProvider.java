/*
 * Works out the CPU name and where it came from, the vendor, and the highest maximum and lowest
 * minimum frequency across cores. initialize must be called once before the getters. It loads the
 * CpuData object first, because the name lookup may read from it, and then fills the other fields
 * from Build constants and per-core sysfs files. Each frequency file is read by running cat in a
 * child process.
 */
package com.belrolin.analytics;

import android.app.Activity;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

public class CpuDataProvider
{
    /**
     * Tags stored in cpuNameSource: SOURCE_SYSTEM when the name came from a Build constant,
     * SOURCE_LIBRARY when it came from CpuData.
     */
    private static final String SOURCE_SYSTEM = "s";
    private static final String SOURCE_LIBRARY = "l";

    private final Activity currentActivity;
    private CpuData cpuData;
    private String cpuName;
    private String cpuNameSource;
    private String cpuVendor;
    private int maxCpuFrequency;
    private int minCpuFrequency;

    CpuDataProvider(Activity act)
    {
        currentActivity = act;
    }

    public String getCpuName()
    {
        return cpuName;
    }

    public String getCpuNameSource()
    {
        return cpuNameSource;
    }

    public String getCpuVendor()
    {
        return cpuVendor;
    }

    public int getMaxCpuFrequency()
    {
        return maxCpuFrequency;
    }

    public int getMinCpuFrequency()
    {
        return minCpuFrequency;
    }

    public void initialize()
    {
        // cpuData has to be loaded before initCpuNameParameter, which reads its name.
        cpuData = loadCpuData();

        initCpuNameParameter();
        cpuVendor = initCpuVendor();
        minCpuFrequency = initMinCpuFrequency();
        maxCpuFrequency = initMaxCpuFrequency();
    }

    /**
     * Lists the entries of /sys/devices/system/cpu named cpu followed by digits, such as cpu0 or
     * cpu7.
     */
    private File[] getAllCpuDirectories()
    {
        try
        {
            class CpuFilter implements FileFilter
            {
                @Override
                public boolean accept(File file) {
                    // Pattern.matches needs the whole name to match, so entries such as cpufreq or
                    // cpuidle are rejected.
                    if (Pattern.matches("cpu[0-9]+", file.getName()))
                    {
                        return true;
                    }
                    return false;
                }
            }

            return new File("/sys/devices/system/cpu/").listFiles(new CpuFilter());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return new File[0];
        }
    }

    /**
     * On API 31 and later, Build.SOC_MODEL is preferred and CpuData is the fallback when it is
     * empty. On older versions CpuData is preferred and Build.BOARD is the fallback. cpuNameSource
     * records which one was used.
     */
    private void initCpuNameParameter()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            cpuName = Build.SOC_MODEL;

            if (cpuName.isEmpty())
            {
                cpuName = cpuData.getCpuName();
                cpuNameSource = CpuDataProvider.SOURCE_LIBRARY;
            }
            else
            {
                cpuNameSource = CpuDataProvider.SOURCE_SYSTEM;
            }
        }
        else
        {
            cpuName = cpuData.getCpuName();

            if (cpuName != null && !cpuName.isEmpty())
            {
                cpuNameSource = CpuDataProvider.SOURCE_LIBRARY;
            }
            else
            {
                cpuName = Build.BOARD;
                cpuNameSource = CpuDataProvider.SOURCE_SYSTEM;
            }
        }
    }

    /**
     * Uses Build.SOC_MANUFACTURER on API 31 and later, Build.HARDWARE before that.
     */
    private String initCpuVendor()
    {
        String result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            result = Build.SOC_MANUFACTURER;
        }
        else
        {
            result = Build.HARDWARE;
        }

        return result;
    }

    /**
     * Returns the largest cpuinfo_max_freq value over all cores, or 0 when there is no core
     * directory or no core could be read. Example: cores reading 1800000, unreadable and 2400000
     * give resultIdx 0, then 2, and a result of 2400000.
     */
    private int initMaxCpuFrequency()
    {
        int maxFrequency = 0;

        try
        {
            File[] cpuDirs = getAllCpuDirectories();

            final int dirsCount = cpuDirs.length;
            if (dirsCount < 1)
            {
                return 0;
            }

            final int[] cpuFreqArray = new int[dirsCount];
            // -1 means no core has been read yet; the first core read successfully becomes the
            // baseline.
            int resultIdx = -1;

            for (int i = 0; i < dirsCount; i++)
            {
                final String infoPath = "cpufreq/cpuinfo_max_freq";

                File currentCpuDir = cpuDirs[i];
                File currentCpuInfo = new File(currentCpuDir, infoPath);

                // Cores without the file are skipped before any cat process is started.
                if (!currentCpuInfo.exists())
                {
                    continue;
                }

                boolean success = false;
                try
                {
                    String infoStr = readSystemFile(currentCpuInfo.getPath());
                    // If readSystemFile returns an empty string, parseInt throws here and the
                    // inner catch skips that core.
                    cpuFreqArray[i] = Integer.parseInt(infoStr);
                    success = true;
                }
                catch (Exception e)
                {
                    // cores whose frequency can't be read are skipped
                }

                if (success)
                {
                    if (resultIdx < 0)
                    {
                        resultIdx = i;
                    }

                    // On the first success this compares the entry with itself and leaves
                    // resultIdx unchanged.
                    if (cpuFreqArray[resultIdx] < cpuFreqArray[i])
                    {
                        resultIdx = i;
                    }
                }
            }

            if (resultIdx >= 0)
            {
                maxFrequency = cpuFreqArray[resultIdx];
            }
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
            return 0;
        }

        return maxFrequency;
    }

    /**
     * Returns the smallest cpuinfo_min_freq value over all cores, or 0 if none is read. Unlike the
     * max version it does not check that the file exists first; a missing or unreadable file fails
     * to parse and that core is skipped.
     */
    private int initMinCpuFrequency()
    {
        int minFrequency = 0;

        try
        {
            File[] cpuDirs = getAllCpuDirectories();

            final int dirsCount = cpuDirs.length;
            if (dirsCount < 1)
            {
                return 0;
            }

            final int[] cpuFreqArray = new int[dirsCount];
            int resultIdx = -1;

            for (int i = 0; i < dirsCount; i++)
            {
                final String infoPath = "cpufreq/cpuinfo_min_freq";
                File currentCpuDir = cpuDirs[i];
                File currentCpuInfo = new File(currentCpuDir, infoPath);

                boolean success = false;
                try
                {
                    String infoStr = readSystemFile(currentCpuInfo.getPath());
                    cpuFreqArray[i] = Integer.parseInt(infoStr);
                    success = true;
                }
                catch (Exception e)
                {
                    // cores whose frequency can't be read are skipped
                }

                if (success)
                {
                    if (resultIdx < 0)
                    {
                        resultIdx = i;
                    }

                    // Example: cores reading 300000 and 600000 keep resultIdx at 0, so the result
                    // is 300000.
                    if (cpuFreqArray[resultIdx] > cpuFreqArray[i])
                    {
                        resultIdx = i;
                    }
                }
            }

            if (resultIdx >= 0)
            {
                minFrequency = cpuFreqArray[resultIdx];
            }
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
            return 0;
        }

        return minFrequency;
    }

    /**
     * The library is loaded before initLibrary is called on it; the result then serves as the name
     * source.
     */
    private CpuData loadCpuData()
    {
        CpuData result = new CpuData();

        result.loadLibrary(currentActivity.getApplication());

        result.initLibrary();

        return result;
    }

    /**
     * Runs /system/bin/cat on the path and joins every stdout line with the line breaks dropped,
     * so "1800000\n" becomes "1800000". Returns an empty string if the process cannot start or
     * reading fails.
     */
    private String readSystemFile(String path)
    {
        Process process = null;
        try {
            ProcessBuilder builder = new ProcessBuilder("/system/bin/cat", path);
            process = builder.start();
            InputStream inputStream = process.getInputStream();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                StringBuilder output = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    output.append(line);
                }

                return output.toString();
            }

        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            // Ends the child process and releases its pipes on every path.
            if (process != null) {
                process.destroy();
            }
        }
    }
}
