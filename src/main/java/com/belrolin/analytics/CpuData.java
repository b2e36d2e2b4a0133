/*
 * Reads the kernel's CPU text into memory with loadLibrary, then initLibrary scans that text line
 * by line for a CPU name, which getCpuName returns. The three calls share the cpuInfo and cpuName
 * fields, so initLibrary must run after loadLibrary. getCpuName returns whatever the last
 * initLibrary left.
 */
package com.belrolin.analytics;

import android.app.Application;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads the CPU description that the kernel gives in /proc/cpuinfo. No native library ships with
 * this project, so loadLibrary takes in that text and initLibrary parses it.
 */
public class CpuData
{
    /**
     * Static and not final, so a test can point every instance at a temporary file and put the
     * path back afterwards.
     */
    static String cpuInfoPath = "/proc/cpuinfo";

    /**
     * The whole file text with a newline after every line. It is null before loading and after a
     * failed read.
     */
    private String cpuInfo;
    private String cpuName;

    /**
     * Leaves the text null when the file can't be read.
     */
    public void loadLibrary(Application application)
    {
        StringBuilder text = new StringBuilder();

        try (BufferedReader reader = new BufferedReader(new FileReader(cpuInfoPath)))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                text.append(line).append('\n');
            }
            // A read that fails partway jumps to the catch, which sets null, so partial text is
            // never kept.
            cpuInfo = text.toString();
        }
        catch (IOException e)
        {
            cpuInfo = null;
        }
    }

    /**
     * The SoC name of the "Hardware" line wins over the processor's "model name".
     */
    public void initLibrary()
    {
        // Cleared first so that a failed load, or text with neither key, gives null instead of the
        // name from an earlier call.
        cpuName = null;

        if (cpuInfo == null)
        {
            return;
        }

        String modelName = null;

        // Example: for text with a model name line of ARMv8 followed by a Hardware line, the first
        // line stores ARMv8 and the second returns the Hardware value at once. A Hardware line
        // wins wherever it appears.
        for (String line : cpuInfo.split("\n"))
        {
            // Lines are split at the first colon, so any colons inside the value are kept.
            int colon = line.indexOf(':');
            if (colon < 0)
            {
                continue;
            }

            String key = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();

            // A key with an empty value is skipped, so it cannot win over a later filled-in line.
            if (value.isEmpty())
            {
                continue;
            }

            if (key.equals("Hardware"))
            {
                cpuName = value;
                return;
            }

            // Only the first model name is kept; later ones are ignored.
            if (key.equals("model name") && modelName == null)
            {
                modelName = value;
            }
        }

        cpuName = modelName;
    }

    /**
     * Returns null when neither line is there or the file could not be read.
     */
    public String getCpuName()
    {
        return cpuName;
    }
}
