/*
 * Copies a plugin archive's native libraries for the running device's ABI into an output folder.
 * extractNativeLibs opens the archive and keeps only lib/ entries that matchesAbiEntry accepts.
 * That check uses the host's native library folder or the CPU ABI from getCpuAbi. copyStream
 * writes each kept entry under its bare file name. A name set ensures that only the first entry of
 * each library name, in archive order, is written.
 */
package com.netease.ntunisdk.ngplugin.loader;

import android.content.Context;
import android.os.Build;

import com.netease.ntunisdk.ngplugin.util.NgPluginLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class NativeLibExtractor {
    private static final String TAG = "NativeLibManager";

    /**
     * Reads the ro.product.cpu.abi system property through the hidden SystemProperties class; any
     * reflection failure falls back to Build.CPU_ABI. Passing the class as receiver works because
     * a static method ignores it.
     */
    private String getCpuAbi () {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getDeclaredMethod("get", String.class);
            return (String) get.invoke(systemProperties, "ro.product.cpu.abi");
        } catch (Exception e) {}

        return Build.CPU_ABI;
    }

    /**
     * Copies until read reports end of stream, then flushes and closes both the buffered wrappers
     * and the raw streams, so callers must not reuse either stream afterwards.
     */
    private void copyStream(InputStream input, OutputStream output) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(input);
        BufferedOutputStream bos = new BufferedOutputStream(output);

        byte[] buffer = new byte[8192];
        int count = 0;
        while ((count = bis.read(buffer)) > 0) {
            bos.write(buffer, 0, count);
        }

        bos.flush();

        bos.close();
        output.close();

        bis.close();
        input.close();

    }

    // Chooses the zip's lib folder from the host's native library dir first, then from the CPU ABI
    private boolean matchesAbiEntry(String nativeLibraryDir, String cpuAbi, String pathName) {
        // Example: a host folder ending in arm64 accepts only lib/arm64-v8a/ entries; one ending
        // in arm accepts both armeabi-v7a and armeabi, whichever library name appears first
        // winning; any other host folder falls through to the CPU ABI checks, with armeabi as the
        // last resort.
        if (nativeLibraryDir.endsWith("arm64")) {
            return pathName.startsWith("lib/arm64-v8a/");
        } else if (nativeLibraryDir.endsWith("arm")) {
            return pathName.startsWith("lib/armeabi-v7a/") || pathName.startsWith("lib/armeabi/");
        } else if (cpuAbi.equalsIgnoreCase("x86")) {
            return pathName.startsWith("lib/x86/");
        } else if (cpuAbi.equalsIgnoreCase("x86_64")) {
            return pathName.startsWith("lib/x86_64/");
        } else if (cpuAbi.equalsIgnoreCase("arm64-v8a")) {
            return pathName.startsWith("lib/arm64-v8a/");
        } else if (cpuAbi.equalsIgnoreCase("armeabi-v7a")) {
            return pathName.startsWith("lib/armeabi-v7a/");
        } else {
            return pathName.startsWith("lib/armeabi/");
        }
    }

    public void extractNativeLibs(File pluginPath, Context context, File outputDir) throws IOException {
        long start = System.currentTimeMillis();

        String cpuAbi = getCpuAbi();
        NgPluginLog.logDebug(TAG, "arch " + cpuAbi);

        String nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
        NgPluginLog.logDebug(TAG, "host nativeLibraryDir : " + nativeLibraryDir);

        ZipFile zipFile = new ZipFile(pluginPath.getAbsolutePath());
        Enumeration<? extends ZipEntry> iterator = zipFile.entries();
        Set<String> exported = new HashSet<>();

        while (iterator.hasMoreElements()) {
            ZipEntry entry = iterator.nextElement();

            String pathName = entry.getName();
            if (!pathName.startsWith("lib/")) {
                continue;
            }

            if (!matchesAbiEntry(nativeLibraryDir, cpuAbi, pathName)) {
                continue;
            }

            // Flattens the entry path to its last segment, so lib/arm64-v8a/libfoo.so becomes
            // libfoo.so directly inside outputDir, which must already exist.
            String libName = pathName.substring(pathName.lastIndexOf('/') + 1);
            if (exported.contains(libName)) {   // 只导出第一个
                continue;
            }

            NgPluginLog.logDebugFormatted(TAG, "ready copy <%s> to <%s>", pathName, outputDir);
            File libHome = new File(outputDir, libName);
            // FileOutputStream truncates any existing file of that name, so a rerun overwrites
            // earlier copies; copyStream closes this stream.
            FileOutputStream fos = new FileOutputStream(libHome);
            copyStream(zipFile.getInputStream(entry), fos);
            exported.add(libName);
        }
        exported.clear();
        zipFile.close();

        long end = System.currentTimeMillis();

        NgPluginLog.logDebug(TAG, "Done! +" + (end - start) + "ms");
    }
}
